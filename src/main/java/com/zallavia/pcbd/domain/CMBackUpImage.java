/*
 * Maps a backed-up file or folder entry to the CAPACITY_MGMT_BACKUP MongoDB collection through
 * Spring Data annotations. It holds the entry's place on a device (deviceUUID, devicePath,
 * fileName), its checksum, sizes and timestamps, and the flags that processing sets on it. Apart
 * from equals and hashCode, every method reads or writes one value. Those two compare the same
 * four values (folder flag, devicePath, fileName, md5Checksum), so Java collections match entries
 * by content, not by the stored id. The owning Device is stored as a reference rather than
 * embedded.
 */
package com.zallavia.pcbd.domain;

import com.zallavia.pcbd.util.mongodb.CascadeSave;

import java.io.Serializable;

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

@Document(collection = "CAPACITY_MGMT_BACKUP")
@CompoundIndexes({
		// Keys are in the order deviceUUID, devicePath, fileName, so by MongoDB's prefix rule the
		// index also serves queries on deviceUUID alone or on deviceUUID with devicePath, but not
		// on fileName alone. It is not unique, so the database accepts several rows for the same
		// location.
		@CompoundIndex(name = "deviceUUID_1_devicePath_1_fileName_1", def = "{'deviceUUID' : 1, 'devicePath':1, 'fileName':1}") })
public class CMBackUpImage implements Serializable {

	// Primary key of the stored document; Spring Data generates one on insert if it is still null.
	// It takes no part in equals or hashCode.
	@Id
	@Field
	private ObjectId id;
	
	@Field
	private ObjectId bkpImageId;
	
	// Static, so it is not written to MongoDB; it fixes only the Java serialization form.
	private static final long serialVersionUID = -8783897421809089413L;
	// Single-field index, like every other @Indexed field here, so a query can filter on this
	// value alone without using the compound index.
	@Field
	@Indexed
	private long lastModifiedTime;
	@Field
	@Indexed
	private String md5Checksum;
	/**
	 * @return the bkpImageId
	 */
	public ObjectId getBkpImageId() {
		return bkpImageId;
	}
	/**
	 * @param bkpImageId the bkpImageId to set
	 */
	public void setBkpImageId(ObjectId bkpImageId) {
		this.bkpImageId = bkpImageId;
	}
	@Field
	private long size = 0L;
	@Field
	private boolean folder = false;
	@Field
	private boolean present = false;

	@Field
	private boolean baseBackup = false;

	@Field
	private String status;

	@Field
	private String siteId;

	public boolean isTimeStampUpdated() {
		return timeStampUpdated;
	}

	public void setTimeStampUpdated(boolean timeStampUpdated) {
		this.timeStampUpdated = timeStampUpdated;
	}

	public boolean isLastRecordForBatch() {
		return lastRecordForBatch;
	}

	public void setLastRecordForBatch(boolean lastRecordForBatch) {
		this.lastRecordForBatch = lastRecordForBatch;
	}

	/**
	 * @return the siteId
	 */
	public String getSiteId() {
		return siteId;
	}

	/**
	 * @param siteId the siteId to set
	 */
	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	@Field
	private String listId;

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	// Primitive with a false default, so it is written as false rather than left out when never
	// set, and a query for false also matches new records; timeStampUpdated and busy behave the
	// same way.
	@Field
	@Indexed
	private boolean lastRecordForBatch = false;

	@Field
	@Indexed
	private boolean timeStampUpdated;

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

	// Saved as a DBRef to a separate Device document, not embedded; the plain deviceUUID string is
	// a separate value, and nothing in this class keeps the two in step.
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

	// Has no @Field, yet Spring Data still persists it under the key compressed, because only
	// static and @Transient fields are skipped.
	private boolean compressed;
	@Field
	private long sizeInBytes = 0;
	// Starts as null, and Spring Data leaves null fields out on write, so an entry that was never
	// shared has no sharedTimeStamp key in its document.
	@Field
	private String sharedTimeStamp = null;
	@Field
	private String sharedBy;
	@Field
	@Indexed
	private String odItemId;
	
