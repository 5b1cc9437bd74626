/*
 * Maps one document of the BackupAttempt collection: a batch id, a status, file counts and an
 * uploaded size, an end timestamp and an error code, with plain accessors.
 */
package com.pg.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "BackupAttempt")
public class BackupAttempt implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Spring Data maps this ObjectId to the document's _id; when it is null on the first save, a
	 * new ObjectId is generated and set.
	 */
	@Id
	@Field
	private ObjectId id;

	@Field
	private String batchId;

	@Field
	private String status;

	/**
	 * The counts and the size are stored as strings, so a caller must parse them before doing
	 * arithmetic, and a non-numeric value fails only when parsed.
	 */
	@Field
	private String totalNoOfFiles;

	@Field
	private String uploadedFiles;

	@Field
	private String uploadedSize;

	/**
	 * Primitive long, so a document without this field reads back as 0, never null.
	 */
	@Field
	private long batchEndTimestamp;

	@Field
	private String errorCode;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

}
