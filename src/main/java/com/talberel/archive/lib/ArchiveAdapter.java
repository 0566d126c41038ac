/*
 * Binds, through JNA, to a native archive library that is loaded once, when this interface is
 * first initialized. efsCreate turns an EFSConfig into an EFSHandle, and createArchiveWriter and
 * createArchiveReader derive writer and reader handles from it. Each handle struct is then passed
 * by value into the remaining calls. Text results come back in caller-allocated byte arrays that
 * native code zero-terminates and Utils.byteToStr decodes. Numeric outputs come back through
 * LongByReference.
 */
package com.talberel.archive.lib;

import com.talberel.archive.struct.ArchiveReaderHandle;
import com.talberel.archive.struct.ArchiveWriterHandle;
import com.talberel.archive.struct.EFSConfig;
import com.talberel.archive.struct.EFSHandle;
import com.talberel.archive.utils.Utils;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.LongByReference;

import java.nio.Buffer;

public interface ArchiveAdapter extends Library {
    /**
     * Empty on a 32-bit JVM and "64" otherwise, so the loaded name picks the matching native
     * build.
     */
    String archiveLibSuffix = Utils.getArchiveLibSuffix();
    /**
     * The path is read only here, during interface initialization, so Utils.setArchiveLibPath must
     * run before any use of Instance; no separator is added, so a path of "libs/" on a 64-bit JVM
     * yields "libs/EFSArchiveTool64".
     */
    ArchiveAdapter Instance = Native.loadLibrary(Utils.getArchiveLibPath() + "EFSArchiveTool" + ArchiveAdapter.archiveLibSuffix, ArchiveAdapter.class);

    boolean isEFSHandleValid(EFSHandle.ByValue handle);

    boolean isArchiveWriterHandleValid(ArchiveWriterHandle.ByValue handle);

    boolean isArchiveReaderHandleValid(ArchiveReaderHandle.ByValue handle);

    /**
     * Returns a numeric code that archiveGetErrorMsg turns into text.
     */
    int archiveGetLastError();

    String archiveGetErrorMsg(int errCode);

    EFSHandle.ByValue efsCreate(EFSConfig.ByReference config);

    boolean efsSetLog(EFSHandle.ByValue handle, String strLogPath, int nLevel);

    boolean efsCreateBucket(EFSHandle.ByValue handle, String bucketName);

    boolean efsRemoveBucket(EFSHandle.ByValue handle, String bucketName);

    boolean efsisBucketValid(EFSHandle.ByValue handle, String bucketName);

    boolean efsClose(EFSHandle.ByValue handle);

    ArchiveWriterHandle.ByValue createArchiveWriter(EFSHandle.ByValue handle, String regionName);

    boolean archiveWriterInit(ArchiveWriterHandle.ByValue handle, byte dataShards, byte parityShards, String bucketName);

    boolean archiveSetBucket(ArchiveWriterHandle.ByValue handle, String bucketName);

    boolean archiveGetBucket(ArchiveWriterHandle.ByValue handle, byte[] bucketName);

    boolean archiveSetMaxCache(ArchiveWriterHandle.ByValue handle, int cacheSize);

    int archiveGetMaxCache(ArchiveWriterHandle.ByValue handle);

    int archiveGetCurrentCache(ArchiveWriterHandle.ByValue handle);

    boolean archiveGetRegionName(ArchiveWriterHandle.ByValue handle, byte[] regionName);

    boolean archiveWriterOpen(ArchiveWriterHandle.ByValue handle, String suffix);

    int archiveWrite(ArchiveWriterHandle.ByValue handle, Buffer val, int size);

    /**
     * The caller allocates archiveName, and native code fills it with a zero-terminated value.
     */
    boolean archiveWriterClose(ArchiveWriterHandle.ByValue handle, byte[] archiveName);

    boolean archiveReleaseWriter(ArchiveWriterHandle.ByValue handle);

    void archiveManagerRelease();

    ArchiveReaderHandle.ByValue createArchiveReader(EFSHandle.ByValue handle);

    boolean archiveReleaseReader(ArchiveReaderHandle.ByValue handle);

    /**
     * Native code writes a long through pTotalSize, read back afterwards with getValue.
     */
    boolean archiveReaderOpen(ArchiveReaderHandle.ByValue handle, String fileName, LongByReference pTotalSize);

    int archiveRead(ArchiveReaderHandle.ByValue handle, Buffer val, int size);

    boolean archiveReaderClose(ArchiveReaderHandle.ByValue handle);

    /**
     * regionName and fileName are caller-allocated zero-terminated outputs, and dataLen receives the length.
     */
    boolean archiveGetInfos(String file, byte[] regionName, byte[] fileName, LongByReference dataLen);
}
