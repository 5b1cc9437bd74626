/*
 * Declares the storage operations for files moving through upload: queued FileInfo records for
 * backup and sync, their chunk and content-chunk bookkeeping, failed-file handling, sample-file
 * records and archival images. Records are scoped mostly by a cloud name string, sometimes with a
 * user or gateway name, and only some methods take a tenant id. Several operations appear twice,
 * once for backup and once for sync, or as overloads that differ only in their scope parameters,
 * so the exact signature decides which is bound.
 */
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
   /**
    * Overloaded by saveFileInfo(FileInfo, boolean, String), which takes a backup flag instead of a
    * user name; both return a boolean.
    */
   boolean saveFileInfo(final FileInfo fileInfo, final String cloudName, final String userName);

   void deleteFile(final FileInfo fileInfo, final String cloudName);
   
   /**
    * Overloaded below by deleteSyncFile(FileInfo, String) without the gateway name.
    */
   void deleteSyncFile(final FileInfo fileInfo, final String cloudName, final String gatewayName);

   /**
    * Has the same parameter list as getSyncFile, so only the method name selects backup versus
    * sync.
    */
   BackupFile getBackupFile(final String userName, final String cloudName, final String id,
                 final String gatewayName);
   
   BackupFile getSyncFile(final String userName, final String cloudName, final String id,
           final String gatewayName);
   	
   /**
    * Takes an access token as its fourth String where the neighbouring lookups take a gateway
    * name.
    */
   void deleteBackupFile(final String userName, final String cloudName, final String id,
            final String accessToken);

   /**
    * Has the same parameter list as getBackupFileInfo below; the last argument is a dedupified
    * backup id, not a plain backup id.
    */
   FileInfo getFileInfo(final String cloudName, final String userName, final String gatewayName,
                                final String dedupifiedBackupId);
   
   FileInfo getBackupFileInfo(final String cloudName, final String userName, final String gatewayName,
           final String dedupifiedBackupId);

   @SuppressWarnings("rawtypes")
   List<ChunkFile> getBackupFileIfExists(String userName,  String cloudName, String dedupBackupId, String gatewayName);

   long getThreadSize(String cloudName);
   
   void saveFileInfoForTrends(BackupFile backupFile, final String cloudName, String gatewayName,final String storagePlace);
   
   boolean saveFileInfoForSync(final FileInfo fileInfo, String cloudName, final String gatewayName);
   
	/**
	 * Overloaded by getFileFromPG(String, String); this form starts with userName and adds a sync
	 * flag, the other starts with cloudName, so two-string calls bind to the other one.
	 */
	FileInfo getFileFromPG(final String userName, final String cloudName,
			final String id, final boolean sync);
   
   /**
	 * This method saves the fileInfo.
	 * 
	 * @param fileInfo
	 * @param isBackup
	 * @param cloudName
	 * @return
	 */
   boolean saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName);
   
   @SuppressWarnings("rawtypes")
   void updateFileInfo(final String cloudName, final String gatewayName, final FileInfo fileInfo);

   /**
    * This method moves the failed files to the Backup Queue for restarting the failed backup
    * files 
    */
   public void moveFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName,boolean isBlackListUser);
   
   @SuppressWarnings("rawtypes")
   public boolean restoreQueue(FileInfo fileInfo, Cloud cloud);
   /**
    * get FileInfo for a backupId
    * 
    * @param tenantId
    * @param cloudName
    * @param backupId
    * @param isBackup
    * @return
    */
   public FileInfo getPgFileFromMongo(int tenantId, String cloudName,String backupId, boolean isBackup);
   
	/**
	 * removes FileInfo of the id specified from
	 * the temporary db
	 *  
	 * @param tenantId
	 * @param cloudName
	 * @param id
	 * @param isBackup
	 */
	public void removeBackupFromTempDb(int tenantId, String cloudName, ObjectId id, boolean isBackup);
	
	/**
	 * This method gets the files for backing up to cloud
	 * 
	 * @param cloudName
	 * @param firstTime
	 * @return
	 */
	public List<FileInfo> getFilesForUpload(String cloudName, boolean firstTime);
	
		
	/**
	 * get all the files in crashed/failed state.
	 * 
	 * @param cloudName
	 * @return
	 */
	public List<FileInfo> getFaileFilesForReUpload(String cloudName);

	/**
	 * this method gets list of files for Sync 
	 * 
	 * @param cloudName
	 * @return
	 */
	List<FileInfo> getFilesForSyncUpload(String cloudName);
	
	void deleteSyncFile(final FileInfo fileInfo, final String cloudName);

	/**
	 * Takes only the FileInfo, with no cloud or user scope, unlike saveFileInfo.
	 */
	boolean saveFileInfoInMongo(FileInfo fileInfo);
	
	public FileInfo getFileFromMainMongoDb(int tenantId,
			String cloudName, String backupId);

	/**
	 * Both ids are Strings; removeSyncBackUpImageFile removes by a single image id.
	 */
	void removeSyncFile(int tenantId, String syncRevisionId, String consolidatedId);

	void  removeSyncBackUpImageFile(int tenantId, String syncBackUpImageId);
	
	public void removeBackupFile(int tenantId, String backupId, String destCollection);
	
	/**
	 * driveFileInfoId and isMail pair with removeFileInfoForAlreadyExists on the next line, which
	 * takes the same two values.
	 */
	public boolean saveFileInfoForODB(String cloudName,String userName,FileInfo fileInfo, String driveFileInfoId, boolean isMail);
	public void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail);
	
	public ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int tenantId, String fileName,
			String filePath, String userName);
	
	/**
	 * This method retrieves latest Revision File, given consolidated Image
	 * 
	 * @param tenantId
	 * @param consolidatedImage
	 * @return
	 */
	public String getRevisionFileByconsolidatedImageId(int tenantId, ConsolidatedImage consolidatedImage);
	
	/**
	 * Takes a cloud name string and the FileInfo last; updateUploadedChunksAndSize takes a Cloud
	 * object, a stored size and the FileInfo third, so the two are not interchangeable.
	 */
	public void updateUploadedChunks(final String cloudName,
			final Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo);

	public void updateUploadedChunksAndSize(Cloud cloud, Long sizeInCloud, FileInfo fileInfo, 
			Map<String, ChunkFile> uploadedFiles);
	
	@SuppressWarnings("rawtypes")
	 public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud);
	
	public void moveSyncFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName);
	
	 public List<FileInfo> getSyncFailFilesForReUpload(String cloudName);
	 /**
	  * Returns a boolean for the single-file case, while restoreMultiFileForBlackListUser returns
	  * nothing.
	  */
	 public boolean restoreOneFileForBlackListUser(final String userName,
				Cloud cloud);
	  public void restoreMultiFileForBlackListUser(String userName,
				Cloud cloud);
	  public Set<String> getBluKyptCollections();

