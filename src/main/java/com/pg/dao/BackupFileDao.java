/*
 * Declares the read and write operations on a tenant's backed-up files, batches and restored-file
 * records. Most methods take an int tenant id and narrow it by cloud name, user name, device and
 * path. Two record shapes come back for the same files: com.pg.domain.BackupFile from the path, id
 * and batch-image lookups, and BackUpImage or RestoreBackUpImage from the image, md5, folder and
 * version lookups. Counts are returned as long. Several lookups also come in a variant that takes
 * a BackupFileQueryElement instead of separate scope strings.
 */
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

	/**
	 * userName comes second here, but last in totalCountOfAllBackupFileVersions below; every scope
	 * parameter is a String, so swapped arguments still compile.
	 */
	public long totalCountOfAllFileVersions(int tenantId, String cloudName, String userName,
			String deviceUUID, String devicePath, String fileName);
	public long totalCountOfAllBackupFileVersions(int tenantId, String cloudName, String deviceUUID,
			String devicePath, String fileName, String userName);
	
	/**
	 * Has the same ordering trap as the two version counts: userName is the second String here and
	 * the last in countOfBackupFileLatestRecords.
	 */
	public long countOfLatestRecords(int tenantId,String cloudName,
			String userName,String deviceUUID, String devicePath, String fileName);

	public long countOfBackupFileLatestRecords(int tenantId,String cloudName,
			String deviceUUID,String devicePath, String fileName, String userName);
	/**
	 * The int skipValue is the only paging input; there is no page-size parameter.
	 */
	public List<BackupFile> getLatestBackupFilesForGivenPath(int tenantId,
			String cloudName, String userName, String deviceUUID,
			String devicePath, String fileName, int skipValue);

	public List<BackupFile> getBackupFilesForGivenPathfromBackup(BackupFileQueryElement queryElement);
	/**
	 * Unlike the query-element-only lookup above, this one also takes the Device and flags for
	 * latest-only and deleted-file results, and returns BackUpImage rather than BackupFile; the
	 * folder-level choice is passed as a String, not a boolean.
	 */
	public List<BackUpImage> getBackupFilesForGivenPathfromBackupImage(String isImmediateFolderLevel, 
			BackupFileQueryElement queryElement, Device device,
			boolean onlyLatestVersion, String serverModifiedTime, boolean restoreDeletedFiles);
	
	public List<BackupFile> getLatestBackupFilesForGivenPathFromBackup
	(BackupFileQueryElement queryElement);
	
	/**
	 * Scopes the lookup by a user name string and a Device, while getSyncBackupFileForId below
	 * scopes by User and MiniCloud objects; both take a flag for the latest version of deleted
	 * files.
	 */
	public BackupFile getBackupFilesForId(int tenantId, String cloudName,
			String userName, Device device, String backupId, boolean getDeletedFilesLatestVersion);
	
	public BackupFile getSyncBackupFileForId(int tenantId, String cloudName,
			User user, MiniCloud cloud, String fileId, boolean getDeletedFilesLatestVersion);
	
	public BackupBatch getBackupBatch(int tenantId,
			String cloudName, String backupBatchId);
	
	/**
	 * tenantId comes fourth here, after the scope strings, unlike the tenant-first methods; backup
	 * ids are ObjectIds, and the version and md5 inputs are String-keyed maps.
	 */
	public List<BackupFile> getBackupFilesForBackupImageId
	(String cloudName, 
			String userName,String deviceUUID,
			int tenantId,Map<String,Long> fileVersionMap,List<ObjectId> backupIds, Map<String, String> md5Map);

	public List<BackUpImage> getLatestBackupFilesForGivenPathFromBackupImage
	(BackupFileQueryElement queryElement, String isImmediateFolderLevel, String serverModifiedTime);
	
	public BackUpImage getBackupImageForMd5(int tenantId,Device device,String md5);
	
	public List<User> getAllUsers(int tenantId);
	
	public List<PrivacyGateway> getAllGateways(int tenantId);
	
	public String getDeviceUUIDForId(int tenantId,
			final String cloudName,
			final String userName, final String backupID);
	
	/**
	 * Takes only the tenant and the ObjectId, with no device scope; getBkpFileByIdAndDevice adds
	 * the Device for a scoped lookup.
	 */
	public BackUpImage getBackupFileForIDOnly(int tenantId,ObjectId fileId);
	
	public boolean deleteBackupFileForIDFromReBackup(int tenantId,
			final ObjectId fileId);
	
	/**
	 * The same signature is declared in UtilDao.
	 */
	public BackUpImage getParentBackupImageForMd5(int tenantId,
			String parentMd5, Device device);
	
	public BackUpImage getBkpFileByIdAndDevice(int tenantId, ObjectId fileId, 
			Device device);
	
	public void saveImageToBackUp(int tenantId,BackUpImage backUpImage, Device device); 
	
	public List<BackUpImage> getBaseFoldersForDevice(int tenantId, Device device);
	
	public List<BackUpImage> getAllVersionsFromBackupImage(int tenantId,
			String devicePath, String fileName, Device device);
	
	public RestoredFiles getRestoredFiles(int tenantId,
			String userName, String devicePath, String fileName, String restoreId);
	
	public void saveRestoredFiles(int tenantId,RestoredFiles restoredFiles, final String restoreId);
	
	/**
	 * skipValue is a long here, while the paging lookups above take an int.
	 */
	public void deleteRestoredFilesBySkipValue(int tenantId,
			String userName, String devicePath, long skipValue, String restoreId);
	
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int tenantId, Device device);
	
	/**
	 * Declares no tenant id and no explicit modifier; interface methods are implicitly public and
	 * abstract.
	 */
	void updateFileLinkGen(String backupId,String destCollection,
            boolean linkGenerated,String odItemId);
	
}
