/*
 * Implements UtilDao as a MongoDB data-access layer over Spring Data MongoTemplate. It covers
 * users, backup batches and their attempts, failed-file lists, restore events and progress,
 * event-hub actions, chunk dedup records, PST batch files, capacity-management images and SIEM
 * bookkeeping. Most methods take a cloudId, ask blukryptMongoFactoryUtils for that cloud's
 * MongoTemplate, build a Criteria/Query and run a single find, save, update or remove. A few use
 * mongoOps, mongoAuditOps or blukrypytMongoTemplate instead, and several PST and SIEM methods are
 * fixed to cloud 1. Backup progress is kept as a "done/total" string on each BackupBatch and
 * mirrored onto the newest BackupAttempt with the same batchId, while chunk details are spread
 * over CHUNK_DETAIL_n collections chosen by hashing the md5.
 */
package com.pg.dao.impl;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoWriteException;
import com.mongodb.ReadPreference;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.zallavia.pcbd.dao.impl.DeviceDaoImpl;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlockedDeviceUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.C2CAppSettings;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.CPBackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSToken;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SIEMCredentials;
import com.zallavia.pcbd.domain.SIEMHistory;
import com.zallavia.pcbd.domain.SuperAdminAuditHistory;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDefinedFolders;
import com.pg.dao.UtilDao;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.MailRestoreFileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

/**
 * Instances keep no per-call state: the Mongo handles and the factory are set through the setters,
 * and the super-admin cache is static, so every instance shares it.
 */
public class UtilDaoImpl implements UtilDao {

	private static Logger logger = LogManager.getLogger(UtilDaoImpl.class);
	private static final String ENDTIMESTAMP = "endTimestamp";
	private static final String USER_NAME = "userName";
	private static final String FOLDER_TYPE = "folderType";
	private static final String DEVICE_PATH = "devicePath";
	private static final String FILE_NAME = "fileName";
	private static final String LAST_SERVER_MODIFIED_TIME = "lastServerModifiedTime";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String ACTION_TO_USER_NAME = "actionToUserName";
	private static final String ACTION_TO_DEVICEUUID = "actionToDeviceUUID";
	private static final String ACTION_STATUS = "actionStatus";
	private static final String ACTION = "action";
	private static final String STATUS_STARTED = "STARTED";
	private static final String STATUS_FAILED = "FAILED";
	private static final String BACK_UP = "BACKUP";
	private static final String JOB_TYPE = "jobType";
	private static final String STATUS = "status";
	private static final String BATCH_END_TIME_STAMP = "batchEndTimestamp";
	private static final String BATCH_START_TIME_STAMP = "batchStartTimestamp";
	/**
	 * Holds the same field name as DEVICE_UUID; the chunk-deletion methods near the end of the
	 * class use this constant.
	 */
	private static final String DEVICEUUID = "deviceUUID";
	private static final String RESTORE = "RESTORE";
	private static final String COMPLETED = "COMPLETED";
	private static final String COUNT = "count";
	private static final String BACKUP_BATCH = "BACKUP_BATCH";
	private static final String USER_NAME_LOWER_CASE = "userNameLowerCase";
	/**
	 * The chunk collection without a bucket suffix; updateChunkDetail looks for the chunk here
	 * first and only falls back to the hashed CHUNK_DETAIL_n bucket when the chunk is not found.
	 */
	public static final String CHUNK_DETAIL = "CHUNK_DETAIL";
	/**
	 * Dedup scopes, compared case-insensitively against the dedupType string in
	 * getChunkDetailForMd5ForRestore. USER and DISABLED add a user-name filter to the md5 match,
	 * GLOBAL matches on md5 alone, and an empty dedupType is treated as GLOBAL.
	 */
	enum DEDUP {
		DISABLED, USER, GLOBAL
	}

	/**
	 * Number of CHUNK_DETAIL_n buckets, read once when the class loads. Bucket indexes run from 0
	 * to this value minus one. If the value changes, existing md5 values hash to different buckets
	 * and rows stored under the old count are no longer reached by the hash lookup. A value of 0
	 * would make the modulo throw ArithmeticException.
	 */
	public static final int CHUNK_TOTAL_DB_COUNT = PCHelperConstant
			.getChunkTotalBuckets();
	/**
	 * Prefix of the per-cloud sync collection name; the cloud name is appended and the whole name
	 * is upper-cased before use.
	 */
	private static final String PRIVACY_GATEWAY_SYNC = "privacy_gateway_sync_";
	private static final String COMPONENT_NAME = "componentName";
	/**
	 * Lazily filled static cache. Its only key, "superAdminMap", maps to the set of super-admin
	 * user names. Because it is static it is shared by all instances and all cloud ids, and it is
	 * filled from whichever cloudId first reaches saveAudit while the map is null or empty.
	 */
	private static HashMap<String, Set<String>> superAdminMap = null;

	public MongoOperations getMongoOps() {
		return mongoOps;
	}

	public void setMongoOps(MongoOperations mongoOps) {
		this.mongoOps = mongoOps;
	}

	/**
	 * Supplies the MongoTemplate for a cloud id. Nearly every method goes through
	 * getParacloudMongoTemplate on it, so it has to be set before any of them is called.
	 */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	/**
	 * Separate MongoOperations that getAllUniqueBlackListUsersFromLocal uses to read the
	 * black-list collection, instead of a per-cloud template.
	 */
	private MongoOperations blukrypytMongoTemplate;

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(
			BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	public MongoOperations getBlukrypytMongoTemplate() {
		return blukrypytMongoTemplate;
	}
	public void setBlukrypytMongoTemplate(MongoOperations blukrypytMongoTemplate) {
		this.blukrypytMongoTemplate = blukrypytMongoTemplate;
	}

	/**
	 * Destination for SuperAdminAuditHistory records written by saveAudit; audits by other users
	 * go to the cloud's own template.
	 */
	private MongoOperations mongoAuditOps;
	/**
	 * Used by getPstBatch, getPstBatchDetails and getSIEMCredentials, none of which takes a
	 * cloudId.
	 */
	private MongoOperations mongoOps;

	// Case-insensitive exact match pattern body with the value taken literally
	private static String exactMatchRegex(String value) {
		// Pattern.quote wraps the text in \Q...\E, so characters such as '.' or '+' in a user name
		// match themselves, and the anchors stop "ann" from matching "joanne". String.valueOf
		// turns a null into the text "null", so a null name only matches a stored "null".
		// Case-insensitivity comes from the caller's "i" flag or CASE_INSENSITIVE.
		return "^" + Pattern.quote(String.valueOf(value)) + "$";
	}

	/**
	 * Matches on policyName alone within the cloud's database; findOne returns the first policy
	 * with that name, or null.
	 */
	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(new Query(criteria), BackupPolicy.class);
	}