public void dropBluCollBasedonBatchstatus(String collName);

/**
 * Counts per tenant, cloud and gateway, returning a long.
 */
long getPgFileCount(int tenantId, String cloudName,String gatewayName);

public void removeFileInfoForPrevDeltaItem(String driveFileInfoId);

/**
 * isUpdate selects between inserting and updating the ContentChunkFile; success is reported as a
 * boolean.
 */
boolean saveContentChunkFileInfoInMongo(ContentChunkFile contentChunkFileInfo,
		String fileName, String cloudName, boolean isUpdate);

/**
 * Pages by an int skipValue within the collection named by tableNameHash, filtered by queryParam.
 */
List<ContentChunkFile> getFilesForContentChunkStatus(String tableNameHash,
		String queryParam, int skipValue);

boolean removeContentChunkFileInfoInMongo(
		ContentChunkFile contentChunkFileInfo, String tableName,
		String cloudName);

ContentChunkFile getContentChunkFileInfoInMongo(String tableName,
		String fileName, String cloudName);

/**
 * The type string is an extra selector beyond the table and cloud names.
 */
boolean dropContentChunkFileCollectionInMongo(String tableName,
		String cloudName, String type);

boolean removeContentChunkFileByName(String fileName, String tableName,
		String cloudName);

void delCollIfSameNameExists(String tableName);

boolean isCollExists(String tableName);

/**
 * ChunkDetail records are read and written per collection name; the single lookup is by md5.
 */
ChunkDetail getChunkDetailFromLocalMongo(String tableName, String md5);

void saveChunkDetailFromLocalMongo(String tableName, ChunkDetail chunkDetail);

List<ChunkDetail> getAllChunkDetailsFromLocalMongo(String tableName);

/**
 * The two booleans choose separate moves: one from local to the backup queue, one from the
 * black-list queue to local.
 */
void moveFailedFilesToBkpQueueAndDeleteInLocal(FileInfo fileInfo,
		String cloudName, boolean isBlackListUser, boolean moveFromLocalTOBkp,
		boolean moveFromBlackListToLocal);

void moveFailedFilesToDiffQueueAndDeleteInLocal(FileInfo fileInfo,
		String cloudName, boolean isBlackListUser);

public boolean resetBusyFlag(String cloudName);

public void moveFailedFilesToBkpQueueAndDeleteInLocalForSync(FileInfo fileInfo,
		String cloudName, boolean moveFromLocalTOBkp);

FileInfo getFileFromPG(String cloudName, String backupId);

/**
 * Failed DriveFileInfo records are written with a policy name but read back by device UUID.
 */
void addFailedFiles(DriveFileInfo driveFileInfo,String policyName);

List<DriveFileInfo> getFailedFiles(String deviceUUID);

/**
 * Overloaded below by saveFileInfoBusy(String, String, CMBackUpImage) for archival images.
 */
public void saveFileInfoBusy(FileInfo fileInfo,String cloudName);

public long getRWSampleFilesCount(int tenantId);

public void saveRWSampleFiles(int tenantId, RwSampleFileInfo rwSampleFileInfo);

public List<String> getRWSampleFilesList(int tenantId);

public List<String> getRWSampleFilesListNew(int tenantId);

/**
 * Deletes per cloud, device UUID, user name and destination collection, reporting success as a
 * boolean.
 */
boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String deviceUUID,String userName,String destCollection);

FileInfo getFileInfoForBatch(String batchId, String cloudName);

/* Data Archival Mechanism */
List<CMBackUpImage> getFilesForArchiving(String cloudName,boolean firstTime,String
		productType);

CMBackUpImage getCMBackupImage(String cloudName,String backupId,String productType);

public void deleteCPMgtImage(int tenantId, ObjectId fileId,String productType);

void saveFileInfoBusy(String cloudName, String userName,
		CMBackUpImage backupImage);

void moveCPMgtImage(int tenantId, CMBackUpImage cmBackUpImage,String productType);
}
