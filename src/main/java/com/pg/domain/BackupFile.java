/*
 * Holds the metadata for one backed-up file on top of FileDetail: identifiers, owner, gateway,
 * task and mail references, and two lists of chunks. Its accessors store and return references
 * directly, and toString gives a short summary of name, user and chunk count.
 */
package com.pg.domain;

import com.zallavia.pcbd.domain.FileDetail;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class BackupFile extends FileDetail {

	private boolean fileInPg;
	private String id;
	private String rev;
	private ObjectId backupId;
	private String userName;
	private String status;

	/**
	 * Starts as an empty list, so getChunkFiles returns non-null unless a caller passes null to
	 * the setter.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();

	private List<ChunkFile> attachChunkFiles = new ArrayList<ChunkFile>();

	private String odItemId;
	private String taskListId;

	private String taskId;

	private String gatewayName;

	/**
	 * The field is package-private, unlike the others, so classes in the same package can read it
	 * directly as well as through isMail.
	 */
	boolean isMail;

	private String ewsId;

	private String batchId;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskListId() {
		return taskListId;
	}

	public void setTaskListId(String taskListId) {
		this.taskListId = taskListId;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	/**
	 * This returns the live list, so a caller that adds to it changes this object.
	 */
	public List<ChunkFile> getAttachChunkFiles() {
		return attachChunkFiles;
	}

	public void setAttachChunkFiles(List<ChunkFile> attachChunkFiles) {
		this.attachChunkFiles = attachChunkFiles;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	/**
	 * The given list is stored as is, not copied, so later changes by the caller show up here.
	 */
	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRev() {
		return rev;
	}

	public void setRev(String rev) {
		this.rev = rev;
	}

	public ObjectId getBackupId() {
		return backupId;
	}

	public void setBackupId(ObjectId backupId) {
		this.backupId = backupId;
	}

	public boolean isMail() {
		return isMail;
	}

	public void setMail(boolean isMail) {
		this.isMail = isMail;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// getFileName is inherited from FileDetail.
		sb.append("Name: ").append(getFileName()).append(", ");
		sb.append("UserName: ").append(getUserName()).append(", ");
		// This prints "null" when the chunk list was set to null and otherwise only the number of
		// chunks, not their contents.
		sb.append("chunkFiles: ").append((getChunkFiles() == null) ? "null" : getChunkFiles().size());
		return sb.toString();
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the fileInPg
	 */
	public boolean isFileInPg() {
		return fileInPg;
	}

	/**
	 * @param fileInPg
	 *            the fileInPg to set
	 */
	public void setFileInPg(boolean fileInPg) {
		this.fileInPg = fileInPg;
	}

}
