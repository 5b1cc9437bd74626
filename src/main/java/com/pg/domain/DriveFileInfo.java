package com.pg.domain;

import com.zallavia.pcbd.domain.MailInfo;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 
 * Describes the drive file info details.
 *
 */
@Document(collection = "DRIVE_FILE_INFO")
@CompoundIndex(def = "{'deviceUUID': 1,'itemPath': 1, 'itemId': 1, 'versionId':1}", unique = true)
public class DriveFileInfo extends MailInfo implements Serializable {

	private static final long serialVersionUID = -7793877212011978279L;
	@Id
	@Field
	private ObjectId id;
	private String itemId;
	private String versionId;
	private String graphUserId;
	private String itemName;
	private String operation;
	private String itemPath;
	@Field
	@Indexed
	private String backupBatchId;
	@Field
	@Indexed
	private String userName;
	@Field
	@Indexed
	private String deviceUUID;
	boolean isBaseFolder;
	boolean isFilePresent;
	boolean isFolder;
	boolean isFullBackup;
	private String parentItemId;
	boolean isMail;
	boolean isPrevDeltaItem;
	boolean isSharePoint;
	private String siteId;
	private String listId;
	@Field
	private long o365LastModifiedTime;
	@Transient
	boolean failedFile;
	boolean isContact;
	Long size;
	boolean isTasks;
	private boolean isCalendar;

	/**
	 * @return the listId
	 */
	public String getListId() {
		return listId;
	}

	/**
	 * @param listId the listId to set
	 */
	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public boolean isSharePoint() {
		return isSharePoint;
	}

	public void setSharePoint(boolean isSharePoint) {
		this.isSharePoint = isSharePoint;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public boolean isFailedFile() {
		return failedFile;
	}

	public void setFailedFile(boolean failedFile) {
		this.failedFile = failedFile;
	}

	public boolean isPrevDeltaItem() {
		return isPrevDeltaItem;
	}

	public void setPrevDeltaItem(boolean isPrevDeltaItem) {
		this.isPrevDeltaItem = isPrevDeltaItem;
	}

	public boolean isContact() {
		return isContact;
	}

	public void setContact(boolean isContact) {
		this.isContact = isContact;
	}

	public boolean isMail() {
		return isMail;
	}

	public void setMail(boolean isMail) {
		this.isMail = isMail;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public boolean isFullBackup() {
		return isFullBackup;
	}

	public void setFullBackup(boolean isFullBackup) {
		this.isFullBackup = isFullBackup;
	}

	/**
	 * @return the isCalendar
	 */
	public boolean isCalendar() {
		return isCalendar;
	}

	/**
	 * @param isCalendar the isCalendar to set
	 */
	public void setCalendar(boolean isCalendar) {
		this.isCalendar = isCalendar;
	}

	public boolean isTasks() {
		return isTasks;
	}

	public void setTasks(boolean isTasks) {
		this.isTasks = isTasks;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	/**
	 * @return the itemId
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * @param itemId the itemId to set
	 */
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * @return the graphUserId
	 */
	public String getGraphUserId() {
		return graphUserId;
	}

	/**
	 * @param graphUserId the graphUserId to set
	 */
	public void setGraphUserId(String graphUserId) {
		this.graphUserId = graphUserId;
	}

	/**
	 * @return the versionId
	 */
	public String getVersionId() {
		return versionId;
	}

	/**
	 * @param versionId the versionId to set
	 */
	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	/**
	 * @return the itemName
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * @param itemName the itemName to set
	 */
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	/**
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}

	/**
	 * @param operation the operation to set
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * @return the itemPath
	 */
	public String getItemPath() {
		return itemPath;
	}

	/**
	 * @param itemPath the itemPath to set
	 */
	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}

	/**
	 * @return the backupBatchId
	 */
	public String getBackupBatchId() {
		return backupBatchId;
	}

	/**
	 * @param backupBatchId the backupBatchId to set
	 */
	public void setBackupBatchId(String backupBatchId) {
		this.backupBatchId = backupBatchId;
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * @return the deviceUUID
	 */
	public String getDeviceUUID() {
		return deviceUUID;
	}

	/**
	 * @param deviceUUID the deviceUUID to set
	 */
	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	/**
	 * @return the isBaseFolder
	 */
	public boolean isBaseFolder() {
		return isBaseFolder;
	}

	/**
	 * @param isBaseFolder the isBaseFolder to set
	 */
	public void setBaseFolder(boolean isBaseFolder) {
		this.isBaseFolder = isBaseFolder;
	}

	/**
	 * @return the isFilePresent
	 */
	public boolean isFilePresent() {
		return isFilePresent;
	}

	/**
	 * @param isFilePresent the isFilePresent to set
	 */
	public void setFilePresent(boolean isFilePresent) {
		this.isFilePresent = isFilePresent;
	}

	/**
	 * @return the isFolder
	 */
	public boolean isFolder() {
		return isFolder;
	}

	/**
	 * @param isFolder the isFolder to set
	 */
	public void setFolder(boolean isFolder) {
		this.isFolder = isFolder;
	}

}
