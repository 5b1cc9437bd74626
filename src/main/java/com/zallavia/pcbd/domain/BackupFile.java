/*
 * Maps one BackupFile document keyed by an ObjectId, with a user name, a file name and a file path
 * held as separate strings.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "BackupFile")
public class BackupFile implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	@Field
	private String userName;

	/**
	 * Name and path are stored apart, and nothing here checks that the path ends with the name, so
	 * callers keep the two in step.
	 */
	@Field
	private String fileName;

	@Field
	private String filePath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

}
