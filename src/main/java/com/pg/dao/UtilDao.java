/*
 * Declares a wide set of tenant-scoped lookups and updates used around backup and restore work:
 * users, devices, policies, encryption keys, backup batches and attempts, failed files, mail and
 * office restore items, restore events and progress, chunk details, capacity-management batches
 * and user-defined folders. Almost every method takes the int tenant id first, but the PST batch
 * lookups, the SIEM timestamp and audit methods, the PST download removal and the drive-file list
 * take none. The unqualified BackupFile here is the com.zallavia.pcbd.domain type, while two
 * PST-related methods name com.pg.domain.BackupFile in full.
 */
package com.pg.dao;

import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlockedDeviceUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.C2CAppSettings;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.CPBackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SIEMCredentials;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDefinedFolders;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.MailRestoreFileInfo;
import com.pg.domain.OfficeRestoreFileInfo;

import java.util.List;

import org.bson.types.ObjectId;

public interface UtilDao
{
   public User getUserInfo(int tenantId, String cloudName, String userId);

   /**
    * Returns the imported com.zallavia.pcbd.domain.BackupFile, not the com.pg.domain.BackupFile
    * used by BackupFileDao.
    */
   BackupFile getLastBackupFile(int tenantId, String cloudName, String userName);

   PciAuthorizationTokens getPciAuthorizationTokensForUserName(int tenantId, String userName);

   void registerJob(DeviceBackupJob deviceBackupJob, int tenantId);

   DeviceBackupJob getDeviceBackupJob(int tenantId, String deviceUUID, ObjectId jobId);

   EncryptionKey getEncryptionKey(int tenantId, String productType);
   
   /**
    * Picks a key by a long timestamp and product type, while getEncryptionKey above takes only the
    * product type.
    */
   public EncryptionKey getKeyForDecrypt(int tenantId, long timeStamp,String productType);
   
   public PciAuthorizationTokens getPciAuthorizationTokens(int tenantId);
   
   public long getDedupStartTime(int tenantId);
   
   void updateInterruptedBackBatch(int tenantId,final String deviceUUID);

   List<FailedFileInfo> getFailedFiles(int tenantId, String userName);

   /**
    * The final modifiers on interface parameters have no effect on implementing methods.
    */
   void deleteFailedFile(final int tenantId, final String fileInfoId);

   void saveFailedFile(final int tenantId, FailedFileInfo failedFileInfo);

   List<String> getUnMappedUsersForOneDrive(final int tenantId);

   User getUserForName(final int tenantId, final String userName);
   
   /**
    * Also declared with the same signature in BackupFileDao; the sync variant below scopes by User
    * and MiniCloud instead of Device.
    */
   public BackUpImage getParentBackupImageForMd5(int tenantId,
			String parentMd5, Device device);
   
   public BackUpImage getSyncParentBackUpImageForMd5(int tenantId,
			String parentMd5, User user, MiniCloud miniCloud);
   
   public void saveReBackupImage(int tenantId,ReBackUpImage backUpImage);
   
   public List<Device> getAllDevicesForUser(int tenantId,String userName);
   
   public List<DeletedBackupFile> getAllDeletedBackupFiles(int tenantId,boolean isFolder);
   
   public void deleteBackupFile(int tenantId,DeletedBackupFile deletedBackupFile);
   
	public List<BackUpImage> getAllChildFilesOfFolder(int tenantId,
			String backUpFilePath, Device device);
	
	public Device getDeviceInfoByUUID(int tenantId, String devicUUID);
	
	public BackupPolicy getBackupPolicy(int tenantId,String policyName);
	
	public List<DriveFileInfo> getDriveFileInfoList();

	void saveBackupBatch(int tenantId, BackupBatch backupBatch);

	void updateDeviceBackupOverView(int tenantId, DeviceBackupOverView deviceBackupOverView);

	public Long getFirstBackupEndDate(int tenantId,String userName,String deviceUUID);
	
	/**
	 * Returns an untyped Object array, as does getCountForJobType, so callers must know the
	 * element order and types.
	 */
	public Object[] getBackupDateHistoryElement(int tenantId, String cloudName, String userName,
			String deviceUUID);
	Object[] getCountForJobType(int tenantId, String deviceUUID, String userName);
	
	public List<OfficeBackupPolicy> getPolicyForBluKrypt(final int tenantId);
	
	/**
	 * One of four updateBackBatch overloads: two take an ObjectId id with a status string,
	 * optionally plus an int error code, and two take a String id with upload counts and sizes,
	 * optionally plus an infected-file count.
	 */
	public void updateBackBatch(int tenantId,
			final ObjectId id, String status);
	
