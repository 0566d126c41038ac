/*
 * Wraps a native reader handle issued by ArchiveTool.createArchiveReader and forwards open, read,
 * close and release to ArchiveAdapter. Every public method first asks the native side whether the
 * handle is still valid, printing a message and returning a failure value (false, 0 or -1) when it
 * is not. Reads validate their arguments before touching the handle, then wrap the caller's array,
 * without copying, in a ByteBuffer that is passed to the native read.
 */
package com.talberel.archive;

import com.talberel.archive.lib.ArchiveAdapter;
import com.talberel.archive.struct.ArchiveReaderHandle;
import com.sun.jna.ptr.LongByReference;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ArchiveReader {
	ArchiveReader(ArchiveReaderHandle.ByValue archiveReaderHandle) {
		this.archiveReaderHandle = archiveReaderHandle;
	}
	/**
	 * release archive reader
	 */
	public boolean release(){
		if (!checkHandle())
			return false;
		return ArchiveAdapter.Instance.archiveReleaseReader(this.archiveReaderHandle);
	}
	/**
	 * open archive file
	 */
	public long open(String filename){
		if (!checkHandle())
			return 0;
		LongByReference length = new LongByReference(0);
		boolean ret = ArchiveAdapter.Instance.archiveReaderOpen(this.archiveReaderHandle, filename, length);
		if (ret)
			return length.getValue();
		else
			return 0;
	}
	/**
	 * read data
	 */
	public synchronized int read(byte[] buffer, int len){
		if(buffer == null){
			System.out.println("read buffer == null");
			return -1;
		}
		
		if(len < 0){
			System.out.println("read len < 0");
			return -1;
		}
		
		if(len > buffer.length){
			System.out.println("read len > buffer.length");
			return -1;
		}
		
		if(!checkHandle())
			return -1;
		Buffer dataBuf = ByteBuffer.wrap(buffer, 0, len);
		return ArchiveAdapter.Instance.archiveRead(this.archiveReaderHandle, dataBuf, len);
	}
	
	/**
	 * read data
	 */
	public synchronized int read(byte[] buffer, int offset, int len){
		if(buffer == null){
			System.out.println("read buffer == null");
			return -1;
		}
		
		if(len < 0){
			System.out.println("read len < 0");
			return -1;
		}
		
		// Example: with buffer.length 10 and offset 4, 6 bytes are left, so len 7 is rejected with
		// -1 while len 6 is accepted.
		if(len > buffer.length - offset){
			System.out.println("read len > buffer.length - offset");
			return -1;
		}
		
		if(!checkHandle())
			return -1;
		Buffer dataBuf = ByteBuffer.wrap(buffer, offset, len);
		return ArchiveAdapter.Instance.archiveRead(this.archiveReaderHandle, dataBuf, len);		
	}
	/**
	 * close archive file
	 */
	public boolean close(){
		if (!checkHandle())
			return false;
		return ArchiveAdapter.Instance.archiveReaderClose(this.archiveReaderHandle);
	}

    private boolean checkHandle(){
        if (!ArchiveAdapter.Instance.isArchiveReaderHandleValid(this.archiveReaderHandle)){
            System.out.println("Invalid ArchiveReader");
            return false;
        }
        else
            return true;
    }
    
    private ArchiveReaderHandle.ByValue archiveReaderHandle = null;
}
