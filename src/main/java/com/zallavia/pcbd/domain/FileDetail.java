/*
 * A plain Serializable bean describing one file on a device: name, path, md5, sizes and times.
 * Unlike the entities around it, it has no @Document or id, so it is not mapped to a collection of
 * its own and is filled through its setters.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

public class FileDetail implements Serializable {

	private String deviceUUID;

	private String fileName;

	private String filePath;

	private String md5;

	/**
	 * size is a boxed Long and may be null, while sizeInBytes is a primitive that defaults to 0;
	 * the setters are independent, so nothing keeps the two equal.
	 */
	private Long size;

	private long sizeInBytes;

	private boolean compressed;

	private long accessTime;

	private long creationTime;

	private long lastServerModifiedTime;

	/**
	 * A null uploadedTimestamp means none was set; unboxing it into a long without a check throws
	 * NullPointerException.
	 */
	private Long uploadedTimestamp;

	/**
	 * Declared after the fields; its position has no effect on serialization.
	 */
	private static final long serialVersionUID = 1L;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public Long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(Long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

}
