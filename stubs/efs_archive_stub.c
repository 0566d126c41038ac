/*
 * Stand-in for the EFS archive client library (libEFSArchiveTool64.so), which cannot be had here.
 * It keeps buckets and archives as folders and files on this machine instead of on an EFS
 * cluster: the storage root is the folder named by EFS_STUB_ROOT, else efs-data in the working
 * folder; a bucket is a folder in it and an archive a file in its bucket's folder. An archive's
 * name is region/bucket/file. No networking and no erasure coding is done. It exports the
 * functions that com.talberel.archive.lib.ArchiveAdapter declares, with the C types JNA maps
 * them to (a Java boolean is an int).
 */
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* EFSHandle, ArchiveWriterHandle and ArchiveReaderHandle: one int64_t, passed by value */
typedef struct { int64_t handle; } Handle;

typedef struct {
	const char *address;
	int port;
	const char *userName;
	const char *password;
	char reserved[120];
} EFSConfig;

#define MAX_BUCKET_NAME_LEN 63 /* EFSConstants.MAX_BUCKET_NAME_LEN */
#define MAX_NAME_LEN 1024 /* EFSConstants.MAX_BUCKET_FILE_NAME_LEN: region and file names, with their zero */
#define ARCHIVE_NAME_LEN 1200 /* the buffer ArchiveWriter.close passes */
#define DEFAULT_MAX_CACHE (1 << 20)
#define PATH_LEN (PATH_MAX + ARCHIVE_NAME_LEN)

enum { FATALF = 1, ERRORF, WARNF, INFOF, TRACEF, DEBUGF }; /* EFSLogLevel ordinals */
enum { SYSTEM = 1, WRITER, READER };
enum { ERR_HANDLE = 1, ERR_PARAM, ERR_BUCKET_EXISTS, ERR_NO_BUCKET, ERR_BUCKET_NOT_EMPTY, ERR_NO_BUCKET_SET,
	ERR_OPEN, ERR_NOT_OPEN, ERR_NO_ARCHIVE, ERR_IO, ERR_COUNT };

static const char *messages[ERR_COUNT] = { "no error", "invalid handle", "invalid parameter",
	"bucket already exists", "bucket does not exist", "bucket still holds archives",
	"no bucket set on the writer", "an archive is already open", "no archive is open",
	"archive not found", "storage I/O error" };

typedef struct {
	int64_t id;
	int kind;
	char region[MAX_NAME_LEN];
	char bucket[MAX_BUCKET_NAME_LEN + 1];
	int maxCache;
	int cached;
	char *cache;
	FILE *file;
	char archive[ARCHIVE_NAME_LEN];
} Object;

static Object **objects;
static int objectCount;
static int64_t lastId;
static int lastError;
static FILE *logFile;
static int logLevel;

static void logLine(int level, const char *fmt, ...)
{
	va_list ap;
	if (logFile == NULL || level > logLevel)
		return;
	fprintf(logFile, "%lld %s ", (long long)time(NULL), level == ERRORF ? "ERROR" : "INFO");
	va_start(ap, fmt);
	vfprintf(logFile, fmt, ap);
	va_end(ap);
	fputc('\n', logFile);
	fflush(logFile);
}

/* Records a failure and returns 0, so that callers can return FAIL(code) as false. */
static int fail(int code, const char *where)
{
	lastError = code;
	logLine(ERRORF, "%s: %s", where, messages[code]);
	return 0;
}
#define FAIL(code) fail(code, __func__)

static Object *find(Handle h, int kind)
{
	for (int i = 0; i < objectCount; i++)
		if (objects[i] != NULL && objects[i]->id == h.handle && objects[i]->kind == kind)
			return objects[i];
	return NULL;
}

static Object *add(int kind)
{
	Object *o = calloc(1, sizeof *o);
	int i = 0;
	while (i < objectCount && objects[i] != NULL)
		i++;
	if (o != NULL && i == objectCount) {
		Object **grown = realloc(objects, (objectCount + 1) * sizeof *objects);
		if (grown == NULL) {
			free(o);
			o = NULL;
		} else {
			objects = grown;
			objectCount++;
		}
	}
	if (o == NULL) {
		FAIL(ERR_IO);
		return NULL;
	}
	o->id = ++lastId;
	o->kind = kind;
	objects[i] = o;
	return o;
}

static const char *root(void)
{
	const char *r = getenv("EFS_STUB_ROOT");
	return r != NULL && *r != '\0' ? r : "efs-data";
}

