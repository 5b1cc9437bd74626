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

	public void saveImageToBackUpDao(int companyId, String userName,
			BackUpImage backUpImage, Device device);

	public void saveImageToBackUp(int companyId, BackUpImage backUpImage,
			Device device);

	public void saveSyncBackUpImageToDB(int companyId, BackUpImage backUpImage);

	public List<BackUpImage> getChildrenByFolder(int companyId,
			String userName, String folderPath, Device device);

	public List<BackUpImage> getLatestFiles(int companyId, String userName,
			ObjectId deviceId, int docId);

	public List<BackUpImage> getLatestFiles(int companyId, String userName,
			ObjectId deviceId, String modifiedTime, String filePath,
			boolean deleted);

	public List<BackUpImage> getLatestFiles(int companyId, String userName);

	public List<BackUpImage> getLatestFiles(int companyId, String userName,
			ObjectId deviceId, boolean zallavia);

	public List<BackUpImage> getAllLatestFiles(int companyId,
			String userName, ObjectId deviceId);

	public List<BackUpImage> getAllLatestFiles(int companyId,String userName);

	public List<BackUpImage> getBackedUpFolders(int companyId,
			String userName, ObjectId deviceId);

	public void removeEntryFromTable(int companyId, String userName,
			BackUpImage deletedChild);

	public List<BackUpImage> getAllBackUpDataForDevice(int companyId,
			String userName, Device device);

	public List<BackUpImage> getListOfEntriesExceptGivenListFromTable(
			int companyId, String userName, List<String> tempFiles,
			Device device);

	public BackUpImage getBackUpImageForFile(int companyId,String userName, String fileName,
			String path, Device device, boolean parentCheck);

	public BackUpImage getBackUpImageForFileWithNullPath(int companyId, String userName,
			String fileName, Device device);

	public List<BackUpImage> getVersions(int companyId, String userName,
			String fileName, String modifiedTime, Device device);

	public List<BackUpImage> getVersionsForNullPath(int companyId, String userName,
			String fileName, ObjectId device);

	public Long getTotalSizeUsed(int companyId, String deviceName);

	public void deleteRevision(int companyId, String userName,
			BackUpImage Revision, Device device);

	public List<Device> getAllBackedUpDevice(int companyId, String userName);

	public List<BackUpImage> getAllBackups(int companyId, String userName,
			List<Long> integers);

	public List<BackUpImage> getAllVersionsOfChildren(int companyId,
			String userName, String fileName, ObjectId deviceId);

	public long getCountOfBackupDevices(int companyId, String userName);

	public Integer validateBackupDevice(int companyId, String userName, ObjectId deviceId);

	public List<BackUpImage> getAllFilesForDeviceId(int companyId,
			String userName, ObjectId deviceId);

	public List<BackUpImage> getAllFilesForExternalStorageUpload(int companyId,
			String userName, ObjectId deviceId, List<Long> cr32List);

	public List<BackUpImage> getAllFilesForUserName(int companyId, String userName,
			String userName2);

	public List<Object[]> getDeviceHistoryElement(int companyId, String userName,
			String deviceId, String userId);

	public List<Object[]> getUserHistoryElement(int companyId, String userName,
			String deviceId, Map<String, User> userDetails,
			Map<String, Device> deviceDetails);

	public List<Object[]> getUserHistoryElement(int companyId, String userName, String deviceId);

	public List<Object[]> getDeviceHistoryElement(int companyId, String userName, String deviceId);

	public List<Object[]> getTotalSizeUsed(int companyId, String deviceName, String key, String string, int intValue);

	public List<Object[]> getTotalSizeUsed(int companyId, String deviceName, String key, String string);

	public void deleteBackupFile(int companyId, String userName, ObjectId backupId,
			Device deviceId);

	public ObjectId getBackupIDForDedupifiedFile(int companyId, String userName,
			String path, String md5);

	public BackUpImage getBackupImageForDeviceUUID(int companyId, String userName,
			String deviceUUID, String path, String md5);

	public long getStorageUsed(int companyId, String userName, ObjectId deviceId,
			ObjectId backupId);

	public void saveBackupStatistics(int companyId, String userName,
			BackUpImageStatistics backupStats);

	public List<Object[]> getStatisticsForBackup(int companyId, String userName, String deviceId, String deviceStr);

	public void deleteStatisticsForUser(int companyId, String userName, String userName2);

	public void updateAzureFileStatusinBackupImageTable(int companyId, String userName,
			ObjectId fileId, String uploadStatus, Device device);

	public long getStorageUsedForDevice(int companyId, String userName, String deviceUUID, String path);

	public List<KeyValueElement> getBackupImageForDedupifiedFiles(int companyId, String userName,
			String deviceUUID, List<String> md5List, Device device);

	public long getStorageUsedByUser(int companyId, String userName);

	public long getTotalSizeUsedByUserForDevice(int companyId, String userName,
			ObjectId deviceId2);

	public List<Object[]> getDeviceHistoryElement(int companyId, String userName,
			String key, int expiryDays);

	public List<Object[]> getUserHistoryElement(int companyId, String userName,
			String key, int expiryDays);

	public List<BackUpImage> getBackupImageForMd5s(int companyId, String userName,
			List<String> md5List, Device device);

	public void deleteBackupImagesForUser(int companyId, String userId,
			String userName);

	public List<BackUpImage> getChildrenByFolderForAgent(int companyId,
			String userName, String folderPath, Device device,boolean isOverView);

	public void saveBackupImageInBatch(int companyId,
			List<BackUpImage> backupImages);

	public void updateBackupImageCR32(int companyId, ObjectId id, long cr32);

	public List<BackUpImage> getBackupFileForCr32(int companyId, String userName,
			List<Long> crcs);

	public List<BackUpImage> getBackupImageForServerModifiedTime(int companyId,
			List<Long> uploadedTime);

	public BackUpImage getBackupImageForTesting(int companyId);

	public List<BackUpImage> getBackupImageForMd5WithUserName(int companyId,
			String userName, List<String> md5List);

	public List<ObjectId> getListOfDeletedBackupIds(int companyId,
			String userName, List<ObjectId> backupIds);

	public List<BackUpImage> getMd5ForUpdatingCr32(int companyId);

	public BackUpImage getParentBackupFileForMd5(int companyId, String userName,
			String md5, Device device);

	public BackUpImage getBackupFileForID(int companyId, ObjectId backupId, String path,
			Device device, boolean b);

	public List<ChunkFile> getChunkFileNamesForId(int companyId, String userName,
			String backupImageId, String path);

	public String getBackupIDForMd5(int companyId, String userName, String md5);

	public List<BackUpImage> getContainerChildren(int companyId, String userName, Device device);

	public BackUpImage getBackupFileForIDOnly(int companyId, ObjectId backupId);

	public void updateGatewayInBackupImage(int companyId, ObjectId backupID,
			String gatewayName);

	public void deleteBackupFile(int companyId, ObjectId backupId,
			Device deviceId);

	public BackupBatch getBackupBatchById(int companyId, String string);

	public String getBackupBatchStatusById(int companyId, String string);

	public BackupBatch getLastRestoreBatch(int companyId, String userName);
	
	public List<BackUpImage> getBaseChildrenByDeviceandTimeStamp(int companyId, String userName, Device device,
			String timeStamp);
	
	public List<BackUpImage> getBaseChildrenByDevice(int companyId, String userName, Device device,
			boolean b) ;

	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(
	        int companyId, String userName, String basePath, Device device,
	        boolean recursive, String actualPath, boolean filterEnable);
	
	public List<BackUpImage> getChildrenByFolderForAgent(int companyId,
			String userName, String folderPath, Device device,boolean filterEnable,
			boolean isOverView);

	public List<BackUpImage> getLatestFoldersRecursive(int companyId, String userName,
			Device device, String basePath);
	
	public List<BackUpImage> getVersionsEwsId(int companyId,String userName,String filePath,String subjectName,Device device,String senderEmailAddress);

	public List<BackUpImage> getVersionsBeforeInsert(int companyId,String userName,String filePath,String subjectName,Device device,String fileSize);

	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImageForExchange(
	        int companyId, String userName, String basePath, Device device,
	        boolean recursive, String actualPath, boolean filterEnable,
	        AtomicInteger counter);

	public long getCountOfBackupFilesForGivenPathfromBackupImageForExchange(
	        int companyId, String userName, String basePath, Device device,
	        boolean recursive, long batchSize);

	public List<BackUpImage> getLatestFoldersRecursiveForExchange(int companyId,
			String userName, Device device, String basePath, boolean isRestore);
	
	public void updateLInkGen(String folderPath,String deviceName, boolean linkGenerated);
	
	public List<BackUpImage> getVersionsBeforeInsertForItemId(int companyId, String userName,
			Device device, String sourceItemId);

	public BackUpImage getDeletedVersionForPathAndItemId(int companyId,
			String userName, Device device, String checkRestoreEntryForItemId);

	public void updateOdItemId(int companyId, ObjectId imageId,
			String dedupItemId, String dedupParentItemId);

	public BackupBatch getBackupBatchByDeviceUUID(int companyId,
			String deviceUUID);

}
