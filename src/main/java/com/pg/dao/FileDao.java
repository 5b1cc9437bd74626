package com.pg.dao;

import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

public interface FileDao
{
   boolean saveFileInfo(final FileInfo fileInfo, final String filePath, final String userName1);

   void deleteFile(final FileInfo fileInfo, final String userName1);
   
   void deleteSyncFile(final FileInfo fileInfo, final String filePath, final String deviceUuid);

   BackupFile getBackupFile(final String userName, final String filePath, final String tokenId,
                 final String deviceUuid);
   
   BackupFile getSyncFile(final String userName, final String filePath, final String tokenId,
           final String deviceUuid);
   	
   void deleteBackupFile(final String userName, final String filePath, final String tokenId,
            final String deviceUuid);

   FileInfo getFileInfo(final String userName, final String filePath, final String tokenId,
                                final String deviceUuid);
   
   FileInfo getBackupFileInfo(final String userName, final String filePath, final String tokenId,
           final String deviceUuid);

   @SuppressWarnings("rawtypes")
   List<ChunkFile> getBackupFileIfExists(String filePath,  String userName, String deviceId, String checksum);

   long getThreadSize(String collectionName);
   
   void saveFileInfoForTrends(BackupFile backupFile, final String userName, String filePath,final String deviceUuid);
   
   boolean saveFileInfoForSync(final FileInfo fileInfo, String userName, final String deviceUuid);
   
	FileInfo getFileFromPG(final String userName, final String filePath,
			final String deviceUuid, final boolean deleteFlagCheck);
   
   /**
	 * This method saves the fileInfo.
	 * 
	 * @param fileInfo
	 * @param restore
	 * @param deviceUuid
	 * @return
	 */
   boolean saveFileInfo(FileInfo fileInfo, boolean restore, String deviceUuid);
   
   @SuppressWarnings("rawtypes")
   void updateFileInfo(final String userName, final String filePath, final FileInfo fileInfo);

   /**
    * This method moves the failed files to the Backup Queue for restarting the failed backup
    * files 
    */
   public void moveFailedFilesToBkpQueue(FileInfo fileInfo, String userName,boolean manualMode);
   
   @SuppressWarnings("rawtypes")
   public boolean restoreQueue(FileInfo fileInfo, Cloud userName);
   /**
    * get FileInfo for a backupId
    * 
    * @param tenantId
    * @param backupId
    * @param userName
    * @param deleteFlagCheck
    * @return
    */
   public FileInfo getPgFileFromMongo(int tenantId, String backupId,String userName, boolean deleteFlagCheck);
   
	/**
	 * removes FileInfo of the id specified from
	 * the temporary db
	 *  
	 * @param tenantId
	 * @param appId
	 * @param id
	 * @param removePerpetually
	 */
	public void removeBackupFromTempDb(int tenantId, String appId, ObjectId id, boolean removePerpetually);
	
	/**
	 * This method gets the files for backing up to cloud
	 * 
	 * @param userName
	 * @param filterFailedFiles
	 * @return
	 */
	public List<FileInfo> getFilesForUpload(String userName, boolean filterFailedFiles);
	
		
	/**
	 * get all the files in crashed/failed state.
	 * 
	 * @param userName
	 * @return
	 */
	public List<FileInfo> getFaileFilesForReUpload(String userName);

	/**
	 * this method gets list of files for Sync 
	 * 
	 * @param userName
	 * @return
	 */
	List<FileInfo> getFilesForSyncUpload(String userName);
	
	void deleteSyncFile(final FileInfo fileInfo, final String filepath);

	boolean saveFileInfoInMongo(FileInfo fileInfo);
	
	public FileInfo getFileFromMainMongoDb(int tenantId,
			String backupId, String fileName);

	void removeSyncFile(int tenantId, String userName, String deviceId);

	void  removeSyncBackUpImageFile(int tenantId, String userName);
	
	public void removeBackupFile(int tenantId, String userName, String deviceUuid);
	
	public boolean saveFileInfoForODB(String userName,String deviceUuid,FileInfo fileInfo, String driveID, boolean isFolder);
	public void removeFileInfoForAlreadyExists(String filePath, boolean deleteFlag);
	
