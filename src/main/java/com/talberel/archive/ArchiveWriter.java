/*
 * Wraps a native writer handle issued by ArchiveTool.createArchiveWriter and forwards
 * configuration, writing and closing to ArchiveAdapter. Every public method first checks handle
 * validity natively, printing a message and returning false, null or -1 when it fails. Main drives
 * it as init with shard counts and a bucket, setMaxCache, open with a suffix, repeated writes,
 * then close, which returns a name string, and finally release. The string getters and close share
 * one pattern: a zero-filled 1200-byte array is filled by the native call and converted to a
 * String only if that call reports success.
 */
package com.talberel.archive;

import com.talberel.archive.lib.ArchiveAdapter;
import com.talberel.archive.struct.ArchiveWriterHandle;
import com.talberel.archive.utils.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ArchiveWriter {
	ArchiveWriter(ArchiveWriterHandle.ByValue archiveWriterHandle) {
		this.archiveWriterHandle = archiveWriterHandle;
	}
	
	/**
	 * Both shard counts travel as single bytes, alongside the bucket name, in one native call.
	 */
	public boolean init(byte dataShards, byte parityShards, String bucketname) {
		if(!checkHandle())
			return false;
		return ArchiveAdapter.Instance.archiveWriterInit(this.archiveWriterHandle, 
				dataShards, parityShards, bucketname);
	}
	
	/**
	 * set bucket name for archive writer 
	 */
	public boolean setBucket(String bucketname) {
		if(!checkHandle())
			return false;
		return ArchiveAdapter.Instance.archiveSetBucket(this.archiveWriterHandle, bucketname);
	}
	
	/**
	 * get bucket name
	 * return bucket name
	 */
	public String getBucket() {
		if(!checkHandle())
			return null;
		int bufLen = 1200;
		byte[] buf = new byte[bufLen];
		Arrays.fill(buf, (byte)0);
		boolean ret = ArchiveAdapter.Instance.archiveGetBucket(this.archiveWriterHandle, buf);
		if (ret)
			return Utils.byteToStr(buf);
		return null;
	}
	
	/**
	 * set max cache size
	 */
	public boolean setMaxCache(int cacheSize) {
		if(!checkHandle())
			return false;
		return ArchiveAdapter.Instance.archiveSetMaxCache(this.archiveWriterHandle, cacheSize);
	}
	
	/**
	 * get max cache size
	 */
	public int getMaxCache() {
		// -1 marks an invalid handle; otherwise the native value is returned unchanged.
		if(!checkHandle())
			return -1;
		return ArchiveAdapter.Instance.archiveGetMaxCache(this.archiveWriterHandle);
	}
	
	/**
	 * get current cache size
	 */
	public int getCurrentCache() {
		if(!checkHandle())
			return -1;
		return ArchiveAdapter.Instance.archiveGetCurrentCache(this.archiveWriterHandle);
	}
	
	/**
	 * get region name
	 */
	public String getRegionName() {
		if(!checkHandle())
			return null;
		int bufLen = 1200;
		byte[] buf = new byte[bufLen];
		Arrays.fill(buf, (byte)0);
		boolean ret = ArchiveAdapter.Instance.archiveGetRegionName(this.archiveWriterHandle, buf);
		if (ret)
			return Utils.byteToStr(buf);
		return null;
	}
	
	/**
	 * open archive
	 */
	public boolean open(String suffix) {
		 if (!checkHandle()){
	            return false;
		 }
		 return ArchiveAdapter.Instance.archiveWriterOpen(this.archiveWriterHandle, suffix);
	}

	/**
	 * write data
	 */
	public synchronized int write(byte[] buffer, int len){
		if(buffer == null){
			System.out.println("write buffer == null");
			return -1;
		}			
		if(len < 0){
			System.out.println("write len < 0");
			return -1;
		}
		
		if(len > buffer.length){
			System.out.println("write len > buffer.length");
			return -1;
		}			
		if(!checkHandle())
			return -1;
		
		Buffer dataBuf = ByteBuffer.wrap(buffer, 0, len);
		return ArchiveAdapter.Instance.archiveWrite(this.archiveWriterHandle, dataBuf, len);
	}
	
	/**
	 * write data
	 */
	public synchronized int write(byte[] buffer, int offset, int len){
		if(buffer == null){
			System.out.println("write buffer == null");
			return -1;
		}			
		if(len < 0){
			System.out.println("write len < 0");
			return -1;
		}
		// Example: a 1024-byte buffer with offset 600 leaves 424 bytes, so any len above 424
		// returns -1.
		if(len > buffer.length - offset){
			System.out.println("len > buffer.length - offset");
			return -1;
		}
		if(!checkHandle())
			return -1;
		Buffer dataBuf = ByteBuffer.wrap(buffer, offset, len);
		return ArchiveAdapter.Instance.archiveWrite(this.archiveWriterHandle, dataBuf, len);
	}	
	
	
	/**
	 * close archive writer
	 */
	public String close() {
		if(!checkHandle())
			return null;
			
		int bufLen = 1200;
		byte[] buf = new byte[bufLen];		
		Arrays.fill(buf, (byte)0);
		// The native close fills buf with a name; Main keeps the returned string as archname.
		boolean ret = ArchiveAdapter.Instance.archiveWriterClose(this.archiveWriterHandle, buf);
		if (ret)
			return Utils.byteToStr(buf);
		return null;
	}
	
	/**
	 * release archive writer
	 */
	public boolean release() {
		if(!checkHandle())
			return false;
		
		return ArchiveAdapter.Instance.archiveReleaseWriter(this.archiveWriterHandle);
	}
	
    private boolean checkHandle(){
        if (!ArchiveAdapter.Instance.isArchiveWriterHandleValid(this.archiveWriterHandle)){
            System.out.println("Invalid ArchiveWriter");
            return false;
        }
        else
            return true;
    }
    
    private ArchiveWriterHandle.ByValue archiveWriterHandle = null;
}
