/*
 * Maps one document of the MongoDB collection DEVICE through Spring Data. Each @Field member is
 * stored under its own name, and the accessors read and write those members as given, with no
 * checks or derived values. The owning User is held through @DBRef, so the stored document carries
 * a reference into the User's collection instead of an embedded copy.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "DEVICE")
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * deviceType below is a plain String, so nothing in this class ties it to these three names;
	 * comparisons against them go through name() or valueOf.
	 */
	public enum TYPE {
		ONEDRIVE, OUTLOOK, SHAREPOINT
	}

	@Id
	@Field
	private ObjectId id;

	@Field
	private String deviceUUID;

	@Field
	private String deviceName;

	@Field
	private String displayName;

	@Field
	private String userName;

	@Field
	private String deviceType;

	@Field
	private String osType;

	@Field
	private String destCollection;

	/**
	 * Kept as text, so sorting or range queries on this field compare strings, not dates.
	 */
	@Field
	private String deviceCreatedDate;

	/**
	 * These primitives default to false or 0 when a stored document lacks the key, so a missing
	 * value reads back the same as an explicit false or 0.
	 */
	@Field
	private boolean blocked;

	@Field
	private boolean filesDelStorageIssue;

	@Field
	private long lastModifiedTimestamp;

	@Field
	private boolean decoupled;

	@Field
	private String clientVersion;

	/**
	 * setDeltaToken does not shift the old value into prevDeltaToken; a caller that wants the
	 * previous token kept must copy it first.
	 */
	@Field
	private String deltaToken;

	@Field
	private String prevDeltaToken;

	/**
	 * Only the User's id is stored, and saving a Device does not save the User, so the User needs
	 * an id before this Device is written.
	 */
	@DBRef
	private User user;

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

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getDeviceCreatedDate() {
		return deviceCreatedDate;
	}

	public void setDeviceCreatedDate(String deviceCreatedDate) {
		this.deviceCreatedDate = deviceCreatedDate;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isFilesDelStorageIssue() {
		return filesDelStorageIssue;
	}

	public void setFilesDelStorageIssue(boolean filesDelStorageIssue) {
		this.filesDelStorageIssue = filesDelStorageIssue;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public boolean isDecoupled() {
		return decoupled;
	}

	public void setDecoupled(boolean decoupled) {
		this.decoupled = decoupled;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}

	public String getPrevDeltaToken() {
		return prevDeltaToken;
	}

	public void setPrevDeltaToken(String prevDeltaToken) {
		this.prevDeltaToken = prevDeltaToken;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
