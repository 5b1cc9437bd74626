/*
 * A MongoDB document, stored in the BACKUP collection, that describes one backed-up file or
 * folder: where it sits on a device, its timestamps, sizes and checksums, storage and cloud
 * placement, sharing and link state, and the chunk files that make it up. It extends MailInfo and
 * adds its own id and fields. Equality and hashing use the same four values, folder flag, device
 * path, file name and MD5 checksum, so a record's identity in collections comes from its location
 * and content, not its database id. The owning Device is kept as a database reference, not
 * embedded.
 */
package com.zallavia.pcbd.domain;

import com.zallavia.pcbd.util.mongodb.CascadeSave;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * This class is used as domain object for holding the Backup image data.
 */
@Document(collection = "BACKUP")
@CompoundIndexes(value = {
		@CompoundIndex(name = "deviceUUID_1_devicePath_1_fileName_1", def = "{'deviceUUID' : 1, 'devicePath':1, 'fileName':1}") })
public class BackUpImage extends MailInfo implements Serializable {

	@Id
	@Field
	private ObjectId id;

	private static final long serialVersionUID = -8783897421809089413L;
	// Indexed and stored as a primitive long, so a record never given a server time reads back 0
	// rather than null.
	@Field
	@Indexed
	private long lastServerModifiedTime;
	@Field
	private long lastClientModifiedTime;
	@Field
	@Indexed
	private String md5Checksum;
	// size and sizeInBytes are separate fields, both starting at 0, with independent setters;
	// nothing here keeps them in step.
	@Field
	private long size = 0L;
	@Field
	private String fSPath;
	// The folder flag, like present, baseBackup and externalStorage, defaults to false; folder is
	// also part of equals and hashCode.
	@Field
	private boolean folder = false;
	@Field
	private boolean present = false;
	@Field
	private boolean baseBackup = false;
	@Field
	private String status;
	@Field
	@Indexed
	private String userName;
	@Field
	private boolean externalStorage = false;
	@Field
	private String fileName;
	@Field
	private String devicePath;
	@Field
	private String storagePlace;
	@Field
	private String deviceUUID;
	// Persisted as a DBRef, a pointer to a document in another collection rather than an embedded
	// copy, and marked with the project's CascadeSave annotation.
	@DBRef
	@CascadeSave
	private Device device;
	@Field
	private String gatewayName;
	@Field
	private String containerName;
	@Field
	private String containerType;
	@Field
	private long lastCloudUploadedTime;
	@Field
	private long accessTime;
	// Has no Field annotation, yet Spring Data MongoDB still maps every non-transient field, so it
	// is stored under its own name.
	private boolean compressed;
	@Field
	private long sizeInBytes = 0L;
	/**
	 * Backup shared TimeStamp for shared folder or file
	 */
	@Field
	private String sharedTimeStamp = null;
	@Field
	private String sharedBy;
	@Field
	@Indexed
	private String odItemId;
	@Field
	private String versionId;
	@Field
	private boolean busy;
	// Marked Transient, so it is never written to the database and reads back null after a load.
	@Transient
	private String odParentItemId;

	@Field
	boolean isMail;
	@Field
	private long crawlStartTimestamp;
	// Indexed boolean, which allows queries to filter on this flag without scanning the whole
	// collection.
	@Field
	@Indexed
	private boolean miniCloud;
	@Field
	private boolean sharedByMe;
	@Field
	private boolean fileInfected;
	@Field
	private boolean isSync;
	@Field
	private long creationTime;
	@Field
	private boolean isFileEncrypted;

	// The three link flags start false and change only through their setters.
	@Field
	private boolean mailLinkGenerated = false;
	@Field
	private boolean linkGenerated = false;
	@Field
	private boolean linkDeleted = false;

	@Field
	private String taskId;

	@Field
	private String taskListId;

	// getter setter for task id and taskListId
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

	public boolean isLinkDeleted() {
		return linkDeleted;
	}

	public void setLinkDeleted(boolean linkDeleted) {
		this.linkDeleted = linkDeleted;
	}

	public boolean isLinkGenerated() {
		return linkGenerated;
	}

	public void setLinkGenerated(boolean linkGenerated) {
		this.linkGenerated = linkGenerated;
	}

	public boolean isMailLinkGenerated() {
		return mailLinkGenerated;
	}

	public void setMailLinkGenerated(boolean mailLinkGenerated) {
		this.mailLinkGenerated = mailLinkGenerated;
	}

	public boolean isMail() {
		return isMail;
	}

	public void setMail(boolean isMail) {
		this.isMail = isMail;
	}

	public String getOdParentItemId() {
		return odParentItemId;
	}

