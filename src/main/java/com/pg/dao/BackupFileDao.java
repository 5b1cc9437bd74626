package com.pg.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoredFiles;
import com.zallavia.pcbd.domain.User;
import com.zallavia.query.util.BackupFileQueryElement;
import com.pg.domain.BackupFile;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public interface BackupFileDao {

	public long totalCountOfAllFileVersions(int tenantId, String userName, String deviceUuid,
			String filePath, String relativePath, String searchKey);
	public long totalCountOfAllBackupFileVersions(int tenantId, String userName, String deviceUuid,
			String filePath, String relativePath, String searchKey);
	
	public long countOfLatestRecords(int tenantId,String userName,
			String deviceUuid,String filePath, String relativePath, String searchKey);

	public long countOfBackupFileLatestRecords(int tenantId,String userName,
			String deviceUuid,String filePath, String relativePath, String searchKey);
	public List<BackupFile> getLatestBackupFilesForGivenPath(int tenantId,
			String userName, String deviceUuid, String filePath,
			String relativePath, String searchKey, int noOfFiles);

	public List<BackupFile> getBackupFilesForGivenPathfromBackup(BackupFileQueryElement queryElement);
	public List<BackUpImage> getBackupFilesForGivenPathfromBackupImage(String filePath, 
			BackupFileQueryElement queryElement, Device device,
			boolean folderCheck, String userName, boolean fromBackup);
	
	public List<BackupFile> getLatestBackupFilesForGivenPathFromBackup
	(BackupFileQueryElement queryElement);
	
	public BackupFile getBackupFilesForId(int tenantId, String userName,
			String fileId, Device device, String deviceUuid, boolean fromWeb);
	
	public BackupFile getSyncBackupFileForId(int tenantId, String userName,
			User user, MiniCloud cloud, String fileId, boolean fromWeb);
	
	public BackupBatch getBackupBatch(int tenantId,
			String backupBatchId, String deviceUuid);
	
	public List<BackupFile> getBackupFilesForBackupImageId
	(String backupImageId, 
			String fileId,String queryType,
			int tenantId,Map<String,Long> contentChunkSeq,List<ObjectId> contentChunkIds, Map<String, String> requiredRevisionId);

	public List<BackUpImage> getLatestBackupFilesForGivenPathFromBackupImage
	(BackupFileQueryElement queryElement, String deviceId, String deviceUuid);
	
	public BackUpImage getBackupImageForMd5(int tenantId,Device device,String md5);
	
	public List<User> getAllUsers(int tenantId);
	
	public List<PrivacyGateway> getAllGateways(int tenantId);
	
	public String getDeviceUUIDForId(int tenantId,
			final String userName,
			final String deviceId, final String filePath);
	
	public BackUpImage getBackupFileForIDOnly(int tenantId,ObjectId fileId);
	
	public boolean deleteBackupFileForIDFromReBackup(int tenantId,
			final ObjectId fileId);
	
	public BackUpImage getParentBackupImageForMd5(int tenantId,
			String parentMd5, Device device);
	
	public BackUpImage getBkpFileByIdAndDevice(int tenantId, ObjectId fileId, 
			Device device);
	
	public void saveImageToBackUp(int tenantId,BackUpImage backUpImage, Device device); 
	
	public List<BackUpImage> getBaseFoldersForDevice(int tenantId, Device device);
	
	public List<BackUpImage> getAllVersionsFromBackupImage(int tenantId,
			String fileId, String queryType, Device device);
	
	public RestoredFiles getRestoredFiles(int tenantId,
			String title, String batchId, String srcDeviceId, String daast);
	
	public void saveRestoredFiles(int tenantId,RestoredFiles restoredFiles, final String fileBaseDirectoryPath);
	
	public void deleteRestoredFilesBySkipValue(int tenantId,
			String title, String batchId, long skipValue, String srcUuid);
	
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int tenantId, Device device);
	
	void updateFileLinkGen(String userName,String deviceId,
            boolean fileLinkGen,String tokenId);
	
}
