/*
 * Read-only holder of a region name, file name and length, built by ArchiveTool.getArchiveInfos
 * only when the native query reports a positive length.
 */
package com.talberel.archive;

public class ArchiveInfo {
	public ArchiveInfo(String region, String file, long length) {
		this.regionName = region;
		this.fileName = file;
		this.length  = length;
	}
	
	public String getRegionName() {
		return regionName;
	}

	public String getFilename() {
		return fileName;
	}

	public long getLength() {
		return length;
	}
	
	private String regionName = "";
	private String fileName = "";
	private long length = -1;
}
