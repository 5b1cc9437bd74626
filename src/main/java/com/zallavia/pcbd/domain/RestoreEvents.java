/*
 * Holds one restore request as a MongoDB document in the RESTORE_EVENT collection: who asked, the
 * source and destination devices, the file and target path, and the option flags. Spring Data maps
 * each @Field member to a stored key and reads it back through the plain getters and setters. Only
 * the office policy name is persisted; the policy object itself lives in memory and is never
 * saved.
 */
package com.zallavia.pcbd.domain;

import com.pg.domain.FileInfo;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "RESTORE_EVENT")
public class RestoreEvents {

	/**
	 * Lifecycle values for a restore event; the status field is a plain String, and this class
	 * never converts between it and these constants.
	 */
	public enum STATUS {
		QUEUE, STARTED
	};

	/**
	 * Null on a new event; Spring Data MongoDB assigns a generated ObjectId when the document is
	 * first inserted, and later saves with the same id update that document.
	 */
	@Id
	@Field
	private ObjectId id;

	@Field
	private String actionBy;

	@Field
	private String actionOnDeviceUUID;

	@Field
	private String destinationDeviceUUID;

	@Field
	private String destinationPath;

	@Field
	private FileInfo fileInfo;

	@Field
	private boolean inPlaceRestore;

	/**
	 * A primitive long, so an event saved without setting it stores 0 rather than leaving the key
	 * empty.
	 */
	@Field
	private long restoreDataBefore;

	@Field
	private boolean restoreAllVersions;

	/**
	 * Stored exactly as given with no check against STATUS, so any string a caller sets ends up in
	 * the document.
	 */
	@Field
	private String status;

	/**
	 * Declares a MongoDB index on the user name so that finding one user's restore events need not
	 * scan the whole collection.
	 */
	@Field
	@Indexed
	private String userName;

	@Field
	private String officePolicyName;

	/**
	 * Transient, so it is neither written to nor read from MongoDB; on a freshly loaded event it
	 * is null until a caller sets it, while officePolicyName is what survives a save and load.
	 */
	@Transient
	private OfficeBackupPolicy oneDriveBackupPolicy;

	/**
	 * Like the other boolean flags here, this defaults to false on a new object when it is never
	 * set.
	 */
	@Field
	private boolean suspendBackup;

	@Field
	private boolean device;

	@Field
	private boolean restoreDeletedFiles;

	@Field
	private String destinationUserIdForOneDriveRestore;

	@Field
	private boolean restoreLinks;

	@Field
	private String componentName;

	@Field
	private boolean globalSearch;

	public boolean isRestoreLinks() {
		return restoreLinks;
	}

	public void setRestoreLinks(boolean restoreLinks) {
		this.restoreLinks = restoreLinks;
	}

	public boolean isDevice() {
		return device;
	}

	public void setDevice(boolean device) {
		this.device = device;
	}

	public boolean isSuspendBackup() {
		return suspendBackup;
	}

	public void setSuspendBackup(boolean suspendBackup) {
		this.suspendBackup = suspendBackup;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Reads and writes the transient oneDriveBackupPolicy field, not a stored one, so the value is
	 * lost once the event is saved and reloaded.
	 */
	public OfficeBackupPolicy getOfficeBackupPolicy() {
		return oneDriveBackupPolicy;
	}

	public void setOfficeBackupPolicy(OfficeBackupPolicy oneDriveBackupPolicy) {
		this.oneDriveBackupPolicy = oneDriveBackupPolicy;
	}

	public String getOfficePolicyName() {
		return officePolicyName;
	}

	public void setOfficePolicyName(String officePolicyName) {
		this.officePolicyName = officePolicyName;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionOnDeviceUUID() {
		return actionOnDeviceUUID;
	}

	public void setActionOnDeviceUUID(String actionOnDeviceUUID) {
		this.actionOnDeviceUUID = actionOnDeviceUUID;
	}

	public String getDestinationDeviceUUID() {
		return destinationDeviceUUID;
	}

	public void setDestinationDeviceUUID(String destinationDeviceUUID) {
		this.destinationDeviceUUID = destinationDeviceUUID;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public void setDestinationPath(String destinationPath) {
		this.destinationPath = destinationPath;
	}

	public FileInfo getFileInfo() {
		return fileInfo;
	}

	public void setFileInfo(FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	}

	public boolean isInPlaceRestore() {
		return inPlaceRestore;
	}

	public void setInPlaceRestore(boolean inPlaceRestore) {
		this.inPlaceRestore = inPlaceRestore;
	}

	public long getRestoreDataBefore() {
		return restoreDataBefore;
	}

	public void setRestoreDataBefore(long restoreDataBefore) {
		this.restoreDataBefore = restoreDataBefore;
	}

	public boolean isRestoreAllVersions() {
		return restoreAllVersions;
	}

	public void setRestoreAllVersions(boolean restoreAllVersions) {
		this.restoreAllVersions = restoreAllVersions;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isRestoreDeletedFiles() {
		return restoreDeletedFiles;
	}

	public void setRestoreDeletedFiles(boolean restoreDeletedFiles) {
		this.restoreDeletedFiles = restoreDeletedFiles;
	}

	public String getDestinationUserIdForOneDriveRestore() {
		return destinationUserIdForOneDriveRestore;
	}

	public void setDestinationUserIdForOneDriveRestore(String destinationUserIdForOneDriveRestore) {
		this.destinationUserIdForOneDriveRestore = destinationUserIdForOneDriveRestore;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public boolean isGlobalSearch() {
		return globalSearch;
	}

	public void setGlobalSearch(boolean globalSearch) {
		this.globalSearch = globalSearch;
	}

}
