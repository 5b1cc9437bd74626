/*
 * Declares the persistence contract for the backup engine's batches, backed-up item images,
 * event-hub actions, delta links, policies, devices and settings, with no implementation here.
 * Most methods are scoped by an int customer id, but several are keyed only by device UUID, policy
 * name, batch id or user name. Record ids appear both as BSON ObjectId values and as plain
 * Strings, depending on the method. Many signatures take several adjacent String arguments, so
 * swapped arguments still compile and only the implementation decides what they mean.
 */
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
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int customerId, String policyType);

	public boolean saveDriveItem(int customerId, DriveFileInfo driveFileInfo);

	public void saveDeletedDriveItem(int customerId, String itemId);

	public List<DriveFileInfo> getDriveFileInfoList();

	public void deleteDriveInfo(String driveFileInfoId);

	/**
	 * Returns a String, while updateBatchDetails takes the same arguments and returns nothing.
	 * Here the start time is a long, but getBatchList takes its start time as a String, so callers
	 * must convert between the two forms.
	 */
	public String saveBatchDetails(int customerId, ODBBackupBatch odBackupBatch, String policyName, long batchStartTime);
	
	/**
	 * Overloaded by a later deleteBatchFromOdServer that selects by device UUID plus a long start
	 * time instead of by ObjectId.
	 */
	public void deleteBatchFromOdServer(ObjectId batchId,String policyName);
	
	/**
	 * A second overload adds a customer id after the start time. The two differ only in that
	 * trailing int.
	 */
	public List<ODBBackupBatch> getBatchList(String startTime);
	
	public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId);

	public void updateBatchDetails(int customerId, ODBBackupBatch odBackupBatch, String policyName, long batchStartTime);
	
	/**
	 * Overloaded by a version that also takes a device type String.
	 */
	public List<EventHub> getStartBackupEventHubList(int customerId);
	public void deleteActionBasedOnBackupBatchStatus(int customerId, String deviceUUID,String action);
	
	public List<EventHub> getEventHubForDeviceUUID(int customerId, String deviceUUID);
	/**
	 * This and the next two lookups share the customer, item id, collection and device UUID
	 * arguments. The second overload puts an extra path String between item id and collection, so
	 * with five Strings in a row the argument order must be checked by hand.
	 */
	public BackUpImage getBackupImageForItemId(int customerId, String itemId, String deviceDestCollection,String deviceUUID);
	public BackUpImage getBackupImageForItemId(int customerId, String itemId, String path,String deviceDestCollection, String deviceUUID);
	public BackUpImage getBackupImageForItemIdConversion(int customerId, String itemId, String deviceDestCollection,String deviceUUID);
	public void saveDeletedBackupImage(int customerId, BackUpImage deletedBkpImage, String deviceDestCollection);
	public void updateBatchStatusInOdServer(ObjectId batchId, String policyName);
	/**
	 * Takes the event-hub id as an ObjectId, the same type that saveEventHubAction returns.
	 */
	public void updateEventHubOdStatus(int customerId, ObjectId eventHubId);
	
	/**
	 * Pairs with updatePauseBkp, and in the same way isPrevBkpDeferred pairs with
	 * updateDeferredBkp. These four are keyed by device UUID and policy name only, with no
	 * customer id.
	 */
	public boolean isPrevBkpPaused(String actionToDeviceUUID, String policyName);
	
	public void updatePauseBkp(String actionToDeviceUUID,String policyName);
	
	/**
	 * Takes a cloud name rather than a device or policy, and returns a long.
	 */
	public long getThreadSize(int customerId,String cloudName);
	
	public List<BackUpImage> getChildrenByFolder(int customerId, String folderPath, String deviceUUID, String destCollection); 
	public void saveOfficeBackupPolicy(int customerId, OfficeBackupPolicy officeBackupPolicy);
	
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int customerId,String policyName);
	
	public BackUpImage getBackupImageFolderForItemId(int customerId,String itemId,String deviceDestCollection);
	public void saveFolderItem(FolderFileInfo folderFileInfo);
	
	public String getFolderItemId(String path,String deviceUUID);
	public List<ODBBackupBatch> getCurrentBatch(String policyName,String userName,String deviceUUID);
	/**
	 * Delta links here are keyed by path and user name. The task-list variants further down add a
	 * task list id.
	 */
	public String getDeltaLinkForPathAndUser(String path,String userName);
	public void updateDeltaForPathAndUser(String path,String userName,String deltalink);
	
	/**
	 * Returns an ObjectId, which matches the id type taken by updateEventHubOdStatus and by the
	 * two-argument deleteEventHub.
	 */
	public ObjectId saveEventHubAction(int customerId, EventHub eventHub);
	
	public void saveStatisticToDatabase(int customerId,AuditHistory auditHistory);
	public void saveEwsAppSetting(int customerId,EWSAppSetting ewsAppSetting);
	public EWSAppSetting getEwsAppSettingDetail(int customerId);
	
	public void deleteBackupImageForItemId(int customerId,String itemId,String deviceDestCollection);
	
	public long getTotalFilesCountByBatchId(String batchId);
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int customerId,String batchId);
	
	public void updateDeferedBatchStatusInOdServer(ObjectId batchId, String policyName);
	
	public boolean isPrevBkpDeferred(String actionToDeviceUUID, String policyName);
	
	public void updateDeferredBkp(String actionToDeviceUUID,String policyName);
	
	public long getTotaFailedlFilesFromPrevBackup(String deviceUUID);
	
	public void removeFailedFile(String itemId);
	
	public List<ODBBackupBatch> getBatchList(String startTime,int customerId);
	
	public long getTotalSizeByBatchId(String batchId);
	public void saveDriveFileInfo(DriveFileInfo driveFileInfo);
	/**
	 * Returns the previous batch's failed files as a list. getPrevBatchFailedFilesAndUpdate takes
	 * the same device UUID plus a batch id and returns nothing.
	 */
	public List<DriveFileInfo> getPrevBatchFailedFiles(String deviceUUID);
	
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int customerId);
	public void removeOldEventHub(int customerId);
	/**
	 * Takes an ObjectId, while updateEventHubTime takes its event-hub id as a String. A third
	 * deleteEventHub selects by user name and status instead.
	 */
	public void deleteEventHub(int customerId,ObjectId eventHubId);
	public void updateEventHubTime(int customerId,String eventHubId);
	
	public List<DeltaPath> getAllDeltaLinkUser(String userName);
	public BackUpImage getBackupImageFolder(int customerId, String parentPath, String child,String deviceDestCollection,String deviceUUID);
	public void saveDeletedBackupImageForMail(int customerId, BackUpImage deletedBkpImage, String deviceDestCollection);
	
	public void updateLicenseExpiredBatchStatusInOdServer(ObjectId batchId, String policyName);
	public void deleteMailsForPath(int customerId,String newPathVal,String deviceUUID,String deviceDestCollection);
	
	public BackUpImage getDeletedBkpImageforPathandFile(int customerId,String deviceUUID, String devicePath, String fileName, String deviceDestCollection);
	public void updatePrevBatch(String deviceUUID, String batchId);
	public void deleteBatchFromOdServer(String deviceUUID,long batchStartTime,String policyName);
	public BackUpImage getBackupImageFolderForItemIdForModified(int customerId,String itemId,String deviceDestCollection);
	public void deleteAllFilesUnderFolder(int customerId,String newPathVal, String deviceUUID,String deviceDestCollection);
	public void deletedeltPathForUser(String path, String userName);
	public void updateOverViewStatus(int customerId,String actionToDeviceUUID, int errorCode);
	/**
	 * Site delta tokens are keyed by site id and list id. The update method also takes a site name
	 * as its last argument.
	 */
	public SiteDeltaPath getDeltaTokenForSiteAndList(String siteId,String listId);
	public void updateDeltaTokenForSiteAndList(String siteId,String listId,String deltaToken,String siteName);
	
	public BackupBatch getLastBackupOnly(int customerId, String userName,String deviceUUID);
	/**
	 * Returns void, so nothing found is handed back to the caller. Use getPrevBatchFailedFiles
	 * when the list itself is needed.
	 */
	public void getPrevBatchFailedFilesAndUpdate(String deviceUUID, String currentBatchId);
	public List<String> getListIdsForSiteId(String siteId);
	public void deleteDeltaTokenForSiteAndList(String siteId, String listId);
	public List<BackUpImage> getALLSubChildrenByFolder(int customerId,String newPathVal,String deviceUUID,String deviceDestCollection);
	public  Device getDeviceInfoByUUID(int customerId,String deviceUUID);
	public void blockUnblockDevice(int customerId,Device device,boolean isBlocked);
	public void blockOrUnblockUser(int customerId,String userName,boolean active);
	public List<SiteDeltaPath> getDeltaTokenForSite(String siteId);
	public UserPolicy getUserPolicy(String userName, String type);
	public void saveUserPolicy(UserPolicy userPolicy);
	public void deleteUserPolicy(String userName, String policyType);
	/**
	 * Declared without the public modifier, as is deleteOldBatchAndFiles, but interface methods
	 * are public either way.
	 */
	DriveFileInfo getFileInfoForBatch(String batchId);

	public void deleteUserAfterBackup(UsersWOBackup usersWOBackup);
	public void saveUserBeforeBackup(UsersWOBackup usersWOBackup);
	public String getEWSToken(int customerId);
	void deleteOldBatchAndFiles(String deviceUUID,String policyName,String userName);
	/**
	 * Adds a version id between item id and collection. All five String arguments are positional,
	 * so swapping two of them still compiles.
	 */
	public BackUpImage getBackupImageForItemIdAndVersionId(int customerId, String itemId, String versionId,String deviceDestCollection,String deviceUUID);
	/**
	 * After the customer id, all five arguments are Strings, including the original and current
	 * policy names and the event-hub id, so call sites must match this exact order.
	 */
	public void saveBatch(int customerId, String batchId, String orgPolicyName, String policyName,String eventHubId,String newBlukrypt);
	
	public void checkAndDeleteCPFile(int customerId,String id, String deviceUUID, String productType, BackUpImage deletedBkpImage,String deviceDestCollection);
	
	public void updateBkpBatchDetails(int customerId, BackupBatch backupBatch,long batchStartTime);
	public long getTotalFilesCountByDeviceUUID(String deviceUUID);
	public ODBBackupBatch getQueuedBatch(String deviceUUID,String policyName,String status);
	
	public void updateMsgBatchStatus(ObjectId batchId,String policyName);
	
	public List<EventHub> getStartBackupEventHubList(int customerId,String deviceType);
	public List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int customerId, String policyType);
	public void updateOverViewStatusScan(int customerId, String actionToDeviceUUID, String status);
	public List<EventHub> getFailedStartEventHubList(int customerId, String deviceType);
	
	/**
	 * Returns every matching batch. getIncompleteBatch takes the same arguments but returns a
	 * single BackupBatch.
	 */
	public List<BackupBatch> getAllIncompleteBatch(int customerId,String deviceType);
	public BackupBatch getIncompleteBatch(int customerId,String deviceType);
	
	/**
	 * Updates one batch chosen by ObjectId. updateAllIncompleteBatchQueueStatus applies to all
	 * incomplete batches of a device type.
	 */
	public void updateBatchQueue(int customerId,ObjectId backupBatchId);
	
	public void updateAllIncompleteBatchQueueStatus(int customerId,String deviceType);
	
	public void deleteEventHub(int customerId,String userName,String status);
	
	public void updateQueueOrScanProcessing(int customerId,String deviceUUID);
	public ODBBackupBatch getODBBackupBatch(int customerId,ObjectId id,String policyName);
	
	public void updateFullBkpforBatch(int customerId,String batchId);
	public BackUpImage getBackupImageForItemIdForCP(int customerId,String odItemId,String destCollection,String deviceUUID) ;
	
	/**
	 * The getter takes path, user name, then task list id, but the matching update takes path,
	 * task list id, then user name, then token. The orders differ, and every argument is a String.
	 */
	public String getDeltaLinkForPathAndUserTasks(String path,String userName,String taskListId);
	public void updateDeltaForPathAndUserTasks(String path,String taskListId,String userName,String deltaToken);
	public BackUpImage getBackupImageForItemIdWOStatus(int customerId, String itemId, String deviceDestCollection,String deviceUUID);
	public BackupBatch getQueueBatchForFailedMailBox(int customerId,String deviceUUID);
	
	public void updateBkpBatchDetailsEndTime(int customerId,BackupBatch backupBatch);
	
	public boolean isLastVersionDeletedForItemId(int customerId,String itemId,String deviceUUID, String deviceDestCollection); 
	/**
	 * Takes an existing batch and returns an ODBBackupBatch, so callers should use the returned
	 * object rather than the one they passed in.
	 */
	public ODBBackupBatch deleteAndCreateBatch( String deviceUUID,String policyName, ODBBackupBatch batch);
}
