/*
 * Entry point to the native file system: init turns a configuration into a native handle, and
 * every other instance method except getArchiveInfos refuses to run until that handle is valid.
 * Writers and readers are created from this handle and wrapped in ArchiveWriter and ArchiveReader,
 * while close releases the archive manager before closing the handle. The static error methods
 * read the native side's last error code and its message, so they need no instance.
 */
package com.talberel.archive;

import com.talberel.archive.constants.EFSConstants;
import com.talberel.archive.constants.EFSLogLevel;
import com.talberel.archive.lib.ArchiveAdapter;
import com.talberel.archive.struct.ArchiveReaderHandle;
import com.talberel.archive.struct.ArchiveWriterHandle;
import com.talberel.archive.struct.EFSConfig;
import com.talberel.archive.struct.EFSHandle;
import com.talberel.archive.utils.Utils;
import com.sun.jna.ptr.LongByReference;

import java.util.Arrays;

public class ArchiveTool {

	/**
	 * get last error info
	 */
	public static int getLastError() {
		return ArchiveAdapter.Instance.archiveGetLastError();
	}

	/**
	 * get error msg
	 */
	public static String getErrorMsg(int code) {
		return ArchiveAdapter.Instance.archiveGetErrorMsg(code);
	}
	
	/**
	 * init system
	 */
	public boolean init(EFSConfig cfg) {
		// A second init is rejected while a handle is held; a failed init leaves efsHandle null,
		// so init can be retried.
		if (this.efsHandle != null) {
			System.out.println("init already!");
			return false;
		}
		// Fields are copied into a by-reference structure so the native create receives a pointer
		// to the configuration.
		EFSConfig.ByReference cfgRef = new EFSConfig.ByReference();
		cfgRef.address = cfg.address;
		cfgRef.port = cfg.port;
		cfgRef.userName = cfg.userName;
		cfgRef.password = cfg.password;
		cfgRef.reserved = cfg.reserved;
		
		EFSHandle.ByValue handle = ArchiveAdapter.Instance.efsCreate(cfgRef);
		if (ArchiveAdapter.Instance.isEFSHandleValid(handle)) {
			this.efsHandle = handle;
		}
		return this.efsHandle != null;
	}
	
	/**
	 * set system log
	 */
	public boolean efsSetLog(String logPath, EFSLogLevel loglevel) {
		if(!checkHandle())
			return false;
		// The level is passed as its ordinal, so the declaration order of EFSLogLevel fixes the
		// numbers the native side receives.
		return ArchiveAdapter.Instance.efsSetLog(this.efsHandle, logPath, loglevel.ordinal());	
	}

	/**
	 * create bucket
	 */
	public boolean createBucket(String name) {
		if(!checkHandle())
			return false;
		// Returns false when the bucket already exists, the same result as a failed create.
		if(isBucketValid(name))
			return false;
		return ArchiveAdapter.Instance.efsCreateBucket(this.efsHandle, name);
	}
	
	/**
	 * remove bucket
	 */
	public boolean removeBucket(String name) {
		if(!checkHandle())
			return false;
		if(!isBucketValid(name))
			return false;
		return ArchiveAdapter.Instance.efsRemoveBucket(this.efsHandle, name);
	}
	
	/**
	 * check bucket is valid
	 */
	public boolean isBucketValid(String name) {
		if(!checkHandle())
			return false;
		return ArchiveAdapter.Instance.efsisBucketValid(this.efsHandle, name);
	}
	
	/**
	 * close system
	 */
	public boolean close() {
		if(!checkHandle())
			return false;
		// The archive manager release runs before efsClose, while the handle is still open.
		release();
		
		return ArchiveAdapter.Instance.efsClose(this.efsHandle);
	}

	/**
	 * create archive writer
	 */
	public ArchiveWriter createArchiveWriter() {
		// An empty region name is passed to the native side.
		return createArchiveWriter("");
	}
	
	
	/**
	 * create archive writer
	 */
	public ArchiveWriter createArchiveWriter(String regionname) {
		if(!checkHandle())
			return null;
		
		ArchiveWriterHandle.ByValue awHandle = ArchiveAdapter.Instance.createArchiveWriter(efsHandle, regionname);
		if (isArchiveWriterHandleValid(awHandle))
			 return new ArchiveWriter(awHandle);
		return null;
	}

	/**
	 * create archive reader
	 */
	public ArchiveReader createArchiveReader() {
		if(!checkHandle())
			return null;		
		ArchiveReaderHandle.ByValue arHandle = ArchiveAdapter.Instance.createArchiveReader(efsHandle);
		if (isArchiveReaderHandleValid(arHandle))
			 return new ArchiveReader(arHandle);
		return null;
	}
	
	/**
	 * get archive info
	 */
	public ArchiveInfo getArchiveInfos(String archname) {
		// Both buffers are zero-filled so bytes the native call leaves untouched stay zero when
		// converted to strings.
		byte[] regionname = new byte[1024];
		byte[] filename = new byte[EFSConstants.MAX_BUCKET_FILE_NAME_LEN];
		Arrays.fill(regionname, (byte)0);
		Arrays.fill(filename, (byte)0);
		long length = queryArchiveInfos(archname, regionname, filename);
		// A length of 0, whether from a failed query or a zero-size archive, yields null rather
		// than an ArchiveInfo.
		if (length > 0) 
			return new ArchiveInfo(Utils.byteToStr(regionname), 
					Utils.byteToStr(filename), 
					length);
		return null;		
	}
	
	
	private void release() {
		ArchiveAdapter.Instance.archiveManagerRelease();
	}
	
 	private long queryArchiveInfos(String archname, byte[] regionname, byte[] filename) {
 		LongByReference size = new LongByReference(0);
		boolean ret = ArchiveAdapter.Instance.archiveGetInfos(archname, regionname, filename, size);
 		if (ret)
			return size.getValue();
 		return 0;
 	}
	
	
    private boolean checkHandle(){
        if (!ArchiveAdapter.Instance.isEFSHandleValid(this.efsHandle)){
            System.out.println("EFileSystem did not init.");
            return false;
        }
        else
            return true;
    }

    private boolean isArchiveWriterHandleValid(ArchiveWriterHandle.ByValue handle){
        return ArchiveAdapter.Instance.isArchiveWriterHandleValid(handle);
    }
    
    private boolean isArchiveReaderHandleValid(ArchiveReaderHandle.ByValue handle){
        return ArchiveAdapter.Instance.isArchiveReaderHandleValid(handle);
    }
    
    private EFSHandle.ByValue efsHandle = null;
}
