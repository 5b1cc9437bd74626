/*
 * Maps one BlockedDeviceUser document that pairs a device UUID with a user name. It also holds two
 * separate flags, one for deleted data and one for a deleted database record, and a last-modified
 * time.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "BlockedDeviceUser")
public class BlockedDeviceUser implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	@Field
	private String deviceUUID;

	@Field
	private String userName;

	/**
	 * The two flags are independent booleans, false by default and on documents missing them, so
	 * any of the four combinations can be stored.
	 */
	@Field
	private boolean dataDeleted;

	@Field
	private boolean dbRecDeleted;

	/**
	 * Primitive long, so a missing field reads back as 0.
	 */
	@Field
	private long lastModifiedTimestamp;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isDataDeleted() {
		return dataDeleted;
	}

	public void setDataDeleted(boolean dataDeleted) {
		this.dataDeleted = dataDeleted;
	}

	public boolean isDbRecDeleted() {
		return dbRecDeleted;
	}

	public void setDbRecDeleted(boolean dbRecDeleted) {
		this.dbRecDeleted = dbRecDeleted;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

}
