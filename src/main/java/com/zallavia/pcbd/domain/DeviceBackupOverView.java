/*
 * Holds one document of the DeviceBackupOverView collection: a per-device summary of backup state,
 * storage use and success and restore counts, carrying deviceUUID and userName beside the
 * generated id. Every member is a @Field mapped under its own name, and each accessor only reads
 * or writes it. Totals are therefore whatever callers last stored, not computed here.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "DeviceBackupOverView")
public class DeviceBackupOverView implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	@Field
	private String deviceUUID;

	@Field
	private String userName;

	@Field
	private String policyName;

	@Field
	private String deviceType;

	/**
	 * The stored key is isDeviceBolcked as spelled, while the accessors are isDeviceBolcked() and
	 * setDeviceBolcked(), so queries must use the field name rather than the getter's property
	 * style.
	 */
	@Field
	private boolean isDeviceBolcked;

	/**
	 * A long with no unit fixed in this class; it starts at 0 and is replaced wholesale by its
	 * setter, never added to.
	 */
	@Field
	private long storageUtilized;

	/**
	 * Unlike the other counts this is a String, so a sort or comparison on it in a query compares
	 * text, and callers must parse it before doing arithmetic.
	 */
	@Field
	private String noOfFilesRemaining;

	@Field
	private long noOfSuccessfulBackups;

	@Field
	private long noOfSuccessfulRestores;

	/**
	 * This pair describes the backup in progress; nothing here resets them when it ends, so
	 * readers see the last values written.
	 */
	@Field
	private long currentlyRunningBkpNoOfFiles;

	@Field
	private long currentlyRunningBkpTotalSizeOfFiles;

	@Field
	private String reason;

	/**
	 * Stored under isUserActive, with accessors isUserActive() and setUserActive(), the same
	 * pattern as isDeviceBolcked.
	 */
	@Field
	private boolean isUserActive;

	@Field
	private String lastBkpStatus;

	/**
	 * Defaults to false and stays set until a caller clears it, since no method here resets it.
	 */
	@Field
	private boolean storageLimitMailSent;

	/**
	 * cpActualFileSize and cpCompressedStorage are independent longs; nothing keeps one at or
	 * below the other.
	 */
	@Field
	private long cpActualFileSize;

	@Field
	private long cpCompressedStorage;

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

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public boolean isDeviceBolcked() {
		return isDeviceBolcked;
	}

	public void setDeviceBolcked(boolean isDeviceBolcked) {
		this.isDeviceBolcked = isDeviceBolcked;
	}

	public long getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(long storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

	public String getNoOfFilesRemaining() {
		return noOfFilesRemaining;
	}

	public void setNoOfFilesRemaining(String noOfFilesRemaining) {
		this.noOfFilesRemaining = noOfFilesRemaining;
	}

	public long getNoOfSuccessfulBackups() {
		return noOfSuccessfulBackups;
	}

	public void setNoOfSuccessfulBackups(long noOfSuccessfulBackups) {
		this.noOfSuccessfulBackups = noOfSuccessfulBackups;
	}

	public long getNoOfSuccessfulRestores() {
		return noOfSuccessfulRestores;
	}

	public void setNoOfSuccessfulRestores(long noOfSuccessfulRestores) {
		this.noOfSuccessfulRestores = noOfSuccessfulRestores;
	}

	public long getCurrentlyRunningBkpNoOfFiles() {
		return currentlyRunningBkpNoOfFiles;
	}

	public void setCurrentlyRunningBkpNoOfFiles(long currentlyRunningBkpNoOfFiles) {
		this.currentlyRunningBkpNoOfFiles = currentlyRunningBkpNoOfFiles;
	}

	public long getCurrentlyRunningBkpTotalSizeOfFiles() {
		return currentlyRunningBkpTotalSizeOfFiles;
	}

	public void setCurrentlyRunningBkpTotalSizeOfFiles(long currentlyRunningBkpTotalSizeOfFiles) {
		this.currentlyRunningBkpTotalSizeOfFiles = currentlyRunningBkpTotalSizeOfFiles;

	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public boolean isUserActive() {
		return isUserActive;
	}

	public void setUserActive(boolean isUserActive) {
		this.isUserActive = isUserActive;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public void setLastBkpStatus(String lastBkpStatus) {
		this.lastBkpStatus = lastBkpStatus;
	}

	public boolean isStorageLimitMailSent() {
		return storageLimitMailSent;
	}

	public void setStorageLimitMailSent(boolean storageLimitMailSent) {
		this.storageLimitMailSent = storageLimitMailSent;
	}

	public long getCpActualFileSize() {
		return cpActualFileSize;
	}

	public void setCpActualFileSize(long cpActualFileSize) {
		this.cpActualFileSize = cpActualFileSize;
	}

	public long getCpCompressedStorage() {
		return cpCompressedStorage;
	}

	public void setCpCompressedStorage(long cpCompressedStorage) {
		this.cpCompressedStorage = cpCompressedStorage;
	}

}