	public void setOdParentItemId(String odParentItemId) {
		this.odParentItemId = odParentItemId;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	// Starts as an empty list; setChunkFiles replaces the reference with whatever is passed, null
	// included.
	private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();

	// office365 fields
	@Field
	private long o365LastModifiedTime;

	@Field
	private long o365FileSize;

	// Boxed Long instead of long, so it can hold null, and stays null until setCrc32Val is called,
	// unlike the primitive fields that default to 0.
	@Field
	private Long crc32Val;

	/**
	 * @return the sharedTimeStamp
	 */
	public String getSharedTimeStamp() {
		return sharedTimeStamp;
	}

	/**
	 * @param sharedTimeStamp
	 *            the sharedTimeStamp to set
	 */
	public void setSharedTimeStamp(String sharedTimeStamp) {
		this.sharedTimeStamp = sharedTimeStamp;
	}

	/**
	 * @return the sharedBy
	 */
	public String getSharedBy() {
		return sharedBy;
	}

	/**
	 * @param sharedBy
	 *            the sharedBy to set
	 */
	public void setSharedBy(String sharedBy) {
		this.sharedBy = sharedBy;
	}

	public long getLastCloudUploadedTime() {
		return lastCloudUploadedTime;
	}

	public void setLastCloudUploadedTime(long lastCloudUploadedTime) {
		this.lastCloudUploadedTime = lastCloudUploadedTime;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	/**
	 * @return the chunkFiles
	 */
	@Field
	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	/**
	 * @param chunkFiles
	 *            the chunkFiles to set
	 */
	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param fileName
	 *            the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the devicePath
	 */
	public String getDevicePath() {
		return devicePath;
	}

	/**
	 * @param devicePath
	 *            the devicePath to set
	 */
	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, in the same order, so equal objects
		// always get equal hash codes; changing any of the four while the object sits in a
		// hash-based collection strands it.
		return new HashCodeBuilder(19, 31).append(folder).append(getDevicePath()).append(getFileName())
				.append(md5Checksum).toHashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof BackUpImage))
			return false;
		BackUpImage backUpImage = (BackUpImage) obj;
		// Compares only folder, devicePath, fileName and md5Checksum; the id, deviceUUID,
		// timestamps and all other fields are ignored. For example, two records with folder false,
		// path "/a", name "x.txt" and the same checksum are equal even when their deviceUUID or id
		// differ. Because the check is instanceof, a subclass instance can equal a BackUpImage.
		boolean isequal = new EqualsBuilder().append(isFolder(), backUpImage.isFolder())
				.append(getDevicePath(), backUpImage.getDevicePath()).append(getFileName(), backUpImage.getFileName())
				.append(getMd5Checksum(), backUpImage.getMd5Checksum()).isEquals();
		return isequal;
	}

	public String getfSPath() {
		return fSPath;
	}

	// The parameter is named fsPath but is stored into the fSPath field, the same value getfSPath
	// returns.
	public void setfSPath(String fsPath) {
		this.fSPath = fsPath;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isExternalStorage() {
		return externalStorage;
	}

	public void setExternalStorage(boolean externalStorage) {
		this.externalStorage = externalStorage;
	}

	/**
	 * @return the lastServerModifiedTime
	 */
	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	/**
	 * @param lastServerModifiedTime
	 *            the lastServerModifiedTime to set
	 */
	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	/**
	 * @return the lastClientModifiedTime
	 */
	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	/**
	 * @param lastClientModifiedTime
	 *            the lastClientModifiedTime to set
	 */
	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		// Static accessor for the class's serialization id constant; it reads no instance state.
		return serialVersionUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	/**
	 * @return the accessTime
	 */
	public long getAccessTime() {
		return accessTime;
	}

	/**
	 * @param accessTime
	 *            the accessTime to set
	 */
	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	/**
	 * @return the deviceUUID
	 */
	public String getDeviceUUID() {
		return deviceUUID;
	}

	/**
	 * @param deviceUUID
	 *            the deviceUUID to set
	 */
	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	/**
	 * @return the device
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * @param device
	 *            the device to set
	 */
	public void setDevice(Device device) {
		// Replaces only the referenced Device; deviceUUID is a separate field and must be set on
		// its own to stay in step.
		this.device = device;
	}

	/**
	 * @return the sizeInBytes
	 */
	public long getSizeInBytes() {
		return sizeInBytes;
	}

	/**
	 * @param sizeInBytes
	 *            the sizeInBytes to set
	 */
	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public long getCrawlStartTimestamp() {
		return crawlStartTimestamp;
	}

	public void setCrawlStartTimestamp(long crawlStartTimestamp) {
		this.crawlStartTimestamp = crawlStartTimestamp;
	}

	public boolean isMiniCloud() {
		return miniCloud;
	}

	public void setMiniCloud(boolean miniCloud) {
		this.miniCloud = miniCloud;
	}

	public boolean isSharedByMe() {
		return sharedByMe;
	}

	public void setSharedByMe(boolean sharedByMe) {
		this.sharedByMe = sharedByMe;
	}

	public boolean isFileInfected() {
		return fileInfected;
	}

	public void setFileInfected(boolean fileInfected) {
		this.fileInfected = fileInfected;
	}

	public boolean isSync() {
		return isSync;
	}

	public void setSync(boolean isSync) {
		this.isSync = isSync;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public boolean isFileEncrypted() {
		return isFileEncrypted;
	}

	public void setFileEncrypted(boolean isFileEncrypted) {
		this.isFileEncrypted = isFileEncrypted;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public long getO365FileSize() {
		return o365FileSize;
	}

	public void setO365FileSize(long o365FileSize) {
		this.o365FileSize = o365FileSize;
	}

	public String getVersionId() {
		return versionId;
	}

	public void setVersionId(String versionId) {
		this.versionId = versionId;
	}

	// Returns null when no CRC-32 value has been set, so callers that unbox it to a long must
	// check for null first.
	public Long getCrc32Val() {
		return crc32Val;
	}

	public void setCrc32Val(Long crc32Val) {
		this.crc32Val = crc32Val;
	}

}
