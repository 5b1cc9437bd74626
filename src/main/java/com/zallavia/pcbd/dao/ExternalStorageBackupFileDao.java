/*
 * Declares storage operations for an external-storage backup path: backup and sync file entries,
 * chunk details looked up by checksum, and the chunk lists attached to backup images. It also
 * covers unreferenced chunk cleanup, blocklisted folders, cloud settings and restore listings by
 * base path. Most lookups are keyed by company plus a gateway folder, mount path or location and a
 * user name or id. Many take boolean flags whose meaning the signatures leave to the
 * implementation. Three chunk methods carry Spring transaction annotations, so their work is not
 * tied to the caller's transaction.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BlocklistedFolders;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.UnreferencedChunkDetail;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Interface ExternalStorageBackupFileDao.
 *
 */
public interface ExternalStorageBackupFileDao {
	/**
	 * Backup and sync file entries are addressed by userName plus a location string. The getters
	 * take one more identifying string, userId or deviceName.
	 */
	void saveBackupFileInfo(int companyId, String userName ,String location, BackupFile backupFile);
	BackupFile getBackupFile(int companyId, String userName,String location, String userId);
	void saveSyncFileInfo(int companyId, String userName,String location, BackupFile backupFile);
	BackupFile getSyncFile(int companyId, String userName,String location, String deviceName);
	void deleteBackupFile(int companyId, String userName,String location, String userId);
	void deleteTableForUser(int companyId, String userId, String userName);
	/**
	 * The last parameter is a String named string, passed after the mount path.
	 */
	List<BackupFile> getBackupFilesForGivenPathAndFileName(int companyId, String userName, String fileName, String mountPathForPLBU, String string);
	//startdedup
	void markBackupFiletoDelete(int companyId, String userName ,String location, String backupFilePath);
	/**
	 * operationStatus is an int status code for filtering, and its values are fixed by the
	 * implementation.
	 */
	List<BackupFile> getBackupFiles(int companyId,String userName,String aZGatewayFolder, int operationStatus);
	/**
	 * Counts by a caller-supplied tableName, so the caller chooses which table is counted.
	 */
	long getCountOfTheTable(int companyId, String tableName,String aZGatewayFolder);
	BackupFile getBackupFileForDedupBackupId(int companyId,String userName,String aZGatewayFolder, String deDuplificationBackupId);
	BackupFile getLastBackupFile(int companyId, String userName, String accessLocation);
	//enddedup
	int getchunkFileCountForGivenPath(int companyId,String userName,String mountPath, String string);
	/**
	 * isSyncFilesTable switches whether the chunks attach to a sync record or a backup record for
	 * the same imageId.
	 */
	BackUpImage saveChunksForBackup(int companyId, ObjectId imageId, List<ChunkFile> chunkFiles, boolean isSyncFilesTable);
	/**
	 * REQUIRES_NEW suspends any caller transaction and runs this save in its own, so it commits or
	 * rolls back apart from the caller.
	 */
	@Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
	void saveChunkDetail(int companyId, ChunkDetail chunkDetail);
	/**
	 * Runs in its own new transaction like saveChunkDetail. flag and isSyncFile are booleans whose
	 * meaning the signature does not fix.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	ChunkDetail getChunkDetailForMd51(int companyId,String aZGatewayFolder, String userName, String checkSum,boolean flag, boolean isSyncFile);
	/**
	 * Same arguments as the single-result lookup above but returns every matching ChunkDetail,
	 * also in a new transaction.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	List<ChunkDetail> getChunkDetailListForMd5(int companyId,String aZGatewayFolder, String userName, String checkSum,	boolean flag, boolean isSyncFile);
	BackUpImage getBackupImageForId(int companyId, String userName, Device device);

	BackUpImage getSyncBackUpImageForId(int companyId, String userName, User user, MiniCloud miniCloud);

	void deleteUnReferencedChunks(int companyId);

	void deleteRevision(int companyId, String userName, FileRevision version);

	BackUpImage getLastBackupImageFile(int companyId, String userName);
	
	/**
	 * Overloads the company-wide cleanup above by narrowing it to given backup image ids and a
	 * mount path.
	 */
	void deleteUnReferencedChunks(int companyId, List<ObjectId> backUpImageIds, String mountPath);

	List<BackupFile> getAllSyncFiles(int companyId, String userName, String mountPathForPLBU);

	/**
	 * Combines saving chunks with a storage update in one call, taking the Device, User and
	 * MiniCloud the update needs, plus elementExist and flag.
	 */
	BackUpImage saveChunksAndUpdateStorageForBackup(
	        int companyId, ObjectId imageId, List<ChunkFile> chunkFiles,
	        boolean elementExist, Device device, User user, MiniCloud miniCloud,
	        boolean flag);

	ChunkDetail getChunkDetailForMd5AndUserName(int companyId, String aZGatewayFolder, String checkSum);

	ChunkDetail getChunkDetailForMd5(int companyId, String checkSum);
	
	/**
	 * Adds userId to the four-argument getSyncFile, which keys on deviceName alone.
	 */
	public BackupFile getSyncFile(int companyId,
			String userName, String location, String deviceName, String userId);
	
	public void deleteSyncFile(int companyId, String userName,
			String location, String backupFilePath, String userId);

	public void deleteSyncFiles(int companyId, ObjectId syncImageId, String mountPathForPLBU);

	ChunkDetail getChunkDetailForMd5UserNameAndProductType(int companyId, String userId, String mountPathForPLBU, String productType);