/* root/bucket, or root/bucket/file when file is given; 0 when it does not fit */
static int pathOf(char *path, const char *bucket, const char *file)
{
	int n = file == NULL ? snprintf(path, PATH_LEN, "%s/%s", root(), bucket)
		: snprintf(path, PATH_LEN, "%s/%s/%s", root(), bucket, file);
	return n < PATH_LEN;
}

static int makeDir(const char *path)
{
	return mkdir(path, 0755) == 0 || errno == EEXIST;
}

static int validBucket(const char *name)
{
	size_t len = name == NULL ? 0 : strlen(name);
	return len >= 1 && len <= MAX_BUCKET_NAME_LEN && strchr(name, '/') == NULL;
}

/* Moves the writer's cache into its archive file. */
static int flush(Object *o)
{
	if (o->cached > 0 && fwrite(o->cache, 1, o->cached, o->file) != (size_t)o->cached)
		return FAIL(ERR_IO);
	o->cached = 0;
	return 1;
}

/* Closes the open archive of a writer (writing what is cached) or of a reader. */
static int closeArchive(Object *o)
{
	int ok = o->kind == WRITER ? flush(o) : 1;
	if (fclose(o->file) != 0 && ok)
		ok = FAIL(ERR_IO);
	o->file = NULL;
	logLine(INFOF, "archive %s closed", o->archive);
	return ok;
}

static void end(Object *o)
{
	for (int i = 0; i < objectCount; i++)
		if (objects[i] == o)
			objects[i] = NULL;
	if (o->file != NULL)
		closeArchive(o);
	free(o->cache);
	free(o);
}

/* Checks the system handle and the bucket name, and gives the bucket's folder; 0 on failure. */
static int bucketPath(Handle h, const char *name, char *path, const char *where)
{
	if (find(h, SYSTEM) == NULL)
		return fail(ERR_HANDLE, where);
	if (!validBucket(name) || !pathOf(path, name, NULL))
		return fail(ERR_PARAM, where);
	return 1;
}

/* Ends one handle of the given kind. */
static int release(Handle h, int kind, const char *where)
{
	Object *o = find(h, kind);
	if (o == NULL)
		return fail(ERR_HANDLE, where);
	end(o);
	return 1;
}

/* Finds the archive named region/bucket/file (the region may itself hold '/'). */
static int locate(const char *name, char *path, char *region, char *file, int64_t *len)
{
	const char *f = name == NULL ? NULL : strrchr(name, '/');
	const char *b = f;
	char bucket[MAX_BUCKET_NAME_LEN + 1];
	struct stat st;
	if (f == NULL)
		return 0;
	while (b > name && b[-1] != '/')
		b--;
	if (b <= name + 1 || b - 1 - name >= MAX_NAME_LEN || f - b > MAX_BUCKET_NAME_LEN
		|| strlen(f + 1) >= MAX_NAME_LEN)
		return 0;
	memcpy(bucket, b, f - b);
	bucket[f - b] = '\0';
	if (!validBucket(bucket) || f[1] == '\0' || !pathOf(path, bucket, f + 1)
		|| stat(path, &st) != 0 || !S_ISREG(st.st_mode))
		return 0;
	memcpy(region, name, b - 1 - name);
	region[b - 1 - name] = '\0';
	strcpy(file, f + 1);
	*len = st.st_size;
	return 1;
}

int isEFSHandleValid(Handle h)
{
	return find(h, SYSTEM) != NULL;
}

int isArchiveWriterHandleValid(Handle h)
{
	return find(h, WRITER) != NULL;
}

int isArchiveReaderHandleValid(Handle h)
{
	return find(h, READER) != NULL;
}

int archiveGetLastError(void)
{
	return lastError;
}

const char *archiveGetErrorMsg(int code)
{
	return code >= 0 && code < ERR_COUNT ? messages[code] : "unknown error code";
}

Handle efsCreate(EFSConfig *cfg)
{
	Handle h = { 0 };
	Object *o;
	if (cfg == NULL || cfg->address == NULL || cfg->address[0] == '\0' || cfg->port < 1 || cfg->port > 65535)
		FAIL(ERR_PARAM);
	else if (!makeDir(root()))
		FAIL(ERR_IO);
	else if ((o = add(SYSTEM)) != NULL)
		h.handle = o->id;
	return h;
}

int efsSetLog(Handle h, const char *path, int level)
{
	char file[PATH_LEN];
	FILE *f;
	if (find(h, SYSTEM) == NULL)
		return FAIL(ERR_HANDLE);
	if (path == NULL || path[0] == '\0' || level < FATALF || level > DEBUGF)
		return FAIL(ERR_PARAM);
	snprintf(file, sizeof file, "%s/efs-archive.log", path);
	if (!makeDir(path) || (f = fopen(file, "a")) == NULL)
		return FAIL(ERR_IO);
	if (logFile != NULL)
		fclose(logFile);
	logFile = f;
	logLevel = level;
	return 1;
}