	public void updateBackBatch(int tenantId, final ObjectId id, String status,int errorCode);
	
	List<String> getUnMappedSyncUsersForOneDrive(final int tenantId);

	List<FailedFileInfo> getSyncFailedFiles(int tenantId, String userName);

	void deleteSyncFailedFile(final int tenantId, final String fileInfoId);

	void saveSyncFailedFile(int tenantId, FailedFileInfo failedFileInfo);

	/**
	 * Takes a cloud name besides the tenant and returns user names as strings.
	 */
	List<String> getAllUniqueBlackListUsersFromLocal(final int tenantId, final String cloudName);
	
	void saveAudit(final int tenantId, final AuditHistory auditHistory);

	/**
	 * Also declared in BackupFileDao with the same signature.
	 */
	List<User> getAllUsers(int tenantId);
	public List<EventHub> getEventHubForDeviceUUID(int tenantId,String deviceUUID);
	
	OfficeBackupPolicy getODBBackupPolicy(int tenantId, String odbPolicyName);

	MailBackupBatch getMailBackupBatch(int tenantId, String deviceUUID);

	/**
	 * Saving a mail batch also takes an EventHub, unlike the other save methods here.
	 */
	void saveMailBackupBatch(int tenantId, MailBackupBatch mailBackupBatch, EventHub eventHub);

	List<MailBackupBatch> getMailBatchList(int tenantId, String policyName);

	List<MailRestoreFileInfo> getMailRestoreFileInfoFromListForBatchId(int tenantId, String batchId);
	
	/**
	 * Takes the batch id as an ObjectId, while getMailRestoreFileInfoFromListForBatchId takes it
	 * as a String.
	 */
	public void deleteMailRestoreBatch(int tenantId, ObjectId batchId, String userName);

	public void removeMailRestoreItem(int tenantId, ObjectId mailBackupBatchId, String backupId);
	public void deleteEventHubRestoreForDeviceUUID(int tenantId,
			String deviceID,String userName);

	public void saveRestoreFileInfo(int tenantId, MailRestoreFileInfo fileInfo);
	
	public void saveRestoreHistory(int tenantId, RestoreHistory restoreHistory);
	
	public RestoreHistory getRestoreHistoryById(int tenantId, ObjectId fileId);
	
	public void saveRestoreEvents(int tenantId, RestoreEvents restoreEvents);
	
	/**
	 * Restore events are found by destination UUID plus path, or by UUID plus folder for PST, but
	 * deleted by device UUID alone.
	 */
	public RestoreEvents getRestoreEventsByDestUUIDAndFolder(int tenantId, String destUUID, String destPath); 

	public RestoreEvents getRestoreEventsByDestUUIDForPst(int tenantId, String destUUID, String destinationFolder);	
	
	public void deleteRestoreEventsByDestUUID(int tenantId, String deviceUUID);
	boolean checkActionIsPresent(int tenantId, EventHub eventHub);

	void saveAction(int tenantId, EventHub eventHub);
	
	public List<RestoreEvents> getRestoreEventsList(int tenantId, String policyName);

	public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(
			int tenantId, String batchId);

	public void saveOfficeRestoreFileInfo(int tenantId,
			OfficeRestoreFileInfo fileInfo);
	
	public void removeOfficeRestoreDriveItem(int tenantId, ObjectId restoreDriveItemId);

	/**
	 * The restoreType string narrows this device-wide delete.
	 */
	public void deleteRestoreEventForDeviceUUID(int tenantId,
			String deviceID, String restoreType);

	public RestoreProgressEvents getRestoreProgresByDeviceUUID(int tenantId,
			String deviceUuid, String actionBy);

	public void saveRestoreProgressForDevice(int tenantId,
			RestoreProgressEvents progressEvents);

	/**
	 * Restored file count and size are ints here, while the folder file count is a long.
	 */
	public void updateRestoreProgress(int tenantId, int restoredFiles, int restoredSize,
			long currentFolderRestoredFiles, String currentRestorePath, String deviceUUID,String subject,String actionBy);
	
	public void removeRestoreProgress(int tenantId, String destUUID);

	public RestoreProgressEvents getRestoreEventProgressByUUID(int tenantId,
			String deviceUuid, String loginUserName);
	public void updateCurrentRestoreProgressPath(int tenantId,
			long restoredSize, String path, String deviceUUID);
	