	public ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int tenantId, String fileName,
			String devicePath, String backupId);
	
	/**
	 * This method retrieves latest Revision File, given consolidated Image
	 * 
	 * @param tenantId
	 * @param conImg
	 * @return
	 */
	public String getRevisionFileByconsolidatedImageId(int tenantId, ConsolidatedImage conImg);
	
	public void updateUploadedChunks(final String cloudId,
			final Map<String, ChunkFile> uploadedChunksMap, FileInfo fileInfo);

	public void updateUploadedChunksAndSize(Cloud cloud, Long speed, FileInfo fileInfo, 
			Map<String, ChunkFile> uploadedChunksMap);
	
	@SuppressWarnings("rawtypes")
	 public boolean restoreSyncQueue(FileInfo fileInfo, Cloud userName);
	
	public void moveSyncFailedFilesToBkpQueue(FileInfo fileInfo, String userName);
	
	 public List<FileInfo> getSyncFailFilesForReUpload(String userName);
	 public boolean restoreOneFileForBlackListUser(final String userName,
				Cloud cloud);
	  public void restoreMultiFileForBlackListUser(String collectionType,
				Cloud cloud);
	  public Set<String> getBluKyptCollections();

public void dropBluCollBasedonBatchstatus(String status);

long getPgFileCount(int tenantId, String appId,String devicePath);

public void removeFileInfoForPrevDeltaItem(String filePath);

boolean saveContentChunkFileInfoInMongo(ContentChunkFile contentChunkFileInfo,
		String userName, String prefix, boolean log);

List<ContentChunkFile> getFilesForContentChunkStatus(String userName,
		String status, int count);

boolean removeContentChunkFileInfoInMongo(
		ContentChunkFile contentChunkFileInfo, String userName,
		String deviceUuid);

ContentChunkFile getContentChunkFileInfoInMongo(String userName,
		String status, String fileName);

boolean dropContentChunkFileCollectionInMongo(String appId,
		String deviceId, String once);

boolean removeContentChunkFileByName(String filePath, String userName,
		String deviceUuid);

void delCollIfSameNameExists(String collectionName);

boolean isCollExists(String collectionName);

ChunkDetail getChunkDetailFromLocalMongo(String appId, String checksum);

void saveChunkDetailFromLocalMongo(String targetAppId, ChunkDetail chunkDetail);

List<ChunkDetail> getAllChunkDetailsFromLocalMongo(String userName);

void moveFailedFilesToBkpQueueAndDeleteInLocal(FileInfo fileInfo,
		String userName, boolean manualMode, boolean broadcast,
		boolean folderCntUpdate);

void moveFailedFilesToDiffQueueAndDeleteInLocal(FileInfo fileInfo,
		String userName, boolean statusReset);

public boolean resetBusyFlag(String userName);

public void moveFailedFilesToBkpQueueAndDeleteInLocalForSync(FileInfo fileInfo,
		String userName, boolean manualMode);

FileInfo getFileFromPG(String userName, String filePath);

void addFailedFiles(DriveFileInfo driveFileInfo,String userName);

List<DriveFileInfo> getFailedFiles(String userName);

public void saveFileInfoBusy(FileInfo fileInfo,String status);

public long getRWSampleFilesCount(int tenantId);

public void saveRWSampleFiles(int tenantId, RwSampleFileInfo rwSampleFileInfo);

public List<String> getRWSampleFilesList(int tenantId);

public List<String> getRWSampleFilesListNew(int tenantId);

boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String deviceUUID,String oldDevUUID,String userName);

FileInfo getFileInfoForBatch(String userName, String batchId);

/* Data Archival Mechanism */
List<CMBackUpImage> getFilesForArchiving(String userName,boolean isSync,String
		startTime);

CMBackUpImage getCMBackupImage(String batchId,String userName,String deviceId);

public void deleteCPMgtImage(int tenantId, ObjectId fileId,String userName);

void saveFileInfoBusy(String userName, String filePath,
		CMBackUpImage backupImage);

void moveCPMgtImage(int tenantId, CMBackUpImage cmBackUpImage,String deviceUUID);
}
