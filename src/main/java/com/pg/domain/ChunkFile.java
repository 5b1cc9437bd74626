/*
 * Describes one chunk of a file: its id, size, name, file-system path, upload time, md5, cloud
 * storage path and source. It has no Document annotation, so it is not a collection of its own; it
 * is embedded as the values of FileInfo's uploadedChunks map, and two same-named subclasses in
 * other packages reuse its members.
 */
package com.pg.domain;

import java.io.Serializable;

public class ChunkFile implements Serializable {

	private String fileId;

	/**
	 * Long wrappers for size and upload time, so an unset value is null rather than 0, and
	 * unboxing a null one throws NullPointerException.
	 */
	private Long size;

	private String fileName;

	private String fSPath;

	private Long uploadedTimeStamp;

	private String md5;

	private String cloudStoragePath;

	private String fileSource;

	private static final long serialVersionUID = 1L;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public Long getUploadedTimeStamp() {
		return uploadedTimeStamp;
	}

	public void setUploadedTimeStamp(Long uploadedTimeStamp) {
		this.uploadedTimeStamp = uploadedTimeStamp;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	public String getFileSource() {
		return fileSource;
	}

	public void setFileSource(String fileSource) {
		this.fileSource = fileSource;
	}

}
