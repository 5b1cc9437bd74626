/*
 * Maps one document of OfficeRestoreFileInfo: a restore event id with a device UUID and a file
 * path, keyed by an ObjectId. All three are free strings, and nothing here checks their form.
 */
package com.pg.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "OfficeRestoreFileInfo")
public class OfficeRestoreFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	/**
	 * Nothing here makes this unique, so several documents can share one restore event id, for
	 * example one per file path.
	 */
	@Field
	private String restoreEventId;

	@Field
	private String deviceUUID;

	@Field
	private String filePath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getRestoreEventId() {
		return restoreEventId;
	}

	public void setRestoreEventId(String restoreEventId) {
		this.restoreEventId = restoreEventId;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
