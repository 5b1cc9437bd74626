/*
 * Maps one backup batch run to the CP_BACKUP_BATCH MongoDB collection. It records who ran the
 * batch and on which device, its job type and status, its start and end times, and its file and
 * size counters. Apart from toString, every method reads or writes a single field, so callers
 * compute all totals themselves. Two policy fields are transient and exist only on the in-memory
 * object. The nested STATUS enum names batch states, while the stored status field is a plain
 * String.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "CP_BACKUP_BATCH")
@CompoundIndexes({
		// Neither index is unique. The first serves lookups by user, by user and device, or by all
		// three keys with jobType. The second finds batches of a job type, optionally narrowed by
		// status.
		@CompoundIndex(name = "userName_1_deviceName_1_jobType_1", def = "{'userName' : 1, 'deviceName':1, 'jobType':1}"),
		@CompoundIndex(name = "jobType_1_status_1", def = "{'jobType':1, 'status':1}") })
public class CPBackupBatch {
	@Id
	@Field
	private ObjectId id;

	@Field
	@Indexed
	private String userName;
	@Field
	@Indexed
	private String deviceName;
	@Field
	@Indexed
	private String productType;
	@Field
	@Indexed
	private String deviceUUID;
	// Both timestamps default to 0 when never set, and a reader cannot tell that apart from an
	// explicit 0.
	@Field
	private long batchStartTimestamp;
	@Field
	private long batchEndTimestamp;
	@Field
	private long noOfFiles;
	// These counters are Strings, unlike noOfFiles and cpConvFiles, so callers must parse them
	// before doing arithmetic. MongoDB also sorts them as text, which puts "10" before "9".
	@Field
	private String uploadedSize;
	@Field
	private String uploadedFiles;
	@Field
	private String totalNoOfFiles;
	@Field
	private long cpConvFiles;

	// A plain String with no link to the STATUS enum in this class; writers and readers must agree
	// on the text, for example STATUS.COMPLETED.name().
	@Field
	private String status;
	@Field
	private String jobType;

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public long getCpConvFiles() {
		return cpConvFiles;
	}

	public void setCpConvFiles(long cpConvFiles) {
		this.cpConvFiles = cpConvFiles;
	}

	@Field
	private String errorCode;

	// Stored as text, unlike the long batch timestamps, so comparing it with them needs a
	// conversion first.
	@Field
	private String crawlTimestamp;

	@Field
	private long totalSizeToUpload;

	@Field
	private String rapidRestoreStatus;

	// Transient, as is the policy below, so neither is written to MongoDB and both are null after
	// a load until set again.
	@Transient
	private String odbPolicyName;

	@Transient
	private OfficeBackupPolicy oneDriveBackupPolicy;

	@Field
	private long encryptedFilesSize;

	@Field
	private long deletedFilesSize;

	@Field
	private long newFilesSize;

	@Field
	private String newTotalNoOfFiles;

	@Field
	private String newAttemptedNoOfFiles;

	@Field
	private String newSuccessFulBkpNoOfFiles;

	// Stored under the keys isFullBackup and isManualJob, the field names, while the setters drop
	// the prefix (setFullBackup, setManualJob). As primitives they are written as false when
	// unset.
	@Field
	private boolean isFullBackup;

	@Field
	@Indexed
	private boolean isManualJob;

	public boolean isManualJob() {
		return isManualJob;
	}

	public void setManualJob(boolean isManualJob) {
		this.isManualJob = isManualJob;
	}

	public boolean isFullBackup() {
		return isFullBackup;
	}

	public void setFullBackup(boolean isFullBackup) {
		this.isFullBackup = isFullBackup;
	}

	public String getNewTotalNoOfFiles() {
		return newTotalNoOfFiles;
	}

	public void setNewTotalNoOfFiles(String newTotalNoOfFiles) {
		this.newTotalNoOfFiles = newTotalNoOfFiles;
	}

	public String getNewAttemptedNoOfFiles() {
		return newAttemptedNoOfFiles;
	}

	public void setNewAttemptedNoOfFiles(String newAttemptedNoOfFiles) {
		this.newAttemptedNoOfFiles = newAttemptedNoOfFiles;
	}

	public String getNewSuccessFulBkpNoOfFiles() {
		return newSuccessFulBkpNoOfFiles;
	}

	public void setNewSuccessFulBkpNoOfFiles(String newSuccessFulBkpNoOfFiles) {
		this.newSuccessFulBkpNoOfFiles = newSuccessFulBkpNoOfFiles;
	}

	// Exposes the oneDriveBackupPolicy field under the OfficeBackupPolicy name; both accessors use
	// the same transient object.
	public OfficeBackupPolicy getOfficeBackupPolicy() {
		return oneDriveBackupPolicy;
	}

	public void setOfficeBackupPolicy(OfficeBackupPolicy oneDriveBackupPolicy) {
		this.oneDriveBackupPolicy = oneDriveBackupPolicy;
	}

	public String getOdbPolicyName() {
		return odbPolicyName;
	}

	public void setOdbPolicyName(String odbPolicyName) {
		this.odbPolicyName = odbPolicyName;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	// Nothing here converts between these constants and the status String, so callers use name()
	// when writing and valueOf() when reading; valueOf throws IllegalArgumentException on any
	// other text.
	public enum STATUS {
		STARTED, COMPLETED, FAILED, INTERRUPTED
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}

	public long getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(long noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(String uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	@Override
	public String toString() {
		// Reports only the id, so log lines show which batch this is but none of its counters; the
		// id prints as null for a batch not yet saved.
		StringBuilder sb = new StringBuilder("BackupBatch: \n");
		sb.append("\t backupBatchId\t\t").append(id);

		return sb.toString();
	}

	public String getCrawlTimestamp() {
		return crawlTimestamp;
	}

	public void setCrawlTimestamp(String crawlTimestamp) {
		this.crawlTimestamp = crawlTimestamp;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getTotalSizeToUpload() {
		return totalSizeToUpload;
	}

	public void setTotalSizeToUpload(long totalSizeToUpload) {
		this.totalSizeToUpload = totalSizeToUpload;
	}

	public long getEncryptedFilesSize() {
		return encryptedFilesSize;
	}

	public void setEncryptedFilesSize(long encryptedFilesSize) {
		this.encryptedFilesSize = encryptedFilesSize;
	}

	public long getDeletedFilesSize() {
		return deletedFilesSize;
	}

	public void setDeletedFilesSize(long deletedFilesSize) {
		this.deletedFilesSize = deletedFilesSize;
	}

	public long getNewFilesSize() {
		return newFilesSize;
	}

	public String getRapidRestoreStatus() {
		return rapidRestoreStatus;
	}

	public void setRapidRestoreStatus(String rapidRestoreStatus) {
		this.rapidRestoreStatus = rapidRestoreStatus;
	}

	public void setNewFilesSize(long newFilesSize) {
		this.newFilesSize = newFilesSize;
	}

}
