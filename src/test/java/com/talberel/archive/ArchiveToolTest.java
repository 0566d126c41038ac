/*
 * Exercises ArchiveTool end to end against the native library found through jna.library.path: each
 * test gets a tool initialised in init and closed in close, then drives buckets, logging, archive
 * writing and reading, error reporting and argument checks. writeArchive and pattern produce a
 * known 700-byte archive that other tests read back and compare byte for byte. runJava starts a
 * child JVM in its own folder with its own EFS_STUB_ROOT, used to run Main and to run this class's
 * main with the library copied to a temporary folder.
 */
package com.talberel.archive;

import static org.junit.Assert.*;

import com.talberel.archive.constants.EFSLogLevel;
import com.talberel.archive.struct.EFSConfig;
import com.talberel.archive.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the stand-in library that the build puts in target/ (jna.library.path), with the
 * storage root EFS_STUB_ROOT that the build sets for the tests.
 */
public class ArchiveToolTest {
	/**
	 * Larger than the 100-byte cache set in writeArchive, so writing needs several partial writes;
	 * it is also the length that getArchiveInfos and open must report.
	 */
	private static final int LENGTH = 700;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ArchiveTool system;

	@Before
	public void init() {
		system = new ArchiveTool();
		// Every test that uses system depends on this first init succeeding.
		assertTrue(system.init(config("127.0.0.1")));
	}

	@After
	public void close() {
		system.close();
	}

	/** Started in a JVM of its own by libraryFromFolder: loads the library from the folder args[0]. */
	public static void main(String[] args) {
		// The library folder is set before any ArchiveTool exists, and the caller points
		// jna.library.path at an empty folder, so init can only succeed by loading the copied
		// file; the exit code carries init's result back to runJava.
		Utils.setArchiveLibPath(args[0]);
		System.exit(new ArchiveTool().init(config("127.0.0.1")) ? 0 : 1);
	}

	@Test
	public void mainRunsEndToEnd() throws Exception {
		String out = runJava(tmp.getRoot(), "-Djna.library.path=" + System.getProperty("jna.library.path"),
				Main.class.getName(), "127.0.0.1");
		// (?s) lets . cross newlines; the output must hold an archname line with a non-blank name
		// and, later, the close message.
		assertTrue(out, out.matches("(?s).*\narchname:\\S+\n.*close efs successfully.*"));
	}

	@Test
	public void systemInitsOnceAndCloses() {
		// A second init on a live tool returns false, and an empty address makes init fail.
		assertFalse(system.init(config("127.0.0.1")));
		assertTrue(system.close());
		assertFalse(new ArchiveTool().init(config("")));
	}

	@Test
	public void logHasBucketLinesAtInfoOnly() throws IOException {
		File info = tmp.newFolder("info"), error = tmp.newFolder("error");
		assertTrue(system.efsSetLog(info.getPath(), EFSLogLevel.INFOF));
		assertTrue(system.createBucket("logged"));
		assertTrue(system.efsSetLog(error.getPath(), EFSLogLevel.ERRORF));
		assertTrue(system.removeBucket("logged"));
		// The reserved level is rejected, leaving the earlier settings in place.
		assertFalse(system.efsSetLog(info.getPath(), EFSLogLevel.reserved));
		// Creating the bucket happened under INFOF into info, while the removal under ERRORF wrote
		// nothing naming it into error.
		assertTrue(logOf(info).contains("logged"));
		assertFalse(logOf(error).contains("logged"));
	}

	@Test
	public void bucketsAreCreatedCheckedAndRemoved() {
		assertTrue(system.createBucket("kept"));
		assertTrue(system.isBucketValid("kept"));
		// Creating an existing bucket fails, just as removing a missing one does below.
		assertFalse(system.createBucket("kept"));
		assertTrue(system.removeBucket("kept"));
		assertFalse(system.isBucketValid("kept"));
		assertFalse(system.removeBucket("kept"));
	}

	@Test
	public void writerTakesPartialWritesAndNamesTheArchive() {
		int[] zeros = new int[1];
		String name = writeArchive(system, zeros);
		assertTrue(zeros[0] > 0);
		assertFalse(name.isEmpty());
	}

	@Test
	public void archiveReadsBackWithItsInfo() {
		String name = writeArchive(system, new int[1]);
		ArchiveInfo info = system.getArchiveInfos(name);
		assertEquals("east", info.getRegionName());
		assertTrue(info.getFilename().endsWith("java"));
		assertEquals(LENGTH, info.getLength());

		ArchiveReader reader = system.createArchiveReader();
		assertEquals(LENGTH, reader.open(name));
		byte[] read = new byte[LENGTH + 64];
		// The two-argument read fills the start of the buffer; the loop then reads at offset at,
		// 64 bytes at a time, until read returns 0 or less, and the 64 spare bytes keep the last
		// read inside the buffer.
		assertEquals(10, reader.read(read, 10));
		int at = 10, n;
		while ((n = reader.read(read, at, 64)) > 0)
			at += n;
		assertEquals(LENGTH, at);
		assertArrayEquals(pattern(), Arrays.copyOf(read, LENGTH));
		assertTrue(reader.close());
	}

	@Test
	public void failureLeavesErrorCodeAndMessage() {
		// A slash in the bucket name makes the check fail and sets a non-zero error code with a
		// message.
		assertFalse(system.isBucketValid("no/slash"));
		int code = ArchiveTool.getLastError();
		assertNotEquals(0, code);
		assertFalse(ArchiveTool.getErrorMsg(code).isEmpty());
	}