	public RestoreEvents getRestoreEventByUUID(int tenantId, String deviceUuid);

	public List<BackUpImage> getVersions(int tenantId, String cloudName,
			String fileName, String devicePath, Device deviceInfo);
	
	public BackupBatch getLastRestoreBatch(int tenantId, final String actionToDeviceUUID);
	
	public User saveUser(int tenantId,User user);

	public void updateBkpTargetStatus(int tenantId, String userName);

	public void saveOrUpdateRestoreForEndPoint(int tenantId,RestoreProgressEvents restoreProgressEvents);
	
	public void updateTotalNoOFFiles(int tenantId,String id,long totalNoOfFiles);

	public void updateBackupBatchTotalCount(int tenantId, String batchId);
	
	public void saveBackupAttempt(int tenantId, BackupAttempt backupAttempt);

	/**
	 * Returns one attempt; getLastTwoBackupAttemptById returns a list for the same batch id.
	 */
	public BackupAttempt getLastBackupAttemptById(int tenantId,
			String batchId);

	public List<BackupAttempt> getLastTwoBackupAttemptById(int tenantId,
			String batchId);
	
	public RestoreProgressEvents getProgressEvent(int tenantId, String deviceUUID);
	
	public RestoreEvents getRestoreEvents(int tenantId, String deviceUUID);

	/**
	 * This is the only method here that declares a checked exception, so every caller must catch
	 * or rethrow Exception.
	 */
	public List<RestoreEvents> getRestoreEventsForBlukrypt(int tenantId, String componentName, boolean interruptedRestoresFirst) throws Exception;
	
	public RestoreEvents getupdatedRestoreEventStatus(int tenantId,RestoreEvents restoreEvents);

	public void updateBackupAttempt(int tenantId,String uploadedFiles,String batchId);
	public void updateAttemptForRestart(int tenantId, ObjectId id,String errorCode);

	public void updateGDParentFolderId(int tenantId, String userName, String parentID);

	public void updateUserLimitMailSent(int tenantId, String deviceUUID,boolean userlimitMailSent);
	
	BluKryptStorageMapping getBluKryptStorageMapping(int tenantId);
	
	void saveBlukryptStorage(int tenantId,BluKryptStorageMapping storage);
	
	/**
	 * Reads tenant-wide settings with no further key.
	 */
	MSAppSetting getMSAppSettingsDetails(int tenentId);
	
	C2CAppSettings getC2CAppSettingsDetails(int tenentId);
	
	void updateAzureProperties(int tenantId,String userName,String odbDriveid);
	
	public ChunkDetail getChunkDetailForMd5ForRestore(int tenantId,String md5,String dedupType,
			String userName,boolean isUpload,boolean checkWithUserCaseSensitive);
	
	public void updateChunkDetail(int tenantId,ChunkDetail chunkDetail);

	/**
	 * Returns the com.zallavia.pcbd.domain.BackupFile, found by user, file name and path.
	 */
	public BackupFile getSyncFileByUserNameFileNameandFilePath(int tenantId,
			String cloudName, String userName, String fileName,
			String filePath);

	public SyncPolicy getSyncPolicyByPolicyName(int tenantID,
			String policyName);

	/**
	 * PST batch lookups take only the String batch id, with no tenant.
	 */
	public PstBatch getPstBatch(String batchId);

	/**
	 * Names com.pg.domain.BackupFile in full because the import binds BackupFile to the other
	 * type.
	 */
	public List<com.pg.domain.BackupFile> getFilesForMailBatchId(int tenantId, String batchId);
	
	public List<PstBatchDetail> getPstBatchDetails(String batchId);

	void saveFailedFilesReason(int tenantId, FailedFileReason failedFileReason);

	void updateRapidRestoreProgress(int tenantId, String deviceUUID,
			String actionBy, String currentRestoreFile, long rapidRestoredFiles, String rapidRestoreStatus);

	public void removeBackupFileFromBatch(int tenantId, String id,String batchId);
	
	void saveFileForPstDownload(final com.pg.domain.BackupFile backupFile, final String batchId);

	public void updateBackupBatchFailedFile(
			int tenantId, String id);
	
	
	/**
	 * The SIEM methods take no tenant id; the last-uploaded timestamp they read and write is a
	 * long.
	 */
	public long getLastUploadedTimestampForSIEM();
	
	public List<AuditHistory> getAuditHistoryForRange(final long lastUploaded);
	
	public SIEMCredentials getSIEMCredentials();
	
	public void updateLastUploadedTimestamp(final long lastUploaded);
	
