/*
 * Maps one document of the RestoreProgressEvents collection tracking a restore for a deviceUUID
 * and userName: overall totals, counts for the folder at currentFolderPath, and a separate set of
 * rapid-restore fields. Each accessor only stores or returns its field, so counters move only when
 * callers write them, and no method here compares a count with its total.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "RestoreProgressEvents")
public class RestoreProgressEvents implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	@Field
	private String deviceUUID;

	@Field
	private String userName;

	/**
	 * Spelled with a lower-case s, so the stored key and the accessors are totalsize, getTotalsize
	 * and setTotalsize.
	 */
	@Field
	private long totalsize;

	@Field
	private long totalNoOfFilesForRestore;

	@Field
	private long totalNoOfRestoreFilesForFolder;

	/**
	 * restoredFiles and size are int while the totals are long; an int holds at most
	 * 2,147,483,647, so a larger long cast into these fields wraps.
	 */
	@Field
	private int restoredFiles;

	@Field
	private int size;

	/**
	 * currentFolderPath and restoredFilesForFolder describe one folder at a time, with
	 * totalNoOfRestoreFilesForFolder as the matching total; nothing here resets the folder count
	 * when the path changes.
	 */
	@Field
	private String currentFolderPath;

	@Field
	private long restoredFilesForFolder;

	@Field
	private String subject;

	/**
	 * The rapid-restore fields are independent of the counts above, and rapidRestoreStatus is free
	 * text with no fixed set of values here.
	 */
	@Field
	private String rapidRestoreStatus;

	@Field
	private long noOfRapidRestoredFiles;

	@Field
	private String currentRapidRestoreFile;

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

	public long getTotalsize() {
		return totalsize;
	}

	public void setTotalsize(long totalsize) {
		this.totalsize = totalsize;
	}

	public long getTotalNoOfFilesForRestore() {
		return totalNoOfFilesForRestore;
	}

	public void setTotalNoOfFilesForRestore(long totalNoOfFilesForRestore) {
		this.totalNoOfFilesForRestore = totalNoOfFilesForRestore;
	}

	public long getTotalNoOfRestoreFilesForFolder() {
		return totalNoOfRestoreFilesForFolder;
	}

	public void setTotalNoOfRestoreFilesForFolder(long totalNoOfRestoreFilesForFolder) {
		this.totalNoOfRestoreFilesForFolder = totalNoOfRestoreFilesForFolder;
	}

	public int getRestoredFiles() {
		return restoredFiles;
	}

	public void setRestoredFiles(int restoredFiles) {
		this.restoredFiles = restoredFiles;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getCurrentFolderPath() {
		return currentFolderPath;
	}

	public void setCurrentFolderPath(String currentFolderPath) {
		this.currentFolderPath = currentFolderPath;
	}

	public long getRestoredFilesForFolder() {
		return restoredFilesForFolder;
	}

	public void setRestoredFilesForFolder(long restoredFilesForFolder) {
		this.restoredFilesForFolder = restoredFilesForFolder;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getRapidRestoreStatus() {
		return rapidRestoreStatus;
	}

	public void setRapidRestoreStatus(String rapidRestoreStatus) {
		this.rapidRestoreStatus = rapidRestoreStatus;
	}

	public long getNoOfRapidRestoredFiles() {
		return noOfRapidRestoredFiles;
	}

	public void setNoOfRapidRestoredFiles(long noOfRapidRestoredFiles) {
		this.noOfRapidRestoredFiles = noOfRapidRestoredFiles;
	}

	public String getCurrentRapidRestoreFile() {
		return currentRapidRestoreFile;
	}

	public void setCurrentRapidRestoreFile(String currentRapidRestoreFile) {
		this.currentRapidRestoreFile = currentRapidRestoreFile;
	}

}
