/*
 * Keeps per-cloud upload queues of FileInfo records in MongoDB and reads backup metadata from a
 * remote REST service. A new record is written first to the shared BACKUP_PG collection in the
 * cloud-1 paracloud database, then to a cloud-specific _LOCAL queue through
 * blukrypytMongoTemplate; if the second write fails, the first is removed. Workers read queue
 * entries through getFilesForUpload and mark them with saveFileInfoBusy. Failed entries move into
 * _BKP or BLACK_LIST collections, and the moveFailed and restore methods move them back. Other
 * methods manage per-table content-chunk and chunk-detail collections, retry lists in
 * msgMongoTemplate and capacity-management archiving queues, all through templates injected by
 * setters.
 */
package com.pg.dao.impl;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.UpdateResult;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.RwSampleFileInfoNames;
import com.zallavia.pcbd.domain.User;
import com.pg.dao.FileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.element.BluKryptBackupFileElement;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.CacheHelper;
import com.pg.httpclient.util.HttpClientUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.RestTemplate;

public class FileDaoImpl implements FileDao {

	public static final String NOT_ABLE_TO_RESTORE_TO_QUEUE = "not able to restore to queue.... ";

	/**
	 * Suffix appended to a queue name before it is uppercased. Every per-cloud queue read or
	 * written through blukrypytMongoTemplate is named this way, for example
	 * PRIVACY_GATEWAY_BACKUP_X_LOCAL.
	 */
	public static final String LOCAL = "_local";

	/**
	 * Always used uppercased, as the single BACKUP_PG collection in the paracloud database.
	 * Records go there before they reach any local queue, and getFileFromMainDb looks there first.
	 */
	public static final String BACKUP_PG = "backup_pg";

	public static final String CONTENT_CHUNK_PG = "content_chunk";

	private static final String PRIVACY_GATEWAY_BACKUP = "privacy_gateway_backup_";

	private static final String PRIVACY_GETEWAY = "privacy_gateway_";

	/**
	 * Holds a trailing underscore, and callers add another "_" before the table name. A table "t1"
	 * therefore maps to CHUNK_DETAIL__T1, with two underscores, in every chunk-detail method.
	 */
	public static final String CHUNK_DETAIL_PG = "chunk_detail_";

	private static final String SYNC = "_sync";

	/**
	 * HTTP header name that carries the backup id in each REST call except getSyncFile, which
	 * sends sync-revision-id instead.
	 */
	private static final String BACKUP_FILE_ID = "backup-file-id";

	private static final String PARAMETERS = "parameters";

	private static final String PARACLOUD_CLOUD_URL = "/paracloud/cloud/";

	private static final String GET_BACKUPFILE_URL = "/get/backupfile/";

	private static final String PARENT_FILE_NOT_IN_PG = " Parent File not in pg...... ";

	private static Logger logger = LogManager.getLogger(FileDaoImpl.class);

	/**
	 * Source of the paracloud MongoTemplate for a given cloud id. Most callers here pass 1 no
	 * matter which cloud they serve.
	 */
	private BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	private MongoOperations blukrypytOdbTemplate;

	/**
	 * Returns msgMongoTemplate, the same template that setMsgMongoTemplate sets, despite the
	 * getter's name.
	 */
	public MongoOperations getMongoTemplate() {
		return msgMongoTemplate;
	}

	public void setMsgMongoTemplate(MongoOperations msgMongoTemplate) {
		this.msgMongoTemplate = msgMongoTemplate;
	}

	/**
	 * Template for the local queues, the _BKP and BLACK_LIST collections, and the CONTENT_CHUNK
	 * and CHUNK_DETAIL tables.
	 */
	private MongoOperations blukrypytMongoTemplate;

	/**
	 * Template for DriveFileInfo records, including the RETRY_FAILED_FILES and PREV_DELTA_ITEMS
	 * collections.
	 */
	private MongoOperations msgMongoTemplate;

	public MongoOperations getBlukrypytOdbTemplate() {
		return blukrypytOdbTemplate;
	}

	public void setBlukrypytOdbTemplate(MongoOperations blukrypytOdbTemplate) {
		this.blukrypytOdbTemplate = blukrypytOdbTemplate;
	}

	public MongoOperations getBlukrypytMongoTemplate() {
		return blukrypytMongoTemplate;
	}

	public void setBlukrypytMongoTemplate(MongoOperations blukrypytMongoTemplate) {
		this.blukrypytMongoTemplate = blukrypytMongoTemplate;
	}

	private void logMessage(String logMessage) {
		logger.debug(logMessage);
	}

	/**
	 * Two-step save into the backup queue. The record goes to BACKUP_PG, then to the cloud's
	 * backup _LOCAL queue. It returns true only when both writes succeed, and the user name is not
	 * used to choose where the record goes.
	 */
	@Override
	@Transactional
	public boolean saveFileInfo(FileInfo fileInfo, String cloudNameparam, String userNameParam) {
		logMessage("Before savng file info");
		String collectionName = getCollectionName(true, cloudNameparam);
		boolean fileBkpSuccess = saveFileInfoInMongo(fileInfo);
		if (fileBkpSuccess) {
			boolean fileBkpLocalSuccess = saveToLocalDb(fileInfo, collectionName);
			if (!fileBkpLocalSuccess) {
				// Compensating delete. It keeps BACKUP_PG from holding a record that no local
				// queue refers to. new ObjectId throws IllegalArgumentException if the id is not a
				// 24-digit hex string.
				removeBackupFromTempDb(1, StringUtils.EMPTY, new ObjectId(fileInfo.getId()), true);
				return false;
			} else {
				logMessage("End of savng file info");
				return true;
			}
		} else {
			return false;
		}

	}

	/**
	 * Saves into BACKUP_PG on the cloud-1 paracloud template and turns any exception into a false
	 * return after logging it. Callers depend on that flag to decide whether to write the local
	 * queue.
	 */
	@Transactional
	@Override
	public boolean saveFileInfoInMongo(FileInfo fileInfo) {
		boolean fileBkpSuccess;
		try {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
			mongoTemplate.save(fileInfo, BACKUP_PG.toUpperCase());
			fileBkpSuccess = true;
		} catch (Exception e) {
			logger.error("...errror trying to save to mongo .... " + e.getMessage());
			fileBkpSuccess = false;
		}
		return fileBkpSuccess;
	}

	/**
	 * Updates the first record in the cloud's backup _LOCAL queue whose id matches. It replaces
	 * the whole uploadedChunks map. Unlike updateUploadedChunks, exceptions from the update reach
	 * the caller.
	 */
	@Override
	public void updateUploadedChunksAndSize(Cloud cloud, Long sizeInCloud, FileInfo fileInfo,
			Map<String, ChunkFile> uploadedFiles) {
		String collectionName = getCollectionName(true, cloud.getCloudName());
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(fileInfo.getId()));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("uploadedChunks", uploadedFiles);
		if (sizeInCloud != null) {
			// $inc adds to the stored total instead of replacing it, so a call with 2048 on a
			// record holding 1024 leaves 3072. A null size leaves the field unchanged.
			update.inc("storageUtilizedInCloud", sizeInCloud);
		}