	public DeletedUser getDeletedUserForName(final int tenantId, final String userName);	

	/**
	 * Moving, reading and deleting chunk details all take a ChunkDetail; only deleteChunkEntries
	 * takes a container name, and deleteChunkEntriesFinal does not.
	 */
	public void moveChunkDetailToDeleteCollection(int tenantId,ChunkDetail chunkDetail);
	
	public ChunkDetail getDeletedChunkDetail(int tenantId);
	
	public void deleteChunkEntries(int tenantId, ChunkDetail detail,String containerName);
	
	public void deleteChunkEntriesFinal(int tenantId, ChunkDetail detail);
	
	List<PrivacyGateway> getAllPrivacyGateways(int tenantId);
	
	public OTPValidation getOTPForUniqueId(int tenantId, String uniqueId);
	
	public void updateBackBatch(int tenantId, final String id, int uploadedFiles,
			long uploadedFileSize,long numberOfFilesInfected);
	
	public OfficeBackupPolicy getSpBackupPolicy(int tenantId, String spPolicyName);
	
	public void updateSiteId(int tenantId, String userName, String siteId);

	void updateBackBatch(int tenantID, final String id, int uploadedFiles,
			long uploadedFileSize);

	/**
	 * Blocked-device records are keyed by tenant, device UUID and user name; the two updates set
	 * separate data and database cleanup flags.
	 */
	public BlockedDeviceUser getBlockedDeviceUser(int tenantID,String deviceUUID,String userName);
	
	public void updateBlockedDeviceDataProgress(int tenantID,String deviceUUID,String userName,boolean dataCleanup);
	
	public void updateBlockedDeviceDBProgress(int tenantID,String deviceUUID,String userName,boolean dbCleanup);

	public void updateBackBatchForRestore(int tenantId, String batchId,
			int uploadedFiles, long totalSize);

	public void updateEWSToken(int tenantId, String token);
	
	public String getEWSToken(int tenantId);

	public void updateFullBkpForBatch(int tenantId, ObjectId id);

	public void updateEwsId(int tenantId, String backupId, String ewsId, String odItemId, String destCollection);

	/**
	 * Sets status, total size and count together for an ObjectId batch id.
	 */
	public void updateBackupBatchStatusAndSize(int tenantId, ObjectId batchId,
			String status, long totalFileSize, long count);

	public void deletePSTBatch(int tenantId, String batchId);

	public void updateAbortBackBatch(int tenantId, ObjectId batchId);

	public void deleteRestoreEventForPst(int tenantId, ObjectId restoreHistoryId); 	
	
	
	public long countFilesForMailBatchId(int tenantId, String batchId);

	public RestoreEvents getRestoreEventByID(int tenantId, ObjectId id);	
	
	/**
	 * Capacity-management images carry both a destination type and a product type.
	 */
	public void saveCapacityMgmtImage(int tenantId,CMBackUpImage backUpImage,String destType,String productType);

	public void deleteCPMgtImage(int tenantId, BackUpImage backUpImage,
			String filePath,String productType);
	

	public void updateCapacityMgmt(int tenantId, final String deviceUUID,
			long actualFileSize, long cpCompressedStorage);
	
	public CPBackupBatch getCPBackupBatch(int tenantId, String productType);
	
	/**
	 * Returns a String, the same type the update and id lookup below take as the batch id.
	 */
	public String saveCPBackupBatch(int tenantId, CPBackupBatch cpBackupBatch);
	
	public void updateCPBackupBatch(int tenantId, final String id,
			int sequence, long size);
	
	CPBackupBatch getCPBackupBatchById(int tenantId,String id);

	CPBackupBatch getLatestCPBackupBatch(int tenantId, String productType);
	
	/**
	 * The manual flag is the only creation input beyond tenant and product type.
	 */
	void createCPBackupBatch(int tenantID,String productType,boolean manual);

	/**
	 * The inclusion and exclusion lookups take the same tenant, device and user arguments and
	 * differ only by name.
	 */
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(
			int tenantId, String deviceUUID, String userName);

	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(
			int tenantId, String deviceUUID, String userName);

	public void removeFileForPstDownload(String batchId,String ewsId);
	
	public void removebkpAttempt(int tenantId, ObjectId id);
	
	/**
	 * Takes the destination collection name explicitly, unlike the image saves in BackupFileDao
	 * that take a Device.
	 */
	public void saveBackupImage(int tenantId, BackUpImage backUpImage,
			String destCollection);
	
}