	/**
	 * A user counts as live when deleted is false or the field is missing, so documents stored
	 * without the flag are included.
	 */
	@Override
	public List<User> getAllUsers(int cloudId) {
		Criteria criteria = new Criteria();
		criteria.orOperator(Criteria.where("deleted").is(false),
				Criteria.where("deleted").exists(false));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId)
				.find(query, User.class);
	}

	/**
	 * Exact, case-sensitive match on userName, unlike getDeletedUserForName, which uses the
	 * case-insensitive literal regex.
	 */
	@Override
	public User getUserForName(int cloudId, String userName) {
		Criteria criteria = Criteria.where(USER_NAME).is(userName);
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId)
				.findOne(query, User.class);
	}

	/**
	 * Lookup by the userId field in the cloud's database; null when no user has that id.
	 */
	@Override
	public User getUserInfo(int cloudId, String cloudName, String userId) {
		Query query = new Query(Criteria.where("userId").is(userId));
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId)
				.findOne(query, User.class);
	}

	/**
	 * Returns the newest document, by descending id, from a per-user collection. The collection is
	 * created first if it does not exist. Any exception is logged and the method returns null
	 * instead of throwing.
	 */
	@Override
	public BackupFile getLastBackupFile(int cloudId, String cloudName,
			String userName) {
		BackupFile backupFile = null;
		try {

			// The name is built as privacy_gateway_od_<cloud>_<user> and then upper-cased, so
			// cloud "east" and user "u1" give PRIVACY_GATEWAY_OD_EAST_U1.
			String tableName = "privacy_gateway_od_" + cloudName
					+ "_" + userName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
					.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);

			Query query = new Query();
			query.with(new Sort(Sort.Direction.DESC, "id"));
			query.limit(1);
			backupFile = mongoTemplate.findOne(query, BackupFile.class,
					tableName);
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" !!!!! ERROR TRYING TO getBackupFile ...."
					+ e.getMessage());
		}
		return backupFile;
	}

	/**
	 * Any failure is logged and swallowed, including a createCollection that loses a race with
	 * another creator, so the caller's query still runs.
	 */
	private void createCollectionIfNotExists(String tableName, MongoTemplate mongoTemplate) {
		try {
			if (!(mongoTemplate.collectionExists(tableName))) {
				mongoTemplate.createCollection(tableName);
			}
		} catch(Exception e) {
			 logger.trace("" + e);
			 logger.error("Exception:" +e.getMessage());
		}
		
	}

	/**
	 * Two-step lookup: it first finds a non-deleted User with an exact userName, then fetches the
	 * tokens keyed by that user's userId. The result is null when no such user exists or the user
	 * has no tokens.
	 */
	@Override
	public PciAuthorizationTokens getPciAuthorizationTokensForUserName(
			int cloudId, String userName) {
		PciAuthorizationTokens pciAuthorizationTokens = null;
		Criteria criteria = new Criteria();
		criteria.andOperator(
				Criteria.where("userName").is(userName),
				criteria.orOperator(Criteria.where("deleted").is(false),
						Criteria.where("deleted").exists(false)));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		User user = mongoTemplate.findOne(query, User.class);
		if (user != null) {
			query = new Query(Criteria.where("userId").is(user.getUserId()));
			pciAuthorizationTokens = blukryptMongoFactoryUtils
					.getParacloudMongoTemplate(cloudId).findOne(query,
							PciAuthorizationTokens.class);

		}

		return pciAuthorizationTokens;
	}

	/**
	 * save inserts the job when it has no id and replaces the stored document when it does.
	 */
	@Override
	public void registerJob(DeviceBackupJob deviceBackupJob, int cloudId) {
		logger.debug("registerJob(DeviceBackupJob deviceBackupJob, int cloudId) > BEGIN");
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).save(
				deviceBackupJob);
		logger.debug("registerJob(DeviceBackupJob deviceBackupJob, int cloudId) > END");
	}

	/**
	 * Both the device UUID and the job id must match, so a job id that belongs to another device
	 * yields null.
	 */
	@Override
	public DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID,
			ObjectId jobId) {
		logger.debug("DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, String containerName) > BEGIN");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where(DEVICE_UUID).is(deviceUUID).and("id")
				.is(jobId);
		Query query = new Query(criteria);
		DeviceBackupJob deviceBackupJob = null;
		deviceBackupJob = mongoTemplate.findOne(query, DeviceBackupJob.class);
		logger.debug("DeviceBackupJob getDeviceBackupJob(int cloudId, String deviceUUID, String containerName) > BEFORE RETURN > deviceBackupJob > "
				+ deviceBackupJob);
		return deviceBackupJob;
	}

	/**
	 * An endTimestamp of 0 is treated as open-ended, as addStartAndEndDateBetweenCriteria shows,
	 * so this returns the product's key that has no end set.
	 */
	@Override
	public EncryptionKey getEncryptionKey(int cloudId, String productType) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ENDTIMESTAMP).is(0),
				Criteria.where("productType").is(productType));
		Query query = new Query(criteria);
		return mongoTemplate.findOne(query, EncryptionKey.class);
	}

	/**
	 * Picks the key whose validity window contains timeStamp. A file stamped 1500 matches a key
	 * running from 1000 to 2000, and also a key starting at 1000 with endTimestamp 0. If windows
	 * overlap, findOne returns the first match.
	 */
	@Override
	public EncryptionKey getKeyForDecrypt(int cloudId, long timeStamp,
			String productType) {
		Criteria criteria = new Criteria();
		List<Criteria> list = new ArrayList<Criteria>();
		addStartAndEndDateBetweenCriteria(timeStamp, list);
		list.add(Criteria.where("productType").is(productType));
		criteria.andOperator(list.toArray(new Criteria[list.size()]));

		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, EncryptionKey.class);
	}

	/**
	 * Adds startTimestamp <= timeStamp and (endTimestamp >= timeStamp or endTimestamp == 0) to the
	 * list. Both bounds are inclusive, so a timestamp equal to a key's end still selects that key.
	 */
	private void addStartAndEndDateBetweenCriteria(Long timeStamp,
			List<Criteria> list) {
		Criteria startCriteria = Criteria.where("startTimestamp").lte(
				timeStamp);
		Criteria endCriteria = new Criteria()
				.orOperator(
						Criteria.where(ENDTIMESTAMP)
								.gte(timeStamp),
						Criteria.where(ENDTIMESTAMP)
								.is(0));

		list.add(startCriteria);
		list.add(endCriteria);
	}

	/**
	 * Returns the first document findAll yields, with no ordering, or null when the collection is
	 * empty.
	 */
	@Override
	public PciAuthorizationTokens getPciAuthorizationTokens(int cloudId) {
		PciAuthorizationTokens pciAuthorizationTokens = null;
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<PciAuthorizationTokens> pciAuthorizationTokenList = paracloudMongoTemplate
				.findAll(PciAuthorizationTokens.class);
		if (!CollectionUtils.isEmpty(pciAuthorizationTokenList)) {
			pciAuthorizationTokens = pciAuthorizationTokenList.get(0);
		}
		return pciAuthorizationTokens;
	}

	/**
	 * Reads the first CloudSettings document. Returns 0 when there is none, which is also the
	 * value getChunkDetailByFilteringDedupStrtTime treats as no dedup start time.
	 */
	@Override
	public long getDedupStartTime(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<CloudSettings> cloudSettingsList = mongoTemplate
				.findAll(CloudSettings.class);
		if (CollectionUtils.isEmpty(cloudSettingsList))
			return 0;
		CloudSettings cloudSettings = cloudSettingsList.get(0);
		return cloudSettings.getDedupStartTime();
	}

	/**
	 * Adds one step of progress to the stored batch. The delta is added to the done part of
	 * uploadedFiles ("done/total"), uploadedSize grows by totalSize, encryptedFilesSize grows by
	 * numberOfFilesInfected, and the same deltas are then applied to the newest attempt. For
	 * example, a stored "40/100" with size "5000", called with 10 and 700, becomes "50/100" and
	 * "5700".
	 */
	@Override
	public void updateBackBatch(int cloudId, String backupBatchId,
			int uploadedFiles, long totalSize,long numberOfFilesInfected) {
		logger.debug("....inside updateBackBatch...." + backupBatchId);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(backupBatchId);
		Query query = new Query(criteria);
		BackupBatch backupBatch = mongoTemplate.findOne(query,
				BackupBatch.class);
		String currentUploadedFilesStatus = "";
		// When no batch has this id, nothing is written, including the attempt.
		if (backupBatch != null) {
			// First update: there is no earlier count, so the done part is just this call's count.
			// The total comes from totalNoOfFiles, and string concatenation prints "null" if that
			// field is unset.
			if (StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				currentUploadedFilesStatus = uploadedFiles + "/"
						+ backupBatch.getTotalNoOfFiles();
			} else {
				String[] parts = backupBatch.getUploadedFiles().split("/");
				try {
					Integer prevBkpFiles = Integer.parseInt(parts[0]);
					int updatedUploadedFiles = 0;
					if (prevBkpFiles != null) {
						updatedUploadedFiles = uploadedFiles + prevBkpFiles;
					}
					logger.debug(uploadedFiles + "...updateprevin...."
							+ prevBkpFiles);
					currentUploadedFilesStatus = updatedUploadedFiles + "/"
							+ backupBatch.getTotalNoOfFiles();
				} catch (Exception e) {
					// If the stored count cannot be parsed, the error is logged and
					// currentUploadedFilesStatus stays empty, so uploadedFiles is then written as
					// an empty string.
					logger.trace("Exception  :" + e);
					logger.error("Exception  :" + e.getMessage());
				}
			}
			Long batchTotalSize = 0l;
			if (!(StringUtils.isEmpty(backupBatch.getUploadedSize()))) {
				// Long.valueOf throws NumberFormatException on a non-numeric size; it is not
				// caught, so it ends the method before any write.
				batchTotalSize = Long.valueOf(backupBatch.getUploadedSize());
				logger.debug("....inside 111...." + batchTotalSize);
			}
			long updatedTotalSize = 0;
			if (batchTotalSize != null) {
				updatedTotalSize = batchTotalSize + totalSize;
			}
			// The stored encryptedFilesSize is added to the incoming count, so the field
			// accumulates across calls instead of being replaced.
			numberOfFilesInfected=numberOfFilesInfected+backupBatch.getEncryptedFilesSize() ; 
			Update update = new Update();
			logger.debug("...updatedTotalSize...." + updatedTotalSize);
			logger.debug("...numberOfFilesInfected...." + numberOfFilesInfected);
			update.set("uploadedFiles",
					currentUploadedFilesStatus);
			update.set("uploadedSize",
					Long.toString(updatedTotalSize));
			update.set(BATCH_END_TIME_STAMP, System.currentTimeMillis());
			update.set("encryptedFilesSize", numberOfFilesInfected);

			// The batch is written before the attempt. updateBackupAttempt reads the attempt on
			// its own and adds the same per-call deltas, rather than copying the batch totals.
			mongoTemplate.updateFirst(query, update, BackupBatch.class);
			updateBackupAttempt(cloudId, backupBatchId, uploadedFiles,
					totalSize);
		}
	}

	/**
	 * Marks the device's BACKUP batches as INTERRUPTED when they are still STARTED and began
	 * before now minus the inactivity period. With a period of 600000 ms, a batch started 15
	 * minutes ago qualifies and one started 5 minutes ago does not.
	 */
	@Override
	public void updateInterruptedBackBatch(int cloudId, String deviceUUID) {
		logger.debug("device to update interrupt backup>>>>" + deviceUUID);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
				Criteria.where(JOB_TYPE).is(BACK_UP),
				Criteria.where(STATUS).is(STATUS_STARTED),
				Criteria.where(BATCH_START_TIME_STAMP).lt(
						(System.currentTimeMillis() - PCHelperConstant
								.getPGOverLoadInactivityPeriod())));
		Query query = new Query(criteria);
		// The matching batches are read before updateMulti so that their ids are still at hand for
		// fixing their attempts afterwards.
		List<BackupBatch> backupBatchList = mongoTemplate.find(query,
				BackupBatch.class);
		if (!CollectionUtils.isEmpty(backupBatchList)) {
			logger.debug("backup batch list>" + backupBatchList.size());
			Update update = new Update();
			// The batches and their attempts share one end timestamp, so both report the same end
			// time.
			long batchEndTimestamp = System.currentTimeMillis();
			update.set(STATUS, BackupBatch.STATUS.INTERRUPTED);
			update.set(BATCH_END_TIME_STAMP, batchEndTimestamp);
			mongoTemplate.updateMulti(query, update, BackupBatch.class);

			// Next, the device's overview row is flipped from STARTED to INTERRUPTED if
			// lastBkpStatus is still STARTED; updateFirst changes at most one overview.
			criteria = new Criteria();
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
					Criteria.where("lastBkpStatus")
							.is(BackupBatch.STATUS.STARTED.toString()));
			query = new Query(criteria);
			update = new Update();
			update.set("lastBkpStatus",
					BackupBatch.STATUS.INTERRUPTED.toString());
			mongoTemplate.updateFirst(query, update,
					DeviceBackupOverView.class);

			// Only attempts that are still STARTED are changed. Each gets status INTERRUPTED,
			// error code "909" and the shared end time, and is saved back whole.
			for (BackupBatch backupBatch : backupBatchList) {
				BackupAttempt attempt = getLastBackupAttemptById(cloudId,
						backupBatch.getId().toString());
				if (attempt != null
						&& attempt.getStatus().equals(
								BackupBatch.STATUS.STARTED.name())) {
					attempt.setBatchEndTimestamp(batchEndTimestamp);
					attempt.setStatus(BackupBatch.STATUS.INTERRUPTED.name()
							.toUpperCase());
					attempt.setErrorCode("909");
					saveBackupAttempt(cloudId, attempt);
				}
			}
		}
	}

	/**
	 * With a user name, it matches that name case-insensitively and literally, together with this
	 * component's gateway name. Without a name it returns any failed files. Both paths stop at 500
	 * rows and apply no sort, so the rows come back in no defined order.
	 */
	@Override
	public List<FailedFileInfo> getFailedFiles(int cloudId, String userName) {
		Query query;
		if (!StringUtils.isEmpty(userName)) {
			Criteria criteria = new Criteria();
			criteria.andOperator(
					Criteria.where(USER_NAME).regex(exactMatchRegex(userName), "i"),
					Criteria.where("gatewayName").is(
							PCHelperConstant.getComponentName()));
			query = new Query(criteria).limit(500);
		} else {
			query = new Query().limit(500);
		}
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return paracloudMongoTemplate.find(query, FailedFileInfo.class);
	}

	/**
	 * new ObjectId throws IllegalArgumentException for a string that is not a valid id, before any
	 * query runs; findAndRemove deletes at most one record.
	 */
	@Override
	public void deleteFailedFile(int cloudId, String fileInfoId) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(new ObjectId(fileInfoId)));
		Query query = new Query(criteria);
		paracloudMongoTemplate.findAndRemove(query, FailedFileInfo.class);
	}

	/**
	 * The gateway name is not stamped here, unlike in saveSyncFailedFile. The caller has to set it
	 * for getFailedFiles to find the record through its user-filtered query.
	 */
	@Override
	public void saveFailedFile(int cloudId, FailedFileInfo failedFileInfo) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.save(failedFileInfo);
	}

	/**
	 * Reads the distinct userName values of FAILED_FILES directly through the driver collection;
	 * IteratorUtils drains the cursor into a list.
	 */
	@Override
	public List<String> getUnMappedUsersForOneDrive(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		DistinctIterable<String> distStr = mongoTemplate.getCollection(
				"FAILED_FILES").distinct(USER_NAME, String.class);

		List<String> list = IteratorUtils.toList(distStr.iterator());
		return list;
	}

	/**
	 * Order in which a device's images are searched: its own destCollection first when set, then
	 * the shared BACKUP collection when the configuration requires it. An empty list means nothing
	 * is searched.
	 */
	private List<String> getCollectionsForBkpQuery(Device device) {
		List<String> queryTablesList = new ArrayList<String>();
		if (StringUtils.isNotEmpty(device.getDestCollection())) {
			queryTablesList.add(device.getDestCollection());
		}
		if (PCHelperConstant.isBackupCollectionQueryRequired()) {
			queryTablesList.add("BACKUP");
		}
		return queryTablesList;
	}

	/**
	 * Picks at most one collection: the user's sync destination, else the mini cloud's, else
	 * BACKUP when configured. Unlike the backup variant, BACKUP is not added after a specific
	 * destination.
	 */
	private List<String> getCollectionsForSyncQuery(User user,MiniCloud miniCloud) {
		List<String> queryTablesList = new ArrayList<String>();
		if(user != null && StringUtils.isNotEmpty(user.getSyncDestinationCollection())) {
			queryTablesList.add(user.getSyncDestinationCollection());
		} else if(miniCloud != null && StringUtils.isNotEmpty(miniCloud.getSyncDestinationCollection())) {
			queryTablesList.add(miniCloud.getSyncDestinationCollection());
		} else if (PCHelperConstant.isBackupCollectionQueryRequired()) {
			queryTablesList.add("BACKUP");
		}
		return queryTablesList;
	}
	/**
	 * Finds an image with the same md5 that has both a storage place and chunk files, searching
	 * the collections in order and stopping at the first that yields one. With an empty collection
	 * list, the freshly built empty BackUpImage is returned rather than null.
	 */
	@Override
	public BackUpImage getParentBackupImageForMd5(int cloudId, String md5,
			Device device) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("md5Checksum").is(md5));
		Query query = new Query(criteria);
		List<String> queryTablesList = getCollectionsForBkpQuery(device);
		BackUpImage backUpImage = new BackUpImage();
		for (String dest : queryTablesList) {
			List<BackUpImage> backupImageList = mongoTemplate.find(query,
					BackUpImage.class, dest);
			// backUpImage is overwritten on each pass, so a miss in a later collection resets it
			// to null.
			backUpImage = backupImageList
					.stream()
					.filter(bkpImage -> !StringUtils.isEmpty(bkpImage
							.getStoragePlace())
							&& (!CollectionUtils.isEmpty(bkpImage
									.getChunkFiles()))).findFirst()
					.orElse(null);
			if (backUpImage != null
					&& !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
				break;
			}
		}
		return backUpImage;
	}

	/**
	 * Uses the same usable-image filter as the backup lookup, over the single collection chosen by
	 * getCollectionsForSyncQuery. Returns null when nothing qualifies or no collection applies.
	 */
	@Override
	public BackUpImage getSyncParentBackUpImageForMd5(int cloudId, String md5,User user,MiniCloud miniCloud) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("md5Checksum").is(md5));
		Query query = new Query(criteria);
		List<String> queryTablesList = getCollectionsForSyncQuery(user,miniCloud);
		BackUpImage backUpImage = null;
		for (String dest : queryTablesList) {
			List<BackUpImage> backupImageList = mongoTemplate.find(query,
					BackUpImage.class, dest);
			backUpImage = backupImageList
					.stream()
					.filter(bkpImage -> !StringUtils.isEmpty(bkpImage
							.getStoragePlace())
							&& (!CollectionUtils.isEmpty(bkpImage
									.getChunkFiles()))).findFirst()
					.orElse(null);
			if (backUpImage != null
					&& !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
				break;
			}
		}
		return backUpImage;
	}

	@Override
	public void saveReBackupImage(int cloudId, ReBackUpImage reBackUpImage) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(reBackUpImage);
	}

	@Override
	public List<Device> getAllDevicesForUser(int cloudId, String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).is(userName));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, Device.class);
	}

	/**
	 * isFolder selects either folder entries or file entries; every match is returned, with no
	 * limit.
	 */
	@Override
	public List<DeletedBackupFile> getAllDeletedBackupFiles(int cloudId,
			boolean isFolder) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("folder").is(isFolder));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, DeletedBackupFile.class);

	}

	/**
	 * Removes by the record's id alone; the other fields of the passed object play no part.
	 */
	@Override
	public void deleteBackupFile(int cloudId, DeletedBackupFile deletedBackupFile) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(deletedBackupFile.getId()));
		Query query = new Query(criteria);
		paracloudMongoTemplate.findAndRemove(query, DeletedBackupFile.class);
	}

	/**
	 * Returns up to 500 images whose devicePath equals the given path exactly, so files in deeper
	 * subfolders are not listed. They are read from the device's destCollection.
	 */
	@Override
	public List<BackUpImage> getAllChildFilesOfFolder(int cloudId,
			String devicePath, Device device) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(
				device.getDeviceUUID()), Criteria.where(DEVICE_PATH).is(
				devicePath));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		// The read preference is set on the template object the factory returned and stays on it
		// afterwards. Reads may be served by a secondary, so an image written moments ago might
		// not appear yet.
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		Query query = new Query(criteria);
		query.limit(500);

		return mongoTemplate.find(query, BackUpImage.class,
				device.getDestCollection());
	}

	@Override
	public Device getDeviceInfoByUUID(int cloudId, String deviceUUID) {
		Query query = new Query(Criteria.where(DEVICE_UUID).is(deviceUUID));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, Device.class);

	}

	@Override
	public List<DriveFileInfo> getDriveFileInfoList() {
		return null;
	}

	@Override
	public void saveBackupBatch(int cloudId, BackupBatch backupBatch) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(backupBatch);
	}

	/**
	 * Writes the whole overview with save, so the stored document with that id is replaced in
	 * full, not just the changed fields.
	 */
	@Override
	public void updateDeviceBackupOverView(int cloudId,
			DeviceBackupOverView overView) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(overView);

	}

	/**
	 * Finds the earliest completed backup by batchStartTimestamp, filtered by user and, when
	 * given, by device. It returns that batch's end time rather than its start, or null when there
	 * is none.
	 */
	@Override
	public Long getFirstBackupEndDate(int cloudId, String userName,
			String deviceUUID) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Long bkpEndTime = null;
		Criteria criteria = new Criteria();
		Criteria completedBackupCriteria = new Criteria();
		completedBackupCriteria.andOperator(
				Criteria.where(JOB_TYPE).is(BACK_UP),
				Criteria.where(STATUS).is(COMPLETED));
		List<Criteria> list = new ArrayList<>();
		list.add(completedBackupCriteria);
		// addUserNameCriteria adds nothing for an empty name, so the search then spans every user.
		addUserNameCriteria(cloudId, userName, list);

		if (!StringUtils.isEmpty(deviceUUID)) {
			Criteria deviceCriteria = Criteria.where(DEVICE_UUID).is(deviceUUID);
			list.add(deviceCriteria);
		}

		criteria.andOperator(list.toArray(new Criteria[list.size()]));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC, BATCH_START_TIME_STAMP));

		query.limit(1);
		BackupBatch backupBatch = mongoTemplate.findOne(query,
				BackupBatch.class);
		if (backupBatch != null) {
			bkpEndTime = backupBatch.getBatchEndTimestamp();
		}
		return bkpEndTime;
	}

	/**
	 * Builds a seven-slot summary. Slot 0 is the end time of the latest completed backup, slot 1
	 * the start of the first backup of any status, and slots 2, 3 and 4 the status, error code and
	 * start of the latest backup of any status. Slots 5 and 6 hold total and remaining files for
	 * that latest batch. Callers read the array by position, so the slot order is part of the
	 * contract.
	 */
	@Override
	public Object[] getBackupDateHistoryElement(int cloudId, String cloudName,
			String userName, String deviceUUID) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Object[] arr = new Object[7];
		BackupBatch lastSuccessfulBatch = getLastSuccessfulWithoutTemplate(
				cloudId, cloudName, userName, deviceUUID, mongoTemplate);
		if (lastSuccessfulBatch != null) {
			arr[0] = lastSuccessfulBatch.getBatchEndTimestamp();
		} else {
			arr[0] = null;
		}
		BackupBatch firstBkpBatch = getFirstBackupWithoutTemplate(cloudId,
				userName, deviceUUID, mongoTemplate);
		if (firstBkpBatch != null) {
			arr[1] = firstBkpBatch.getBatchStartTimestamp();
		} else {
			arr[1] = null;
		}
		BackupBatch lastBkpBatch = getLastBackupOnlyWithoutTemplate(cloudId,
				userName, deviceUUID, mongoTemplate);
		if (lastBkpBatch != null) {
			arr[2] = lastBkpBatch.getStatus();
			arr[3] = lastBkpBatch.getErrorCode();
			arr[4] = lastBkpBatch.getBatchStartTimestamp();
			setSummaryValues(lastBkpBatch, arr);
		} else {
			arr[2] = null;
			arr[3] = null;
			arr[4] = null;
			// With no latest batch, slots 5 and 6 hold Integer 0, whereas setSummaryValues stores
			// them as strings.
			arr[5] = new Integer(0);
			arr[6] = new Integer(0);
		}
		return arr;
	}

	/**
	 * Takes the total from totalNoOfFiles and the remaining count from the "done/total"
	 * uploadedFiles string, so "30/120" gives 90 remaining. An empty uploadedFiles counts as 0
	 * done, and a parse failure is logged and leaves the remaining count at 0.
	 */
	private void setSummaryValues(BackupBatch backupBatch, Object[] arr) {
		Integer totalNoOfFiles = 0;
		Integer noOfFilesRemaining = 0;
		if (backupBatch != null) {
			if (!(StringUtils.isEmpty(backupBatch.getTotalNoOfFiles()))) {
				// This parseInt is outside the try, so a non-numeric totalNoOfFiles throws out of
				// getBackupDateHistoryElement.
				totalNoOfFiles = Integer.parseInt(backupBatch
						.getTotalNoOfFiles());
			}
			String uploadedFiles = backupBatch.getUploadedFiles();

			if (StringUtils.isEmpty(uploadedFiles)) {
				uploadedFiles = 0 + "/" + totalNoOfFiles;
			}
			String[] parts = uploadedFiles.split("/");
			Integer actualNoOfFiles = 0;
			Integer noOfFilesBackedup = 0;
			try {
				// The remaining count uses the total inside uploadedFiles. That total can differ
				// from totalNoOfFiles, because updateBackupBatchTotalCount changes only the
				// latter.
				actualNoOfFiles = Integer.parseInt(parts[1]);
				noOfFilesBackedup = Integer.parseInt(parts[0]);
				noOfFilesRemaining = actualNoOfFiles - noOfFilesBackedup;
			} catch (Exception e) {
				logger.trace(" Exception  :" + e);
				logger.error(" Exception  :" + e.getMessage());
			}
		}
		arr[5] = totalNoOfFiles.toString();
		arr[6] = noOfFilesRemaining.toString();
	}

	/**
	 * Newest COMPLETED BACKUP batch by batchStartTimestamp for the optional user and device. It
	 * uses find with limit 1 and returns that single row, or null.
	 */
	private BackupBatch getLastSuccessfulWithoutTemplate(int cloudId,
			String cloudName, String userName, String deviceName,
			MongoTemplate mongoTemplate) {

		Criteria criteria = getBackupBatchCriteria(cloudId, cloudName, userName,
				deviceName);
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, BATCH_START_TIME_STAMP));
		query.limit(1);
		List<BackupBatch> batchList = mongoTemplate.find(query,
				BackupBatch.class);
		if (!CollectionUtils.isEmpty(batchList)) {
			return batchList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * ANDs jobType BACKUP and status COMPLETED with the user and device filters, each added only
	 * when its value is non-empty.
	 */
	private Criteria getBackupBatchCriteria(int cloudId, String cloudName,
			String userName, String deviceName) {
		Criteria criteria = new Criteria();
		Criteria jobTypeCriteria = Criteria.where(JOB_TYPE).is(BACK_UP);
		Criteria statusCriteria = Criteria.where(STATUS).is(COMPLETED);
		List<Criteria> list = new ArrayList<>();
		addUserNameCriteria(cloudId, userName, list);
		addDeviceNameCriteria(cloudId, deviceName, list);
		list.add(jobTypeCriteria);
		list.add(statusCriteria);
		criteria.andOperator(list.toArray(new Criteria[list.size()]));
		return criteria;
	}

	/**
	 * The value is matched against the deviceUUID field; nothing is added for null or empty input.
	 */
	private void addDeviceNameCriteria(int cloudId, String deviceName,
			List<Criteria> list) {
		if (!StringUtils.isEmpty(deviceName)) {
			Criteria deviceNameCriteria = Criteria.where(DEVICE_UUID).is(
					deviceName);
			list.add(deviceNameCriteria);
		}
	}

	/**
	 * Adds an exact, case-sensitive userName match, only when a name is given.
	 */
	private void addUserNameCriteria(int cloudId, String userName,
			List<Criteria> list) {
		{
			if (!StringUtils.isEmpty(userName)) {
				logger.debug(" NEWQUERY to avoid in query ...................");

				if (!StringUtils.isEmpty(userName)) {
					Criteria userNameCriteria = Criteria.where(USER_NAME).is(
							userName);
					list.add(userNameCriteria);
					logger.debug(" NEWQUERY to avoid in query userName..................."
							+ userName);
				}
				logger.debug(" end of NEWQUERY to avoid in query  for backupbatch...................");
			}
		}
	}

	/**
	 * Oldest BACKUP batch of any status by batchStartTimestamp, so a failed or running first batch
	 * can be returned.
	 */
	private BackupBatch getFirstBackupWithoutTemplate(int cloudId,
			String userName, String deviceName, MongoTemplate mongoTemplate) {
		Criteria criteria = new Criteria();
		Criteria jobTypeCriteria = Criteria.where(JOB_TYPE).is(BACK_UP);
		List<Criteria> list = new ArrayList<>();
		addUserNameCriteria(cloudId, userName, list);
		addDeviceNameCriteria(cloudId, deviceName, list);
		list.add(jobTypeCriteria);
		criteria.andOperator(list.toArray(new Criteria[list.size()]));

		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC, BATCH_START_TIME_STAMP));
		query.limit(1);
		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	/**
	 * Newest BACKUP batch of any status, so it can be one still running or one that failed. The
	 * user and device filters are built inline, with the same empty-value rules as the helpers.
	 */
	private BackupBatch getLastBackupOnlyWithoutTemplate(int cloudId,
			String userName, String deviceUUID, MongoTemplate mongoTemplate) {
		Criteria criteria = new Criteria();
		Criteria jobTypeCriteria = Criteria.where(JOB_TYPE).is(BACK_UP);
		List<Criteria> list = new ArrayList<>();
		if (!StringUtils.isEmpty(userName)) {
			Criteria userNameCriteria = Criteria.where(USER_NAME).is(userName);

			list.add(userNameCriteria);
			logger.debug(" user from controller..................."
					+ userName);

		}
		if (!StringUtils.isEmpty(deviceUUID)) {
			Criteria deviceUUIDCriteria = Criteria.where(DEVICE_UUID).is(
					deviceUUID);
			list.add(deviceUUIDCriteria);
			logger.debug("device from controller...");
		}
		list.add(jobTypeCriteria);
		criteria.andOperator(list.toArray(new Criteria[list.size()]));

		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, BATCH_START_TIME_STAMP));
		query.limit(1);
		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	/**
	 * Groups the user's COMPLETED batches on this device by jobType and counts them. Slot 0
	 * receives the RESTORE count and slot 1 the BACKUP count, each as a Long, and a slot stays
	 * null when that type has no completed batches. For example, groups {_id: BACKUP, count: 4}
	 * and {_id: RESTORE, count: 1} give [1, 4].
	 */
	@Override
	public Object[] getCountForJobType(int cloudId, String deviceUUID,
			String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Object[] arr = new Object[2];
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).is(userName),
				Criteria.where(DEVICE_UUID).is(deviceUUID),
				Criteria.where(STATUS).is(COMPLETED));
		TypedAggregation<BackupBatch> aggregation = Aggregation.newAggregation(
				BackupBatch.class, Aggregation.match(criteria), Aggregation
						.group(JOB_TYPE).count().as(COUNT), Aggregation
						.project(COUNT, JOB_TYPE));
		AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(
				aggregation, BasicDBObject.class);

		List<BasicDBObject> stateStatsList = result.getMappedResults();

		for (BasicDBObject dbObject : stateStatsList) {

			// After $group the jobType value sits in _id, which is why the code reads "_id" rather
			// than jobType.
			String jobType = (String) (dbObject).get("_id");
			if (jobType.equalsIgnoreCase(RESTORE)) {
				arr[0] = Long.valueOf((dbObject.get(COUNT).toString()));
			}

			if (jobType.equalsIgnoreCase(BACK_UP)) {
				arr[1] = Long.valueOf((dbObject.get(COUNT).toString()));
			}

		}
		return arr;
	}

	/**
	 * Returns the policies assigned to this component's name, sorted by ascending _id so repeated
	 * calls see the same order.
	 */
	@Override
	public List<OfficeBackupPolicy> getPolicyForBluKrypt(int cloudId) {
		logger.debug("......component name ,....."
				+ PCHelperConstant.getComponentName());
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("msAppBluKrypt").is(
				PCHelperConstant.getComponentName()));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC, "_id"));
		List<OfficeBackupPolicy> list = mongoTemplate.find(query,
				OfficeBackupPolicy.class);

		return list;
	}

	/**
	 * Sets the status and stamps batchEndTimestamp. Because of the findOne first, an unknown id
	 * writes nothing.
	 */
	@Override
	public void updateBackBatch(int cloudId, ObjectId backupBatchId,
			String status) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(backupBatchId);
		Query query = new Query(criteria);
		BackupBatch backupBatch = mongoTemplate.findOne(query,
				BackupBatch.class);
		if (backupBatch != null) {
			Update update = new Update();
			update.set(STATUS, status);
			update.set(BATCH_END_TIME_STAMP, System.currentTimeMillis());
			mongoTemplate.updateFirst(query, update, BackupBatch.class);
		}
	}

	/**
	 * Like the status-only overload, but also stores errorCode as a string, so 5 becomes "5".
	 */
	@Override
	public void updateBackBatch(int cloudId, ObjectId backupBatchId,
			String status, int errorCode) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(backupBatchId);
		Query query = new Query(criteria);
		BackupBatch backupBatch = mongoTemplate.findOne(query,
				BackupBatch.class);
		if (backupBatch != null) {
			Update update = new Update();
			update.set(STATUS, status);
			update.set("errorCode", "" + errorCode);
			update.set(BATCH_END_TIME_STAMP, System.currentTimeMillis());
			mongoTemplate.updateFirst(query, update, BackupBatch.class);
		}
	}

	/**
	 * Same filter and 500-row cap as getFailedFiles, but read from the SYNC_FAILED_FILES
	 * collection.
	 */
	@Override
	public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String userName) {
		Query query;
		if (!StringUtils.isEmpty(userName)) {
			Criteria criteria = new Criteria();
			criteria.andOperator(
					Criteria.where(USER_NAME).regex(exactMatchRegex(userName), "i"),
					Criteria.where("gatewayName").is(
							PCHelperConstant.getComponentName()));
			query = new Query(criteria).limit(500);
		} else {
			query = new Query().limit(500);
		}
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return paracloudMongoTemplate.find(query, FailedFileInfo.class,
				"SYNC_FAILED_FILES");
	}

	/**
	 * The id must be a valid ObjectId string; at most one record is removed from
	 * SYNC_FAILED_FILES.
	 */
	@Override
	public void deleteSyncFailedFile(int cloudId, String fileInfoId) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(new ObjectId(fileInfoId)));
		Query query = new Query(criteria);
		paracloudMongoTemplate.findAndRemove(query, FailedFileInfo.class,
				"SYNC_FAILED_FILES");
	}

	/**
	 * Distinct userName values of SYNC_FAILED_FILES, read through the driver collection.
	 */
	@Override
	public List<String> getUnMappedSyncUsersForOneDrive(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		DistinctIterable<String> distStr = mongoTemplate.getCollection(
				"SYNC_FAILED_FILES").distinct(USER_NAME, String.class);

		List<String> list = IteratorUtils.toList(distStr.iterator());
		return list;
	}

	/**
	 * Routes the audit by who performed the action. Names in the cached super-admin set, compared
	 * case-insensitively, go to mongoAuditOps as SuperAdminAuditHistory; everyone else goes to the
	 * cloud's template. Once the map holds names it is not reloaded here, so super admins added
	 * afterwards are routed as ordinary users.
	 */
	@Override
	public void saveAudit(int cloudId, AuditHistory audit) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		boolean isSuperAdmin = false;
		// When there are no super admins, initialiseMap stores nothing, the map stays empty, and
		// the database is queried again on every audit.
		if (superAdminMap == null || superAdminMap.isEmpty()) {
			initialiseMap(cloudId);
		}

		Set<String> superAdminNames = superAdminMap.get("superAdminMap");
		if (!CollectionUtils.isEmpty(superAdminNames)) {
			for (String superAdminName : superAdminNames) {
				if (superAdminName.equalsIgnoreCase(audit
						.getActionByUserName())) {
					isSuperAdmin = true;
					break;
				}
			}
		}

		if (isSuperAdmin) {
			SuperAdminAuditHistory superAdminAudit = new SuperAdminAuditHistory();
			// BeanUtils.copyProperties copies every property with a matching name and type from
			// the audit onto the super-admin record before it is saved.
			BeanUtils.copyProperties(audit, superAdminAudit);
			mongoAuditOps.save(superAdminAudit);
		} else {
			mongoTemplate.save(audit);
		}
	}

	/**
	 * Creates the map on first use and stores the current super-admin names under the key
	 * "superAdminMap". An empty result leaves any earlier entry untouched.
	 */
	private synchronized void initialiseMap(int cloudId) {
		logger.debug("INITIALIZE cloud map............");
		if (superAdminMap == null) {
			superAdminMap = new HashMap<String, Set<String>>();
		}

		Set<String> superAdminNames = getAllSuperAdmins(cloudId);
		if (superAdminNames != null && !superAdminNames.isEmpty()) {
			if (!CollectionUtils.isEmpty(superAdminNames)) {
				superAdminMap.put("superAdminMap", superAdminNames);
				logger.debug("INITIALIZE superAdminNames ............"
						+ superAdminNames);
			}
		}
	}

	/**
	 * Non-deleted users whose superAdmin flag is true, collected by user name. The result is an
	 * empty set, never null, when there are none.
	 */
	public Set<String> getAllSuperAdmins(int cloudId) {
		Set<String> superAdminNames = new HashSet<String>();

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("superAdmin").is(true),
				criteria.orOperator(Criteria.where("deleted").is(false),
						Criteria.where("deleted").exists(false)));
		Query query = new Query(criteria);
		List<User> superAdmins = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId).find(query, User.class);
		if (!CollectionUtils.isEmpty(superAdmins)) {
			for (User user : superAdmins) {
				superAdminNames.add(user.getUserName());
			}
		}

		return superAdminNames;
	}

	public MongoOperations getMongoAuditOps() {
		return mongoAuditOps;
	}

	public void setMongoAuditOps(MongoOperations mongoAuditOps) {
		this.mongoAuditOps = mongoAuditOps;
	}

	/**
	 * Stamps this component's gateway name before saving, which is the field getSyncFailedFiles
	 * filters on when it is given a user.
	 */
	@Override
	public void saveSyncFailedFile(int cloudId, FailedFileInfo failedFileInfo) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		failedFileInfo.setGatewayName(PCHelperConstant.getComponentName());
		paracloudMongoTemplate.save(failedFileInfo, "SYNC_FAILED_FILES");
	}

	/**
	 * Reads distinct userName values from the backup black-list collection through
	 * blukrypytMongoTemplate, so the collection comes from that template's database rather than
	 * the cloud's. The derived name is upper-cased: cloud "My.Cloud" gives
	 * BLACK_LIST_MY_CLOUD_BKP.
	 */
	@Override
	public List<String> getAllUniqueBlackListUsersFromLocal(int cloudId,
			String cloudName) {
		String blackListCollectionName = getBlackListCollectionName(true,
				cloudName);
		blackListCollectionName = blackListCollectionName.toUpperCase();
		logger.debug("...collection tem... " + blackListCollectionName);
		DistinctIterable<String> distStr = blukrypytMongoTemplate
				.getCollection(blackListCollectionName).distinct(USER_NAME,
						String.class);
		List<String> userNames = new ArrayList<>();
		if (distStr != null) {
			userNames = IteratorUtils.toList(distStr.iterator());
		}
		logger.debug(distStr + "..... " + userNames.size());
		return userNames;
	}
	/**
	 * Turns '.', '@' and spaces into '_' and drops '/', so "a.b@c d/e" becomes "a_b_c_de". replace
	 * handles the dot literally; replaceAll takes a regex, but a space and a slash have no special
	 * meaning there.
	 */
	private static String getConvertDBCharacters(String dbName) {

		String convertedValue = dbName.replace(".", "_");
		convertedValue = convertedValue.replace("@", "_");
		convertedValue = convertedValue.replaceAll(" ", "_");
		convertedValue = convertedValue.replaceAll("/", "");
		return convertedValue;
	}

	/**
	 * Lower-cases the cloud name and appends _bkp or _sync before the character mapping;
	 * cloudNameparam must not be null.
	 */
	private String getBlackListCollectionName(boolean isBackup,
			String cloudNameparam) {
		String cloudName = cloudNameparam.toLowerCase();
		String collectionName;
		if (isBackup) {
			collectionName = "BLACK_LIST_" + cloudName + "_bkp";
		}

		else {
			collectionName = "BLACK_LIST_" + cloudName + "_sync";
		}
		collectionName = getConvertDBCharacters(collectionName);
		return collectionName;
	}

	/**
	 * Every event-hub entry whose target device is deviceUUID, with no limit.
	 */
	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId,
			String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria
				.where(ACTION_TO_DEVICEUUID).is(deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, EventHub.class);

	}

	/**
	 * Matches OfficeBackupPolicy on policyName alone; getSpBackupPolicy runs the same query.
	 */
	@Override
	public OfficeBackupPolicy getODBBackupPolicy(int cloudId,
			String odbPolicyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(odbPolicyName));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate
				.findOne(new Query(criteria), OfficeBackupPolicy.class);
	}

	/**
	 * The device's mail batch in STARTED status, or null. If several are STARTED, the first found
	 * is returned.
	 */
	@Override
	public MailBackupBatch getMailBackupBatch(int cloudId, String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(
				Criteria.where(DEVICE_UUID).is(deviceUUID),
				Criteria.where(STATUS).is(STATUS_STARTED));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(new Query(criteria), MailBackupBatch.class);
	}

	/**
	 * The event is saved before the batch, in two separate writes.
	 */
	@Override
	public void saveMailBackupBatch(int cloudId, MailBackupBatch backupBatch,
			EventHub eventHub) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(eventHub);
		mongoTemplate.save(backupBatch);
	}

	/**
	 * All mail batches whose officePolicyName matches, unsorted.
	 */
	@Override
	public List<MailBackupBatch> getMailBatchList(int cloudId, String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("officePolicyName")
				.is(policyName));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate
				.find(new Query(criteria), MailBackupBatch.class);
	}

	/**
	 * mailBackupBatchId is stored as a string, so batchId is compared as a string.
	 */
	@Override
	public List<MailRestoreFileInfo> getMailRestoreFileInfoFromListForBatchId(
			int cloudId, String batchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("mailBackupBatchId")
				.is(batchId));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(new Query(criteria),
				MailRestoreFileInfo.class);
	}

	/**
	 * Removes at most one MailBackupBatch, matched by its id.
	 */
	@Override
	public void deleteMailRestoreBatch(int cloudId, ObjectId batchId,
			String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(batchId));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAndRemove(new Query(criteria),
				MailBackupBatch.class);
	}

	/**
	 * The batch id is stored as a string on the file info, so the ObjectId goes through toString
	 * before matching; at most one item is removed.
	 */
	@Override
	public void removeMailRestoreItem(int cloudId, ObjectId mailBackupBatchId,
			String backupId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(
				Criteria.where("backupId").is(backupId),
				Criteria.where("mailBackupBatchId").is(
						mailBackupBatchId.toString()));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAndRemove(new Query(criteria),
				MailRestoreFileInfo.class);
	}

	/**
	 * Removes every event-hub entry for the device whose action is the fixed value
	 * RESTORE_CREATED, then logs how many were deleted.
	 */
	@Override
	public void deleteEventHubRestoreForDeviceUUID(int cloudId,
			String deviceUUID, String action) {
		Criteria criteria = new Criteria();
		criteria.andOperator(
				Criteria.where(ACTION_TO_DEVICEUUID).is(deviceUUID),
				Criteria.where(ACTION).is("RESTORE_CREATED"));

		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		DeleteResult deleteResult = mongoTemplate.remove(query, EventHub.class);
		logger.debug("...removed eventhub.... " + action + "....." + deviceUUID
				+ "......" + deleteResult.getDeletedCount());
	}

	@Override
	public void saveRestoreFileInfo(int cloudId,
			MailRestoreFileInfo mailRestoreFileInfo) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(mailRestoreFileInfo);
	}

	@Override
	public void saveRestoreHistory(int cloudId, RestoreHistory restoreHistoy) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(restoreHistoy);
	}

	@Override
	public RestoreHistory getRestoreHistoryById(int cloudId, ObjectId batchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(batchId));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(new Query(criteria),
				RestoreHistory.class);
	}

	/**
	 * Besides the event, creates a fresh RestoreProgressEvents for the target device and the
	 * requesting user. The progress-update methods find that row by deviceUUID and userName and do
	 * not upsert, so their writes have an effect only after this row exists.
	 */
	@Override
	public void saveRestoreEvents(int cloudId, RestoreEvents restoreEvents) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(restoreEvents);

		RestoreProgressEvents restoreProgressEvents= new RestoreProgressEvents();
		restoreProgressEvents.setDeviceUUID(restoreEvents.getActionOnDeviceUUID());
		restoreProgressEvents.setUserName(restoreEvents.getActionBy());
		mongoTemplate.save(restoreProgressEvents);
		
		
	}

	/**
	 * Matches destinationDeviceUUID, and also destinationPath when a folder is given; with an
	 * empty folder, any event for the device can be returned.
	 */
	@Override
	public RestoreEvents getRestoreEventsByDestUUIDAndFolder(int cloudId,
			String deviceUUID, String destinationFolder) {
		Criteria criteria = new Criteria();
		if (!StringUtils.isEmpty(destinationFolder)) {
			criteria.andOperator(Criteria.where(
					"destinationDeviceUUID").is(deviceUUID),
					Criteria.where("destinationPath")
							.is(destinationFolder));
		} else {
			criteria.andOperator(Criteria.where(
					"destinationDeviceUUID")
					.is(deviceUUID));
		}
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, RestoreEvents.class);
	}

	/**
	 * Same shape as the destination lookup, but keyed on actionOnDeviceUUID instead of
	 * destinationDeviceUUID.
	 */
	@Override
	public RestoreEvents getRestoreEventsByDestUUIDForPst(int cloudId,
			String deviceUUID, String destinationFolder) {
		Criteria criteria = new Criteria();
		if (!StringUtils.isEmpty(destinationFolder)) {
			criteria.andOperator(Criteria.where("actionOnDeviceUUID").is(
					deviceUUID),
					Criteria.where("destinationPath")
							.is(destinationFolder));
		} else {
			criteria.andOperator(Criteria.where(
					"actionOnDeviceUUID")
					.is(deviceUUID));
		}
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, RestoreEvents.class);
	}

	/**
	 * findAndRemove deletes at most one event even if several share the destination device.
	 */
	@Override
	public void deleteRestoreEventsByDestUUID(int cloudId, String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(
				"destinationDeviceUUID").is(deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAndRemove(query, RestoreEvents.class);
	}

	/**
	 * True when an event exists with the same target user, target device and action. A null field
	 * on the argument matches stored documents where that field is null or missing, as MongoDB
	 * equality on null does.
	 */
	@Override
	public boolean checkActionIsPresent(int cloudId, EventHub eventHub) {
		Criteria criteria = new Criteria();
		criteria.andOperator(
				Criteria.where(ACTION_TO_USER_NAME).is(
						eventHub.getActionToUserName()),
				Criteria.where(ACTION_TO_DEVICEUUID).is(
						eventHub.getActionToDeviceUUID()),
				Criteria.where(ACTION).is(eventHub.getAction()));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return Optional.ofNullable(mongoTemplate.findOne(query, EventHub.class))
				.isPresent();
	}

	@Override
	public void saveAction(int cloudId, EventHub eventHub) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(eventHub);
	}

	@Override
	public List<RestoreEvents> getRestoreEventsList(int cloudId,
			String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("officePolicyName")
				.is(policyName));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(new Query(criteria),
				RestoreEvents.class);
	}

	@Override
	public List<OfficeRestoreFileInfo> getOfficeRestoreFileInfoFromListForBatchId(
			int cloudId, String batchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("restoreEventId")
				.is(batchId));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(new Query(criteria),
				OfficeRestoreFileInfo.class);
	}

	@Override
	public void removeOfficeRestoreDriveItem(int cloudId,
			ObjectId restoreDriveItemId) {
		Query query = new Query(
				Criteria.where("id").is(restoreDriveItemId));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAndRemove(query, OfficeRestoreFileInfo.class);
	}

	/**
	 * Removes at most one restore event whose destinationDeviceUUID matches.
	 */
	@Override
	public void deleteRestoreEventForDeviceUUID(int cloudId, String deviceUUID,
			String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("destinationDeviceUUID").is(
				deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAndRemove(query, RestoreEvents.class);

	}

	/**
	 * Finds the image by backupId, then rewrites ewsId and odItemId on every image in
	 * destCollection that shares the old pair, so all versions of the item move to the new ids
	 * together. For example, three versions with ewsId A and odItemId X all become ewsId B and
	 * odItemId Y. An unknown backupId changes nothing.
	 */
	@Override
	public void updateEwsId(int cloudId, String backupId, String ewsId,
			String odItemId, String destCollection) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(backupId);
		Query query = new Query(criteria);
		BackUpImage imageById = mongoTemplate.findOne(query, BackUpImage.class,
				destCollection);
		if (imageById != null) {
			criteria = new Criteria();
			criteria.andOperator(
					Criteria.where("ewsId").is(imageById.getEwsId()),
					Criteria.where("odItemId").is(
							imageById.getOdItemId()));
			query = new Query(criteria);
			// The old pair is read from the first image before any update, so the writes in the
			// loop cannot change which documents were selected.
			List<BackUpImage> bkpImages = mongoTemplate.find(query,
					BackUpImage.class, destCollection);
			if (!CollectionUtils.isEmpty(bkpImages)) {
				for (BackUpImage backUpImage : bkpImages) {
					if (backUpImage == null) {
						continue;
					}
					logger.debug("...iterating id for update....."
							+ backUpImage.getId().toString());
					// Each image is updated by its own id rather than with one updateMulti on the
					// old pair.
					Update update = new Update();
					update.set("ewsId", ewsId);
					update.set("odItemId", odItemId);
					criteria = Criteria.where("id").is(backUpImage.getId());
					query = new Query(criteria);
					mongoTemplate.updateFirst(query, update, BackUpImage.class,
							destCollection);
				}
			}

		}
	}

	/**
	 * Progress row keyed by both the device and the user who started the restore.
	 */
	@Override
	public RestoreProgressEvents getRestoreProgresByDeviceUUID(int cloudId,
			String deviceUUID, String actionBy) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(
				deviceUUID),Criteria.where("userName").is(
						actionBy));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate
				.findOne(query, RestoreProgressEvents.class);
	}

	@Override
	public void saveRestoreProgressForDevice(int cloudId,
			RestoreProgressEvents restoreProgressEvents) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(restoreProgressEvents);
	}

	/**
	 * Counts file-info rows for the device whose filePath equals the path exactly;
	 * updateCurrentRestoreProgressPath uses it to size the current folder.
	 */
	public long getCountOfFileForPath(int cloudId, String deviceUUID,
			String filePath) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(
				deviceUUID),Criteria.where("filePath").is(
						filePath));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		
		return mongoTemplate.count(new Query(criteria), OfficeRestoreFileInfo.class);
	}
	
	
	/**
	 * Overwrites, rather than increments, restoredFiles, size, currentFolderPath and
	 * restoredFilesForFolder on the progress row for this device and user. updateFirst does not
	 * upsert, so nothing is written when the row is missing.
	 */
	@Override
	public void updateRestoreProgress(int cloudId, int restoredFiles,
			int restoredSize,long currentFolderRestoredFiles, String currentRestorePath,
			String deviceUUID, String subject, String actionBy) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(
				deviceUUID),Criteria.where("userName").is(
						actionBy));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findOne(query, RestoreProgressEvents.class);
		
		Update update = new Update();
		update.set("restoredFiles", restoredFiles);
		update.set("size",restoredSize);
		update.set("currentFolderPath", currentRestorePath);
		update.set("restoredFilesForFolder", currentFolderRestoredFiles);
		
		// Only a non-empty subject is written, so an empty one keeps the previously stored
		// subject.
		if(StringUtils.isNotEmpty(subject))
		update.set("subject", subject);

		mongoTemplate.updateFirst(query, update, RestoreProgressEvents.class);
	}
	
	
	
	/**
	 * Writes the rapid-restore status, file count and current file, then deletes the progress row
	 * if no restore event still acts on the device, so the update made after the event is gone
	 * also clears the progress.
	 */
	@Override
	public void updateRapidRestoreProgress(int cloudId,
			String deviceUUID, String actionBy, String currentRestoreFile ,long rapidRestoredFiles, String rapidRestoreStatus) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(
				deviceUUID),Criteria.where("userName").is(
						actionBy));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findOne(query, RestoreProgressEvents.class);
		
		Update update = new Update();
		update.set("rapidRestoreStatus", rapidRestoreStatus);
		update.set("noOfRapidRestoredFiles",rapidRestoredFiles);
		update.set("currentRapidRestoreFile", currentRestoreFile);

		mongoTemplate.updateFirst(query, update, RestoreProgressEvents.class);
		RestoreEvents events=getRestoreEventByUUID(cloudId,deviceUUID);
		if(events ==null){
			mongoTemplate.remove(query, RestoreProgressEvents.class);
		}
	}

	/**
	 * Removes one progress row for the device, whichever user it belongs to.
	 */
	@Override
	public void removeRestoreProgress(int cloudId,String deviceUUID){
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(
				deviceUUID));
		Query query = new Query(criteria);
		paracloudMongoTemplate.findAndRemove(query, RestoreProgressEvents.class);
	}

	@Override
	public RestoreProgressEvents getRestoreEventProgressByUUID(int cloudId,
			String deviceUUID,String loginUserName) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(
				"deviceUUID").is(deviceUUID),Criteria.where("userName").is(loginUserName));
		Query query = new Query(criteria);
		return paracloudMongoTemplate.findOne(query,
				RestoreProgressEvents.class);
	}

	/**
	 * On a folder change, points the progress at the new folder and resets the per-folder restored
	 * count. Matching is by deviceUUID alone, so when several users' rows exist for the device,
	 * the first one is updated.
	 */
	@Override
	public void updateCurrentRestoreProgressPath(int cloudId,
			long currentFolderRestoredFiles, String currentRestorePath,
			String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(
				deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findOne(query, RestoreProgressEvents.class);
		
		Update update = new Update();
		update.set("currentFolderPath", currentRestorePath);
		//On change of folder sending the restored files for the folder as 0 for each folder
		update.set("restoredFilesForFolder", 0);

		// totalNoOfRestoreFilesForFolder receives the number of file rows for the new path, which
		// is 0 when the folder has none.
		long count = getCountOfFileForPath(cloudId, deviceUUID, currentRestorePath);
		if(count > 0)
		update.set("totalNoOfRestoreFilesForFolder",count);
	        else
	        update.set("totalNoOfRestoreFilesForFolder",count);
		mongoTemplate.updateFirst(query, update, RestoreProgressEvents.class);
	}

	/**
	 * Keyed on actionOnDeviceUUID; updateRapidRestoreProgress uses a null result to decide when to
	 * drop the progress row.
	 */
	@Override
	public RestoreEvents getRestoreEventByUUID(int cloudId, String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("actionOnDeviceUUID").is(
				deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, RestoreEvents.class);
	}
		
	/**
	 * Applies one call's deltas to the newest attempt for the batch, using the same "done/total"
	 * arithmetic as the batch but with the total taken from the attempt's own totalNoOfFiles, and
	 * with no cap. For example, an attempt at "0/50" with no size, called with 5 and 200, becomes
	 * "5/50" and "200".
	 */
	private void updateBackupAttempt(int cloudId,String batchId, int uploadedFiles, long totalSize){
		logger.debug("...Inside updateing attempt info..."+batchId+"....uploadedFiles..."+uploadedFiles+
				".....totalSize...."+totalSize);
		BackupAttempt lastBackupAttemptById = getLastBackupAttemptById(cloudId, batchId);
		String currentUploadedFilesStatus = "";
		if (lastBackupAttemptById != null) {
			logger.debug("..........lastBackupAttemptById.........."+
					lastBackupAttemptById.toString());
			if (StringUtils.isEmpty(lastBackupAttemptById.getUploadedFiles())) {
				currentUploadedFilesStatus = uploadedFiles + "/"
						+ lastBackupAttemptById.getTotalNoOfFiles();
			} else {
				// If the stored count does not parse, the error is logged and uploadedFiles is
				// written as an empty string.
				String[] parts = lastBackupAttemptById.getUploadedFiles().split("/");
				try {
					Integer prevBkpFiles = Integer.parseInt(parts[0]);
					int updatedUploadedFiles = 0;
					if (prevBkpFiles != null) {
						updatedUploadedFiles = uploadedFiles + prevBkpFiles;
					}
					currentUploadedFilesStatus = updatedUploadedFiles + "/"
							+ lastBackupAttemptById.getTotalNoOfFiles();
				} catch (Exception e) {
					logger.trace("Exception  :" + e);
					logger.error("Exception  :" + e.getMessage());
				}
			}
			Long batchTotalSize = 0l;
			if (!(StringUtils.isEmpty(lastBackupAttemptById.getUploadedSize()))) {
				// A non-numeric uploadedSize throws NumberFormatException here, which is not
				// caught and skips the attempt update.
				batchTotalSize = Long.valueOf(lastBackupAttemptById.getUploadedSize());
			}
			long updatedTotalSize = 0;
			if (batchTotalSize != null) {
				updatedTotalSize = batchTotalSize + totalSize;
			}		
			logger.debug("..........lastBackupAttemptById.size........."+
			batchTotalSize);
			logger.debug("..........lastBackupAttemptById... ......."+
			totalSize);
			
			logger.debug("..........updatedTotalSize... ......."+
			updatedTotalSize);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			// The update targets the attempt's own id, so only the newest attempt changes even
			// when older attempts share the batchId.
			Criteria criteria = Criteria.where("id").is(lastBackupAttemptById.getId());
			Query query = new Query(criteria);
			Update update = new Update();
			update.set("uploadedSize", Long.toString(updatedTotalSize));
			update.set("uploadedFiles", currentUploadedFilesStatus);
			update.set(BATCH_END_TIME_STAMP, System.currentTimeMillis());

			mongoTemplate.updateFirst(query, update, BackupAttempt.class);			
		}		
	}

	/**
	 * Newest attempt for the batch by descending id, or null; batchId is the batch's id in string
	 * form.
	 */
	@Override
	public BackupAttempt getLastBackupAttemptById(int cloudId,String batchId) {
		Criteria batchIdCriteria = Criteria.where("batchId").is(batchId);
		Query query = new Query(batchIdCriteria);
		query.with(new Sort(Sort.Direction.DESC, "id"));
		query.limit(1);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		return mongoTemplate.findOne(query, BackupAttempt.class);		
	}
	
	/**
	 * Up to two newest attempts, newest first; the list holds fewer entries when fewer attempts
	 * exist.
	 */
	@Override
	public List<BackupAttempt> getLastTwoBackupAttemptById(int cloudId, String batchId) {
		Criteria batchIdCriteria = Criteria.where("batchId").is(batchId);
		Query query = new Query(batchIdCriteria);
		query.with(new Sort(Sort.Direction.DESC, "id"));
		query.limit(2);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, BackupAttempt.class);
	}

	/**
	 * Collects every version of a file, matched exactly on device, path and name, from each backup
	 * collection of the device. Each collection's rows come newest lastServerModifiedTime first,
	 * and the second collection's rows are appended after the first's, so the combined list is not
	 * sorted as a whole.
	 */
	@Override
	public List<BackUpImage> getVersions(int cloudId, String cloudName,
			String fileName, String devicePath, Device device) {
		String deviceUUID = device.getDeviceUUID();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		// Reads may go to a secondary, so a version saved moments ago might be missing from the
		// list.
		mongoTemplate
				.setReadPreference(ReadPreference.secondaryPreferred());
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
				Criteria.where(DEVICE_PATH).is(devicePath),
				Criteria.where(FILE_NAME).is(fileName));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
		List<BackUpImage> backUpImages = new ArrayList<>();
		// Built by getBackupCollectionList, which follows the same rule as
		// getCollectionsForBkpQuery: the device collection first, then BACKUP when configured.
		List<String> bkpCollectionList = getBackupCollectionList(device);
		for(String dest : bkpCollectionList) {
			List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class, dest);
			if(!CollectionUtils.isEmpty(list)) {
				backUpImages.addAll(list);
			}
		}
	
		return backUpImages;

	}
	
	private List<String> getBackupCollectionList(Device device) {
		List<String> bkpCollectionList = new ArrayList<>();
		if (StringUtils.isNotEmpty(device.getDestCollection())) {
			bkpCollectionList.add(device.getDestCollection());
		}
		if (PCHelperConstant.isBackupCollectionQueryRequired()) {
			bkpCollectionList.add("BACKUP");
		}
		return bkpCollectionList;
	}

	/**
	 * Newest RESTORE batch for the device, ordered by batchEndTimestamp rather than by start time.
	 */
	@Override
	public BackupBatch getLastRestoreBatch(int cloudId, String actionToDeviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(actionToDeviceUUID),Criteria.where(JOB_TYPE).is(RESTORE));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC,BATCH_END_TIME_STAMP));
		query.limit(1);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);

		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	/**
	 * Stamps lastModifiedTimestamp as a millisecond string before saving, and returns the same
	 * object, which carries the id that save assigns to a new user.
	 */
	@Override
	public User saveUser(int cloudId, User user) {
		user.setLastModifiedTimestamp(Long.toString(System.currentTimeMillis()));
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).save(user);
		return user;
	}

	/**
	 * Matches on userNameLowerCase, so the name is lower-cased first and "User.One" finds
	 * "user.one". It clears backupTargetErrorCode, sets backupTargetAssigned, and stores
	 * lastModifiedTimestamp as a number, whereas saveUser stores it as a string.
	 */
	@Override
	public void updateBkpTargetStatus(int cloudId, String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where(USER_NAME_LOWER_CASE).is(userName.toLowerCase());
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("backupTargetErrorCode", 0);
		update.set("backupTargetAssigned", true);
		update.set("lastModifiedTimestamp", System.currentTimeMillis());
		mongoTemplate.updateFirst(query, update, User.class);			
		
	}

	/**
	 * If a progress row already exists for the device, only the three total fields are refreshed
	 * and the running counters are kept. Otherwise the passed object is saved whole.
	 */
	@Override
	public void saveOrUpdateRestoreForEndPoint(int cloudId,
			RestoreProgressEvents progressEvents) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("deviceUUID").is(progressEvents.getDeviceUUID());
		Query query = new Query(criteria);
		RestoreProgressEvents progressEventsFromDB = mongoTemplate.findOne(query, RestoreProgressEvents.class);
		if(progressEventsFromDB != null){
			Update update = new Update();
			update.set("totalsize", progressEvents.getTotalsize());
	     	update.set("totalNoOfFilesForRestore", progressEvents.getTotalNoOfFilesForRestore());
	     	update.set("totalNoOfRestoreFilesForFolder", progressEvents.getTotalNoOfRestoreFilesForFolder());
	     	logger.debug("...saving for updating....new ...."+progressEvents.toString());
			mongoTemplate.updateFirst(query, update, RestoreProgressEvents.class);	
		} else {
			logger.debug("...saving for first time........"+progressEvents.toString());
			mongoTemplate.save(progressEvents);
		}	
	}

	@Override
	public RestoreProgressEvents getProgressEvent(int cloudId,
			String deviceUUID) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("deviceUUID").is(deviceUUID);
		Query query = new Query(criteria);
		RestoreProgressEvents progressEvents = mongoTemplate.findOne(query, RestoreProgressEvents.class);
		return progressEvents;
	}

	@Override
	public RestoreEvents getRestoreEvents(int cloudId,String deviceUUID){
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("actionOnDeviceUUID").is(deviceUUID);
		Query query = new Query(criteria);
		RestoreEvents events = mongoTemplate.findOne(query, RestoreEvents.class);
		return events;
	}

	/**
	 * Hands restore events to a component. With interruptedRestoresFirst, it returns every STARTED
	 * event already owned by componentName when there are any. Otherwise it claims one QUEUE event
	 * by setting it STARTED under componentName, re-reads it, and returns it only if the re-read
	 * still shows this component as owner.
	 */
	@Override
	public List<RestoreEvents> getRestoreEventsForBlukrypt(int cloudId,
			String componentName, boolean interruptedRestoresFirst) throws Exception {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		List<RestoreEvents> startedRestoresForBlukrypt = new ArrayList<RestoreEvents>();
		List<RestoreEvents> newlyAddedRestoresForBlukrypt = new ArrayList<RestoreEvents>();
		RestoreEvents newlyAddedRestoreForBlukrypt = null;
		Criteria criteria = null;
		Query query = null;
		try {
			if (interruptedRestoresFirst) {
				criteria = new Criteria();
				criteria.andOperator(Criteria.where(STATUS).is(RestoreEvents.STATUS.STARTED.toString()),
						Criteria.where(COMPONENT_NAME).is(componentName));
				query = new Query(criteria);
				startedRestoresForBlukrypt = mongoTemplate.find(query, RestoreEvents.class);
				logger.debug(
						"process = assign restore for blukrypt, number of started restore for this blukrypt ={} are ={}",
						componentName, startedRestoresForBlukrypt.size());
				for (RestoreEvents startedRestoreForBlukrypt : startedRestoresForBlukrypt) {
					logger.debug(
							"process = assign restore for blukrypt, started restore for blukrypt for restore ={} whose status is ={}",
							startedRestoreForBlukrypt.getId(), startedRestoreForBlukrypt.getStatus());
				}
			}
			if (startedRestoresForBlukrypt.size() != 0) {
				return startedRestoresForBlukrypt;
			}

			else {
				// The claim is a read followed by an update matched on id alone. If two components
				// pick the same queued event, the later write wins, and the re-read tells each one
				// whether it kept the event.
				criteria = Criteria.where(STATUS).is(RestoreEvents.STATUS.QUEUE.toString());
				query = new Query(criteria);
				newlyAddedRestoreForBlukrypt = mongoTemplate.findOne(query, RestoreEvents.class);
				if (newlyAddedRestoreForBlukrypt != null) {

					// A blank destination device means a pst download
					if (StringUtils.isBlank(newlyAddedRestoreForBlukrypt.getDestinationDeviceUUID())) {
						logger.debug(
								"process = assign restore for blukrypt, the restore event is pst download, check if it is a main machine");
						// Such an event is claimed only when PCHelperConstant reports this machine
						// as the main one. Elsewhere an empty list is returned and the event stays
						// queued.
						if (!PCHelperConstant.isParacloud()) {
							logger.debug(
									"process = assign restore for blukrypt, the restore event is pst download, it is not a main machine hence exit");
							return new ArrayList<RestoreEvents>();
						} else {
							logger.debug(
									"process = assign restore for blukrypt, the restore event is pst download, it is a main machine hence continue");
						}
					}
					logger.debug(
							"process = assign restore for blukrypt, newly added restore found that can be added to this blukrypt={} to take is ={}",
							componentName, newlyAddedRestoreForBlukrypt.getId());
					criteria = Criteria.where("id").is(newlyAddedRestoreForBlukrypt.getId());
					query = new Query(criteria);
					Update update = new Update();
					update.set(STATUS, RestoreEvents.STATUS.STARTED.toString());
					update.set(COMPONENT_NAME, componentName);
					logger.debug(
							"process = assign restore for blukrypt, setting the found restore ={} to this blukrypt={} in data base",
							newlyAddedRestoreForBlukrypt.getId(), componentName);
					// The update changes only status and componentName; the event's other fields
					// are left as queued.
					mongoTemplate.updateFirst(query, update, RestoreEvents.class);
					RestoreEvents updatedRestoreEvent = this.getupdatedRestoreEventStatus(cloudId,
							newlyAddedRestoreForBlukrypt);
					// Both status and componentName must match after the write. If another
					// component overwrote the claim, the list comes back empty and the event is
					// left to that component.
					if (RestoreEvents.STATUS.STARTED.toString().equals(updatedRestoreEvent.getStatus()) && componentName.equals(updatedRestoreEvent.getComponentName())) {
						logger.debug(
								"process = assign restore for blukrypt, write successfull to data base for the found restore ={} to this blukrypt={} ",
								newlyAddedRestoreForBlukrypt.getId(), componentName);
						newlyAddedRestoresForBlukrypt.add(newlyAddedRestoreForBlukrypt);
					}
				} else {
					logger.debug(
							"process = assign restore for blukrypt, number of newly restore to be taken by this blukrypt ={} are not found",
							componentName);
				}
				return newlyAddedRestoresForBlukrypt;
			}
		} catch (MongoWriteException e) {
			// A MongoWriteException during the claim is logged, the event is re-read, and null is
			// returned rather than an empty list, so callers have to handle both results.
			if (newlyAddedRestoreForBlukrypt != null) {
				logger.error(
						"There is an error while changing the restore event of id={} status from ={} to ={} for component name ={}",
						newlyAddedRestoreForBlukrypt.getId(), newlyAddedRestoreForBlukrypt.getStatus(),
						newlyAddedRestoreForBlukrypt.getComponentName());
				getupdatedRestoreEventStatus(cloudId, newlyAddedRestoreForBlukrypt);
			}
			return null;
		}
	}

	/**
	 * Fresh read of the event by id; it is used after a claim to see which component really owns
	 * the event and in which status.
	 */
	@Override
	public RestoreEvents getupdatedRestoreEventStatus(int cloudId,
			RestoreEvents restoreForBlukrypt) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(restoreForBlukrypt.getId());
		Query query = new Query(criteria);
		RestoreEvents actualRestoreOfBlukrypt=mongoTemplate.findOne(query, RestoreEvents.class);
		logger.debug( "process = reading restore for blukrypt, the restore event with id={} with status ={} is taken by ={}", actualRestoreOfBlukrypt.getId(),actualRestoreOfBlukrypt.getStatus(),actualRestoreOfBlukrypt.getComponentName());
		return actualRestoreOfBlukrypt;
	}

	/**
	 * Stores the total as a decimal string, the form the progress methods parse back with
	 * parseInt.
	 */
	@Override
	public void updateTotalNoOFFiles(int cloudId, String batchId, long totalNoOfFiles) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		
		Criteria criteria  = Criteria.where("id").is(batchId);
		Query query = new Query(criteria);

		Update update = new Update();
		update.set("totalNoOfFiles", ""+totalNoOfFiles);
		
		mongoTemplate.updateFirst(query, update, BackupBatch.class);
	}

	/**
	 * Decrements totalNoOfFiles by one, so "12" becomes "11". Nothing changes when the batch is
	 * missing or its total is empty, and the total inside uploadedFiles keeps its old value.
	 */
	@Override
	public void updateBackupBatchTotalCount(int cloudId, String batchId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		
		Criteria criteria  = Criteria.where("id").is(batchId);
		Query query = new Query(criteria);
		BackupBatch backupBatch = mongoTemplate.findOne(query, BackupBatch.class);
		if(backupBatch != null){
		Update update = new Update();
		if( !StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())){
		long totalNoOfFiles = Long.parseLong(backupBatch.getTotalNoOfFiles());
		update.set("totalNoOfFiles", ""+(totalNoOfFiles -1));
		mongoTemplate.updateFirst(query, update, BackupBatch.class);
		}
		}
		
	}
	
	/**
	 * For a new attempt, the id logged after save is the one that save assigned.
	 */
	@Override
	public void saveBackupAttempt(int cloudId, BackupAttempt attempt) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(attempt);
		logger.debug("....attempt id...."+attempt.getId().toString());
	}
	
	/**
	 * Replaces uploadedFiles on the newest attempt for the batch with the given string as is. At
	 * least one attempt must exist, because its id is read without a null check.
	 */
	@Override
	public void updateBackupAttempt(int cloudId, String uploadedFiles,
			String batchId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria  = Criteria.where("batchId").is(batchId);
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, "id"));
		query.limit(1);
		BackupAttempt attempt = mongoTemplate.findOne(query, BackupAttempt.class);
		logger.debug("..desc order ..."+attempt.getId());
		criteria  = Criteria.where("id").is(attempt.getId());
		query = new Query(criteria);
		Update update = new Update();
		update.set("uploadedFiles", uploadedFiles);
		mongoTemplate.updateFirst(query, update, BackupAttempt.class);
		
	}

	/**
	 * Sets the attempt to INTERRUPTED. It keeps error code "1996" when that code is passed
	 * (compared ignoring case) and stores "909" for any other or empty code.
	 */
	@Override
	public void updateAttemptForRestart(int cloudId, ObjectId id,String errorCode) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria  = Criteria.where("id").is(id);
		Query query = new Query(criteria);
		Update update  = new Update();
		update.set(STATUS, "INTERRUPTED");
		if(!StringUtils.isEmpty(errorCode) && errorCode.equalsIgnoreCase("1996")){
			update.set("errorCode", "1996");	
		} else {
			update.set("errorCode", "909");
		}
		update.set(BATCH_END_TIME_STAMP, System.currentTimeMillis());
		logger.debug(id+"........attempt..."+errorCode);
		mongoTemplate.updateFirst(query, update, BackupAttempt.class);
		
	}
	
	/**
	 * Matched through userNameLowerCase, so the name is lower-cased first; only the first matching
	 * user is changed.
	 */
	@Override
	public void updateGDParentFolderId(int cloudId, String userName,
			String zallaviaFolderId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where(USER_NAME_LOWER_CASE).is(
				userName.toLowerCase());
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("gdParentFolderId", zallaviaFolderId);
		mongoTemplate.updateFirst(query, update, User.class);
	}

	/**
	 * updateMulti sets storageLimitMailSent on every overview row of the device, not just the
	 * first.
	 */
	@Override
	public void updateUserLimitMailSent(int cloudId, String deviceUUID,
			boolean mailSent) {
		logger.debug(".........updateUserLimitMailSent....."+deviceUUID+
				"...."+mailSent);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("storageLimitMailSent", mailSent);
		mongoTemplate.updateMulti(query, update,
				DeviceBackupOverView.class);
		
	}

	/**
	 * Returns the mapping whose blukrytName equals this component's name from PCHelperConstant.
	 */
	@Override
	public BluKryptStorageMapping getBluKryptStorageMapping(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("blukrytName").is(PCHelperConstant.getComponentName()));
		Query query = new Query(criteria);
		BluKryptStorageMapping storageMapping= mongoTemplate.findOne(query, BluKryptStorageMapping.class);
		return storageMapping;
	}

	/**
	 * Removes every mapping with the same name, then saves the new one, leaving a single mapping
	 * for that name.
	 */
	@Override
	public void saveBlukryptStorage(int cloudId, BluKryptStorageMapping bluKryptStorageMapping) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("blukrytName").is(
				bluKryptStorageMapping.getBlukrytName()));
		Query query = new Query(criteria);
		mongoTemplate.remove(query, BluKryptStorageMapping.class);
		mongoTemplate.save(bluKryptStorageMapping);		
	}

	/**
	 * First settings document in the cloud, or null; no filter is applied.
	 */
	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(new Query(), MSAppSetting.class);
	}

	/**
	 * Matches userName exactly, unlike the siteId and folder-id updates, which go through
	 * userNameLowerCase.
	 */
	@Override
	public void updateAzureProperties(int cloudId, String userName,
			String odbDriveid) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria  = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).is(userName));
		Query query = new Query(criteria);
		Update update =  new Update();
		update.set("odbDriveid", odbDriveid);
		mongoTemplate.updateFirst(query, update, User.class);
	}

	/**
	 * Builds the chunk lookup according to the dedup scope. USER and DISABLED also require the
	 * user name, and GLOBAL matches on md5 alone, with an empty dedupType counted as GLOBAL. Only
	 * the hashed CHUNK_DETAIL_n bucket for the md5 is searched. A dedupType matching none of the
	 * three leaves the criteria empty, so any row in that bucket can match.
	 */
	@Override
	public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String md5,
			String dedupType, String userName, boolean isUpload, boolean checkWithUserCaseSensitive) {
		if (!StringUtils.isEmpty(dedupType)
				&& dedupType.equalsIgnoreCase(DEDUP.DISABLED.toString())) {
			DEDUP.DISABLED.toString();
		}
		String dedupTypeVal;
		if (StringUtils.isEmpty(dedupType)) {
			dedupTypeVal = DEDUP.GLOBAL.toString();
		} else {
			dedupTypeVal = dedupType;
		}
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		Criteria criteria = new Criteria();
		// checkWithUserCaseSensitive set to true selects the case-insensitive literal regex; false
		// selects an exact, case-sensitive match.
		if (DEDUP.USER.toString().equalsIgnoreCase(dedupTypeVal) ||
			DEDUP.DISABLED.toString().equalsIgnoreCase(dedupTypeVal)) {
			if (checkWithUserCaseSensitive) {
				logger.debug(".................Inside new chunk query with userName case insensitive..........");
				criteria.andOperator(Criteria.where("md5").is(md5), Criteria
						.where("userName").regex(Pattern.compile(exactMatchRegex(userName), Pattern.CASE_INSENSITIVE)));
			} else {
				logger.debug(".................Inside old chunk query ..........");
				criteria.andOperator(Criteria.where("md5").is(md5), Criteria
						.where("userName").is(userName));
			}
		}
		// In the GLOBAL scope the user plays no part, so a chunk stored by any user can be reused.
		if (DEDUP.GLOBAL.toString().equalsIgnoreCase(dedupTypeVal)) {
			criteria.andOperator(Criteria.where("md5").is(md5));
		}

		Query query = new Query(criteria);
		long timeMillisec = System.currentTimeMillis();
		logger.debug("#####Before Getting chunk details for MD5###" + md5);
		List<String> queryTablesList = getChunkDetailCollections(md5);
		return getChunkDetailByFilteringDedupStrtTime(cloudId, md5,
				mongoTemplate, query, timeMillisec, queryTablesList, isUpload);

	}

	/**
	 * Gathers the matches from every listed bucket. For uploads with a non-zero dedup start time,
	 * it returns the first chunk created strictly after that time: with a start of 1000, a chunk
	 * from 900 is skipped and one from 1200 is taken. Restores, and a start time of 0, take the
	 * first match regardless of age. Returns null when nothing matches.
	 */
	private ChunkDetail getChunkDetailByFilteringDedupStrtTime(int cloudId,
			String md5, MongoTemplate mongoTemplate, Query query,
			long timeMillisec, List<String> queryTablesList ,boolean isUpload) {
		ChunkDetail chunkDetail = null;

		List<ChunkDetail> chunkDetailList = new ArrayList<>();
		for (String dest : queryTablesList) {
			List<ChunkDetail> chunkDetailByDB = mongoTemplate.find(query,
					ChunkDetail.class, dest);
			if (!CollectionUtils.isEmpty(chunkDetailByDB)) {
				chunkDetailList.addAll(chunkDetailByDB);
			}
		}
		// CloudSettings is read only when there is at least one match to filter.
		if (!CollectionUtils.isEmpty(chunkDetailList)) {
			CloudSettings cloudSettings = getCloudSettings(cloudId);
		// With isUpload set and every match older than the start time, the result is null even
		// though matching chunks exist.
		if (isUpload && cloudSettings != null && cloudSettings.getDedupStartTime()!= 0) {
			chunkDetail =chunkDetailList.stream().filter(detail -> detail.getChunkCreatedTime() > cloudSettings.getDedupStartTime())
			.findFirst().orElse(null);
		} else {
			chunkDetail = chunkDetailList.get(0); 
		}
		}
		long afterTimeMillisec = System.currentTimeMillis();
		logger.debug(chunkDetail + "... findone query MD5 for searching in chunk table is>>"
				+ md5 + "...." + (afterTimeMillisec - timeMillisec));		
		return chunkDetail;
	}

	public CloudSettings getCloudSettings(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		return mongoTemplate.findOne(new Query(criteria), CloudSettings.class);
	}

	/**
	 * The bucket is the absolute value of Arrays.hashCode(md5 bytes) modulo CHUNK_TOTAL_DB_COUNT.
	 * Taking the remainder first keeps it inside the count, and abs folds negative hashes: hash -7
	 * with 4 buckets gives -3, then bucket 3. The formula must match getChunkNewCollectionName so
	 * that reads look where writes went.
	 */
	private List<String> getChunkDetailCollections(String md5) {
		List<String> queryTablesList = new ArrayList<>();
		int hashCode = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(hashCode % CHUNK_TOTAL_DB_COUNT);
		queryTablesList.add("CHUNK_DETAIL_"+chunkDetailDest);
		return queryTablesList;
	}

	/**
	 * Sets refCount on the chunk with this id. The lookup tries the unsuffixed CHUNK_DETAIL
	 * collection first and otherwise uses the md5's bucket, making sure that bucket has its md5
	 * index first.
	 */
	@Override
	public void updateChunkDetail(int cloudId, ChunkDetail chunkDetail) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		String collectionName="";
		Query query = new Query(Criteria.where("id").is(chunkDetail.getId()));
		// The lookup in the unsuffixed collection runs only for a chunk that already has an id.
		if(chunkDetail.getId()!=null){
			ChunkDetail chunkDetailObj=mongoTemplate.findOne(query, ChunkDetail.class,
					CHUNK_DETAIL);
			if(chunkDetailObj!=null){
				collectionName =CHUNK_DETAIL;
			}
		}
		if(StringUtils.isEmpty(collectionName )){
			 collectionName = getChunkNewCollectionName(chunkDetail);
			 // MongoDB's createIndex does nothing when an identical index exists, so calling it on
			 // every update costs only a round trip.
			 createChunkIndex(mongoTemplate,collectionName);
		}
		Update update = new Update();
		update.set("refCount", chunkDetail.getRefCount());	
		mongoTemplate.updateFirst(query, update, ChunkDetail.class, collectionName);		
	}
	
	private void createChunkIndex(MongoTemplate mongoTemplate, String collectionName) {
		MongoCollection<Document> chunkCollection = mongoTemplate.getCollection(collectionName);
		chunkCollection.createIndex(Indexes.ascending("md5"));
		
	}

	/**
	 * Must stay identical to getChunkDetailCollections, so that updates land in the bucket the
	 * lookups search.
	 */
	private  String getChunkNewCollectionName(ChunkDetail chunkDetail){
		int hashCode = Arrays.hashCode(chunkDetail.getMd5().getBytes());
		int chunkDetailDest = Math.abs(hashCode % CHUNK_TOTAL_DB_COUNT);
		return "CHUNK_DETAIL_"+chunkDetailDest;	
	}

	/**
	 * The collection is privacy_gateway_sync_<cloud>, upper-cased, and is created if missing. The
	 * query matches user, path and name exactly. Any error is logged and the method returns null.
	 */
	@Override
	public BackupFile getSyncFileByUserNameFileNameandFilePath(int cloudId,
			String cloudName, String userName, String fileName, String filePath) {
		BackupFile backupFile = null;

		try {
			String tableName = PRIVACY_GATEWAY_SYNC + cloudName;
			tableName = tableName.toUpperCase();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			createCollectionIfNotExists(tableName, mongoTemplate);

			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName), Criteria.where("filePath").is(filePath),Criteria.where(FILE_NAME).is(fileName));
			Query query = new Query(criteria);
			backupFile = mongoTemplate.findOne(query, BackupFile.class, tableName);
		} catch (Exception e) {
			logger.error("get sync file:" + e);
		}
		return backupFile;
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(new Query(criteria), SyncPolicy.class);
	}
	
	/**
	 * Reads through mongoOps rather than a per-cloud template, so there is no cloudId.
	 */
	@Override
	public PstBatch getPstBatch(String batchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(batchId));
		return mongoOps.findOne(new Query(criteria),
				PstBatch.class);
	}
	
	@Override
	public List<PstBatchDetail> getPstBatchDetails(String pstBatchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("pstBatchId").is(pstBatchId));
		return mongoOps.find(new Query(criteria),
				PstBatchDetail.class);
	}


	@Override
	public void saveFailedFilesReason(int cloudId, FailedFileReason failedFileReason){
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.save(failedFileReason);
	}

	@Override
	public C2CAppSettings getC2CAppSettingsDetails(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(new Query(), C2CAppSettings.class);
	}

	/**
	 * PST batch files live in the PST_BATCH collection as com.pg.domain.BackupFile, a different
	 * type from the BackupFile imported at the top. Both the id and the batchId must match.
	 */
	@Override
	public void removeBackupFileFromBatch(int cloudId, String id, String batchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(id),Criteria.where("batchId").is(batchId));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		DeleteResult deleteResult = mongoTemplate.remove(query,
				com.pg.domain.BackupFile.class, "PST_BATCH");
		logger.debug("...removed removeBackupFileFromBatch.... " + id + "..."
				+ "delete.." + deleteResult.getDeletedCount());

	}

	/**
	 * Tags the file with batchId and saves it into PST_BATCH in cloud 1. Failures are logged, not
	 * thrown, so the caller cannot tell whether the file was stored.
	 */
	@Override
	public void saveFileForPstDownload(com.pg.domain.BackupFile backupFileData, String batchId) {
		
		try{
		backupFileData.setBatchId(batchId);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		mongoTemplate.save(backupFileData, "PST_BATCH");
		} catch (Exception e) {
			logger.error("Exception while saving the file for PST download", e);
			}
	
	}
	/**
	 * Removes every PST_BATCH file in cloud 1 with this batchId and ewsId, and logs the count.
	 */
	@Override
	public void removeFileForPstDownload(String batchId, String ewsId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("batchId").is(batchId),Criteria.where("ewsId").is(ewsId));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(1);
		DeleteResult deleteResult = mongoTemplate.remove(query,
				com.pg.domain.BackupFile.class, "PST_BATCH");
		logger.debug("...removed removeBackupFileFromBatch.... " + ewsId + "..."
				+ "delete.." + deleteResult.getDeletedCount());
		
	}

	/**
	 * Reads PST_BATCH in the given cloud, whereas saveFileForPstDownload stores its files in cloud
	 * 1.
	 */
	@Override
	public List<com.pg.domain.BackupFile> getFilesForMailBatchId(int cloudId,
			String restoreBatchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("batchId")
				.is(restoreBatchId));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(new Query(criteria),
				com.pg.domain.BackupFile.class, "PST_BATCH");
	}

	/**
	 * Accounts for one failed file by lowering the batch total by one and keeping the done count,
	 * so "7/10" becomes "7/9" and totalNoOfFiles becomes "9". If the total does not parse, the
	 * error is logged and total stays 0, so the batch is rewritten with a total of 0.
	 */
	@Override
	public void updateBackupBatchFailedFile(int cloudId,
			String backupBatchId) {
		logger.debug("....inside updateBackBatch...." + backupBatchId);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(backupBatchId);
		Query query = new Query(criteria);
		BackupBatch backupBatch = mongoTemplate.findOne(query,
				BackupBatch.class);
		if (backupBatch == null) {
			return;
		}
		String currentUploadedFilesStatus = "";
		Integer total=new Integer(0);
		logger.debug("...update failcase...."+backupBatch.toString());
		try {
			 // The decrement happens only after a successful parse, which is why a bad total gives
			 // 0 rather than -1.
			 total = Integer.parseInt(backupBatch.getTotalNoOfFiles());
			 total=total-1;
		} catch (NumberFormatException e1) {
			logger.error(backupBatchId+"...unable to parse totalnooffiles...."
					+backupBatch.getTotalNoOfFiles());
		}
		if (backupBatch != null) {
			if (StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				currentUploadedFilesStatus = 0 + "/"
						+ total;
			} else {
				String[] parts = backupBatch.getUploadedFiles().split("/");
				try {
					Integer prevBkpFiles = Integer.parseInt(parts[0]);
					int updatedUploadedFiles = 0;
					if (prevBkpFiles != null) {
						updatedUploadedFiles = prevBkpFiles;
					}
					logger.debug(backupBatch.getUploadedFiles()+"...updateprevin...."
							+ prevBkpFiles+"..."+total);
					currentUploadedFilesStatus = updatedUploadedFiles + "/"
							+ total;
			
				}  catch (Exception e) {
					logger.trace("Exception  :" + e);
					logger.error("Exception  :" + e.getMessage());
				}
			}
			
			logger.debug("...beforeupdate...." + currentUploadedFilesStatus);
			Update update = new Update();
			
			
			update.set("totalNoOfFiles", ""+total);
			update.set("uploadedFiles",
					currentUploadedFilesStatus);
			update.set(BATCH_END_TIME_STAMP, System.currentTimeMillis());
			mongoTemplate.updateFirst(query, update, BackupBatch.class);
		}
		
	
	}

	/**
	 * Reads the single SIEMHistory document in cloud 1. Returns 0 when there is none, and
	 * getAuditHistoryForRange then returns every audit with a positive timestamp.
	 */
	@Override
	public long getLastUploadedTimestampForSIEM() {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		SIEMHistory siemHistory = mongoTemplate.findOne(new Query(),
				SIEMHistory.class);
		if (siemHistory != null) {
			return siemHistory.getLastUploadedTimestamp();
		}
		return 0;
	}

	/**
	 * The comparison is strictly greater than, so an audit stamped exactly at the last uploaded
	 * time is not returned again.
	 */
	@Override
	public List<AuditHistory> getAuditHistoryForRange(long lastUploadedTimestamp) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("timestamp").gt(lastUploadedTimestamp));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		return mongoTemplate.find(query, AuditHistory.class);
	}

	@Override
	public SIEMCredentials getSIEMCredentials() {
		return mongoOps.findOne(new Query(), SIEMCredentials.class);
	}

	/**
	 * An upsert with an empty query updates the first SIEMHistory document or inserts one, so a
	 * single record is kept.
	 */
	@Override
	public void updateLastUploadedTimestamp(long jobTimestamp) {
		Update update = new Update();
		update.set("lastUploadedTimestamp", jobTimestamp);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		mongoTemplate.upsert(new Query(), update, SIEMHistory.class);
	}

	/**
	 * Case-insensitive exact match through the quoted, anchored regex, so "USER1" finds a stored
	 * "user1".
	 */
	@Override
	public DeletedUser getDeletedUserForName(int cloudId, String userName) {
		Criteria criteria = Criteria.where(USER_NAME).regex(exactMatchRegex(userName),
				"i");
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId)
				.findOne(query, DeletedUser.class);
	}

	/**
	 * Same bucket formula as getChunkDetailCollections, for callers that have only the md5 string.
	 */
	private  String getChunkNewCollectionName(String md5){
		int hashCode = Arrays.hashCode(md5.getBytes());
		int chunkDetailDest = Math.abs(hashCode % CHUNK_TOTAL_DB_COUNT);
		return "CHUNK_DETAIL_"+chunkDetailDest;	
	}
	
	/**
	 * Removes the rows for this md5 and user from the md5's bucket, then saves the chunk into
	 * DELETE_CHUNK_DETAIL, where getDeletedChunkDetail picks it up. The bucket rows are already
	 * gone if the save fails.
	 */
	@Override
	public void moveChunkDetailToDeleteCollection(int cloudId, ChunkDetail chunkDetail) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        String destcollection = getChunkNewCollectionName(chunkDetail.getMd5());
		logger.debug(chunkDetail.getId()+"...deelete chunk detail from ..."+destcollection);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("md5").is(chunkDetail.getMd5()),Criteria.where(USER_NAME).is(chunkDetail.getUserName()));
		Query query = new Query(criteria);
		mongoTemplate.remove(query, ChunkDetail.class, destcollection);
		mongoTemplate.save(chunkDetail,"DELETE_CHUNK_DETAIL");
	}

	/**
	 * Returns one pending entry, in no defined order, or null when the collection is empty.
	 */
	@Override
	public ChunkDetail getDeletedChunkDetail(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query = new Query();
		query.limit(1);
		List<ChunkDetail> list = mongoTemplate.find(query, ChunkDetail.class, "DELETE_CHUNK_DETAIL");
		ChunkDetail detail=null;
		if(!CollectionUtils.isEmpty(list)){
			detail = list.get(0);
		}
		return detail;
	}

	/**
	 * Removes every row in chunkBucketName owned by the chunk's user and device, not only the rows
	 * for its md5.
	 */
	@Override
	public void deleteChunkEntries(int cloudId, ChunkDetail chunkDetail, String chunkBucketName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).is(chunkDetail.getUserName()),Criteria.where(DEVICEUUID).is(chunkDetail.getDeviceUUID()));
		Query query = new Query(criteria);
		mongoTemplate.remove(query, ChunkDetail.class,chunkBucketName);
		
	}

	/**
	 * Same user-and-device removal applied to DELETE_CHUNK_DETAIL, which also clears the pending
	 * entry that getDeletedChunkDetail returned.
	 */
	@Override
	public void deleteChunkEntriesFinal(int cloudId, ChunkDetail chunkDetail) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).is(chunkDetail.getUserName()),Criteria.where(DEVICEUUID).is(chunkDetail.getDeviceUUID()));
		Query query = new Query(criteria);
		mongoTemplate.remove(query, ChunkDetail.class, "DELETE_CHUNK_DETAIL");
		
	}
	
	@Override
	public  List<PrivacyGateway> getAllPrivacyGateways(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findAll(PrivacyGateway.class);
	}

	/**
	 * The argument is matched against the uniqueId field.
	 */
	@Override
	public OTPValidation getOTPForUniqueId(int cloudId, String userId) {
		Query query = new Query(Criteria.where("uniqueId").is(userId));
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId)
				.findOne(query, OTPValidation.class);
	}

	@Override
	public OfficeBackupPolicy getSpBackupPolicy(int cloudId, String spPolicyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(spPolicyName));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate
				.findOne(new Query(criteria), OfficeBackupPolicy.class);
	
	}

	/**
	 * The driveId argument is stored in siteId on the first user whose lower-cased name matches.
	 */
	@Override
	public void updateSiteId(int cloudId, String userName, String driveId) {
		logger.debug(".....user name update ...."+userName);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where(USER_NAME_LOWER_CASE).is(userName.toLowerCase());
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("siteId", driveId);
		mongoTemplate.updateFirst(query, update, User.class);
	}
	
	/**
	 * Works like the overload with infected counts, but caps the done count at totalNoOfFiles, so
	 * "95/100" plus 10 gives "100/100" instead of "105/100". It reports "0/0" when the total is 1
	 * and nothing is done, and it leaves encryptedFilesSize alone.
	 */
	@Override
	public void updateBackBatch(int cloudId, String backupBatchId,
			int uploadedFiles, long totalSize) {
		logger.debug("....inside updateBackBatch...." + backupBatchId);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(backupBatchId);
		Query query = new Query(criteria);
		BackupBatch backupBatch = mongoTemplate.findOne(query,
				BackupBatch.class);
		String currentUploadedFilesStatus = "";
		if (backupBatch != null) {
			if (StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				currentUploadedFilesStatus = uploadedFiles + "/"
						+ backupBatch.getTotalNoOfFiles();
			} else {
				String[] parts = backupBatch.getUploadedFiles().split("/");
				try {
					Integer prevBkpFiles = Integer.parseInt(parts[0]);
					int updatedUploadedFiles = 0;
					if (prevBkpFiles != null) {
						updatedUploadedFiles = uploadedFiles + prevBkpFiles;
					}
					int totalNoOfFiles=0;
					if(!StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())){
						totalNoOfFiles =Integer.parseInt(backupBatch.getTotalNoOfFiles()) ;
					}
					// An empty totalNoOfFiles is read as 0 here, so the done count is capped to 0.
					if(updatedUploadedFiles>totalNoOfFiles){
						updatedUploadedFiles =totalNoOfFiles;
					}
					logger.debug(uploadedFiles + "...updateprevin1...."
							+ prevBkpFiles);
					currentUploadedFilesStatus = updatedUploadedFiles + "/"
							+ backupBatch.getTotalNoOfFiles();
					logger.debug(updatedUploadedFiles + "...updateprevin2...."
							+ totalNoOfFiles);
					// This branch is reached only after a stored count was parsed, so the
					// first-update path above does not produce "0/0".
					if(totalNoOfFiles==1 && updatedUploadedFiles==0){
						currentUploadedFilesStatus="0" + "/" + "0";
						
					}
				} catch (Exception e) {
					logger.trace("Exception  :" + e);
					logger.error("Exception  :" + e.getMessage());
				}
			}
			Long batchTotalSize = 0l;
			if (!(StringUtils.isEmpty(backupBatch.getUploadedSize()))) {
				batchTotalSize = Long.valueOf(backupBatch.getUploadedSize());
				logger.debug("....inside 111...." + batchTotalSize);
			}
			long updatedTotalSize = 0;
			if (batchTotalSize != null) {
				updatedTotalSize = batchTotalSize + totalSize;
			}
			Update update = new Update();
			logger.debug("...updatedTotalSize...." + updatedTotalSize);
			update.set("uploadedFiles",
					currentUploadedFilesStatus);
			update.set("uploadedSize",
					Long.toString(updatedTotalSize));
			update.set(BATCH_END_TIME_STAMP, System.currentTimeMillis());

			mongoTemplate.updateFirst(query, update, BackupBatch.class);
			updateBackupAttempt(cloudId, backupBatchId, uploadedFiles,
					totalSize);
		}
	}
	
	/**
	 * Restore progress stores absolute values. The done part becomes uploadedFiles, capped at the
	 * total, instead of a sum, and uploadedSize becomes totalSize, so a call with 45 turns
	 * "30/100" into "45/100". No attempt record is updated.
	 */
	@Override
	public void updateBackBatchForRestore(int cloudId, String backupBatchId,
			int uploadedFiles, long totalSize) {
		logger.debug("....inside updateBackBatch...." + backupBatchId);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(backupBatchId);
		Query query = new Query(criteria);
		BackupBatch backupBatch = mongoTemplate.findOne(query,
				BackupBatch.class);
		String currentUploadedFilesStatus = "";
		if (backupBatch != null) {
			if (StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				currentUploadedFilesStatus = uploadedFiles + "/"
						+ backupBatch.getTotalNoOfFiles();
			} else {
				String[] parts = backupBatch.getUploadedFiles().split("/");
				try {
					Integer prevBkpFiles = Integer.parseInt(parts[0]);
					int updatedUploadedFiles = 0;
					if (prevBkpFiles != null) {
						// The previous count is parsed but not added; it only decides that this
						// branch ran.
						updatedUploadedFiles = uploadedFiles ;
					}
					int totalNoOfFiles=0;
					if(!StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())){
						totalNoOfFiles =Integer.parseInt(backupBatch.getTotalNoOfFiles()) ;
					}
					if(updatedUploadedFiles>totalNoOfFiles){
						updatedUploadedFiles =totalNoOfFiles;
					}
					logger.debug(uploadedFiles + "...updateprevin...."
							+ prevBkpFiles);
					currentUploadedFilesStatus = updatedUploadedFiles + "/"
							+ backupBatch.getTotalNoOfFiles();
				} catch (Exception e) {
					logger.trace("Exception  :" + e);
					logger.error("Exception  :" + e.getMessage());
				}
			}
			Update update = new Update();
			logger.debug("...updatedTotalSize...." + totalSize);
			update.set("uploadedFiles",
					currentUploadedFilesStatus);
			update.set("uploadedSize",
					Long.toString(totalSize));
			update.set(BATCH_END_TIME_STAMP, System.currentTimeMillis());

			mongoTemplate.updateFirst(query, update, BackupBatch.class);
		}
	}


	/**
	 * Get-or-create: returns the existing record for the device and user, or else saves a new one
	 * holding just those two fields and reads it back.
	 */
	@Override
	public BlockedDeviceUser getBlockedDeviceUser(int cloudId,
			String deviceUUID, String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID),Criteria.where("userName").is(userName));
		Query query = new Query(criteria);
		BlockedDeviceUser blockedDeviceUser = mongoTemplate.findOne(query, BlockedDeviceUser.class);
		if(blockedDeviceUser !=null){
			return blockedDeviceUser;
		}
		blockedDeviceUser = new BlockedDeviceUser();
		blockedDeviceUser.setDeviceUUID(deviceUUID);
		blockedDeviceUser.setUserName(userName);
		mongoTemplate.save(blockedDeviceUser);
		blockedDeviceUser = mongoTemplate.findOne(query, BlockedDeviceUser.class);
		return blockedDeviceUser;

	}

	/**
	 * Sets dataDeleted and stamps the time. Nothing is written when no record exists, so
	 * getBlockedDeviceUser has to run first.
	 */
	@Override
	public void updateBlockedDeviceDataProgress(int cloudId,
			String deviceUUID, String userName, boolean dataDeleted) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID),Criteria.where("userName").is(userName));
		Query query = new Query(criteria);
		BlockedDeviceUser blockedDeviceUser = mongoTemplate.findOne(query, BlockedDeviceUser.class);
		if(blockedDeviceUser != null){
			Update update =  new Update();
			update.set("dataDeleted", dataDeleted);
			update.set("lastModifiedTimestamp", System.currentTimeMillis());
			mongoTemplate.updateFirst(query, update, BlockedDeviceUser.class);
		}
	
	}

	/**
	 * Same as the data flag, for dbRecDeleted; a missing record means no write.
	 */
	@Override
	public void updateBlockedDeviceDBProgress(int cloudId, String deviceUUID,
			String userName, boolean dbDeleted) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID),Criteria.where("userName").is(userName));
		Query query = new Query(criteria);
		BlockedDeviceUser blockedDeviceUser = mongoTemplate.findOne(query, BlockedDeviceUser.class);
		if(blockedDeviceUser != null){
			Update update =  new Update();
			update.set("dbRecDeleted", dbDeleted);
			update.set("lastModifiedTimestamp", System.currentTimeMillis());
			mongoTemplate.updateFirst(query, update, BlockedDeviceUser.class);
		}
	
	}

	/**
	 * Save failures are logged and not thrown, so the caller cannot tell whether the info was
	 * stored.
	 */
	@Override
	public void saveOfficeRestoreFileInfo(int cloudId,
			OfficeRestoreFileInfo officeRestoreFileInfo) {
		MongoTemplate mongoTemplate =  blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		try {
			mongoTemplate.save(officeRestoreFileInfo);
		  }
		 catch(Exception e){
			 logger.error("Exception in saving the info", e);
		 }
	}

	/**
	 * Keeps one token document: it removes the first stored token, if any, then saves the new one.
	 * Between these two writes no token is stored.
	 */
	@Override
	public void updateEWSToken(int cloudId, String token) {
		
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Query  query  = new Query();
		EWSToken ewsToken = mongoTemplate.findOne(query, EWSToken.class);
		if(ewsToken !=null)
			mongoTemplate.remove(ewsToken);
		
		EWSToken ewsNewToken = new EWSToken();		
		ewsNewToken.setToken(token);
		mongoTemplate.save(ewsNewToken);
	}

	/**
	 * Returns an empty string, not null, when no token is stored.
	 */
	@Override
	public String getEWSToken(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Query  query  = new Query();
		EWSToken ewsToken = mongoTemplate.findOne(query, EWSToken.class);
		String token="";
		if(ewsToken !=null)
			token =ewsToken.getToken();
		return token;
	}

	/**
	 * Sets isFullBackup on the batch with this id; an unknown id matches nothing.
	 */
	@Override
	public void updateFullBkpForBatch(int cloudId, ObjectId id) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(id);
		Query query = new Query(criteria);
		
		Update update = new Update();
		update.set("isFullBackup", true);
		mongoTemplate.updateFirst(query, update, BackupBatch.class);
	}

	/**
	 * Sets status, totalSizeToUpload and totalNoOfFiles together, and only when the batch exists.
	 */
	@Override
	public void updateBackupBatchStatusAndSize(int cloudId,
			ObjectId backupBatchId, String status, long folderSize, long totalNoOfFiles) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(backupBatchId);
		Query query = new Query(criteria);
		BackupBatch backupBatch = mongoTemplate.findOne(query,
				BackupBatch.class);
		if (backupBatch != null) {
			Update update = new Update();
			update.set(STATUS, status);
			update.set("totalSizeToUpload", folderSize);
			update.set("totalNoOfFiles", totalNoOfFiles);
			mongoTemplate.updateFirst(query, update, BackupBatch.class);
		}
	}

	/**
	 * Removes every PST_BATCH file of the batch in the given cloud.
	 */
	@Override
	public void deletePSTBatch(int cloudId, String restoreBatchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("batchId")
				.is(restoreBatchId));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		logger.debug("....delete restorebatch...."+restoreBatchId);
		 mongoTemplate.remove(new Query(criteria),
				com.pg.domain.BackupFile.class, "PST_BATCH");
		
	}

	/**
	 * Keeps the done count, pairs it with the current totalNoOfFiles and zeroes uploadedSize, so
	 * "12/40" with a total of "50" becomes "12/50".
	 */
	@Override
	public void updateAbortBackBatch(int cloudId, ObjectId backupBatchId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(backupBatchId);
		Query query = new Query(criteria);
		BackupBatch backupBatch = mongoTemplate.findOne(query, BackupBatch.class);
		if(backupBatch!=null){
			Update update = new Update();
			String[] parts = StringUtils.defaultString(backupBatch.getUploadedFiles()).split("/");
			// defaultString turns a null into "", which splits to a single empty part, so the done
			// count falls back to 0.
			int uploadedFiles = parts.length != 0 && StringUtils.isNotEmpty(parts[0]) ? Integer.parseInt(parts[0])
					: 0;
			String currentUploadedFilesStatus = uploadedFiles + "/"
					+ backupBatch.getTotalNoOfFiles();
			update.set("uploadedFiles", currentUploadedFilesStatus);
			update.set("uploadedSize", 0);
			mongoTemplate.updateFirst(query, update, BackupBatch.class);
		}
	}

	/**
	 * Counts by collection name alone, with no mapped type, over PST_BATCH in the given cloud.
	 */
	@Override
	public long countFilesForMailBatchId(int cloudId, String restoreBatchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("batchId")
				.is(restoreBatchId));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.count(new Query(criteria),
				 "PST_BATCH");
	
	}

	/**
	 * Converting the id to a string and back yields an equal ObjectId; at most one event is
	 * removed.
	 */
	@Override
	public void deleteRestoreEventForPst(int cloudId, ObjectId restoreEventId){
		  Criteria  criteria = new Criteria();
		  criteria.andOperator(Criteria.where("_id").is(new ObjectId(restoreEventId.toString())));
		 Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAndRemove(query, RestoreEvents.class);
	
		
	}
	@Override
	public RestoreEvents getRestoreEventByID(int cloudId, ObjectId id) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
			Criteria criteria = Criteria.where("_id").is(id);
			Query query = new Query(criteria);
		return mongoTemplate.findOne(query, RestoreEvents.class);
		
	}

	/**
	 * Sets destCollection to destType, then writes the image into the capacity collection for its
	 * product type. ONEDRIVE and OUTLOOK are saved directly, which inserts the image or replaces
	 * it by id, and any other product type is not written.
	 */
	@Override
	public void saveCapacityMgmtImage(int cloudId, CMBackUpImage cmBackUpImage, String destType,String productType) {
		logger.debug("...saveCapacityMgmtImage....");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		cmBackUpImage.setDestCollection(destType);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(
				cmBackUpImage.getDeviceUUID()), Criteria
				.where("odItemId").is(
						cmBackUpImage.getOdItemId()));
		Query query = new Query(criteria);
		// For SHAREPOINT, an existing row with the same deviceUUID and odItemId is replaced in
		// place, so one row per item is kept even when the new image carries a different id.
		if (productType.equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
			logger.debug("...saveCapacityMgmtImage1....");
			List<CMBackUpImage> existingImages = mongoTemplate.find(query,
					CMBackUpImage.class, "CAPACITY_MGMT_BACKUP_SP");
			if(!CollectionUtils.isEmpty(existingImages) && existingImages.size()>=1){
				logger.debug("...saveCapacityMgmtImggggggImage2....");
				mongoTemplate.findAndReplace(query, cmBackUpImage,
						"CAPACITY_MGMT_BACKUP_SP");	
			} else{
			mongoTemplate.save(cmBackUpImage,
					"CAPACITY_MGMT_BACKUP_SP");	
			logger.debug("...saveCapacityMgmtImage3....");}
		} else if (productType.equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {			
			mongoTemplate.save(cmBackUpImage,
					"CAPACITY_MGMT_BACKUP_ODB");
		} else if (productType.equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {			
			mongoTemplate.save(cmBackUpImage,
					"CAPACITY_MGMT_BACKUP_OUTLOOK");
		}


	}

	/**
	 * Picks the capacity collection from the product type as saveCapacityMgmtImage does. It
	 * deletes the row with the image's id when one exists, and otherwise every row with the same
	 * device and odItemId.
	 */
	@Override
	public void deleteCPMgtImage(int cloudId, BackUpImage backUpImage,
			String destType, String productType) {
		
		String dbName = "";
		if (productType.equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_SP";
		} else if (productType.equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_ODB";
		} else if (productType.equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			dbName = "CAPACITY_MGMT_BACKUP_OUTLOOK";
		}
		 MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		 Criteria criteria = Criteria.where("_id").is(backUpImage.getId());
		 Query query = new Query(criteria);
		 
		 // The id lookup comes first because SHAREPOINT rows may have been replaced in place under
		 // a different id; the device-and-item match catches those rows.
		 CMBackUpImage cmBackUpImage = mongoTemplate.findOne(query, CMBackUpImage.class, dbName);
		  if(cmBackUpImage != null) {
			  logger.debug(backUpImage.getOdItemId()+".....exists record....."+backUpImage.getId().toString());
			  mongoTemplate.remove(query, CMBackUpImage.class, dbName);
		  } else {
			  logger.debug(backUpImage.getOdItemId()+".....exists record....."+backUpImage.getId().toString());
			  criteria = new Criteria();
			  criteria.andOperator(Criteria.where("deviceUUID").is(
						backUpImage.getDeviceUUID()), Criteria
						.where("odItemId").is(
								backUpImage.getOdItemId()));
			   query = new Query(criteria);			  
		    mongoTemplate.findAllAndRemove(query, CMBackUpImage.class, dbName);
		
		  }		 

	}

	/**
	 * Adds to the running totals rather than setting them, so 1000 and 400 added to 5000 and 2000
	 * give 6000 and 2400. Only the first overview row of the device changes.
	 */
	@Override
	public void updateCapacityMgmt(int cloudId, String deviceUUID,
			long actualFileSize, long cpCompressedStorage) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where(DEVICE_UUID).is(deviceUUID);
	
		Query query = new Query(criteria);
		Update update= new Update();
		logger.debug(deviceUUID+"...actualsize..."+actualFileSize+"...."+cpCompressedStorage);
		// $inc creates a missing field starting from 0, so the first call needs no prior value.
		update.inc("cpActualFileSize",actualFileSize);
		update.inc("cpCompressedStorage",cpCompressedStorage );
		UpdateResult updateResult = mongoTemplate.updateFirst(query, update, DeviceBackupOverView.class);
		logger.debug("****update response**"+updateResult.getModifiedCount());
		
		
	}

	/**
	 * First STARTED capacity batch for the product type, in no defined order, or null.
	 */
	@Override
	public CPBackupBatch getCPBackupBatch(int cloudId, String productType) {
		CPBackupBatch backupBatch = null;
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(STATUS).is(STATUS_STARTED),
				Criteria.where("productType").is(productType));
		List<CPBackupBatch> list = mongoTemplate.find(Query.query(criteria),
				CPBackupBatch.class);
		if (!CollectionUtils.isEmpty(list)) {
			backupBatch = list.get(0);
		}
		return backupBatch;
	}

	/**
	 * Returns the id that save assigns, as a hex string.
	 */
	@Override
	public String saveCPBackupBatch(int cloudId, CPBackupBatch cpBackupBatch) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(cpBackupBatch);
		return cpBackupBatch.getId().toString();
	}

	/**
	 * Uses the same capped "done/total" arithmetic as the four-argument updateBackBatch.
	 * backupBatchId must be a valid ObjectId string.
	 */
	@Override
	public void updateCPBackupBatch(int cloudId, String backupBatchId,
			int uploadedFiles, long totalSize) {
		logger.debug("....inside updateBackBatch...." + backupBatchId);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where("id").is(new ObjectId(backupBatchId));
		Query query = new Query(criteria);
		CPBackupBatch backupBatch = mongoTemplate.findOne(query,
				CPBackupBatch.class);
		String currentUploadedFilesStatus = "";
		if (backupBatch != null) {
			if (StringUtils.isEmpty(backupBatch.getUploadedFiles())) {
				currentUploadedFilesStatus = uploadedFiles + "/"
						+ backupBatch.getTotalNoOfFiles();
			} else {
				String[] parts = backupBatch.getUploadedFiles().split("/");
				try {
					Integer prevBkpFiles = Integer.parseInt(parts[0]);
					int updatedUploadedFiles = 0;
					if (prevBkpFiles != null) {
						updatedUploadedFiles = uploadedFiles + prevBkpFiles;
					}
					int totalNoOfFiles=0;
					if(!StringUtils.isEmpty(backupBatch.getTotalNoOfFiles())){
						totalNoOfFiles =Integer.parseInt(backupBatch.getTotalNoOfFiles()) ;
					}
					if(updatedUploadedFiles>totalNoOfFiles){
						updatedUploadedFiles =totalNoOfFiles;
					}
					logger.debug(uploadedFiles + "...updateprevin1...."
							+ prevBkpFiles);
					currentUploadedFilesStatus = updatedUploadedFiles + "/"
							+ backupBatch.getTotalNoOfFiles();
					logger.debug(updatedUploadedFiles + "...updateprevin2...."
							+ totalNoOfFiles);
					if(totalNoOfFiles==1 && updatedUploadedFiles==0){
						currentUploadedFilesStatus="0" + "/" + "0";
						
					}
				} catch (Exception e) {
					logger.trace("Exception  :" + e);
					logger.error("Exception  :" + e.getMessage());
				}
			}
			Long batchTotalSize = 0l;
			if (!(StringUtils.isEmpty(backupBatch.getUploadedSize()))) {
				batchTotalSize = Long.valueOf(backupBatch.getUploadedSize());
				logger.debug("....inside 111...." + batchTotalSize);
			}
			long updatedTotalSize = 0;
			if (batchTotalSize != null) {
				updatedTotalSize = batchTotalSize + totalSize;
			}
			Update update = new Update();
			logger.debug("...updatedTotalSize...." + updatedTotalSize);
			update.set("uploadedFiles",
					currentUploadedFilesStatus);
			update.set("uploadedSize",
					Long.toString(updatedTotalSize));
			// cpConvFiles goes up by one only when this call reports a positive size, so zero-size
			// updates count as files done without being converted.
			if(totalSize>0){
				update.inc("cpConvFiles", 1);
			}
			update.set(BATCH_END_TIME_STAMP, System.currentTimeMillis());

			mongoTemplate.updateFirst(query, update, CPBackupBatch.class);
		}
	}

	/**
	 * new ObjectId throws IllegalArgumentException for an invalid batchId before any query runs.
	 */
	@Override
	public CPBackupBatch getCPBackupBatchById(int cloudId, String batchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("_id").is(new ObjectId(batchId)));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, CPBackupBatch.class);
	}

	/**
	 * Newest capacity batch of any status for the product type, by batchStartTimestamp.
	 */
	@Override
	public CPBackupBatch getLatestCPBackupBatch(int cloudId,
			String productType) {
		CPBackupBatch backupBatch = null;
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("productType").is(productType));
		Query query = Query.query(criteria);
		query.with(new Sort(Sort.Direction.DESC, BATCH_START_TIME_STAMP));
		query.limit(1);
		backupBatch = mongoTemplate.findOne(query,
				CPBackupBatch.class);
		return backupBatch;
	}

	/**
	 * Starts a capacity-management batch for the product unless one is already STARTED. Policy
	 * type names are first mapped to device types. The new batch's total is the current row count
	 * of that product's collection, and the lastRecordForBatch flag moves from the previously
	 * flagged row to the row with the newest lastModifiedTime.
	 */
	@Override
	public void createCPBackupBatch(int cloudId, String productType,
			boolean manual) {

		// ODB becomes ONEDRIVE, EXCHANGE becomes OUTLOOK and SHAREPOINT stays SHAREPOINT; any
		// other value passes through unchanged.
		if(OfficeBackupPolicy.TYPE.ODB.toString().equalsIgnoreCase(productType)) {
			productType=Device.TYPE.ONEDRIVE.name();
		} else if(OfficeBackupPolicy.TYPE.EXCHANGE.toString().equalsIgnoreCase(productType)) {
			productType=Device.TYPE.OUTLOOK.name();
		} else if (OfficeBackupPolicy.TYPE.SHAREPOINT.toString().equalsIgnoreCase(productType)) {
			productType=Device.TYPE.SHAREPOINT.name();
		}
		CPBackupBatch backupBatch = null;
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("productType").is(productType),Criteria.where(STATUS).is(STATUS_STARTED));
		Query query = Query.query(criteria);
		query.with(new Sort(Sort.Direction.DESC, BATCH_START_TIME_STAMP));
		query.limit(1);
		backupBatch = mongoTemplate.findOne(query,
				CPBackupBatch.class);
		// An existing STARTED batch makes this call do nothing, so repeated calls do not create a
		// second running batch.
		if (backupBatch == null) {
			CPBackupBatch cpBackupBatch = new CPBackupBatch();
			cpBackupBatch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
			logger.debug(manual+"....producttype...."+productType);
			cpBackupBatch.setProductType(productType);
			cpBackupBatch.setManualJob(manual);		
			cpBackupBatch.setBatchStartTimestamp(System.currentTimeMillis());
			
			String dbName="";
			if (productType.equalsIgnoreCase(Device.TYPE.SHAREPOINT.name())) {
				dbName = "CAPACITY_MGMT_BACKUP_SP"; 
			} else if (productType.equalsIgnoreCase(Device.TYPE.ONEDRIVE.name())) {
				dbName="CAPACITY_MGMT_BACKUP_ODB";
			}else if (productType.equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
				dbName="CAPACITY_MGMT_BACKUP_OUTLOOK";
			}
			 query = new Query();
			 criteria = new Criteria();
			 // Only one flagged row is cleared (limit 1) before the flag is set on the newest row.
			 criteria.andOperator(Criteria.where("lastRecordForBatch").is(true));
			query = new Query(criteria).limit(1);
			CMBackUpImage backUpImage = mongoTemplate.findOne(query,
					CMBackUpImage.class,dbName);
			if(backUpImage!=null) {
				backUpImage.setLastRecordForBatch(false);
				mongoTemplate.save(backUpImage, dbName);
			}
			// Counts every row in the collection, so the total includes rows from earlier batches.
			long totalCount = mongoTemplate.count(new Query(), CMBackUpImage.class,dbName);
			cpBackupBatch.setTotalNoOfFiles(""+totalCount);
			query = new Query();
			 query.with(Sort.by(Sort.Direction.DESC, "lastModifiedTime"));
			 query.limit(1);
			 // The flag goes to the row with the greatest lastModifiedTime at this moment; this
			 // may be the same row that was just cleared.
			 backUpImage = mongoTemplate.findOne(query, CMBackUpImage.class,dbName);
			 if(backUpImage!=null) {
					backUpImage.setLastRecordForBatch(true);
					logger.debug("....backUpImagelastrecord..."+backUpImage.getId().toString());
					mongoTemplate.save(backUpImage,dbName);					
				}
			 logger.debug(dbName+"....total countforbatch..."+totalCount);
			// The batch itself is saved last, after the marker has moved.
			mongoTemplate.save(cpBackupBatch);
		}
		
	}

	/**
	 * Matches the user name case-insensitively and literally, the device exactly, and folderType
	 * INCLUSION.
	 */
	@Override
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(
			int cloudId, String deviceUUID, String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).regex(exactMatchRegex(userName),
				"i"), Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where(FOLDER_TYPE).is(
				DeviceDaoImpl.FOLDER_TYPE_ENUM.INCLUSION.toString()));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query,
				UserDefinedFolders.class);
	}

	/**
	 * Same matching as the inclusion list, with folderType EXCLUSION.
	 */
	@Override
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(
			int cloudId, String deviceUUID, String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).regex(exactMatchRegex(userName),
				"i"), Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where(FOLDER_TYPE).is(
				DeviceDaoImpl.FOLDER_TYPE_ENUM.EXCLUSION.toString()));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId)
				.find(query, UserDefinedFolders.class);
	}
	
	@Override
	public void removebkpAttempt(int cloudId, ObjectId id) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(id));
		Query query = new Query(criteria);
		paracloudMongoTemplate.findAndRemove(query,
				BackupAttempt.class);		
	}

	/**
	 * Only updates the attachments field of the first image in destCollection with the same
	 * deviceUUID and odItemId. No document is created when none matches.
	 */
	@Override
	public void saveBackupImage(int cloudId, BackUpImage backUpImage,
			String destCollection) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(backUpImage
				.getDeviceUUID()), Criteria.where("odItemId").is(
				backUpImage.getOdItemId()));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("attachments", backUpImage.getAttachments());
		logger.debug(".....update attachments..."+backUpImage.getAttachments());
		mongoTemplate.updateFirst(query, update, BackUpImage.class, destCollection);	
	}

}