int efsisBucketValid(Handle h, const char *name)
{
	char path[PATH_LEN];
	struct stat st;
	if (!bucketPath(h, name, path, __func__))
		return 0;
	return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

int efsCreateBucket(Handle h, const char *name)
{
	char path[PATH_LEN];
	if (!bucketPath(h, name, path, __func__))
		return 0;
	if (mkdir(path, 0755) != 0)
		return FAIL(errno == EEXIST ? ERR_BUCKET_EXISTS : ERR_IO);
	logLine(INFOF, "bucket %s created", name);
	return 1;
}

int efsRemoveBucket(Handle h, const char *name)
{
	char path[PATH_LEN];
	if (!bucketPath(h, name, path, __func__))
		return 0;
	if (rmdir(path) != 0)
		return FAIL(errno == ENOENT ? ERR_NO_BUCKET
			: errno == ENOTEMPTY || errno == EEXIST ? ERR_BUCKET_NOT_EMPTY : ERR_IO);
	logLine(INFOF, "bucket %s removed", name);
	return 1;
}

int efsClose(Handle h)
{
	return release(h, SYSTEM, __func__);
}

Handle createArchiveWriter(Handle h, const char *region)
{
	Handle w = { 0 };
	Object *o;
	if (region == NULL || region[0] == '\0')
		region = "default";
	if (find(h, SYSTEM) == NULL)
		FAIL(ERR_HANDLE);
	else if (strlen(region) >= MAX_NAME_LEN)
		FAIL(ERR_PARAM);
	else if ((o = add(WRITER)) != NULL) {
		strcpy(o->region, region);
		o->maxCache = DEFAULT_MAX_CACHE;
		if ((o->cache = malloc(DEFAULT_MAX_CACHE)) == NULL) {
			end(o);
			FAIL(ERR_IO);
		} else
			w.handle = o->id;
	}
	return w;
}

int archiveSetBucket(Handle w, const char *bucket)
{
	Object *o = find(w, WRITER);
	if (o == NULL)
		return FAIL(ERR_HANDLE);
	if (!validBucket(bucket))
		return FAIL(ERR_PARAM);
	strcpy(o->bucket, bucket);
	return 1;
}

/* The shard counts are checked only: the stand-in keeps each archive as one plain file. */
int archiveWriterInit(Handle w, signed char dataShards, signed char parityShards, const char *bucket)
{
	if (find(w, WRITER) != NULL && (dataShards < 1 || parityShards < 1))
		return FAIL(ERR_PARAM);
	return archiveSetBucket(w, bucket);
}

int archiveGetBucket(Handle w, char *bucket)
{
	Object *o = find(w, WRITER);
	if (o == NULL)
		return FAIL(ERR_HANDLE);
	if (o->bucket[0] == '\0')
		return FAIL(ERR_NO_BUCKET_SET);
	strcpy(bucket, o->bucket);
	return 1;
}

int archiveSetMaxCache(Handle w, int size)
{
	Object *o = find(w, WRITER);
	char *cache;
	if (o == NULL)
		return FAIL(ERR_HANDLE);
	if (size < 1)
		return FAIL(ERR_PARAM);
	/* what is cached already stays until the next write moves it into the file */
	if ((cache = realloc(o->cache, size > o->cached ? size : o->cached)) == NULL)
		return FAIL(ERR_IO);
	o->cache = cache;
	o->maxCache = size;
	return 1;
}

int archiveGetMaxCache(Handle w)
{
	Object *o = find(w, WRITER);
	return o == NULL ? (FAIL(ERR_HANDLE), -1) : o->maxCache;
}

int archiveGetCurrentCache(Handle w)
{
	Object *o = find(w, WRITER);
	return o == NULL ? (FAIL(ERR_HANDLE), -1) : o->cached;
}

int archiveGetRegionName(Handle w, char *region)
{
	Object *o = find(w, WRITER);
	if (o == NULL)
		return FAIL(ERR_HANDLE);
	strcpy(region, o->region);
	return 1;
}

/* Starts a new archive file, named after the time, this process and a counter, then the suffix. */
int archiveWriterOpen(Handle w, const char *suffix)
{
	Object *o = find(w, WRITER);
	char file[MAX_NAME_LEN], path[PATH_LEN];
	struct timespec now;
	int fd = -1;
	if (o == NULL)
		return FAIL(ERR_HANDLE);
	if (o->file != NULL)
		return FAIL(ERR_OPEN);
	if (o->bucket[0] == '\0')
		return FAIL(ERR_NO_BUCKET_SET);
	if (suffix == NULL || strchr(suffix, '/') != NULL)
		return FAIL(ERR_PARAM);
	if (!pathOf(path, o->bucket, NULL) || !makeDir(path))
		return FAIL(ERR_IO);
	clock_gettime(CLOCK_REALTIME, &now);
	for (int n = 0; fd < 0; n++) {
		if (snprintf(file, sizeof file, "%lld%09ld-%d-%d.%s", (long long)now.tv_sec, now.tv_nsec,
				(int)getpid(), n, suffix) >= (int)sizeof file
			|| snprintf(o->archive, sizeof o->archive, "%s/%s/%s", o->region, o->bucket, file)
				>= (int)sizeof o->archive)
			return FAIL(ERR_PARAM);
		if (!pathOf(path, o->bucket, file))
			return FAIL(ERR_IO);
		fd = open(path, O_WRONLY | O_CREAT | O_EXCL, 0644);
		if (fd < 0 && errno != EEXIST)
			return FAIL(ERR_IO);
	}
	if ((o->file = fdopen(fd, "wb")) == NULL) {
		close(fd);
		return FAIL(ERR_IO);
	}
	logLine(INFOF, "archive %s opened", o->archive);
	return 1;
}

/* Takes at most the free cache; when the cache is full it is moved into the file and 0 is taken. */
int archiveWrite(Handle w, const void *data, int size)
{
	Object *o = find(w, WRITER);
	int n;
	if (o == NULL)
		return FAIL(ERR_HANDLE), -1;
	if (o->file == NULL || size < 0)
		return FAIL(o->file == NULL ? ERR_NOT_OPEN : ERR_PARAM), -1;
	if (o->cached >= o->maxCache)
		return flush(o) ? 0 : -1;
	n = size < o->maxCache - o->cached ? size : o->maxCache - o->cached;
	memcpy(o->cache + o->cached, data, n);
	o->cached += n;
	return n;
}

int archiveWriterClose(Handle w, char *name)
{
	Object *o = find(w, WRITER);
	if (o == NULL)
		return FAIL(ERR_HANDLE);
	if (o->file == NULL)
		return FAIL(ERR_NOT_OPEN);
	if (!closeArchive(o))
		return 0;
	strcpy(name, o->archive);
	return 1;
}

int archiveReleaseWriter(Handle w)
{
	return release(w, WRITER, __func__);
}

void archiveManagerRelease(void)
{
	for (int i = 0; i < objectCount; i++)
		if (objects[i] != NULL && objects[i]->kind != SYSTEM)
			end(objects[i]);
}

Handle createArchiveReader(Handle h)
{
	Handle r = { 0 };
	Object *o;
	if (find(h, SYSTEM) == NULL)
		FAIL(ERR_HANDLE);
	else if ((o = add(READER)) != NULL)
		r.handle = o->id;
	return r;
}

int archiveReleaseReader(Handle r)
{
	return release(r, READER, __func__);
}

int archiveReaderOpen(Handle r, const char *name, int64_t *totalSize)
{
	Object *o = find(r, READER);
	char path[PATH_LEN], region[MAX_NAME_LEN], file[MAX_NAME_LEN];
	if (o == NULL)
		return FAIL(ERR_HANDLE);
	if (o->file != NULL)
		return FAIL(ERR_OPEN);
	if (!locate(name, path, region, file, totalSize))
		return FAIL(ERR_NO_ARCHIVE);
	if ((o->file = fopen(path, "rb")) == NULL)
		return FAIL(ERR_IO);
	snprintf(o->archive, sizeof o->archive, "%s", name);
	logLine(INFOF, "archive %s opened", o->archive);
	return 1;
}

int archiveRead(Handle r, void *data, int size)
{
	Object *o = find(r, READER);
	size_t n;
	if (o == NULL)
		return FAIL(ERR_HANDLE), -1;
	if (o->file == NULL || size < 0)
		return FAIL(o->file == NULL ? ERR_NOT_OPEN : ERR_PARAM), -1;
	n = fread(data, 1, size, o->file);
	return ferror(o->file) ? (FAIL(ERR_IO), -1) : (int)n;
}

int archiveReaderClose(Handle r)
{
	Object *o = find(r, READER);
	if (o == NULL)
		return FAIL(ERR_HANDLE);
	if (o->file == NULL)
		return FAIL(ERR_NOT_OPEN);
	return closeArchive(o);
}

int archiveGetInfos(const char *name, char *region, char *file, int64_t *length)
{
	char path[PATH_LEN];
	return locate(name, path, region, file, length) ? 1 : FAIL(ERR_NO_ARCHIVE);
}