	@Field
	@Indexed
	private boolean busy;

	// Transient: it lives only in memory, so an entry read back from MongoDB has null here until a
	// caller sets it.
	@Transient
	private String odParentItemId;

	// Package-private and named isMail, so the stored key is isMail while the accessors are
	// isMail() and setMail(); queries must use the key isMail.
	@Field
	boolean isMail;
	
	@Field
	private long crawlStartTimestamp;
	
	@Field
	private long creationTime;
	
	@Field
	private boolean mailLinkGenerated=false;
	
	@Field
	private String deviceType;
	
	@Field	
	private String destCollection;

	/**
	 * @return the destCollection
	 */
	public String getDestCollection() {
		return destCollection;
	}

	/**
	 * @param destCollection the destCollection to set
	 */
	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	/**
	 * @return the deviceType
	 */
	public String getDeviceType() {
		return deviceType;
	}

	/**
	 * @param deviceType the deviceType to set
	 */
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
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

	public String getSharedTimeStamp() {
		return sharedTimeStamp;
	}

	public void setSharedTimeStamp(String sharedTimeStamp) {
		this.sharedTimeStamp = sharedTimeStamp;
	}

	public String getSharedBy() {
		return sharedBy;
	}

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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}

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
		// Hashes the same four values that equals compares, in a fixed order, so equal objects
		// always share a hash. HashCodeBuilder requires an odd seed and multiplier, which is why
		// 19 and 31 are used. All four values can be changed, so changing one after the object
		// goes into a HashSet or becomes a HashMap key leaves it in the wrong bucket.
		return new HashCodeBuilder(19, 31).append(folder).append(getDevicePath()).append(getFileName())
				.append(md5Checksum).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// instanceof also accepts subclasses, so a subclass instance with the same four values
		// compares equal.
		if (!(obj instanceof CMBackUpImage)) {
			return false;
		}
		CMBackUpImage cmBackUpImage = (CMBackUpImage) obj;
		// Two entries match when folder, devicePath, fileName and md5Checksum are all equal, with
		// null matching null; id, deviceUUID, sizes and status are ignored. Example: two
		// non-folder entries for path /docs with file a.txt and the same checksum are equal even
		// with different ids and sizes of 10 and 20.
		boolean isequal = new EqualsBuilder().append(isFolder(), cmBackUpImage.isFolder())
				.append(getDevicePath(), cmBackUpImage.getDevicePath()).append(getFileName(), cmBackUpImage.getFileName())
				.append(getMd5Checksum(), cmBackUpImage.getMd5Checksum()).isEquals();

		return isequal;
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

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	// Static getter for the serialization constant; it reads no instance state.
	public static long getSerialversionuid() {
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

	public long getAccessTime() {
		return accessTime;
	}

	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	/**
	 * @return the busy
	 */
	public boolean isBusy() {
		return busy;
	}

	/**
	 * @param busy the busy to set
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public long getCrawlStartTimestamp() {
		return crawlStartTimestamp;
	}

	public void setCrawlStartTimestamp(long crawlStartTimestamp) {
		this.crawlStartTimestamp = crawlStartTimestamp;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * @return the o365LastModifiedTime
	 */
	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	/**
	 * @param o365LastModifiedTime the o365LastModifiedTime to set
	 */
	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}
	/**
	 * @return the o365FileSize
	 */
	public long getO365FileSize() {
		return o365FileSize;
	}
	/**
	 * @param o365FileSize the o365FileSize to set
	 */
	public void setO365FileSize(long o365FileSize) {
		this.o365FileSize = o365FileSize;
	}

	// Stored apart from lastModifiedTime and sizeInBytes, and each defaults to 0 until set.
	@Field
	private long o365LastModifiedTime;
	
	@Field
	private long o365FileSize;

}