	/**
	 * The folder and file base-path listings take an isFilterEnabled flag. Overloads further down
	 * drop it or add a skipValue.
	 */
	public List<BackUpImage> getBackupFolderForBasePath(int companyId, String userName, String basePath, Device device, String remoteBackupPath, boolean isFilterEnabled);
	public List<BackUpImage> getBackupFilesForBasePath(int companyId, String userName, String basePath, Device device, String remoteBackupPath, boolean isFilterEnabled);
	/**
	 * isFolder picks between folder and file records for the same string backupId. A later
	 * overload omits the flag.
	 */
	public BackUpImage getBackupFileById(int companyId, Device device, String backupId, boolean isFolder);

	void saveDereferancedChunkDetail(int companyId,	UnreferencedChunkDetail unreferencedChunkDetail);

	List<BlocklistedFolders> getAllBlacklistFolders(int companyId);

	/**
	 * Looks up unreferenced chunk entries by a list of chunk ObjectIds.
	 */
	List<UnreferencedChunkDetail> getUnReferencedChunksFromNewColl(
			int companyId, List<ObjectId> chunkIds);
	
	ChunkDetail getChunkDetailById(int companyId,ObjectId chunkId, String userName);
	
	void deleteUnrefrancedChunkById(int companyId, ObjectId chunkId);

	void saveBlockListedFolders(int companyId, BlocklistedFolders blocklistFolder);

	/**
	 * The two trailing booleans are named b and b2 and are passed in the same positions as flag
	 * and isSyncFile in getChunkDetailListForMd5.
	 */
	List<ChunkDetail> getChunkDetailForMd5ForRestore(int companyId,
			String aZGatewayFolder, String userName, String checkSum,
			boolean b, boolean b2);

	ConsolidatedImage getSyncFolderById(int companyId, String folderPath);

	List<ConsolidatedImage> getAllChildFilesOfFolder(int companyId,
			String aZGatewayFolder, String userId, boolean isFolder);

	BackupFile getBkpFileByFileName(int companyId, String aZGatewayFolder,
			String userId, String originalUri, String userName);

	List<ChunkDetail> getUnReferencedChunks(int companyId, String userName, List<ObjectId> backUpImageIds);

	void deleteUnReferencedChunksByIdInChunkDetail(int companyId,
			ObjectId chunkDetailId, String userId);

	/**
	 * Returns a boolean, so the caller learns whether the gateway-name update took effect.
	 */
	boolean updateChunkWithGatewayName(int companyId, ChunkDetail chunkDetail,
			String aZGatewayFolder, String userId);

	void deleteChunkDetail(int companyId, ChunkDetail chunkDetail);

	/**
	 * startPage pages the results, and excludedIds lists chunk ids to leave out.
	 */
	List<ChunkDetail> getChunksToDelete(int companyId, String userName,
			String mountPath, int startPage, String gatewayName, List<ObjectId> excludedIds);

	BackupFile getBackupFileBydeviceUUID(int companyId, Device deviceInfo);

	BackUpImage getLastUploadedBackupFileBydeviceUUID(int companyId, Device deviceInfo);

	/**
	 * flag is the boolean value written as the delete-started state for the given chunk.
	 */
	void updateChunkAsDeleteStarted(int companyId, ChunkDetail chunkDetail,
			boolean flag);

	ChunkDetail getChunkForUpdateRefCount(int companyId, String userName,
			String aZGatewayFolder, String checkSum, boolean flag,
			boolean syncFiles);

	/**
	 * Like the other md5 lookups, but also keyed by a clientId string.
	 */
	ChunkDetail getChunkDetailForMd5ForClientDedup(int companyId,
			String gateWayName, String userId, String checkSum, boolean flag,
			boolean syncFiles, String clientId);

	void saveChunkDetailForClientDedup(int companyId, ChunkDetail newChunkDetail);

	List<ChunkDetail> getChunkDetailForMd5ToUpload(int companyId,
			String gatewayFolder, String userId, String checkSum,
			boolean isDeDup, boolean flag);
	
	CloudSettings getCloudSettings(int companyId);

	/**
	 * These latest-listing variants return RestoreBackUpImage rather than BackUpImage, so callers
	 * receive a different record type.
	 */
	List<RestoreBackUpImage> getBackupFolderForBasePathLatest(int companyId,
			String userName, String basePath, Device device,
			String remoteBackupPath, boolean isFilterEnabled);

	List<RestoreBackUpImage> getBackupFilesForBasePathLatest(int companyId,
			String userName, String basePath, Device device,
			String remoteBackupPath);

	BackupFile getSyncFileForMd5(int companyId, String gatewayName,
			String userName, String md5);

	List<BackUpImage> getBackupFilesForBasePath(int companyId, String userName,
			String basePath, Device device, String remoteBackupPath);

	public BackUpImage getBackupFileById(int companyId, Device device, String backupId);

	/**
	 * skipValue is a plain int. Callers advance it themselves between calls.
	 */
	List<BackUpImage> getBackupFilesForBasePathSkipValue(int companyId,
			String userName, String basePath, Device device,
			String remoteBackupPath, int skipValue);

	/**
	 * Takes a BackUpImage as the search key, using its path, name and md5 together with the
	 * device.
	 */
	public BackUpImage getPresentBackupImageForFilePathNameMd5(int companyId, Device device, BackUpImage image);

	


}