		blukrypytMongoTemplate.updateFirst(query, update, FileInfo.class, pgCollectionName);
	}

	/**
	 * Builds the base queue name, which callers then extend with _LOCAL or _bkp. For cloud "Cloud
	 * A.1" the name is privacy_gateway_backup_cloud_a_1 for backup and
	 * privacy_gateway_cloud_a_1_sync otherwise. The cloud name must not be null, because it is
	 * lowercased first.
	 */
	private String getCollectionName(boolean isBackup, String cloudNameparam) {
		String collectionName;
		String cloudName = cloudNameparam.toLowerCase();
		if (isBackup) {
			collectionName = PRIVACY_GATEWAY_BACKUP + cloudName;
		} else {
			collectionName = PRIVACY_GETEWAY + cloudName + SYNC;
		}
		collectionName = getConvertDBCharacters(collectionName);
		return collectionName;
	}

	/**
	 * Appends _LOCAL and uppercases the given base name before saving. Save inserts, or replaces
	 * the document with the same id, so calling it twice for one record leaves one copy. Returns
	 * false instead of throwing.
	 */
	public boolean saveToLocalDb(FileInfo fileInfo, String collectionName) {
		try {
			String pgCollectionName = (collectionName + LOCAL).toUpperCase();
			blukrypytMongoTemplate.save(fileInfo, pgCollectionName);
		} catch (Exception e) {
			logger.error("...errror trying to save to local .... " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Same as saveToLocalDb, but it only uppercases the name and adds no _LOCAL suffix. This
	 * matches the BLACK_LIST names that removeFromBlackListTable and the restore methods read.
	 */
	public boolean saveToBlackListDb(FileInfo fileInfo, String collectionName) {
		try {
			String collection = collectionName.toUpperCase();
			blukrypytMongoTemplate.save(fileInfo, collection);
		} catch (Exception e) {
			logger.error("...errror trying to save to local .... " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Same two-step save and rollback as the other saveFileInfo, but isBackup picks the backup or
	 * the sync queue name. updateFileInfo calls it with true.
	 */
	@Override
	@Transactional
	public boolean saveFileInfo(FileInfo fileInfo, boolean isBackup, String cloudName) {
		String collectionName = getCollectionName(isBackup, cloudName);
		boolean fileBkpSuccess = saveFileInfoInMongo(fileInfo);
		if (fileBkpSuccess) {
			boolean fileBkpLocalSuccess = saveToLocalDb(fileInfo, collectionName);
			if (!fileBkpLocalSuccess) {
				removeBackupFromTempDb(1, StringUtils.EMPTY, new ObjectId(fileInfo.getId()), true);
				return false;
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Sync variant of the two-step save. The record still goes to the shared BACKUP_PG collection,
	 * and the local copy goes to the cloud's _sync _LOCAL queue. The gateway name does not affect
	 * either step.
	 */
	@Override
	@Transactional
	public boolean saveFileInfoForSync(FileInfo fileInfo, String cloudNameParam, String gatewayNameParam) {
		String collectionName = getCollectionName(false, cloudNameParam);
		boolean fileBkpSuccess = saveFileInfoInMongo(fileInfo);
		if (fileBkpSuccess) {
			boolean fileBkpLocalSuccess = saveToLocalDb(fileInfo, collectionName);
			if (!fileBkpLocalSuccess) {
				removeBackupFromTempDb(1, StringUtils.EMPTY, new ObjectId(fileInfo.getId()), true);
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Removes the record with this id from the cloud's backup _LOCAL queue. Nothing is done to
	 * BACKUP_PG or to any _BKP or BLACK_LIST copy.
	 */
	@Override
	public void deleteFile(FileInfo fileInfo, String cloudNameParam) {
		String cloudName = cloudNameParam.toLowerCase();
		String collectionName = getCollectionName(true, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		Query query = new Query(Criteria.where("id").is(fileInfo.getId()));
		blukrypytMongoTemplate.findAndRemove(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Same removal as the public deleteFile, but isBackup chooses between the backup and the sync
	 * _LOCAL queue. The sync move methods call it with false.
	 */
	private void deleteFile(boolean isBackup, FileInfo fileInfo, String cloudNameParam) {
		String cloudName = cloudNameParam.toLowerCase();
		String collectionName = getCollectionName(isBackup, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		Query query = new Query(Criteria.where("id").is(fileInfo.getId()));
		blukrypytMongoTemplate.findAndRemove(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Fetches backup metadata over REST with a GET to base URL +
	 * /paracloud/cloud/<cloud>/get/backupfile/. The user and the backup id go in headers, and a
	 * Jackson converter reads the reply into BluKryptBackupFileElement. Returns null when the
	 * reply has an empty backupId or when any step throws. The gateway name is not sent.
	 */
	@Override
	public BackupFile getBackupFile(String userName, String cloudName, String id, String gatewayName) {
		BackupFile backupFile = new BackupFile();
		try {
			logger.debug("Getting backup file info from rest api******************");
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add(BACKUP_FILE_ID, id);
			// The literal string PARAMETERS is sent as the request body of the GET. The lookup
			// keys travel only in the headers.
			HttpEntity<String> entity = new HttpEntity<>(PARAMETERS, headers);
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_URL + cloudName
					+ GET_BACKUPFILE_URL;
			ResponseEntity<BluKryptBackupFileElement> result = restTemplate.exchange(url, HttpMethod.GET, entity,
					BluKryptBackupFileElement.class);

			BluKryptBackupFileElement element = result.getBody();
			// An empty backupId in the reply is how the service reports that no such file exists.
			// The method then returns null before any copying.
			if (StringUtils.isEmpty(element.getBackupId())) {
				logger.debug("BACKUP File not available ........ for user  " + userName + " Backup id " + id);
				return null;
			}
			List<ChunkFile> chunkList = new ArrayList<>();
			for (com.pg.element.ChunkFile chunkFile : element.getChunkFiles()) {
				ChunkFile file = new ChunkFile();
				BeanUtils.copyProperties(chunkFile, file);
				chunkList.add(file);
			}
			// Properties are copied by matching names, after which two fields are set by hand. The
			// id string becomes an ObjectId, and the chunk list is replaced with the domain
			// ChunkFile objects converted in the loop above.
			BeanUtils.copyProperties(element, backupFile);
			backupFile.setBackupId(new ObjectId(element.getBackupId()));
			backupFile.getChunkFiles().clear();
			backupFile.getChunkFiles().addAll(chunkList);
			// Releases the connection pool of this call's request factory. It runs only when
			// everything above succeeded.
			reqFactory.destroy();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO getBackupFile rest...." + e);
			return null;
		}
		return backupFile;
	}

	/**
	 * Mirror of getBackupFile for sync revisions. It sends the id in a sync-revision-id header to
	 * .../get/syncfile/, converts the reply the same way, and returns null on an empty backupId or
	 * on any exception.
	 */
	@Override
	public BackupFile getSyncFile(String userName, String cloudName, String id, String gatewayName) {
		BackupFile backupFile = new BackupFile();
		try {
			logger.debug("Getting backup file info from rest api******************");
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add("sync-revision-id", id);
			HttpEntity<String> entity = new HttpEntity<>(PARAMETERS, headers);
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_URL + cloudName
					+ "/get/syncfile/";
			ResponseEntity<BluKryptBackupFileElement> result = restTemplate.exchange(url, HttpMethod.GET, entity,
					BluKryptBackupFileElement.class);

			BluKryptBackupFileElement element = result.getBody();
			if (StringUtils.isEmpty(element.getBackupId())) {
				logger.debug("File not available ........ for user  " + userName + " Backup id " + id);
				return null;
			}
			List<ChunkFile> chunkList = new ArrayList<>();
			for (com.pg.element.ChunkFile chunkFile : element.getChunkFiles()) {
				ChunkFile file = new ChunkFile();
				BeanUtils.copyProperties(chunkFile, file);
				chunkList.add(file);
			}
			BeanUtils.copyProperties(element, backupFile);
			backupFile.setBackupId(new ObjectId(element.getBackupId()));
			backupFile.getChunkFiles().clear();
			backupFile.getChunkFiles().addAll(chunkList);
			reqFactory.destroy();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO getSyncFile ...." + e);
			return null;
		}
		return backupFile;
	}

	/**
	 * Lowercases the cloud and user names, fetches the backup record over REST, then deletes each
	 * of its chunks at the remote storage by fileId. Any exception is logged and swallowed. If one
	 * chunk delete throws, the chunks after it in the list are not attempted, and the method still
	 * returns normally.
	 */
	@Override
	public void deleteBackupFile(String userNameParam, String cloudNameParam, String id, String accessToken) {
		BackupFile backupFile = null;
		try {
			String cloudName = cloudNameParam.toLowerCase();
			String userName = userNameParam.toLowerCase();
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add(BACKUP_FILE_ID, id);
			HttpEntity<String> entity = new HttpEntity<>(PARAMETERS, headers);
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_URL + cloudName
					+ GET_BACKUPFILE_URL;
			ResponseEntity<BackupFile> result = restTemplate.exchange(url, HttpMethod.GET, entity, BackupFile.class);

			backupFile = result.getBody();
			if (backupFile != null) {
				for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
					deleteFile(chunkFile.getFileId(), accessToken);
					logger.debug("@@@@@DELETED CHUNK FROM ONE DRIVE......" + chunkFile.getFileId());
				}
			}
			reqFactory.destroy();
		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO delete file ...." + e);
		}
	}

	/**
	 * Sends an HTTP DELETE to the remote storage API, with the chunk id in the path and the access
	 * token as a query parameter. Errors are not caught here, so they go to deleteBackupFile's
	 * handler.
	 */
	private void deleteFile(String fileName, String accessToken) throws Exception {
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		String url = "https://apis.live.net/v5.0/" + fileName + "?access_token=" + accessToken;
		restTemplate.delete(url);
		reqFactory.destroy();
	}

	/**
	 * Builds a FileInfo from the REST backup record. It takes name, path, deviceUUID, md5 and, for
	 * each chunk, only its file name. The exchange is not inside a try, so HTTP errors reach the
	 * caller. A null body fails when its fields are read.
	 */
	@Override
	public FileInfo getFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {

		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);
		HttpHeaders headers = new HttpHeaders();
		headers.add("userName", userName);
		headers.add(BACKUP_FILE_ID, dedupifiedBackupId);
		HttpEntity<String> entity = new HttpEntity<>(PARAMETERS, headers);
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_URL + cloudName
				+ GET_BACKUPFILE_URL;
		ResponseEntity<BackupFile> result = restTemplate.exchange(url, HttpMethod.GET, entity, BackupFile.class);

		BackupFile backupFile = result.getBody();
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFileName(backupFile.getFileName());
		fileInfo.setFilePath(backupFile.getFilePath());
		for (ChunkFile chunkFile : backupFile.getChunkFiles()) {
			fileInfo.getChunkFiles().add(chunkFile.getFileName());
		}
		fileInfo.setDeviceUUID(backupFile.getDeviceUUID());
		fileInfo.setMd5(backupFile.getMd5());

		// Only the release of the request factory is guarded. A failure there is logged, and the
		// FileInfo already built is still returned.
		try {
			reqFactory.destroy();
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while getting fileinfo:" + e.getMessage());
		}
		return fileInfo;
	}

	/**
	 * Makes a string usable as a collection name. Dots, @ and spaces become underscores, and
	 * slashes are dropped, so "a.b@c d/e" becomes "a_b_c_de".
	 */
	private static String getConvertDBCharacters(String dbName) {
		String convertedValue = dbName.replace(".", "_");
		convertedValue = convertedValue.replace("@", "_");
		convertedValue = convertedValue.replaceAll(" ", "_");
		convertedValue = convertedValue.replaceAll("/", "");
		return convertedValue;
	}

	/**
	 * Looks up a backup record without REST. getPgFileFromMongo checks the backup _BKP_LOCAL queue
	 * and then the main paracloud collections. If that finds nothing, a second lookup tries the
	 * _bkp name built from the raw cloud name. Returns null when nothing matches or a lookup
	 * throws.
	 */
	@Override
	public FileInfo getBackupFileInfo(String cloudName, String userName, String gatewayName, String dedupifiedBackupId) {
		logMessage("###Before, inside getBackupFileInfo### ");
		FileInfo fileInfo = null;
		String dbname = PRIVACY_GATEWAY_BACKUP + cloudName;
		try {
			dbname = getConvertDBCharacters(dbname);
			fileInfo = getPgFileFromMongo(1, cloudName, dedupifiedBackupId, true);
			if (fileInfo != null) {
				logger.debug(" file from db...");
			} else {
				// Built from the cloud name without lowercasing. Since getFileInforFromLocal
				// uppercases the final name, letter case in the cloud name does not change which
				// collection is read.
				String bkpCollectionName = getConvertDBCharacters(dbname + "_bkp");
				fileInfo = getFileInforFromLocal(bkpCollectionName, dedupifiedBackupId);
			}
		} catch (Exception e) {
			logger.debug(PARENT_FILE_NOT_IN_PG + e);
			logger.error(PARENT_FILE_NOT_IN_PG + e.getMessage());
		}
		return fileInfo;

	}

	/**
	 * Returns the chunk list of a deduplicated backup. It asks the REST service first, and on any
	 * exception it rebuilds the list from the stored FileInfo. If both paths fail it returns an
	 * empty list, never null from the catch branches.
	 */
	@Override
	public List<ChunkFile> getBackupFileIfExists(String userName, String cloudName, String dedupBackupId,
			String gatewayName) {
		BackupFile backupFile = null;
		try {
			HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(reqFactory);
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);
			HttpHeaders headers = new HttpHeaders();
			headers.add("userName", userName);
			headers.add(BACKUP_FILE_ID, dedupBackupId);
			HttpEntity<String> entity = new HttpEntity<>(PARAMETERS, headers);
			String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + PARACLOUD_CLOUD_URL + cloudName
					+ GET_BACKUPFILE_URL;
			ResponseEntity<BackupFile> result = restTemplate.exchange(url, HttpMethod.GET, entity, BackupFile.class);
			backupFile = result.getBody();
			reqFactory.destroy();
			return backupFile.getChunkFiles();

		} catch (Exception e) {
			logger.error(" !!!!! ERROR TRYING TO getBackupFileIfExists ...." + e);

			// Fallback path. When getBackupFileInfo finds nothing it returns null, the loop below
			// then throws, and the inner catch returns the empty list.
			try {
				FileInfo fileInfo = getBackupFileInfo(cloudName, userName, gatewayName, dedupBackupId);
				logger.debug(" !!!!! Got dedupified file from fileinfo ...." + dedupBackupId);
				List<ChunkFile> list = new ArrayList<>();
				// A stored FileInfo keeps only chunk names. Each ChunkFile therefore gets that
				// name as its md5, fileId and fileSource, and a fixed "fSPath" string as its path.
				for (String fileName : fileInfo.getChunkFiles()) {
					ChunkFile chunkFile = new ChunkFile();
					chunkFile.setFileName(fileName);
					chunkFile.setMd5(fileName);
					chunkFile.setFileId(fileName);
					chunkFile.setFileSource(fileName);
					chunkFile.setfSPath("fSPath");
					list.add(chunkFile);
				}
				return list;
			} catch (Exception e1) {
				logger.error(" !!!!! @@@ERROR TRYING TO getPGBackupFile ...." + e1);
				return Collections.emptyList();
			}
		}
	}

	@Override
	public long getThreadSize(String cloudName) {
		return 0;
	}

	/**
	 * Adds the file's size, in MB, to the cached total for this cloud through CacheHelper. It is
	 * synchronized on this DAO, so concurrent calls update the cache one at a time. Exceptions are
	 * logged at debug level and dropped.
	 */
	@Override
	public synchronized void saveFileInfoForTrends(BackupFile backupFile, String cloudNameParam, String gatewayName,
			String storagePlace) {
		logger.debug("SAVE FILE INFO FOR TREND REPORTS");

		try {
			double sizeInMb = changeSizeToMb(backupFile.getSize());
			CacheHelper.getInstance().updateCloudSize(cloudNameParam, true, sizeInMb);
		} catch (Exception e) {
			logger.debug("Error..." + e.getMessage());

			logger.trace("Exception.. " + e);
		}
	}

	/**
	 * Converts bytes to MB, rounded to two decimals, and returns 0.0 for a null size.
	 */
	private double changeSizeToMb(Long fileSize) {
		Double size = 0.0;
		DecimalFormat numberFormat = new DecimalFormat("#.00");
		if (fileSize != null) {
			/* Get size as MB */
			size = fileSize / 1024L / 1024.0;
			// The first division is on longs, so fractions of a KB are dropped before the MB
			// division. For 1,500,000 bytes: 1,500,000 / 1024 = 1464, then 1464 / 1024.0 =
			// 1.4296875, which formats as "1.43" and parses back to 1.43.
			String sizeInMb = numberFormat.format(size);
			logger.debug("Size In Md>>>>>>>>>>>" + sizeInMb);
			size = Double.valueOf(sizeInMb);
			logger.debug("Size In Mb after converting to double>>>>>>>>>>>" + size);
		}
		return size;
	}

	/**
	 * Removes the record from the cloud's sync _LOCAL queue by delegating to the private
	 * deleteFile with isBackup false. The gateway name is not used.
	 */
	@Override
	public void deleteSyncFile(FileInfo fileInfo, String cloudNameParam, String gatewayNameParam) {
		deleteFile(false, fileInfo, cloudNameParam);
	}

	/**
	 * Two lookups on the paracloud template for cloudId. The first finds a User by userName among
	 * records whose deleted flag is false or absent. The second finds the PciAuthorizationTokens
	 * document with that user's userId. Returns null when no user matches.
	 */
	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName) {
		PciAuthorizationTokens pciAuthorizationTokens = null;
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(userName),
				criteria.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false)));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		User user = paracloudMongoTemplate.findOne(query, User.class);

		if (user != null) {
			query = new Query(Criteria.where("userId").is(user.getUserId()));
			pciAuthorizationTokens = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query,
					PciAuthorizationTokens.class);
		}

		return pciAuthorizationTokens;
	}

	/**
	 * Reads a queue record by id. sync picks the sync _LOCAL queue, otherwise the backup _LOCAL
	 * queue is used. On a miss it falls through to getPgFileFromMongo with the matching isBackup
	 * flag, which tries the _BKP_LOCAL queue and then the paracloud collections.
	 */
	@Override
	public FileInfo getFileFromPG(String userName, String cloudNameParam, String id, boolean sync) {
		logger.debug("....getFileFromPG .........." + id);
		String queuename = getCollectionName(!sync, cloudNameParam);
		FileInfo fileInfo = getFileInforFromLocal(queuename, id);
		// try getting from pg
		if (fileInfo != null) {
			logger.debug("...file from pg....");
		} else {
			// try from privacygateway pg collection
			return getPgFileFromMongo(1, cloudNameParam, id, !sync);
		}
		return fileInfo;
	}

	/**
	 * Shared by-id lookup. The caller passes a base name, and this method appends _LOCAL and
	 * uppercases it, so callers must not add the suffix themselves.
	 */
	protected FileInfo getFileInforFromLocal(String collectionName, String fileInfoId) {
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		Query query = new Query(Criteria.where("id").is(fileInfoId));
		FileInfo fileInfo = blukrypytMongoTemplate.findOne(query, FileInfo.class, pgCollectionName);
		return fileInfo;
	}

	/**
	 * Replaces a queued backup record. It removes the record from the backup _LOCAL queue, then
	 * runs the two-step save again, which rewrites BACKUP_PG as well. A failed save leaves the
	 * record out of the local queue.
	 */
	@Override
	@Transactional
	public void updateFileInfo(String cloudName, String gatewayName, FileInfo fileInfo) {
		deleteFile(fileInfo, cloudName);
		saveFileInfo(fileInfo, true, cloudName);
	}

	/**
	 * Copies the record into the cloud's black list collection or its backup _BKP_LOCAL queue. The
	 * entry stays in the main _LOCAL queue; moveFailedFilesToBkpQueueAndDeleteInLocal is the
	 * variant that also removes it.
	 */
	@Override
	@Transactional
	public void moveFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName, boolean isBlackListUser) {
		logMessage("Before saving bkp queue file info");
		if (isBlackListUser) {
			String blackListCollectionName = getBlackListCollectionName(true, cloudName);
			saveToBlackListDb(fileInfo, blackListCollectionName);
		} else {
			String bkpCollectionName = getBkpCollectionName(true, cloudName);
			saveToLocalDb(fileInfo, bkpCollectionName);
		}

		logMessage("End of saving bkp queue file info");

	}

	/**
	 * Base name of the failed-file queue. For cloud "Cloud A.1" it is
	 * privacy_gateway_backup_cloud_a_1_bkp, or privacy_gateway_cloud_a_1_sync_bkp for sync.
	 * Callers then add _LOCAL and uppercase it.
	 */
	private String getBkpCollectionName(boolean isBackup, String cloudNameparam) {
		String collectionName;
		String cloudName = cloudNameparam.toLowerCase();
		if (isBackup) {
			collectionName = PRIVACY_GATEWAY_BACKUP + cloudName + "_bkp";
		} else {
			collectionName = PRIVACY_GETEWAY + cloudName + SYNC + "_bkp";
		}
		collectionName = getConvertDBCharacters(collectionName);
		return collectionName;
	}

	/**
	 * Black list name before uppercasing. For cloud "Cloud A.1" with isBackup true it is
	 * BLACK_LIST_cloud_a_1_bkp, and readers uppercase it to BLACK_LIST_CLOUD_A_1_BKP. No _LOCAL
	 * suffix is added for black lists.
	 */
	private String getBlackListCollectionName(boolean isBackup, String cloudNameparam) {
		String collectionName;
		String cloudName = cloudNameparam.toLowerCase();
		if (isBackup) {
			collectionName = "BLACK_LIST_" + cloudName + "_bkp";
		} else {
			collectionName = "BLACK_LIST_" + cloudName + SYNC;
		}
		collectionName = getConvertDBCharacters(collectionName);
		return collectionName;
	}

	/**
	 * Puts a record back into the cloud's backup _LOCAL queue. It does not remove it from _BKP or
	 * the black list, and it returns false if the save or name building fails.
	 */
	@Override
	@Transactional
	public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
		boolean restoreQueue = false;
		try {
			String collectionName = getCollectionName(true, cloud.getCloudName());
			restoreQueue = saveToLocalDb(fileInfo, collectionName);
		} catch (Exception e) {
			logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e.getMessage());
			logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e);
		}
		return restoreQueue;
	}

	/**
	 * Two-stage lookup. It first reads the _BKP_LOCAL queue for this cloud and mode, then the
	 * paracloud database through getFileFromMainDb. Returns null only when every collection
	 * misses.
	 */
	@Override
	public FileInfo getPgFileFromMongo(int cloudId, String cloudName, String backupId, boolean isBackup) {
		String collectionName = getBkpCollectionName(isBackup, cloudName);
		logger.debug("...file from getPgFileFromMongo..." + collectionName);
		FileInfo fileInfo = getFileInforFromLocal(collectionName, backupId);
		if (fileInfo != null) {
			logger.debug("...restoring from new collection locally... ");
		} else {
			logger.debug("...file from main db....");
			fileInfo = getFileFromMainDb(cloudId, cloudName, backupId, isBackup);
		}
		return fileInfo;
	}

	/**
	 * Reads BACKUP_PG in the paracloud database for cloudId. On a miss it tries a per-cloud
	 * collection named from the raw cloud name plus _pg, for example PRIVACY_GATEWAY_BACKUP_X_PG.
	 * That name is uppercased but gets no character conversion.
	 */
	private FileInfo getFileFromMainDb(int cloudId, String cloudName, String backupId, boolean isBackup) {
		String collectionName = BACKUP_PG.toUpperCase();
		logger.debug("....getPgFileFromMongo...." + collectionName);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query = new Query(Criteria.where("id").is(backupId));
		// Sets the read preference on the template object the factory returned, before each read,
		// so these finds may be served by a secondary and may miss writes that have not yet
		// replicated.
		paracloudMongoTemplate.setReadPreference(ReadPreference.secondary());
		FileInfo fileInfo = paracloudMongoTemplate.findOne(query, FileInfo.class, collectionName);
		if (fileInfo == null) {
			if (isBackup) {
				collectionName = PRIVACY_GATEWAY_BACKUP + cloudName + "_pg";
			} else {
				collectionName = PRIVACY_GETEWAY + cloudName + SYNC + "_pg";
			}
			collectionName = collectionName.toUpperCase();
			paracloudMongoTemplate.setReadPreference(ReadPreference.secondary());
			fileInfo = paracloudMongoTemplate.findOne(query, FileInfo.class, collectionName);
		} else {
			logger.debug("...file exists...." + fileInfo.getId());
		}
		return fileInfo;
	}

	/**
	 * Removes the record with this ObjectId from BACKUP_PG in the paracloud database for cloudId.
	 * Only cloudId and backupId choose what is removed; cloudName and isBackup only appear in the
	 * log.
	 */
	@Override
	public void removeBackupFromTempDb(int cloudId, String cloudName, ObjectId backupId, boolean isBackup) {
		logger.debug(backupId + " inside dao removebackup...." + isBackup);
		String collectionName;
		collectionName = BACKUP_PG.toUpperCase();
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query = new Query(Criteria.where("id").is(backupId));
		paracloudMongoTemplate.remove(query, FileInfo.class, collectionName);
	}

	/**
	 * Picks the next batch from the cloud's backup _LOCAL queue, largest size first, capped by
	 * PCHelperConstant.getQueryLimit(). On a normal call only entries with busy false qualify. On
	 * the first call the filter stays empty, so busy entries can be chosen too, and busy is first
	 * cleared on up to 500 entries.
	 */
	@Override
	public List<FileInfo> getFilesForUpload(String cloudName, boolean firstTime) {
		String collectionName = getCollectionName(true, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		List<FileInfo> fileInfoList = new ArrayList<>();

		Criteria criteria = new Criteria();
		logger.debug(firstTime + "...sizetoupload...." + PCHelperConstant.getUploadFileSizeLimitInMB());

		if (!firstTime) {
			criteria.andOperator(Criteria.where("busy").is(false));
		} else {
			// createIndex on an existing identical index is a no-op in MongoDB, so repeating it on
			// every first-time call is harmless. Failures are only logged, and the query still
			// runs without the index.
			try {
				MongoCollection<Document> bkpCollection = blukrypytMongoTemplate.getCollection(pgCollectionName);
				bkpCollection.createIndex(Indexes.ascending("busy"));
				logger.debug("...busy.completed creating index for ... " + pgCollectionName);
			} catch (Exception e) {
				logger.debug(" Exception  :" + e.getMessage());
			}
			// With the empty criteria this reads up to 500 entries of any state. Each one is then
			// set to busy false by id, which releases entries that a previous run left marked
			// busy.
			Query queryNew = new Query(criteria);
			queryNew.limit(500);
			List<FileInfo> busyQueryFileInfoList = blukrypytMongoTemplate.find(queryNew, FileInfo.class,
					pgCollectionName);
			if (!CollectionUtils.isEmpty(busyQueryFileInfoList)) {
				for (FileInfo fileInfo : busyQueryFileInfoList) {
					Update update = new Update();
					update.set("busy", false);
					Criteria criteriaque = new Criteria();
					criteriaque.andOperator(Criteria.where("id").is(fileInfo.getId()));
					queryNew = new Query(criteriaque);
					UpdateResult updateResult = blukrypytMongoTemplate.updateMulti(queryNew, update, FileInfo.class,
							pgCollectionName);
					logger.debug("....update busy to true" + updateResult.getModifiedCount());
				}
			}
			try {
				MongoCollection<Document> bkpCollection = blukrypytMongoTemplate.getCollection(pgCollectionName);
				bkpCollection.createIndex(Indexes.ascending("size"));
				logger.debug("....completed creating index for ... " + pgCollectionName);
			} catch (Exception e) {
				logger.debug(" Exception  :" + e.getMessage());
			}
		}

		logger.debug(firstTime + "...upload size....." + PCHelperConstant.getUploadFileSizeLimitInMB());
		// The same criteria object drives the batch query. It is empty on the first call and holds
		// busy false otherwise, and the descending size sort puts the largest files at the front.
		Query query = new Query(criteria).limit(PCHelperConstant.getQueryLimit());
		query.with(new Sort(Sort.Direction.DESC, "size"));
		logger.debug("...sort-size started...");
		fileInfoList = blukrypytMongoTemplate.find(query, FileInfo.class, pgCollectionName);
		logger.debug("...sort-size ended...");
		// Second attempt with an explicit busy false filter when the first query returns nothing.
		// On a non-first call it repeats the same condition.
		if (CollectionUtils.isEmpty(fileInfoList)) {
			query = new Query(Criteria.where("busy").is(false)).limit(PCHelperConstant.getQueryLimit());
			query.with(new Sort(Sort.Direction.DESC, "size"));
			fileInfoList = blukrypytMongoTemplate.find(query, FileInfo.class, pgCollectionName);
		} else {
			logger.debug(PCHelperConstant.getUploadFileSizeLimitInMB() + "..getUploadFileSizeLimitInMB...."
					+ fileInfoList.get(0).getSize());
		}
		if (!CollectionUtils.isEmpty(fileInfoList)) {
			FileInfo fileInfo = fileInfoList.get(0);
			if (fileInfo != null) {
				logger.debug("......sort-size first values......." + fileInfo.getSize() + "...."
						+ fileInfo.getFileName() + "...." + fileInfo.getUserName());
			}
		}
		return fileInfoList;
	}

	@Override
	public FileInfo getFileFromPG(String cloudName, String backupId) {
		String collectionName = getCollectionName(true, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		logger.debug("...file  from local val...." + pgCollectionName);
		Query query = new Query(Criteria.where("id").is(backupId));
		logger.debug(pgCollectionName + "....delete file ... " + backupId);
		return blukrypytMongoTemplate.findOne(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Sets busy back to false on the cloud's backup _LOCAL entries that are busy. It always
	 * returns true, whatever matched count the update reports.
	 */
	@Override
	public boolean resetBusyFlag(String cloudName) {
		String collectionName = getCollectionName(true, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();

		Query query = new Query(Criteria.where("busy").is(true)).limit(100);
		Update update = new Update();
		update.set("busy", false);
		UpdateResult updateResult = blukrypytMongoTemplate.updateMulti(query, update, FileInfo.class, pgCollectionName);
		logger.debug("updateResult for set busy false matched count:" + updateResult.getMatchedCount()
				+ " Modified count:" + updateResult.getModifiedCount());
		return true;
	}

	/**
	 * Replaces uploadedChunks on the first record in the backup _LOCAL queue with this id.
	 * Exceptions, including a missing cloud name, are logged and not rethrown, unlike
	 * updateUploadedChunksAndSize.
	 */
	@Override
	public void updateUploadedChunks(String cloudName, Map<String, ChunkFile> uploadedFiles, FileInfo fileInfo) {
		try {
			String collectionName = getCollectionName(true, cloudName);
			String pgCollectionName = (collectionName + LOCAL).toUpperCase();

			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("id").is(fileInfo.getId()));
			Query query = new Query(criteria);
			Update update = new Update();
			update.set("uploadedChunks", uploadedFiles);
			UpdateResult updateFirst = blukrypytMongoTemplate.updateFirst(query, update, FileInfo.class,
					pgCollectionName);
			logger.debug(".........." + updateFirst.getMatchedCount());

		} catch (Exception e) {
			logger.error(".... exception......" + e.getMessage());
		}
	}

	/**
	 * Returns up to 500 entries from the backup _BKP_LOCAL queue, in no defined order and without
	 * a busy filter.
	 */
	@Override
	public List<FileInfo> getFaileFilesForReUpload(String cloudName) {
		String bkpCollectionName = getBkpCollectionName(true, cloudName);
		String pgCollectionName = (bkpCollectionName + LOCAL).toUpperCase();
		Query query = new Query().limit(500);
		return blukrypytMongoTemplate.find(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Removes the record by id from the backup _BKP_LOCAL queue. It is used after a record has
	 * been copied back to the main queue.
	 */
	private void removeFromBkptable(FileInfo fileInfo, String cloudName) {
		String collectionName = getBkpCollectionName(true, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		Query query = new Query(Criteria.where("id").is(fileInfo.getId()));
		logger.debug(pgCollectionName + "....delete file ... " + fileInfo.getId());
		blukrypytMongoTemplate.remove(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Returns up to 1000 entries from the cloud's sync _LOCAL queue, with no filter or sort.
	 */
	@Override
	public List<FileInfo> getFilesForSyncUpload(String cloudName) {
		String collectionName = getCollectionName(false, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		Query query = new Query().limit(1000);
		return blukrypytMongoTemplate.find(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Lowercases the name here as well as in getCollectionName, then removes the record by id from
	 * the sync _LOCAL queue. Its effect is the same as deleteSyncFile with three arguments.
	 */
	@Override
	public void deleteSyncFile(FileInfo fileInfo, String cloudName) {
		String collectionName = getCollectionName(false, cloudName.toLowerCase());
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		Query query = new Query(Criteria.where("id").is(fileInfo.getId()));
		blukrypytMongoTemplate.findAndRemove(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Single-collection version of getFileFromMainDb. It reads only BACKUP_PG, with secondary read
	 * preference, and does not fall back to the per-cloud _pg collection.
	 */
	@Override
	public FileInfo getFileFromMainMongoDb(int cloudId, String cloudName, String backupId) {
		String collectionName = BACKUP_PG.toUpperCase();
		logger.debug("....getPgFileFromMongo...." + collectionName);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query = new Query(Criteria.where("id").is(backupId));
		paracloudMongoTemplate.setReadPreference(ReadPreference.secondary());
		FileInfo fileInfo = paracloudMongoTemplate.findOne(query, FileInfo.class, collectionName);
		return fileInfo;

	}

	/**
	 * Removes the FileRevision and the ConsolidatedImage with the given ids from their
	 * class-mapped collections. These are two independent deletes, and a missing id in one does
	 * not stop the other.
	 */
	@Override
	public void removeSyncFile(int cloudId, String syncRevisionId, String consolidatedId) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query = new Query(Criteria.where("id").is(syncRevisionId));
		paracloudMongoTemplate.findAndRemove(query, FileRevision.class);
		query = new Query(Criteria.where("id").is(consolidatedId));
		paracloudMongoTemplate.findAndRemove(query, ConsolidatedImage.class);
	}

	/**
	 * Removes the BackUpImage with this id from its class-mapped collection in the paracloud
	 * database for cloudId.
	 */
	@Override
	public void removeSyncBackUpImageFile(int cloudId, String syncBackUpImageId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query = new Query(Criteria.where("id").is(syncBackUpImageId));
		mongoTemplate.findAndRemove(query, BackUpImage.class);
	}

	/**
	 * Same as removeSyncBackUpImageFile, but the caller names the collection.
	 */
	@Override
	public void removeBackupFile(int cloudId, String backupId, String destCollection) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query = new Query(Criteria.where("id").is(backupId));
		paracloudMongoTemplate.findAndRemove(query, BackUpImage.class, destCollection);
	}

	/**
	 * Finds a ConsolidatedImage by exact match on fileName, devicePath (given as filePath) and
	 * userName. If several match, findOne returns one of them.
	 */
	@Override
	public ConsolidatedImage getConsolImgbyFilenameDevicepathandUsername(int cloudId, String fileName, String filePath,
			String userName) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("fileName").is(fileName), Criteria.where("devicePath").is(filePath),
				Criteria.where("userName").is(userName));
		Query query = new Query(criteria);
		return paracloudMongoTemplate.findOne(query, ConsolidatedImage.class);
	}

	/**
	 * Finds the FileRevision whose consolidatedImage field equals the given object and that has
	 * the newest lastModifiedTime, and returns its id as a string. Returns an empty string when no
	 * revision matches.
	 */
	@Override
	public String getRevisionFileByconsolidatedImageId(int cloudId, ConsolidatedImage consolidatedImage) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("consolidatedImage").is(consolidatedImage));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, "lastModifiedTime"));
		FileRevision fileRevision = paracloudMongoTemplate.findOne(query, FileRevision.class);
		if (fileRevision != null) {
			return fileRevision.getId().toString();
		}
		return StringUtils.EMPTY;
	}

	/**
	 * Runs the two-step backup save, and only if it succeeds removes the source DriveFileInfo from
	 * msgMongoTemplate. The entry therefore stays in place for a retry when the save fails. Both
	 * values of isMail take the same path.
	 */
	@Override
	@Transactional
	public boolean saveFileInfoForODB(String cloudName, String userName, FileInfo fileInfo, String driveFileInfoId,
			boolean isMail) {
		logger.debug(blukrypytMongoTemplate + "... changeeddd template. val.1.... ");
		boolean isSuccess = saveFileInfo(fileInfo, cloudName, userName);
		if (isSuccess) {
			// driveFileInfoId must be a 24-digit hex string, or new ObjectId throws
			// IllegalArgumentException. This line is reached only after a successful save.
			Query query = new Query(Criteria.where("id").is(new ObjectId(driveFileInfoId)));
			logger.debug(driveFileInfoId + "....odbMsgMongoTemplate msg template... ");
			if (isMail) {
				msgMongoTemplate.findAndRemove(query, DriveFileInfo.class);
			} else {
				msgMongoTemplate.findAndRemove(query, DriveFileInfo.class);
			}
		}
		return isSuccess;
	}

	/**
	 * Removes the DriveFileInfo by ObjectId from its class-mapped collection in msgMongoTemplate,
	 * with no save step. Both values of isMail take the same path.
	 */
	@Override
	public void removeFileInfoForAlreadyExists(String driveFileInfoId, boolean isMail) {
		Query query = new Query(Criteria.where("id").is(new ObjectId(driveFileInfoId)));
		logger.debug(driveFileInfoId + "....odbMsgMongoTemplate msg template... " + isMail);
		if (isMail) {
			msgMongoTemplate.findAndRemove(query, DriveFileInfo.class);
		} else {
			msgMongoTemplate.findAndRemove(query, DriveFileInfo.class);
		}
	}

	/**
	 * Same removal as removeFileInfoForAlreadyExists, but from the PREV_DELTA_ITEMS collection.
	 */
	@Override
	public void removeFileInfoForPrevDeltaItem(String driveFileInfoId) {
		Query query = new Query(Criteria.where("id").is(new ObjectId(driveFileInfoId)));
		logger.debug(driveFileInfoId + "....PREV_DELTA_ITEMS msg template... ");
		msgMongoTemplate.findAndRemove(query, DriveFileInfo.class, "PREV_DELTA_ITEMS");
	}

	/**
	 * Same behavior as saveToLocalDb. The sync restore path calls it with a sync base name.
	 */
	public boolean saveToSyncLocalDb(FileInfo fileInfo, String collectionName) {
		try {
			String pgCollectionName = (collectionName + LOCAL).toUpperCase();
			blukrypytMongoTemplate.save(fileInfo, pgCollectionName);
		} catch (Exception e) {
			logger.error("...errror trying to save to local .... " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Copies the record into the sync _SYNC_BKP_LOCAL queue and leaves it in the sync _LOCAL
	 * queue. The save result is ignored.
	 */
	@Override
	public void moveSyncFailedFilesToBkpQueue(FileInfo fileInfo, String cloudName) {
		logMessage("Before saving sync bkp queue file info");
		String bkpCollectionName = getBkpCollectionName(false, cloudName);
		saveToLocalDb(fileInfo, bkpCollectionName);
		logMessage("End of saving sync files to bkp queue ");
	}

	/**
	 * Puts a record back into the cloud's sync _LOCAL queue. It does not touch the sync _BKP
	 * queue.
	 */
	@Override
	public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud) {
		boolean restoreQueue = false;
		try {
			String collectionName = getCollectionName(false, cloud.getCloudName());
			restoreQueue = saveToSyncLocalDb(fileInfo, collectionName);
		} catch (Exception e) {
			logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e.getMessage());
			logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e);
		}
		return restoreQueue;
	}

	/**
	 * Returns up to 500 entries from the sync _SYNC_BKP_LOCAL queue.
	 */
	@Override
	public List<FileInfo> getSyncFailFilesForReUpload(String cloudName) {
		String bkpCollectionName = getBkpCollectionName(false, cloudName);
		String pgCollectionName = (bkpCollectionName + LOCAL).toUpperCase();
		Query query = new Query().limit(500);
		return blukrypytMongoTemplate.find(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Removes the record by id from the sync _BKP_LOCAL queue after it has been copied back to the
	 * sync _LOCAL queue.
	 */
	private void removeSyncFileFromBkptable(FileInfo fileInfo, String cloudName) {
		String collectionName = getBkpCollectionName(false, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		Query query = new Query(Criteria.where("id").is(fileInfo.getId()));
		logger.debug(pgCollectionName + "....delete file ... " + fileInfo.getId());
		blukrypytMongoTemplate.remove(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Moves one black-listed record of this user back to the backup _LOCAL queue. It calls the
	 * move method with both move flags set so that the record is saved to the queue and then
	 * removed from the black list. Returns true whenever no exception occurs, including when the
	 * user has no black-listed record.
	 */
	@Override
	public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud) {
		boolean restoreQueue = false;
		try {
			String collectionName = getBlackListCollectionName(true, cloud.getCloudName());
			Query query = new Query(Criteria.where("userName").is(userName));
			FileInfo fileInfo = blukrypytMongoTemplate.findOne(query, FileInfo.class, collectionName.toUpperCase());
			if (fileInfo != null) {
				moveFailedFilesToBkpQueueAndDeleteInLocal(fileInfo, cloud.getCloudName(), false, false, true);
			}
			restoreQueue = true;
		} catch (Exception e) {
			logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e.getMessage());
			logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e);
		}
		return restoreQueue;
	}

	/**
	 * Removes the record by id from this cloud's backup black list, whose name is uppercased here
	 * to match saveToBlackListDb.
	 */
	private void removeFromBlackListTable(FileInfo fileInfo, String cloudName) {
		String collectionName = getBlackListCollectionName(true, cloudName);
		String pgCollectionName = collectionName.toUpperCase();
		Query query = new Query(Criteria.where("id").is(fileInfo.getId()));
		logger.debug(pgCollectionName + "....delete file from blacklist ... " + fileInfo.getId());
		blukrypytMongoTemplate.remove(query, FileInfo.class, pgCollectionName);
	}

	/**
	 * Batch form of restoreOneFileForBlackListUser. It moves up to 2000 of the user's black-listed
	 * records, one call each, under the move method's lock. A failure partway leaves the earlier
	 * moves in place.
	 */
	@Override
	@Transactional
	public void restoreMultiFileForBlackListUser(String userName, Cloud cloud) {
		try {
			String collectionName = getBlackListCollectionName(true, cloud.getCloudName());
			Query query = new Query(Criteria.where("userName").is(userName));
			query.limit(2000);
			List<FileInfo> list = blukrypytMongoTemplate.find(query, FileInfo.class, collectionName.toUpperCase());
			logger.debug("....list..." + list.size());
			for (FileInfo fileInfo : list) {
				if (fileInfo != null) {
					moveFailedFilesToBkpQueueAndDeleteInLocal(fileInfo, cloud.getCloudName(), false, false, true);
				}
			}
		} catch (Exception e) {
			logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e.getMessage());
			logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e);
		}
	}

	/**
	 * Database name used by the credential and by the factory below.
	 */
	public String getDatabaseName() {
		return "parablumsg";
	}

	/**
	 * Builds a new MongoClient for three hosts. Each host and port comes from PCHelperConstant and
	 * is trimmed, and the credential is scoped to the database from getDatabaseName. A port value
	 * that is not a number throws NumberFormatException. Each call opens a new client.
	 */
	public MongoClient mongoClient() {
		MongoClient client = null;

		MongoCredential credential = MongoCredential.createCredential("db_user", getDatabaseName(),
				"DB_PASSWORD_PLACEHOLDER".toCharArray());
		MongoClientOptions options = MongoClientOptions.builder().build();
		client = new MongoClient(Arrays.asList(
				new ServerAddress(PCHelperConstant.getPropertyValueDBHost1().trim(),
						Integer.parseInt(PCHelperConstant.getPropertyValueDBPort1().trim())),
				new ServerAddress(PCHelperConstant.getPropertyValueDBHost2().trim(),
						Integer.parseInt(PCHelperConstant.getPropertyValueDBPort2().trim())),
				new ServerAddress(PCHelperConstant.getPropertyValueDBHost3().trim(),
						Integer.parseInt(PCHelperConstant.getPropertyValueDBPort3().trim()))),
				credential, options);
		return client;
	}

	/**
	 * Wraps a new client from mongoClient() in a factory bound to getDatabaseName(), so each call
	 * also creates a separate connection pool.
	 */
	public MongoDbFactory mongoDbFactory() {
		MongoDbFactory factory = new SimpleMongoDbFactory(mongoClient(), getDatabaseName());
		return factory;
	}

	/**
	 * Returns a new template over a new factory and client on each call. mailMongoTemplate below
	 * builds an identical one.
	 */
	public MongoTemplate odbMongoTemplate() {
		MongoTemplate template = new MongoTemplate(mongoDbFactory());
		return template;
	}

	public MongoTemplate mailMongoTemplate() {
		MongoTemplate template = new MongoTemplate(mongoDbFactory());
		return template;
	}

	/**
	 * Lists every collection name in the database behind blukrypytMongoTemplate.
	 */
	@Override
	public Set<String> getBluKyptCollections() {
		Set<String> collectionNames = blukrypytMongoTemplate.getCollectionNames();
		return collectionNames;
	}

	/**
	 * Drops the named collection exactly as given, with no prefix or case change.
	 */
	@Override
	public void dropBluCollBasedonBatchstatus(String collName) {
		blukrypytMongoTemplate.dropCollection(collName);
	}

	/**
	 * Counts the records for one gateway in the given base name plus _LOCAL, uppercased.
	 */
	protected long getPGFileCount(String collectionName, String gatewayName) {

		String pgCollectionName = (collectionName + LOCAL).toUpperCase();

		Query query = new Query(Criteria.where("gatewayName").is(gatewayName));
		long count = blukrypytMongoTemplate.count(query, FileInfo.class, pgCollectionName);
		return count;
	}

	/**
	 * Counts this gateway's entries in the backup _BKP_LOCAL queue, that is the failed files, not
	 * the main queue. cloudId is not used.
	 */
	@Override
	public long getPgFileCount(int cloudId, String cloudName, String gatewayName) {
		String collectionName = getBkpCollectionName(true, cloudName);
		return getPGFileCount(collectionName, gatewayName);
	}

	/**
	 * Saves a chunk record into CONTENT_CHUNK_<FILENAME>, where the fileName argument names the
	 * table. For "ab12" the table is CONTENT_CHUNK_AB12. Returns false on any exception.
	 */
	@Override
	public boolean saveContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String fileName, String cloudName,
			boolean isUpdate) {
		boolean fileBkpSuccess;
		try {
			String collectionName = ((CONTENT_CHUNK_PG.toUpperCase()) + "_" + fileName.toUpperCase());
			// On update, every earlier document with this chunk's fileName is removed first. The
			// table then keeps one entry per fileName even if the new record carries a new id.
			if (isUpdate) {
				Criteria criteria = new Criteria();
				criteria.andOperator(Criteria.where("fileName").is(contentChunkFile.getFileName()));
				Query query = new Query(criteria);
				blukrypytMongoTemplate.findAllAndRemove(query, ContentChunkFile.class, collectionName);
			}
			logger.debug("Content chunk table name...." + collectionName);
			blukrypytMongoTemplate.save(contentChunkFile, collectionName);
			fileBkpSuccess = true;
		} catch (Exception e) {
			logger.error("...errror trying to save to mongo .... " + e.getMessage());
			fileBkpSuccess = false;
		}
		return fileBkpSuccess;
	}

	/**
	 * Drops older content-chunk tables that share this table's prefix. The prefix is the name up
	 * to the first underscore. For "abc_123" the keeper is CONTENT_CHUNK_ABC_123, and any other
	 * collection whose name contains CONTENT_CHUNK_ABC is dropped. Errors are logged and end the
	 * scan.
	 */
	@Override
	public void delCollIfSameNameExists(String tableName) {
		try {
			String collectionName = ((CONTENT_CHUNK_PG.toUpperCase()) + "_" + tableName.toUpperCase());
			logger.debug("Collection name is:" + collectionName);
			Set<String> collectioinNames = blukrypytMongoTemplate.getCollectionNames();
			logger.debug("Collection is conatains value of:" + tableName.split("_")[0]);
			collectioinNames.forEach(collName -> {
				logger.debug(collName + " Collection conatains or not :" + tableName);
				// contains is case-sensitive, while the prefix is uppercased. Only collections
				// with uppercase names, as every method here creates them, can match.
				if (collName.contains(((CONTENT_CHUNK_PG.toUpperCase()) + "_" + tableName.split("_")[0].toUpperCase()))) {
					logger.debug(collName + " Collection conatains is:" + tableName);
					if (!collName.equalsIgnoreCase(collectionName)) {
						logger.debug("crc value for the previous collection is:" + collName);
						blukrypytMongoTemplate.dropCollection(collName);
						logger.debug("collection dropped successfully..");
					} else {
						logger.debug("Both collection are same" + collName);
					}
				}
			});
		} catch (Exception e) {
			logger.error("...errror trying to get coll details .... ", e);
			return;
		}
		logger.debug("End of check delCollIfSameNameExists");
	}

	/**
	 * Reports whether CONTENT_CHUNK_<TABLE> exists. Returns false when the check throws.
	 */
	@Override
	public boolean isCollExists(String tableName) {
		boolean exists = false;
		try {
			String collectionName = ((CONTENT_CHUNK_PG.toUpperCase()) + "_" + tableName.toUpperCase());
			logger.debug("Collection name is:" + collectionName);
			exists = blukrypytMongoTemplate.collectionExists(collectionName);
		} catch (Exception e) {
			logger.error("...errror trying to get coll details .... ", e);
			return exists;
		}
		return exists;
	}

	/**
	 * Finds one chunk record by fileName in CONTENT_CHUNK_<TABLE>. Returns null both on a miss and
	 * on an exception, so callers cannot tell the two apart.
	 */
	@Override
	public ContentChunkFile getContentChunkFileInfoInMongo(String tableName, String fileName, String cloudName) {
		try {

			String collectionName = (CONTENT_CHUNK_PG.toUpperCase()) + "_" + tableName.toUpperCase();
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("fileName").is(fileName));
			Query query = new Query(criteria);
			return blukrypytMongoTemplate.findOne(query, ContentChunkFile.class, collectionName);
		} catch (Exception e) {
			logger.error("...errror trying to save to mongo .... ", e);
			return null;
		}
	}

	/**
	 * Removes the chunk record with this record's id from CONTENT_CHUNK_<TABLE>. It returns true
	 * even when nothing matched.
	 */
	@Override
	public boolean removeContentChunkFileInfoInMongo(ContentChunkFile contentChunkFile, String tableName,
			String cloudName) {
		try {
			String collectionName = ((CONTENT_CHUNK_PG.toUpperCase()) + "_" + tableName.toUpperCase());
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("id").is(contentChunkFile.getId()));
			Query query = new Query(criteria);
			blukrypytMongoTemplate.remove(query, ContentChunkFile.class, collectionName);
		} catch (Exception e) {
			logger.error("...errror trying to save to mongo .... " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Removes every record with this fileName from CONTENT_CHUNK_<TABLE>, and returns false only
	 * on an exception.
	 */
	@Override
	public boolean removeContentChunkFileByName(String fileName, String tableName, String cloudName) {

		try {
			String collectionName = ((CONTENT_CHUNK_PG.toUpperCase()) + "_" + tableName.toUpperCase());
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("fileName").is(fileName));
			Query query = new Query(criteria);
			blukrypytMongoTemplate.findAllAndRemove(query, ContentChunkFile.class, collectionName);
		} catch (Exception e) {
			logger.error("...errror trying to save to mongo .... " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * A type equal to "contentChunk", ignoring case, drops CONTENT_CHUNK_<TABLE>. Any other value
	 * drops CHUNK_DETAIL__<TABLE>. A null type throws inside the try and yields false.
	 */
	@Override
	public boolean dropContentChunkFileCollectionInMongo(String tableName, String cloudName, String type) {
		boolean fileBkpSuccess;
		try {
			String collectionName;
			if (type.equalsIgnoreCase("contentChunk")) {
				collectionName = ((CONTENT_CHUNK_PG.toUpperCase()) + "_" + tableName.toUpperCase());
			} else {
				collectionName = ((CHUNK_DETAIL_PG.toUpperCase()) + "_" + tableName.toUpperCase());
			}
			blukrypytMongoTemplate.dropCollection(collectionName);
			fileBkpSuccess = true;
		} catch (Exception e) {
			logger.error("...errror trying to save to mongo .... " + e.getMessage());
			fileBkpSuccess = false;
		}
		return fileBkpSuccess;
	}

	/**
	 * Reads CONTENT_CHUNK_<HASH> after skipping skipValue documents. There is no limit or sort, so
	 * the order follows the collection's natural order, and a skip past the end returns an empty
	 * list.
	 */
	@Override
	public List<ContentChunkFile> getFilesForContentChunkStatus(String tableNameHash, String queryParam, int skipValue) {
		String pgCollectionName = (CONTENT_CHUNK_PG.toUpperCase()) + "_" + tableNameHash;
		pgCollectionName = pgCollectionName.toUpperCase();
		logger.debug("pgCollectionName....." + pgCollectionName);
		Query query = new Query().skip(skipValue);
		return blukrypytMongoTemplate.find(query, ContentChunkFile.class, pgCollectionName);
	}

	/**
	 * Finds one chunk detail by md5 in CHUNK_DETAIL__<TABLE>. Returns null on a miss or an
	 * exception.
	 */
	@Override
	public ChunkDetail getChunkDetailFromLocalMongo(String tableName, String md5) {
		try {
			String collectionName = (CHUNK_DETAIL_PG.toUpperCase()) + "_" + tableName.toUpperCase();
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("md5").is(md5));
			Query query = new Query(criteria);
			return blukrypytMongoTemplate.findOne(query, ChunkDetail.class, collectionName);
		} catch (Exception e) {
			logger.error("...errror trying to save to mongo .... ", e);
			return null;
		}
	}

	/**
	 * Returns the whole CHUNK_DETAIL__<TABLE> collection. Returns null, not an empty list, when
	 * the read throws.
	 */
	@Override
	public List<ChunkDetail> getAllChunkDetailsFromLocalMongo(String tableName) {
		try {
			logger.debug("Taking all files from local chunk detail table name:" + tableName);
			String collectionName = (CHUNK_DETAIL_PG.toUpperCase()) + "_" + tableName.toUpperCase();
			return blukrypytMongoTemplate.findAll(ChunkDetail.class, collectionName);
		} catch (Exception e) {
			logger.error("...errror trying to gt from mongo .... ", e);
			return null;
		}
	}

	/**
	 * Inserts or replaces, by id, one chunk detail in CHUNK_DETAIL__<TABLE>. Failures are only
	 * logged.
	 */
	@Override
	public void saveChunkDetailFromLocalMongo(String tableName, ChunkDetail chunkDetail) {
		try {
			String collectionName = (CHUNK_DETAIL_PG.toUpperCase()) + "_" + tableName.toUpperCase();
			blukrypytMongoTemplate.save(chunkDetail, collectionName);
		} catch (Exception e) {
			logger.error("...errror trying to save to mongo .... ", e);
		}

	}

	/**
	 * Moves a record between the backup queues, one mode per call. It is synchronized on this DAO,
	 * so moves do not interleave. Each mode saves to the target first and removes from the source
	 * only if that save returned true. A failed save leaves the record where it was.
	 */
	@Override
	@Transactional
	public synchronized void moveFailedFilesToBkpQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName,
			boolean isBlackListUser, boolean moveFromLocalTOBkp, boolean moveFromBlackListToLocal) {
		logMessage("Before saving bkp queue file info");
		boolean isFileMoved = false;
		// Main queue to failure queue. The record goes to the black list or to the _BKP_LOCAL
		// queue, depending on isBlackListUser.
		if (moveFromLocalTOBkp) {
			if (isBlackListUser) {
				String blackListCollectionName = getBlackListCollectionName(true, cloudName);
				isFileMoved = saveToBlackListDb(fileInfo, blackListCollectionName);
			} else {
				String bkpCollectionName = getBkpCollectionName(true, cloudName);
				isFileMoved = saveToLocalDb(fileInfo, bkpCollectionName);
			}
			// Deleting from the backup _LOCAL queue only after a successful save means the record
			// cannot vanish from both queues.
			if (isFileMoved) {
				deleteFile(fileInfo, cloudName);
			}

		} else {
			// Black list back to the backup _LOCAL queue. isBlackListUser is not consulted in this
			// branch.
			if (moveFromBlackListToLocal) {
				try {
					String collectionName = getCollectionName(true, cloudName);
					if (saveToLocalDb(fileInfo, collectionName)) {
						removeFromBlackListTable(fileInfo, cloudName);
					}
				} catch (Exception e) {
					logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e.getMessage());
					logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e);
				}
			} else {
				// Used when both flags are false. It moves the record from the backup _BKP_LOCAL
				// queue back to the backup _LOCAL queue.
				try {
					String collectionName = getCollectionName(true, cloudName);
					if (saveToLocalDb(fileInfo, collectionName)) {
						removeFromBkptable(fileInfo, cloudName);
					}
				} catch (Exception e) {
					logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e.getMessage());
					logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e);
				}
				logMessage("End of saving bkp queue file info");
			}
		}
	}

	/**
	 * Sync counterpart of the move above, with the same lock and save-then-remove order. True
	 * moves the record from the sync _LOCAL queue to the sync _BKP_LOCAL queue. False moves it
	 * back. Sync has no black list mode.
	 */
	@Override
	@Transactional
	public synchronized void moveFailedFilesToBkpQueueAndDeleteInLocalForSync(FileInfo fileInfo, String cloudName,
			boolean moveFromLocalTOBkp) {
		logMessage("Before saving bkp queue file info");
		boolean isFileMoved = false;
		if (moveFromLocalTOBkp) {
			logMessage("Before saving sync bkp queue file info");
			String bkpCollectionName = getBkpCollectionName(false, cloudName);
			isFileMoved = saveToLocalDb(fileInfo, bkpCollectionName);
			logMessage("End of saving sync files to bkp queue ");
			if (isFileMoved) {
				deleteFile(false, fileInfo, cloudName);
			}
		} else {
			try {
				String collectionName = getCollectionName(false, cloudName);
				if (saveToLocalDb(fileInfo, collectionName)) {
					removeSyncFileFromBkptable(fileInfo, cloudName);
				}
			} catch (Exception e) {
				logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e.getMessage());
				logger.error(NOT_ABLE_TO_RESTORE_TO_QUEUE + e);
			}
			logMessage("End of saving bkp queue file info");
		}
	}

	/**
	 * Like the first mode of moveFailedFilesToBkpQueueAndDeleteInLocal, but black-listed records
	 * go to a shared failed list instead of the cloud's own. It is not synchronized.
	 */
	@Override
	@Transactional
	public void moveFailedFilesToDiffQueueAndDeleteInLocal(FileInfo fileInfo, String cloudName, boolean isBlackListUser) {
		logMessage("Before saving bkp queue file info diff que ");
		boolean isFileMoved = false;
		if (isBlackListUser) {
			// Passing "FAILED" as the cloud name yields BLACK_LIST_FAILED_BKP after
			// saveToBlackListDb uppercases it. One collection therefore holds these records for
			// every cloud.
			String blackListCollectionName = getBlackListCollectionName(true, "FAILED");
			isFileMoved = saveToBlackListDb(fileInfo, blackListCollectionName);
		} else {
			String bkpCollectionName = getBkpCollectionName(true, cloudName);
			isFileMoved = saveToLocalDb(fileInfo, bkpCollectionName);
		}
		if (isFileMoved) {
			deleteFile(fileInfo, cloudName);
		}
		logMessage("End of saving bkp queue file info");
	}

	/**
	 * Appends the item to RETRY_FAILED_FILES through msgMongoTemplate. policyName does not affect
	 * where or how it is stored.
	 */
	@Override
	public void addFailedFiles(DriveFileInfo item, String policyName) {

		msgMongoTemplate.save(item, "RETRY_FAILED_FILES");
	}

	/**
	 * Returns every RETRY_FAILED_FILES entry for the device, with no limit.
	 */
	@Override
	public List<DriveFileInfo> getFailedFiles(String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID));
		Query query = new Query(criteria);
		return msgMongoTemplate.find(query, DriveFileInfo.class, "RETRY_FAILED_FILES");
	}

	/**
	 * Sets busy true on the record in the backup _LOCAL queue. While it stays set, non-first
	 * getFilesForUpload calls skip the record, until resetBusyFlag or a first-time call clears it.
	 */
	@Override
	public void saveFileInfoBusy(FileInfo fileInfo, String cloudName) {
		String collectionName = getCollectionName(true, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(fileInfo.getId()));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("busy", true);

		blukrypytMongoTemplate.updateFirst(query, update, FileInfo.class, pgCollectionName);
	}

	/**
	 * Loads every RwSampleFileInfo document and counts them in memory, so the cost grows with the
	 * collection.
	 */
	@Override
	public long getRWSampleFilesCount(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<RwSampleFileInfo> list = mongoTemplate.findAll(RwSampleFileInfo.class);
		return list.size();
	}

	/**
	 * Saves into the explicit RW_SAMPLE_FILES collection on the template for cloudId.
	 */
	@Override
	public void saveRWSampleFiles(int cloudId, RwSampleFileInfo rwSampleFileInfo) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(rwSampleFileInfo, "RW_SAMPLE_FILES");
	}

	/**
	 * Returns the md5 checksum of each RwSampleFileInfo, one entry per document, in the order
	 * findAll returns them.
	 */
	@Override
	public List<String> getRWSampleFilesList(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<RwSampleFileInfo> list = mongoTemplate.findAll(RwSampleFileInfo.class);
		List<String> md5List = new ArrayList<>();
		for (RwSampleFileInfo rw : list) {
			md5List.add(rw.getMd5Checksum());
		}
		return md5List;
	}

	/**
	 * Same as getRWSampleFilesList, but it reads RwSampleFileInfoNames and collects file names.
	 */
	@Override
	public List<String> getRWSampleFilesListNew(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<RwSampleFileInfoNames> list = mongoTemplate.findAll(RwSampleFileInfoNames.class);
		List<String> fileNameList = new ArrayList<>();
		for (RwSampleFileInfoNames rw : list) {
			fileNameList.add(rw.getFileName());
		}
		return fileNameList;
	}

	/**
	 * Clears a device's non-cloud, non-folder backup images in batches of 50. Each image id is
	 * removed from the local queue, the black list, BACKUP_PG and destColection. When a batch
	 * comes back empty, the Device is flagged with filesDelStorageIssue. It returns true on every
	 * normal exit, since the loop only ends after an empty batch.
	 */
	@Override
	public boolean deleteAllBlukryptDbForDeviceUUID(Cloud cloud, String deviceUUID, String userName,
			String destColection) {
		boolean allRecDeleted = false;
		String cloudName = cloud.getCloudName().toLowerCase();
		String collectionName = getCollectionName(true, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();

		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		Criteria criteriaObj = new Criteria();
		criteriaObj.andOperator(Criteria.where("deviceUUID").is(deviceUUID),
				Criteria.where("storagePlace").ne("CLOUD"), Criteria.where("folder").is(false));
		logger.debug("...criteria..");
		Query query = new Query(criteriaObj);
		query.limit(50);
		logger.debug("...query...");
		List<BackUpImage> backUpImageList = new ArrayList<>();
		int i = 0;
		// The loop terminates only because each pass removes the found images from destColection,
		// so the next find returns the following ones. The counter i only feeds the log messages.
		do {
			backUpImageList = new ArrayList<>();
			logger.debug("...beofre files to delete....." + i);
			Query query1 = new Query(criteriaObj);
			query1.limit(50);
			List<BackUpImage> list = paracloudMongoTemplate.find(query1, BackUpImage.class, destColection);
			if (!CollectionUtils.isEmpty(list)) {
				backUpImageList.addAll(list);
			}
			logger.debug(i + "...files to delete....." + backUpImageList.size());
			if (!CollectionUtils.isEmpty(backUpImageList)) {
				logger.debug("....file exists..." + backUpImageList.size());
				// An id match is used in all four collections, so the same image is removed
				// wherever it was queued or recorded.
				for (BackUpImage bkpImage : backUpImageList) {
					Criteria criteria1 = new Criteria();
					criteria1.andOperator(Criteria.where("id").is(bkpImage.getId()));
					Query query2 = new Query(criteria1);
					blukrypytMongoTemplate.remove(query2, FileInfo.class, pgCollectionName);
					String blackListCollectionName = getBlackListCollectionName(true, cloudName);
					blackListCollectionName = blackListCollectionName.toUpperCase();
					blukrypytMongoTemplate.remove(query2, FileInfo.class, blackListCollectionName);
					paracloudMongoTemplate.remove(query2, FileInfo.class, BACKUP_PG.toUpperCase());
					paracloudMongoTemplate.remove(query2, BackUpImage.class, destColection);
				}
			} else {
				logger.debug("...files to allRecDeleted....." + backUpImageList.size());
				// Reached on the pass whose batch is empty, which is also the pass that ends the
				// loop.
				allRecDeleted = true;
			}
			i++;
		} while (!CollectionUtils.isEmpty(backUpImageList));

		// The flag is set to true on every normal exit, so this branch always runs then. A missing
		// Device is logged and skipped.
		if (allRecDeleted) {
			logger.debug("....no rec..." + deviceUUID);
			allRecDeleted = true;
			Query queryObj = new Query(Criteria.where("deviceUUID").is(deviceUUID));
			Device device = paracloudMongoTemplate.findOne(queryObj, Device.class);
			if (device != null) {
				logger.debug("...update device...");
				device.setFilesDelStorageIssue(true);
				paracloudMongoTemplate.save(device);
			} else {
				logger.debug("... device does not exists...");
			}
		} else {
			logger.debug("....rec exists...");
		}
		return allRecDeleted;
	}

	/**
	 * Returns the overview record for the device from the paracloud template for cloudId, or null.
	 */
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, DeviceBackupOverView.class);
	}

	/**
	 * Returns the first record with this batchId from the backup _LOCAL queue, or null when none
	 * exists. find loads every match, though only the first is returned.
	 */
	@Override
	public FileInfo getFileInfoForBatch(String batchId, String cloudName) {
		String collectionName = getCollectionName(true, cloudName);
		String pgCollectionName = (collectionName + LOCAL).toUpperCase();
		List<FileInfo> fileInfoList = new ArrayList<>();
		Query query = new Query(Criteria.where("batchId").is(batchId));
		fileInfoList = blukrypytMongoTemplate.find(query, FileInfo.class, pgCollectionName);
		FileInfo fileInfo = null;
		if (CollectionUtils.isEmpty(fileInfoList)) {
			return fileInfo;
		} else {
			return fileInfoList.get(0);
		}
	}

	/**
	 * Returns up to 25 images from the capacity-management queue that matches productType, read
	 * through the cloud-1 template. First it moves up to 25 entries from the matching FAILED_
	 * queue back into the main queue. cloudName and firstTime affect only logging.
	 */
	@Override
	public List<CMBackUpImage> getFilesForArchiving(String cloudName, boolean firstTime, String productType) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);

		Criteria criteria = new Criteria();
		String dbName = StringUtils.EMPTY;
		String faildbName = StringUtils.EMPTY;
		if (productType.equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_SP";
			faildbName = "FAILED_CAPACITY_MGMT_BACKUP_SP";
		} else if (productType.equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_ODB";
			faildbName = "FAILED_CAPACITY_MGMT_BACKUP_ODB";
		} else if (productType.equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_OUTLOOK";
			faildbName = "FAILED_CAPACITY_MGMT_BACKUP_OUTLOOK";
		}
		logger.debug(firstTime + "...getFilesForArchiving....");
		Query queryNew = new Query(criteria);
		queryNew.limit(25);
		// move failed images back into the archiving queue
		List<CMBackUpImage> failedfileInfoList = mongoTemplate.find(queryNew, CMBackUpImage.class, faildbName);
		if (!CollectionUtils.isEmpty(failedfileInfoList)) {
			for (CMBackUpImage failCmBackUpImage : failedfileInfoList) {
				// Saved to the main queue before it is removed from the failed queue. If the
				// removal fails, the image stays in both queues rather than in neither.
				mongoTemplate.save(failCmBackUpImage, dbName);
				mongoTemplate.remove(failCmBackUpImage, faildbName);
			}
		}
		List<CMBackUpImage> fileInfoList = new ArrayList<>();
		// Reuses the same unfiltered query with limit 25, so the returned images can include the
		// ones just moved back.
		fileInfoList = mongoTemplate.find(queryNew, CMBackUpImage.class, dbName);
		logger.debug("...getFilesForArchiving...." + fileInfoList);
		return fileInfoList;
	}

	/**
	 * Reads one image by id from the capacity-management collection chosen by productType, through
	 * the cloud-1 template. cloudName is not used.
	 */
	@Override
	public CMBackUpImage getCMBackupImage(String cloudName, String backupId, String productType) {
		String dbName = "";
		if (productType.equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_SP";
		} else if (productType.equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_ODB";
		} else if (productType.equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_OUTLOOK";
		}
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		Query query = new Query(Criteria.where("id").is(backupId));
		logger.debug("....file details ... " + backupId);

		return mongoTemplate.findOne(query, CMBackUpImage.class, dbName);
	}

	/**
	 * Removes the image by ObjectId from the capacity-management collection chosen by productType.
	 * It uses the cloud-1 template, not cloudId.
	 */
	@Override
	public void deleteCPMgtImage(int cloudId, ObjectId id, String productType) {
		String dbName = "";
		if (productType.equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_SP";
		} else if (productType.equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_ODB";
		} else if (productType.equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_OUTLOOK";
		}

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		Query query = new Query(Criteria.where("id").is(id));
		logger.debug("....file details ... " + id);
		mongoTemplate.remove(query, CMBackUpImage.class, dbName);
	}

	/**
	 * Sets busy true on the image. The collection is chosen from the image's own deviceType, not
	 * from a parameter, so the image must carry one of the three checked types.
	 */
	@Override
	public void saveFileInfoBusy(String cloudName, String userName, CMBackUpImage cmBackUpImage) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(cmBackUpImage.getId()));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("busy", true);
		String dbName = "";
		if (Device.TYPE.SHAREPOINT.name().equalsIgnoreCase(cmBackUpImage.getDeviceType())) {
			dbName = "CAPACITY_MGMT_BACKUP_SP";
		} else if (Device.TYPE.ONEDRIVE.name().equalsIgnoreCase(cmBackUpImage.getDeviceType())) {
			dbName = "CAPACITY_MGMT_BACKUP_ODB";
		} else if (Device.TYPE.OUTLOOK.name().equalsIgnoreCase(cmBackUpImage.getDeviceType())) {
			dbName = "CAPACITY_MGMT_BACKUP_OUTLOOK";
		}
		mongoTemplate.updateFirst(query, update, CMBackUpImage.class, dbName);
	}

	/**
	 * Re-inserts the image into the capacity-management collection for productType as a new
	 * document, then removes the original. It uses the template for cloudId.
	 */
	@Override
	public void moveCPMgtImage(int cloudId, CMBackUpImage cmBackUpImage, String productType) {
		String dbName = "";
		if (productType.equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_SP";
		} else if (productType.equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_ODB";
		} else if (productType.equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_OUTLOOK";
		}

		CMBackUpImage backUpImageNew = new CMBackUpImage();
		BeanUtils.copyProperties(cmBackUpImage, backUpImageNew);
		backUpImageNew.setLastRecordForBatch(false);
		// A null id makes save insert a new document with a generated id instead of overwriting
		// the original. The remove that follows can then delete the old entry without touching the
		// copy.
		backUpImageNew.setId(null);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(backUpImageNew, dbName);
		mongoTemplate.remove(cmBackUpImage, dbName);
	}

}
