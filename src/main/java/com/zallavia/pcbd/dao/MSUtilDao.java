package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.DeltaPath;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FolderFileInfo;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SiteDeltaPath;
import com.zallavia.pcbd.domain.UserPolicy;
import com.zallavia.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;

import java.util.List;

import org.bson.types.ObjectId;

public interface MSUtilDao {
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int customerId, String domainName);

	public boolean saveDriveItem(int customerId, DriveFileInfo driveFileInfo);

	public void saveDeletedDriveItem(int customerId, String itemId);

	public List<DriveFileInfo> getDriveFileInfoList();

	public void deleteDriveInfo(String itemId);

	public String saveBatchDetails(int customerId, ODBBackupBatch odBackupBatch, String batchId, long batchSize);
	
	public void deleteBatchFromOdServer(ObjectId batchId,String definition);
	
	public List<ODBBackupBatch> getBatchList(String startTime);
	
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId);

	public void updateBatchDetails(int customerId, ODBBackupBatch odBackupBatch, String batchId, long size);
	
	public List<EventHub> getStartBackupEventHubList(int customerId);
	public void deleteActionBasedOnBackupBatchStatus(int customerId, String definition,String status);
	
	public List<EventHub> getEventHubForDeviceUUID(int customerId, String deviceUUID);
	public BackUpImage getBackupImageForItemId(int customerId, String userName, String itemId,String folderPath);
	public BackUpImage getBackupImageForItemId(int customerId, String userName, String itemId,String fileName, String modifiedDate);
	public BackUpImage getBackupImageForItemIdConversion(int customerId, String userName, String itemId,String message);
	public void saveDeletedBackupImage(int customerId, BackUpImage backupImage, String definition);
	public void updateBatchStatusInOdServer(ObjectId batchId, String definition);
	public void updateEventHubOdStatus(int customerId, ObjectId eventHubId);
	
	public boolean isPrevBkpPaused(String definition1, String batchId);
	
	public void updatePauseBkp(String batchId,String definition);
	
	public long getThreadSize(int customerId,String threadSize);
	
	public List<BackUpImage> getChildrenByFolder(int customerId, String userName, String folderName, String folderPath); 
	public void saveOfficeBackupPolicy(int customerId, OfficeBackupPolicy officeBackupPolicy);
	
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int customerId,String domainName);
	
	public BackUpImage getBackupImageFolderForItemId(int customerId,String userName,String itemId);
	public void saveFolderItem(FolderFileInfo folderFileInfo);
	
	public String getFolderItemId(String userName,String itemId);
	public List<ODBBackupBatch> getCurrentBatch(String definition,String innerkey,String status);
	public String getDeltaLinkForPathAndUser(String userName,String folderPath);
	public void updateDeltaForPathAndUser(String userName,String folderPath,String deltalink);
	
	public ObjectId saveEventHubAction(int customerId, EventHub eventHub);
	
	public void saveStatisticToDatabase(int customerId,AuditHistory eventHub);
	public void saveEwsAppSetting(int customerId,EWSAppSetting ewsAppSetting);
	public EWSAppSetting getEwsAppSettingDetail(int customerId);
	
	public void deleteBackupImageForItemId(int customerId,String userName,String itemId);
	
	public long getTotalFilesCountByBatchId(String batchId);
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int customerId,String batchId);
	
	public void updateDeferedBatchStatusInOdServer(ObjectId batchId, String definition);
	
	public boolean isPrevBkpDeferred(String definition1, String batchId);
	
	public void updateDeferredBkp(String batchId,String definition);
	
	public long getTotaFailedlFilesFromPrevBackup(String userName);
	
	public void removeFailedFile(String itemId);
	
	public List<ODBBackupBatch> getBatchList(String startTime,int customerId);
	
	public long getTotalSizeByBatchId(String batchId);
	public void saveDriveFileInfo(DriveFileInfo driveFileInfo);
	public List<DriveFileInfo> getPrevBatchFailedFiles(String prevBatchId);
	
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int customerId);
	public void removeOldEventHub(int customerId);
	public void deleteEventHub(int customerId,ObjectId eventHubMongoId);
	public void updateEventHubTime(int customerId,String emailId);
	
	public List<DeltaPath> getAllDeltaLinkUser(String batchId);
	public BackUpImage getBackupImageFolder(int customerId, String userName, String itemId,String fileName,String path);
	public void saveDeletedBackupImageForMail(int customerId, BackUpImage backupImage, String definition);
	
	public void updateLicenseExpiredBatchStatusInOdServer(ObjectId batchId, String definition);
	public void deleteMailsForPath(int customerId,String instanceId,String userName,String path);
	
	public BackUpImage getDeletedBkpImageforPathandFile(int customerId,String userName, String fileName, String path, String modifiedDate);
	public void updatePrevBatch(String userName, String latestPreviousBatch);
	public void deleteBatchFromOdServer(String batchID,long batchSize,String definition);
	public BackUpImage getBackupImageFolderForItemIdForModified(int customerId,String userName,String itemId);
	public void deleteAllFilesUnderFolder(int customerId,String userName, String fileName,String folderPath);
	public void deletedeltPathForUser(String name, String folderPath);
	public void updateOverViewStatus(int customerId,String userName, int status);
	public SiteDeltaPath getDeltaTokenForSiteAndList(String siteId,String listId);
	public void updateDeltaTokenForSiteAndList(String siteId,String listId,String deltaLink,String siteUrl);
	
	public BackupBatch getLastBackupOnly(int customerId, String userName,String fileName);
	public void getPrevBatchFailedFilesAndUpdate(String prevBatchID, String currentBatchId);
	public List<String> getListIdsForSiteId(String siteUrl);
	public void deleteDeltaTokenForSiteAndList(String siteId, String listId);
	public List<BackUpImage> getALLSubChildrenByFolder(int customerId,String userName,String itemId,String folderPath);
	public  Device getDeviceInfoByUUID(int customerId,String deviceUUID);
	public void blockUnblockDevice(int customerId,Device device,boolean disable);
	public void blockOrUnblockUser(int customerId,String userName,boolean disable);
	public List<SiteDeltaPath> getDeltaTokenForSite(String siteId);
	public UserPolicy getUserPolicy(String userName, String batchId);
	public void saveUserPolicy(UserPolicy userPolicy);
	public void deleteUserPolicy(String userName, String batchId);
	DriveFileInfo getFileInfoForBatch(String batchId);

	public void deleteUserAfterBackup(UsersWOBackup definition);
	public void saveUserBeforeBackup(UsersWOBackup batchId);
	public String getEWSToken(int customerId);
	void deleteOldBatchAndFiles(String userName,String fileName,String value);
	public BackUpImage getBackupImageForItemIdAndVersionId(int customerId, String userName, String itemId,String batchId,String fileName);
	public void saveBatch(int customerId, String userName, String batchId, String status,String action,String fileName);
	
	public void checkAndDeleteCPFile(int customerId,String userName, String folderName, String path, BackUpImage backupImage,String batchId);
	
	public void updateBkpBatchDetails(int customerId, BackupBatch backupBatch,long size);
	public long getTotalFilesCountByDeviceUUID(String deviceUUID);
	public ODBBackupBatch getQueuedBatch(String definition,String innerkey,String status);
	
	public void updateMsgBatchStatus(ObjectId batchId,String status);
	
	public List<EventHub> getStartBackupEventHubList(int customerId,String deviceId);
	public List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int customerId, String email);
	public void updateOverViewStatusScan(int customerId, String definition, String email);
	public List<EventHub> getFailedStartEventHubList(int customerId, String deviceId);
	
	public List<BackupBatch> getAllIncompleteBatch(int customerId,String batchId);
	public BackupBatch getIncompleteBatch(int customerId,String batchId);
	
	public void updateBatchQueue(int customerId,ObjectId backupBatchId);
	
	public void updateAllIncompleteBatchQueueStatus(int customerId,String definition);
	
	public void deleteEventHub(int customerId,String subscriptionId,String definition);
	
	public void updateQueueOrScanProcessing(int customerId,String definition);
	public ODBBackupBatch getODBBackupBatch(int customerId,ObjectId id,String batchType);
	
	public void updateFullBkpforBatch(int customerId,String definition);
	public BackUpImage getBackupImageForItemIdForCP(int customerId,String definition,String item,String permission) ;
	
	public String getDeltaLinkForPathAndUserTasks(String userName,String folderPath,String location);
	public void updateDeltaForPathAndUserTasks(String userName,String batchId,String driveId,String deltaLink);
	public BackUpImage getBackupImageForItemIdWOStatus(int customerId, String userName, String itemId,String fileName);
	public BackupBatch getQueueBatchForFailedMailBox(int customerId,String userName);
	
	public void updateBkpBatchDetailsEndTime(int customerId,BackupBatch backupBatch);
	
	public boolean isLastVersionDeletedForItemId(int customerId,String linkType,String folderPath, String userName); 
	public ODBBackupBatch deleteAndCreateBatch( String userName,String bkpUserName, ODBBackupBatch batch);
}
