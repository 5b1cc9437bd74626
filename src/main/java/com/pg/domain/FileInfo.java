/*
 * Maps one document of the FileInfo collection: a file's name, owner, size, path, device, md5,
 * batch and gateway, plus its chunks. Chunks are held two ways: chunkFiles is a list of strings,
 * and uploadedChunks maps a string key to an embedded ChunkFile. The id is a String, so a caller
 * can set its own key; when it is left null, Spring Data generates one on save.
 */
package com.pg.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "FileInfo")
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private String id;

	@Field
	private String fileName;

	@Field
	private String userName;

	@Field
	private long size;

	/**
	 * Starts as an empty list, so names can be added to a new record without a null check; the
	 * setter replaces the list and may set null.
	 */
	@Field
	private List<String> chunkFiles = new ArrayList<String>();

	@Field
	private String filePath;

	@Field
	private String deviceUUID;

	@Field
	private String md5;

	/**
	 * Primitive boolean, so a document without this field reads back as false.
	 */
	@Field
	private boolean busy;

	@Field
	private String batchId;

	@Field
	private String gatewayName;

	/**
	 * Unlike chunkFiles this starts null, so code reading it on a fresh object must check for null
	 * first.
	 */
	@Field
	private Map<String, ChunkFile> uploadedChunks;

	/**
	 * Held apart from size; nothing here ties the two values together, so a caller sets each one.
	 */
	@Field
	private long storageUtilizedInCloud;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public Map<String, ChunkFile> getUploadedChunks() {
		return uploadedChunks;
	}

	public void setUploadedChunks(Map<String, ChunkFile> uploadedChunks) {
		this.uploadedChunks = uploadedChunks;
	}

	public long getStorageUtilizedInCloud() {
		return storageUtilizedInCloud;
	}

	public void setStorageUtilizedInCloud(long storageUtilizedInCloud) {
		this.storageUtilizedInCloud = storageUtilizedInCloud;
	}

}
