/*
 * Demonstrates one write end to end: initialize the file system from command-line or default
 * settings, set logging, create a bucket, write a 1024-byte pattern through an ArchiveWriter, then
 * close and release everything. Setup failures throw RuntimeException, while a failed write tears
 * down and returns.
 */
package com.talberel.archive;

import com.talberel.archive.constants.EFSLogLevel;
import com.talberel.archive.struct.EFSConfig;

public class Main {
	public static void main(String[] args) {
		EFSConfig.ByReference cfg = new EFSConfig.ByReference();
		// Positional arguments are address, ecn, ecm and a nonzero-means-true flag; a non-numeric
		// value makes Integer.valueOf throw NumberFormatException.
		cfg.address = args.length >= 1 ? args[0] : "203.0.113.10";
		cfg.port = 38100;
		cfg.userName = "demo_user";
		cfg.password = "<password>";
		int ecn = args.length >= 2 ? Integer.valueOf(args[1]) : 4;
		int ecm = args.length >= 3 ? Integer.valueOf(args[2]) : 1;
		boolean isBig = args.length >= 4 ? (Integer.valueOf(args[3]) != 0) : true;
		
		System.out.println("\n FileConfig ec: " + ecn + "+" + ecm + "; big: " + isBig);
		System.out.println("\ninit...EFSConfig: " + cfg);
		ArchiveTool system = new ArchiveTool();
		if (!system.init(cfg))
		{
			System.out.println("system.init");
			throw new RuntimeException("init efs failed");
		}
		
		System.out.println("init efs successfully");			
		if(!system.efsSetLog("./log/", EFSLogLevel.ERRORF))
		{
			System.out.println("system.efsSetLog");
			throw new RuntimeException("set efs log failed");
		}
		
		String bucketNameCre = "DemoIS";
		// A failed bucket creation is only reported, and the run continues to the writer.
		if(!system.createBucket(bucketNameCre))
		{
			System.out.println("error code: " + ArchiveTool.getLastError());
			System.out.println("error msg:" + ArchiveTool.getErrorMsg(ArchiveTool.getLastError()));
			System.out.println("system.createBucket");				
			System.out.println("create bucket failed");
		}
		else {
			System.out.println("create bucket successfully");
			if(system.isBucketValid(bucketNameCre))
				System.out.println("bucket " + bucketNameCre + " is exist.");
			else 
				System.out.println("bucket " + bucketNameCre + " is not exist.");
		}
			
		String bucketName = "Demo_IS";
		String bucketNameGet ="";		
		ArchiveWriter archiveWriter = system.createArchiveWriter();
		if(archiveWriter == null)
		{
			System.out.println("system.createArchiveWriter");
			// The file system is closed before throwing so the native handle is not left open.
			system.close();
			throw new RuntimeException("create archive writer failed");
		}
		
		archiveWriter.init((byte)3, (byte)1, bucketName);
		bucketNameGet = archiveWriter.getBucket();
		System.out.println("bucketNameGet:" + bucketNameGet);
		
		int maxCache = 123;
		archiveWriter.setMaxCache(maxCache);
		
		String suffix = "java";
		archiveWriter.open(suffix);
		
		int fileLen = 1024;
		int ret;
		byte[] writeBuffer = new byte[fileLen];
		// The byte cast wraps, so values run 0..127 then -128..-1 and repeat every 256 bytes.
		for(int i = 0; i < fileLen; i++){
			writeBuffer[i] = (byte)i;
		}
						
		int remain = fileLen;
		do{
			// The offset is the count already written: if the first call accepts 600 of 1024,
			// remain becomes 424 and the next call writes from offset 600.
			ret = archiveWriter.write(writeBuffer, fileLen - remain, remain);
			if(ret == -1){
				System.err.println("Write file with bucket failed!");
				archiveWriter.close();
				archiveWriter.release();
				system.close();
				return;
			}
			
			// A result of 0 means nothing was taken; sleep 1 ms and retry the same range.
			if(ret == 0){
				try{
					Thread.sleep(1);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				remain -= ret;
			}																		
		}while(remain > 0);
						
		String archname;
		// close runs before release and returns the archive name, or null on failure.
		archname = archiveWriter.close();	
		System.out.println("archname:" + archname);
		archiveWriter.release();
		
		if(!system.close())
		{
			System.out.println("system.close");
			throw new RuntimeException("close efs failed");
		}
		System.out.println("close efs successfully");	
		
		System.err.println("=============system close============");
		System.exit(0);
	}

}