	@Test
	public void libraryFromFolder() throws Exception {
		File folder = tmp.newFolder("lib");
		Files.copy(Path.of(System.getProperty("jna.library.path"), "libEFSArchiveTool64.so"),
				folder.toPath().resolve("EFSArchiveTool" + Utils.getArchiveLibSuffix()),
				StandardCopyOption.REPLACE_EXISTING);
		// A trailing slash is appended to the folder; the child exits 0 only if init succeeded.
		runJava(tmp.getRoot(), "-Djna.library.path=" + tmp.newFolder("empty"), getClass().getName(),
				folder.getPath() + "/");
	}

	@Test
	public void badArgumentsGiveMinusOne() {
		ArchiveWriter writer = system.createArchiveWriter();
		ArchiveReader reader = system.createArchiveReader();
		byte[] buf = new byte[16];
		assertEquals(-1, writer.write(null, 1));
		assertEquals(-1, writer.write(buf, -1));
		// buf holds 16 bytes, so a length of 17, or offset 10 plus length 7, runs past its end and
		// gives -1.
		assertEquals(-1, writer.write(buf, 17));
		assertEquals(-1, writer.write(null, 0, 1));
		assertEquals(-1, writer.write(buf, 0, -1));
		assertEquals(-1, writer.write(buf, 10, 7));
		assertEquals(-1, reader.read(null, 1));
		assertEquals(-1, reader.read(buf, -1));
		assertEquals(-1, reader.read(buf, 17));
		assertEquals(-1, reader.read(null, 0, 1));
		assertEquals(-1, reader.read(buf, 0, -1));
		assertEquals(-1, reader.read(buf, 10, 7));
	}

	@Test
	public void callsWithoutAValidHandleFail() {
		ArchiveTool none = new ArchiveTool();
		assertFalse(none.createBucket("kept"));
		assertFalse(none.isBucketValid("kept"));
		assertNull(none.createArchiveWriter());
		assertNull(none.createArchiveReader());
		assertFalse(none.close());

		ArchiveWriter writer = system.createArchiveWriter();
		ArchiveReader reader = system.createArchiveReader();
		// After release, each call fails: false, null or -1, a second release returns false, and
		// reader open reports 0 bytes.
		assertTrue(writer.release());
		assertTrue(reader.release());
		assertFalse(writer.init((byte)3, (byte)1, "released"));
		assertFalse(writer.open("java"));
		assertNull(writer.getBucket());
		assertEquals(-1, writer.write(new byte[4], 4));
		assertNull(writer.close());
		assertFalse(writer.release());
		assertEquals(0, reader.open("east/released/none"));
		assertEquals(-1, reader.read(new byte[4], 4));
		assertFalse(reader.close());
	}

	@Test
	public void unknownArchiveGivesNullAndZero() {
		assertNull(system.getArchiveInfos("east/written/missing.java"));
		assertEquals(0, system.createArchiveReader().open("east/written/missing.java"));
	}

	/** Writes pattern() in a loop like Main's, with a cache smaller than the data; counts the 0 returns. */
	private static String writeArchive(ArchiveTool system, int[] zeros) {
		ArchiveWriter writer = system.createArchiveWriter("east");
		assertTrue(writer.init((byte)3, (byte)1, "written"));
		assertTrue(writer.setMaxCache(100));
		assertTrue(writer.open("java"));
		byte[] data = pattern();
		// 30 bytes fit in the 100-byte cache and are taken whole; each later write takes 0 to 100
		// bytes, and a 0 is counted and retried until all 700 are in.
		int done = writer.write(data, 30);
		assertEquals(30, done);
		while (done < LENGTH) {
			int ret = writer.write(data, done, LENGTH - done);
			assertTrue(ret >= 0 && ret <= 100);
			zeros[0] += ret == 0 ? 1 : 0;
			done += ret;
		}
		// The name close returns is the one getArchiveInfos and open take.
		String name = writer.close();
		assertTrue(writer.release());
		return name;
	}

	private static byte[] pattern() {
		byte[] data = new byte[LENGTH];
		for (int i = 0; i < LENGTH; i++)
			data[i] = (byte)(i * 7);
		return data;
	}

	private static EFSConfig config(String address) {
		EFSConfig cfg = new EFSConfig();
		cfg.address = address;
		cfg.port = 38100;
		cfg.userName = "demo_user";
		cfg.password = "demo";
		return cfg;
	}

	private static String logOf(File folder) throws IOException {
		StringBuilder all = new StringBuilder();
		// Every file in the folder is read, so the check does not depend on the log file's name.
		for (File f : folder.listFiles())
			all.append(Files.readString(f.toPath()));
		return all.toString();
	}

	/** Runs a class in a child JVM in dir, with a storage root of its own; asserts it exits 0. */
	private static String runJava(File dir, String property, String mainClass, String arg) throws Exception {
		// The running JVM's java binary and class path are reused, so the child sees the same
		// classes.
		List<String> cmd = new ArrayList<>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), property,
				"-cp", System.getProperty("java.class.path"), mainClass, arg));
		// Standard error is merged so the returned text and failure message hold both streams.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
		pb.environment().put("EFS_STUB_ROOT", new File(dir, "data").getPath());
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Output is read to the end before waitFor, so a full pipe cannot stall the child; out is
		// the failure message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
