/*
 * Maps one document of the RestoredFiles collection, naming a restored file by userName,
 * devicePath and fileName together with a skipValue.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "RestoredFiles")
public class RestoredFiles implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	@Field
	private String userName;

	@Field
	private String devicePath;

	@Field
	private String fileName;

	/**
	 * skipValue is a long here but an int in BackupFileQueryElement, so copying a value above
	 * 2,147,483,647 into that class needs a narrowing cast that wraps.
	 */
	@Field
	private long skipValue;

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

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSkipValue() {
		return skipValue;
	}

	public void setSkipValue(long skipValue) {
		this.skipValue = skipValue;
	}

}
