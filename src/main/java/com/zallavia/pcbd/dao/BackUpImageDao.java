/*
 * Declares the storage contract for backed-up file records (BackUpImage). It covers saving them,
 * finding their children, versions and latest copies, and deleting them. It also covers size and
 * history reports, checksum lookups, chunk names, backup batches and a few in-place field updates.
 * Every method except updateLInkGen takes an int companyId first, and most also take a cloudName
 * and a Device or device id to narrow the records they touch. The interface has no state and no
 * call order of its own; both come from whichever implementation is injected.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.User;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.types.ObjectId;

public interface BackUpImageDao {

	/**
	 * Two save overloads differ only in whether a cloudName is passed, so callers without a cloud
	 * name use the overload below.
	 */
	public void saveImageToBackUpDao(int companyId, String cloudName,
			BackUpImage backUpImage, Device device);

	public void saveImageToBackUp(int companyId, BackUpImage backUpImage,
			Device device);

	/**
	 * Sync records are saved without a Device, unlike the two backup save overloads above.
	 */
	public void saveSyncBackUpImageToDB(int companyId, BackUpImage backUpImage);

	public List<BackUpImage> getChildrenByFolder(int companyId,
			String cloudName, String folderPath, Device device);

	/**
	 * This getLatestFiles overload takes the external-storage flag as an int. The overload below
	 * takes it as a boolean, along with a device path and file name.
	 */
	public List<BackUpImage> getLatestFiles(int companyId, String cloudName,
			ObjectId deviceId, int isExternalStorage);

	public List<BackUpImage> getLatestFiles(int companyId, String cloudName,
			ObjectId deviceId, String devicePath, String fileName,
			boolean isExternalStorage);

	/**
	 * The broadest getLatestFiles overload, filtered only by company and cloud name.
	 */
	public List<BackUpImage> getLatestFiles(int companyId, String cloudName);

	/**
	 * The boolean present is the only thing that sets this overload apart from the int-flag one
	 * above, so callers must pass a boolean literal or variable to reach it.
	 */
	public List<BackUpImage> getLatestFiles(int companyId, String cloudName,
			ObjectId deviceId, boolean present);

	public List<BackUpImage> getAllLatestFiles(int companyId,
			String cloudName, ObjectId deviceId);

	public List<BackUpImage> getAllLatestFiles(int companyId,String cloudName);

	public List<BackUpImage> getBackedUpFolders(int companyId,
			String cloudName, ObjectId deviceId);

	public void removeEntryFromTable(int companyId, String cloudName,
			BackUpImage deletedChild);

	public List<BackUpImage> getAllBackUpDataForDevice(int companyId,
			String cloudName, Device device);

	/**
	 * tempFiles lists the names to leave out of the result, so an empty list excludes nothing.
	 */
	public List<BackUpImage> getListOfEntriesExceptGivenListFromTable(
			int companyId, String cloudName, List<String> tempFiles,
			Device device);

	/**
	 * readPreference is a boolean that every caller must choose. The contract does not say which
	 * read source true selects.
	 */
	public BackUpImage getBackUpImageForFile(int companyId,String cloudName, String fileName,
			String path, Device device, boolean readPreference);

	/**
	 * A separate lookup for records stored with a null path; the path-based lookup above takes no
	 * null marker.
	 */
	public BackUpImage getBackUpImageForFileWithNullPath(int companyId, String cloudName,
			String fileName, Device device);

	public List<BackUpImage> getVersions(int companyId, String cloudName,
			String fileName, String devicePath, Device device);

	public List<BackUpImage> getVersionsForNullPath(int companyId, String cloudName,
			String fileName, ObjectId deviceId);

	/**
	 * Returns a boxed Long, so the contract admits null; callers that unbox it need a null check.
	 */
	public Long getTotalSizeUsed(int companyId, String cloudName);

	public void deleteRevision(int companyId, String cloudName,
			BackUpImage backUpImage, Device device);

	public List<Device> getAllBackedUpDevice(int companyId, String cloudName);

	public List<BackUpImage> getAllBackups(int companyId, String cloudName,
			List<Long> backupIds);

	public List<BackUpImage> getAllVersionsOfChildren(int companyId,
			String cloudName, String devicePath, ObjectId deviceId);

	public long getCountOfBackupDevices(int companyId, String cloudName);

	/**
	 * Returns a boxed Integer rather than an int, so null is a possible result under this
	 * signature.
	 */
	public Integer validateBackupDevice(int companyId, String cloudName, ObjectId deviceId);

	public List<BackUpImage> getAllFilesForDeviceId(int companyId,
			String cloudName, ObjectId deviceId);

	/**
	 * Matches on a List<Long> of CR32 values, the same long type that updateBackupImageCR32
	 * writes.
	 */
	public List<BackUpImage> getAllFilesForExternalStorageUpload(int companyId,
			String cloudName, ObjectId deviceId, List<Long> cr32List);

	public List<BackUpImage> getAllFilesForUserName(int companyId, String cloudName,
			String userName);

	/**
	 * The history, size and statistics queries return List<Object[]>. Callers must know each row's
	 * column order from the implementation, because the signature fixes neither the column count
	 * nor the types.
	 */
	public List<Object[]> getDeviceHistoryElement(int companyId, String cloudName,
			String userName, String deviceName);

	/**
	 * The userDetails and deviceDetails maps are keyed by String and supplied by the caller
	 * alongside the query.
	 */
	public List<Object[]> getUserHistoryElement(int companyId, String cloudName,
			String userName, Map<String, User> userDetails,
			Map<String, Device> deviceDetails);

	public List<Object[]> getUserHistoryElement(int companyId, String cloudName, String userName);

	public List<Object[]> getDeviceHistoryElement(int companyId, String cloudName, String deviceName);

	/**
	 * Differs from the overload below only by the extra int skipValue.
	 */
	public List<Object[]> getTotalSizeUsed(int companyId, String cloudName, String userName, String deviceName, int skipValue);

	public List<Object[]> getTotalSizeUsed(int companyId, String cloudName, String userName, String deviceName);

	/**
	 * Another deleteBackupFile overload further down takes no cloudName; both identify the record
	 * by an ObjectId and a Device.
	 */
	public void deleteBackupFile(int companyId, String cloudName, ObjectId backupId,
			Device device);

	/**
	 * One of several checksum lookups, each with a different result type. This one returns an
	 * ObjectId; others return a String id, KeyValueElement pairs or whole records.
	 */
	public ObjectId getBackupIDForDedupifiedFile(int companyId, String cloudName,
			String userName, String md5);

	public BackUpImage getBackupImageForDeviceUUID(int companyId, String cloudName,
			String fileName, String path, String deviceUUID);

	public long getStorageUsed(int companyId, String cloudName, ObjectId userId,
			ObjectId deviceId);

	public void saveBackupStatistics(int companyId, String cloudName,
			BackUpImageStatistics backupStats);

	public List<Object[]> getStatisticsForBackup(int companyId, String cloudName, String userName, String deviceName);

	public void deleteStatisticsForUser(int companyId, String cloudName, String userName);

	/**
	 * The file is identified by ObjectId, and storagePlace is the new value to record for it.
	 */
	public void updateAzureFileStatusinBackupImageTable(int companyId, String cloudName,
			ObjectId fileId, String storagePlace, Device device);

	public long getStorageUsedForDevice(int companyId, String cloudName, String deviceName, String userName);

	/**
	 * Takes a list of md5 strings at once rather than one, and returns KeyValueElement results
	 * instead of BackUpImage records.
	 */
	public List<KeyValueElement> getBackupImageForDedupifiedFiles(int companyId, String cloudName,
			String userName, List<String> md5List, Device device);

	public long getStorageUsedByUser(int companyId, String userName);

	public long getTotalSizeUsedByUserForDevice(int companyId, String userName,
			ObjectId deviceId);

	/**
	 * Overloads by skipValue, like the size query above. The String and int parameter order here
	 * differs from the two-String history overloads, so argument order matters.
	 */
	public List<Object[]> getDeviceHistoryElement(int companyId, String cloudName,
			String deviceName, int skipValue);

	public List<Object[]> getUserHistoryElement(int companyId, String cloudName,
			String userName, int skipValue);

	public List<BackUpImage> getBackupImageForMd5s(int companyId, String userName,
			List<String> md5List, Device device);

	public void deleteBackupImagesForUser(int companyId, String cloudName,
			String userName);

	/**
	 * A later overload adds restoreDeletedFiles. This one leaves that choice to the
	 * implementation.
	 */
	public List<BackUpImage> getChildrenByFolderForAgent(int companyId,
			String cloudName, String folderPath, Device device,boolean isExternalStorage);

	public void saveBackupImageInBatch(int companyId,
			List<BackUpImage> backupImages);

	/**
	 * Writes a single long CR32 value onto the record with the given ObjectId.
	 */
	public void updateBackupImageCR32(int companyId, ObjectId id, long cr32);

	public List<BackUpImage> getBackupFileForCr32(int companyId, String userName,
			List<Long> crcs);

	public List<BackUpImage> getBackupImageForServerModifiedTime(int companyId,
			List<Long> serverModifiedTimes);

	/**
	 * Takes only a companyId and returns a single record.
	 */
	public BackUpImage getBackupImageForTesting(int companyId);

	public List<BackUpImage> getBackupImageForMd5WithUserName(int companyId,
			String userName, List<String> md5List);

	public List<ObjectId> getListOfDeletedBackupIds(int companyId,
			String userName, List<ObjectId> backupIds);

	public List<BackUpImage> getMd5ForUpdatingCr32(int companyId);

	public BackUpImage getParentBackupFileForMd5(int companyId, String userName,
			String md5, Device device);

	/**
	 * getDeletedFilesLatestVersion switches the lookup between deleted and live versions for the
	 * same backup id.
	 */
	public BackUpImage getBackupFileForID(int companyId, ObjectId backupId, String userName,
			Device device, boolean getDeletedFilesLatestVersion);

	public List<ChunkFile> getChunkFileNamesForId(int companyId, String cloudName,
			String userName, String backupImageId);

	/**
	 * Returns the id as a String, unlike getBackupIDForDedupifiedFile, which returns an ObjectId
	 * for a similar md5 input.
	 */
	public String getBackupIDForMd5(int companyId, String userName, String md5);

	public List<BackUpImage> getContainerChildren(int companyId, String containerName, Device device);

	public BackUpImage getBackupFileForIDOnly(int companyId, ObjectId backupId);

	public void updateGatewayInBackupImage(int companyId, ObjectId backupID,
			String gatewayName);

	public void deleteBackupFile(int companyId, ObjectId backupId,
			Device device);

	public BackupBatch getBackupBatchById(int companyId, String batchId);

	public String getBackupBatchStatusById(int companyId, String batchId);

	/**
	 * Keyed by deviceUUID alone, with no cloudName, like getBackupBatchByDeviceUUID at the end.
	 */
	public BackupBatch getLastRestoreBatch(int companyId, String deviceUUID);
	
	/**
	 * timeStamp is passed as a String, not a number, so the caller must format it the way the
	 * implementation parses it.
	 */
	public List<BackUpImage> getBaseChildrenByDeviceandTimeStamp(int companyId, String cloudName, Device device,
			String timeStamp);
	
	public List<BackUpImage> getBaseChildrenByDevice(int companyId, String cloudName, Device device,
			boolean isRestoreDeletedFile) ;

	/**
	 * serverModifiedTime is a String here, while the count method below takes a long
	 * restoreDataBefore. Callers of the paired methods must convert between the two forms.
	 */
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(
	        int companyId, String cloudName, String basePath, Device device,
	        boolean isExchange, String serverModifiedTime, boolean restoreDeletedFiles);
	
	/**
	 * The overload above without restoreDeletedFiles stays, so callers that do not care about
	 * deleted files need not pass it.
	 */
	public List<BackUpImage> getChildrenByFolderForAgent(int companyId,
			String cloudName, String folderPath, Device device,boolean isExternalStorage,
			boolean restoreDeletedFiles);

	public List<BackUpImage> getLatestFoldersRecursive(int companyId, String cloudName,
			Device device, String basePath);
	
	public List<BackUpImage> getVersionsEwsId(int companyId,String cloudName,String fileName,String fileCompletePath,Device device,String ewsId);

	public List<BackUpImage> getVersionsBeforeInsert(int companyId,String cloudName,String fileName,String devicePath,Device device,String odItemId);

	/**
	 * skipValue is an AtomicInteger, a mutable object shared by reference. The implementation can
	 * advance it so that repeated calls continue where the last one stopped.
	 */
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImageForExchange(
	        int companyId, String cloudName, String basePath, Device device,
	        boolean isExchange, String serverModifiedTime, boolean restoreDeletedFiles,
	        AtomicInteger skipValue);

	/**
	 * Returns a long count for the same path and device filters as the list query above it.
	 */
	public long getCountOfBackupFilesForGivenPathfromBackupImageForExchange(
	        int companyId, String cloudName, String basePath, Device device,
	        boolean restoreDeletedFiles, long restoreDataBefore);

	public List<BackUpImage> getLatestFoldersRecursiveForExchange(int companyId,
			String cloudName, Device device, String basePath, boolean present);
	
	/**
	 * The only method here without a companyId. destCollection names the collection to update by
	 * backupId.
	 */
	public void updateLInkGen(String backupId,String destCollection, boolean linkGenerated);
	
	/**
	 * Looks versions up by source item id, without a file name or path.
	 */
	public List<BackUpImage> getVersionsBeforeInsertForItemId(int companyId, String cloudName,
			Device device, String sourceItemId);

	public BackUpImage getDeletedVersionForPathAndItemId(int companyId,
			String devicePath, Device device, String odItemId);

	/**
	 * Like updateLInkGen, this names the target collection per call through destCollection.
	 */
	public void updateOdItemId(int companyId, ObjectId imageId,
			String odItemId, String destCollection);

	public BackupBatch getBackupBatchByDeviceUUID(int companyId,
			String deviceUUID);

}
