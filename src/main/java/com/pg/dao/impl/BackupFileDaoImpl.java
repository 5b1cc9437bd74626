/*
 * Reads and writes backup-image records in MongoDB for the restore, download and sync features.
 * Each method gets a per-cloud MongoTemplate from the injected factory and builds Criteria or raw
 * BSON filters on user, device, path, file name and the folder and present flags. It then queries
 * a device's destination collection, a shared BACKUP collection, or a per-user collection whose
 * name is built from a prefix, the cloud name and the user name. Raw documents become BackupFile
 * objects with chunk lists. Records without chunks are resolved again by id from the per-user
 * collection, and that step adds version suffixes through a map supplied by the caller. Both
 * setters must be called before use.
 */
package com.pg.dao.impl;

import com.mongodb.DBObject;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.BsonField;
import com.mongodb.client.model.Filters;
import com.mongodb.util.JSON;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoreBackUpImage;
import com.zallavia.pcbd.domain.RestoredFiles;
import com.zallavia.pcbd.domain.User;
import com.zallavia.query.util.BackupFileQueryElement;
import com.pg.dao.BackupFileDao;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.conversions.Bson;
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
 * Holds no state of its own besides the factory and mongoOps collaborators. Each call builds its
 * own query objects and templates from them.
 */
public class BackupFileDaoImpl implements BackupFileDao {

	private static Logger logger = LogManager.getLogger(BackupFileDaoImpl.class);

	private static final String FOLDER = "folder";
	private static final String DEVICE = "device";
	private static final String PRESENT = "present";
	private static final String DEVICE_PATH = "devicePath";
	/**
	 * Prefix of the per-user collection names. Callers append the cloud name, an underscore and
	 * the user name, then upper-case the result: cloud "c1" and user "bob" give
	 * PRIVACY_GATEWAY_OD_C1_BOB.
	 */
	private static final String PRIVACY_GATEWAY_OD = "privacy_gateway_od_";

	/**
	 * In the per-user queries, a devicePath that starts with this prefix adds no filePath filter.
	 * Such requests match on device UUID and, where given, on file name alone.
	 */
	private static final String MACINTOSH = "Macintosh";
	private static final String FILEPATH = "filePath";
	private static final String PREFIX_DOLLAR_MATCH = "$match";
	private static final String PREFIX_DOLLAR_PROJECT = "$project";
	/**
	 * A leading dollar makes the aggregation read the fileName field's value, not the literal
	 * text, when it builds a group key.
	 */
	private static final String PREFIX_DOLLAR_FILENAME = "$fileName";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String PREFIX_DOLLAR_LAST = "$last";
	private static final String PREFIX_DOLLAR_GROUP = "$group";
	/**
	 * Dotted path into the reference stored under device. Filters on it compare against the
	 * ObjectId of the referenced device record.
	 */
	private static final String DEVICE_DOLLAR_ID = "device.$id";

	private static final String STORAGEPLACE = "storagePlace";

	/**
	 * Field holding a record's checksum. It is copied onto results as md5 and is also used to find
	 * another record that owns the chunks for the same content.
	 */
	private static final String MD5CHECKUM = "md5Checksum";

	private static final String CHUNKFILES = "chunkFiles";

	private static final String COMPRESSED = "compressed";

	/**
	 * Supplies the MongoTemplate for a cloud id. Nearly every method calls it, so it must be set
	 * before any query runs.
	 */
	private BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	/**
	 * Read only by isDeviceQueryCheckEnabled, which loads CloudProperties through it. Several
	 * restore queries call that method, so this must be set as well.
	 */
	private MongoOperations mongoOps;

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	public MongoOperations getMongoOps() {
		return mongoOps;
	}

	/**
	 * Quotes the value so regex metacharacters in paths are taken literally. The pattern is
	 * unanchored, so it matches any field containing the value: "C:\docs" matches both "C:\docs"
	 * and "C:\docs\sub". Passing the plain string instead gives exact equality.
	 */
	private static Pattern literalPattern(String value) {
		return Pattern.compile(Pattern.quote(value));
	}

	public void setMongoOps(MongoOperations mongoOps) {
		this.mongoOps = mongoOps;
	}

	/**
	 * Counts the non-folder, present records of one user and device. An empty devicePath counts
	 * the whole device. A path with no file name counts every path containing it. A path plus a
	 * name counts that exact file.
	 */
	@Override
	public long totalCountOfAllBackupFileVersions(int cloudId, String cloudName, String deviceUUID, String devicePath,
			String fileName, String userName) {
		logger.error(" START of totalCountOfAllBackupFileVersions ...");
		String tableName = "BACKUP";
		tableName = tableName.toUpperCase();

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Creates BACKUP when it is missing. The count below targets the collection mapped for
		// BackUpImage through the entity class, not tableName directly.
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}
		logger.error(" START Mongo template count ...." + userName);
		// Returns null when no device has this UUID. The null is then used as the device value in
		// the criteria below.
		Device device = getDeviceForDeviceUUID(cloudId, deviceUUID);

		Criteria criteria = new Criteria();
		if (StringUtils.isEmpty(devicePath)) {
			criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where(DEVICE).is(device),
					Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
		} else if (!StringUtils.isEmpty(devicePath) && StringUtils.isEmpty(fileName)) {

			// The OR accepts either a literal-substring match or exact equality. The substring
			// branch already matches the equal path, so together they match devicePath and
			// everything beneath it.
			Criteria devicePathCriteria = new Criteria();
			devicePathCriteria.orOperator(Criteria.where(DEVICE_PATH).is(literalPattern(devicePath)),
					Criteria.where(DEVICE_PATH).is(devicePath));
			criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where(DEVICE).is(device), devicePathCriteria,
					Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
		} else {
			criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where(DEVICE).is(device),
					Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where("fileName").is(fileName),
					Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
		}

		Query query = new Query(criteria);
		// Runs a server-side count, so no documents are transferred.
		long count = mongoTemplate.count(query, BackUpImage.class);
		logger.error(" END Mongo template count ...." + count);
		return count;
	}

	/**
	 * Finds one Device by UUID in the collection mapped for Device. It returns null when none
	 * exists, and findOne returns a single match when several share the UUID.
	 */
	private Device getDeviceForDeviceUUID(int cloudId, String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID));

		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, Device.class);
	}

	/**
	 * Reads the raw DEVICE collection and returns the _id of a matching device as a string. It
	 * returns the empty string when nothing matches, and callers test for that with isEmpty to
	 * leave out the device filter.
	 */
	private String getDeviceIdforUUID(String deviceUUID, MongoTemplate mongoTemplate) {
		String deviceId = "";
		MongoCollection<org.bson.Document> deviceCollection = mongoTemplate.getCollection("DEVICE");
		Bson query = Filters.eq(DEVICE_UUID, deviceUUID);
		FindIterable<org.bson.Document> findIterable = deviceCollection.find(query);
		MongoCursor<org.bson.Document> cursor = findIterable.iterator();
		while (cursor.hasNext()) {
			org.bson.Document dbObject = cursor.next();
			// Overwritten on each match, so if several devices share a UUID the last one the
			// cursor yields wins.
			deviceId = dbObject.get("_id").toString();
		}
		return deviceId;
	}

	/**
	 * Counts every record, meaning all versions, for one device in the per-user collection. The
	 * count is optionally narrowed by a literal path substring and a literal file-name substring.
	 */
	@Override
	public long totalCountOfAllFileVersions(int cloudId, String cloudName, String userName, String deviceUUID,
			String devicePath, String fileName) {
		String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}

		org.bson.Document document = new org.bson.Document();

		// For paths without the MACINTOSH prefix, forward slashes become backslashes before
		// matching. "C:/docs/a" is searched as the literal substring "C:\docs\a".
		if (!StringUtils.isEmpty(devicePath) && !devicePath.startsWith(MACINTOSH)) {
			String devicePathSeparator = "\\";
			String devicePathVar = devicePath.replace("/", devicePathSeparator);
			document.append(FILEPATH, literalPattern(devicePathVar));
		}
		if (!StringUtils.isEmpty(fileName)) {
			// Here the file name is a literal substring match, not equality, so "a.txt" also
			// counts records named "data.txt".
			document.append("fileName", literalPattern(fileName));
		}

		// deviceUUID is always added, so the count never spans devices. A null UUID matches
		// records whose deviceUUID is null or missing.
		document.append(DEVICE_UUID, deviceUUID);

		MongoCollection<org.bson.Document> backupCollection = mongoTemplate.getCollection(tableName);

		return backupCollection.countDocuments(document);

	}

	/**
	 * Counts the distinct (devicePath, fileName) groups a user has in BACKUP. Each group stands
	 * for one latest record, so three versions of one file count as 1.
	 */
	@Override
	public long countOfBackupFileLatestRecords(int cloudId, String cloudName, String deviceUUID, String devicePath,
			String fileName, String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Bson> pipeline = getCountCriteriaForBackupLatestVersions(mongoTemplate, deviceUUID, devicePath, fileName,
				userName);

		String tableName = "BACKUP";
		MongoCollection<org.bson.Document> collection = mongoTemplate.getCollection(tableName);
		AggregateIterable<org.bson.Document> documents = collection.aggregate(pipeline);
		long totalCount = 0;
		// Counts by walking the cursor because the pipeline has no count stage. Every group row is
		// fetched just to be counted.
		MongoCursor<org.bson.Document> iterator = documents.iterator();
		while (iterator.hasNext()) {
			iterator.next();
			totalCount++;
		}
		logger.error(" newcount query .............. " + totalCount);
		return totalCount;
	}

	/**
	 * Counts the distinct (filePath, fileName) groups for one device in the per-user collection,
	 * creating the collection first if it does not exist.
	 */
	@Override
	public long countOfLatestRecords(int cloudId, String cloudName, String userName, String deviceUUID,
			String devicePath, String fileName) {
		List<Bson> pipeline = getCountCriteriaForLatestVersions(deviceUUID, devicePath, fileName);

		String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}
		MongoCollection<org.bson.Document> collection = mongoTemplate.getCollection(tableName);

		AggregateIterable<org.bson.Document> documents = collection.aggregate(pipeline);
		long totalCount = 0;
		MongoCursor<org.bson.Document> iterator = documents.iterator();
		while (iterator.hasNext()) {
			iterator.next();
			totalCount++;
		}

		return totalCount;
	}

	/**
	 * Builds a pipeline of match, then group by (filePath, fileName) keeping the last _id as oid,
	 * then project _id. The path is a literal substring match and the file name is exact equality.
	 * With no sort stage, $last takes the last document in match output order.
	 */
	private static List<Bson> getCountCriteriaForLatestVersions(String deviceUUID, String devicePath, String fileName) {
		org.bson.Document document = new org.bson.Document();
		document.append(DEVICE_UUID, deviceUUID);

		if (!StringUtils.isEmpty(devicePath) && !devicePath.startsWith(MACINTOSH)) {
			String devicePathSeparator = "\\";
			String devicePathVar = devicePath.replace("/", devicePathSeparator);
			document.append(FILEPATH, literalPattern(devicePathVar));
		}

		if (!StringUtils.isEmpty(fileName)) {
			document.append("fileName", fileName);
		}

		// Wraps the single document, so all fields appended above are combined with AND.
		Bson matchQuery = Filters.and(new org.bson.Document(document));

		List<Bson> pipeline = new ArrayList<>(4);

		pipeline.add(Aggregates.match(matchQuery));
		// The compound group key has one row per path-and-name pair. That collapses every version
		// of a file into one row.
		pipeline.add(Aggregates.group(
				new org.bson.Document(FILEPATH, "$filePath").append("fileName",
						PREFIX_DOLLAR_FILENAME),
				new BsonField("oid", new org.bson.Document(PREFIX_DOLLAR_LAST, "$_id"))));
		// Only the group key is kept, because callers only count rows.
		pipeline.add(Aggregates.project(new org.bson.Document("_id", 1)));
		return pipeline;
	}

	/**
	 * Matches on user, device reference id, literal path substring, exact file name, present=true
	 * and folder=false. Then it groups by (devicePath, fileName), keeping the greatest
	 * lastServerModifiedTime. Each empty input leaves out its filter, so an unknown UUID matches
	 * all of the user's devices.
	 */
	private List<Bson> getCountCriteriaForBackupLatestVersions(MongoTemplate mongoTemplate, String deviceUUID,
			String devicePath, String fileName, String userName) {

		// Looked up from the raw DEVICE collection so the filter can compare the reference's
		// ObjectId directly.
		String deviceId = getDeviceIdforUUID(deviceUUID, mongoTemplate);

		org.bson.Document document = new org.bson.Document();
		if (!StringUtils.isEmpty(userName)) {
			document.append("userName", userName);
		}
		if (!StringUtils.isEmpty(deviceId)) {
			// ObjectId parsing throws IllegalArgumentException if the stored _id string is not a
			// 24-character hex id.
			document.append(DEVICE_DOLLAR_ID, new ObjectId(deviceId));
		}

		if (!StringUtils.isEmpty(devicePath)) {
			document.append(DEVICE_PATH, literalPattern(devicePath));
		}

		if (!StringUtils.isEmpty(fileName)) {
			document.append("fileName", fileName);
		}
		document.append(PRESENT, true);
		document.append(FOLDER, false);

		Bson matchQuery = Filters.and(new org.bson.Document(document));

		List<Bson> pipeline = new ArrayList<>(4);

		pipeline.add(Aggregates.match(matchQuery));
		// $max picks the newest server time per file, independent of input order.
		pipeline.add(Aggregates.group(
				new org.bson.Document(DEVICE_PATH, "$devicePath").append("fileName",
						PREFIX_DOLLAR_FILENAME),
				new BsonField("lastServerModifiedTime", new org.bson.Document("$max", "$lastServerModifiedTime"))));
		pipeline.add(Aggregates.project(new org.bson.Document("_id", 1).append("lastServerModifiedTime", 1)));
		return pipeline;
	}

	/**
	 * Returns one page of restore candidates from the BackUpImage collection, newest first.
	 * Records with chunks are converted directly. The others are fetched by id from the per-user
	 * collection and appended after them. Any exception is logged, and the files gathered so far
	 * are returned.
	 */
	@Override
	public List<BackupFile> getBackupFilesForGivenPathfromBackup(BackupFileQueryElement backupFileQueryElement) {

		int cloudId = backupFileQueryElement.getCloudId();
		String cloudName = backupFileQueryElement.getCloudName();
		String userName = backupFileQueryElement.getUserName();
		String devicePath = backupFileQueryElement.getDevicePath();
		String fileName = backupFileQueryElement.getFileName();
		String deviceUUID = backupFileQueryElement.getDeviceUUID();
		int skipValue = backupFileQueryElement.getSkipValue();
		Map<String, Long> fileVersionMap = backupFileQueryElement.getFileVersionMap();
		List<BackupFile> backupFiles = new ArrayList<>();
		try {
			logger.debug("RESTORE-QUERY ............");

			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Device device = getDeviceForDeviceUUID(cloudId, deviceUUID);
			Criteria criteria = new Criteria();
			addCriteriaForGivenPAth(userName, devicePath, fileName, criteria, device);

			Query query = new Query(criteria);

			// Paging example: with a restore limit of 100 and skipValue 2, the query skips 200
			// records and returns the next 100 in descending server time.
			query.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
			query.limit(PCHelperConstant.getRestoreQueryLimit());
			query.skip(skipValue * PCHelperConstant.getRestoreQueryLimit());
			List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class);
			List<ObjectId> backupIds = new ArrayList<>();
			Map<String, String> md5Map = new HashMap<>();
			// Drops null entries so the loop never dereferences a missing image.
			list.removeAll(Collections.singleton(null));
			for (BackUpImage backUpImage : list) {
				BackupFile backupFile = convertBkpImageToBackupFile(backUpImage);
				// A record with chunks keeps its own checksum. A chunkless record is queued by id,
				// with its checksum kept in md5Map, so the later lookup can put md5 back on the
				// resolved file.
				if (!CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
					backupFile.setMd5(backUpImage.getMd5Checksum());
					backupFiles.add(backupFile);
				} else {
					backupIds.add(backUpImage.getId());
					md5Map.put(backUpImage.getId().toString(), backUpImage.getMd5Checksum());
				}
			}

			logger.debug("END-RESTORE-QUERY ............");
			// fileVersionMap belongs to the caller and is changed in place. A name seen on an
			// earlier page still counts toward the version suffix on later pages.
			backupFiles.addAll(getBackupFilesForBackupImageId(cloudName, userName, deviceUUID, cloudId, fileVersionMap,
					backupIds, md5Map));
			logger.error("##End Trying to get devicepath list andoperator .........." + backupFiles.size());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while get backup files for given path:" + e.getMessage());
		}
		return backupFiles;

	}

	/**
	 * Collects a device's records from each collection returned by getCollectionsForBkpQuery. It
	 * may add a second, paged query by device reference, then cuts off records newer than
	 * serverModifiedTime. Finally it reduces the list to the newest record per file or to one
	 * record per distinct timestamp. It returns null on any exception and an empty list when
	 * nothing remains.
	 */
	@Override
	public List<BackUpImage> getBackupFilesForGivenPathfromBackupImage(String isImmediateFolderLevel,
			BackupFileQueryElement backupFileQueryElement, Device device, boolean onlyLatestVersion,
			String serverModifiedTime, boolean restoreDeletedFiles) {

		List<BackUpImage> list = new ArrayList<>();
		List<BackUpImage> bkpImages = new ArrayList<>();

		long modifiedTime = 0;
		// A null or empty serverModifiedTime leaves modifiedTime at 0, which disables the time
		// cut-off. A non-numeric value throws NumberFormatException before the try block and
		// reaches the caller.
		if (!org.springframework.util.StringUtils.isEmpty(serverModifiedTime)) {
			modifiedTime = Long.parseLong(serverModifiedTime);
		}

		logger.debug("Restore based on time stamp .................... " + modifiedTime);
		int cloudId = backupFileQueryElement.getCloudId();
		String deviceUUID = backupFileQueryElement.getDeviceUUID();
		int skipValue = backupFileQueryElement.getSkipValue();
		String devicePath = backupFileQueryElement.getDevicePath();
		String fileName = backupFileQueryElement.getFileName();
		logger.debug("deviceUUID...... " + deviceUUID);
		logger.debug("skipValue...... " + skipValue);
		logger.debug("devicePath...... " + devicePath);
		logger.debug("fileName...... " + fileName);
		logger.debug("isImmediateFolderLevel...... " + isImmediateFolderLevel);

		try {
			logger.debug("RESTORE-QUERY ..getBackupFilesForGivenPathfromBackupImage..........");

			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			// Sends these reads to secondaries when one is available, so very recent writes may
			// not be visible yet.
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
			Criteria criteria = new Criteria();
			// When restoreDeletedFiles is true, only present records are fetched, so a file's
			// newest present version survives even if later non-present records exist. When false,
			// non-present records are fetched too, and a file whose newest record is not present
			// is dropped by the final filter.
			if (restoreDeletedFiles) {
				logger.debug("inside restoreDeletedFiles ");
				if (StringUtils.isEmpty(devicePath)) {
					criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where(FOLDER).is(false),
							Criteria.where(PRESENT).is(true));
				} else if (!StringUtils.isEmpty(devicePath) && StringUtils.isEmpty(fileName)) {
					// An empty isImmediateFolderLevel selects the literal-substring path match,
					// covering the folder and all its subfolders. Any non-empty value selects
					// exact path equality, covering direct children only.
					if (StringUtils.isEmpty(isImmediateFolderLevel)) {
						criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
								Criteria.where(DEVICE_PATH).is(literalPattern(devicePath)),
								Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
					} else {
						criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
								Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FOLDER).is(false),
								Criteria.where(PRESENT).is(true));
					}
				} else {
					criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
							Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where("fileName").is(fileName),
							Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
				}
			} else {
				logger.debug("inside dont restoreDeletedFiles ");
				if (StringUtils.isEmpty(devicePath)) {
					criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where(FOLDER).is(false));
				} else if (!StringUtils.isEmpty(devicePath) && StringUtils.isEmpty(fileName)) {
					if (StringUtils.isEmpty(isImmediateFolderLevel)) {
						criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
								Criteria.where(DEVICE_PATH).is(literalPattern(devicePath)),
								Criteria.where(FOLDER).is(false));
					} else {
						criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
								Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FOLDER).is(false));
					}
				} else {
					criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
							Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where("fileName").is(fileName),
							Criteria.where(FOLDER).is(false));
				}
			}

			Query query = new Query(criteria);

			logger.debug("qurey........" + query.toString());
			logger.debug("criteria........" + criteria.toString());
			List<BackUpImage> results = new ArrayList<>();
			// The UUID query runs unpaged against each destination in order, and the results are
			// concatenated. A record present in both collections appears twice until the grouping
			// below.
			List<String> queryTablesList = getCollectionsForBkpQuery(device);
			for (String dest : queryTablesList) {
				results = mongoTemplate.find(query, BackUpImage.class, dest);
				if (!CollectionUtils.isEmpty(results)) {
					list.addAll(results);
				}
			}
			logger.debug("....count of list..." + list.size());
			// When the cloud-wide flag is on, a second query by device reference is added, paged
			// and sorted newest first. Its rows can repeat earlier ones, and the grouping steps
			// collapse entries with equal path, name and server time.
			if (isDeviceQueryCheckEnabled(cloudId)) {
				logger.debug("Inside getBackupFilesForGivenPathfromBackupImage for devicequery");
				criteria = new Criteria();
				if (StringUtils.isEmpty(devicePath)) {
					criteria.andOperator(Criteria.where(DEVICE).is(device), Criteria.where(FOLDER).is(false));
				} else if (!StringUtils.isEmpty(devicePath) && StringUtils.isEmpty(fileName)) {
					if (StringUtils.isEmpty(isImmediateFolderLevel)) {
						criteria.andOperator(Criteria.where(DEVICE).is(device),
								Criteria.where(DEVICE_PATH).is(literalPattern(devicePath)),
								Criteria.where(FOLDER).is(false));
					} else {
						criteria.andOperator(Criteria.where(DEVICE).is(device),
								Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FOLDER).is(false));
					}
				} else {
					criteria.andOperator(Criteria.where(DEVICE).is(device), Criteria.where(DEVICE_PATH).is(devicePath),
							Criteria.where("fileName").is(fileName), Criteria.where(FOLDER).is(false));
				}

				query = new Query(criteria);

				query.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
				query.limit(PCHelperConstant.getRestoreQueryLimit());
				query.skip(skipValue * PCHelperConstant.getRestoreQueryLimit());
				for (String dest : queryTablesList) {
					results = mongoTemplate.find(query, BackUpImage.class, dest);
					if (!CollectionUtils.isEmpty(results)) {
						list.addAll(results);
					}
				}

			}

			/**
			 * Filters backup image based on timestamp
			 */
			if (modifiedTime != 0) {
				if (!CollectionUtils.isEmpty(list)) {
					for (BackUpImage backUpImage : list) {
						// Keeps records at or before the cut-off. With a cut-off of 1000, records
						// at 1000 and 900 stay and a record at 1001 is dropped.
						if (backUpImage.getLastServerModifiedTime() <= modifiedTime) {
							bkpImages.add(backUpImage);
						}
					}
				}
			} else {
				bkpImages.addAll(list);
			}

			// onlyLatestVersion keeps one newest present record per (path, name). Otherwise one
			// present record is kept per distinct server time of each file.
			if (onlyLatestVersion) {
				list = getFilteredBackupImageList(bkpImages);
			} else {
				list = getFilteredBackupImageListForVersions(bkpImages);
			}
			logger.error("##End getBackupFilesForGivenPathfromBackupImage .........." + list.size());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" Exception while getting filefrom backupimage:" + e.getMessage());
			return null;
		}
		// An empty result becomes a fresh list, so callers only see null after an exception.
		if (!CollectionUtils.isEmpty(list)) {
			logger.debug("final list size :" + list.size());
			return list;

		} else {
			return new ArrayList<>();
		}

	}

	/**
	 * Deletes the restore-tracking rows for one user, path and page. restoreId "ab1" targets the
	 * collection RESTORE_AB1.
	 */
	@Override
	public void deleteRestoredFilesBySkipValue(int cloudId, String userName, String devicePath, long skipValue,
			String restoreId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where(DEVICE_PATH).is(devicePath),
				Criteria.where("skipValue").is(skipValue));
		Query query = new Query(criteria);
		String collectionName = getRestoreFileCollectionName(restoreId);
		mongoTemplate.findAllAndRemove(query, RestoredFiles.class, collectionName.toUpperCase());
	}

	/**
	 * Returns null for a null or chunkless image. Otherwise it copies same-named bean properties,
	 * then fills backupId and filePath, whose source properties have different names. The one
	 * caller only uses the result when the image has chunks.
	 */
	private BackupFile convertBkpImageToBackupFile(BackUpImage backUpImage) {
		BackupFile backupFile = new BackupFile();
		if (backUpImage != null && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
			BeanUtils.copyProperties(backUpImage, backupFile);
			backupFile.setBackupId(backUpImage.getId());
			backupFile.setFilePath(backUpImage.getDevicePath());
		} else {
			return null;
		}

		return backupFile;
	}

	private Device getDeviceForUUId(int cloudId, String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID));

		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, Device.class);
	}

	/**
	 * Loads the given ids from the per-user collection and converts each one. fileVersionMap
	 * counts repeats of the same path and name: the first gets 1, each later one increments the
	 * count and is renamed. An empty id list produces an $in with no values, which matches
	 * nothing.
	 */
	@Override
	public List<BackupFile> getBackupFilesForBackupImageId(String cloudName, String userName, String deviceUUID,
			int cloudId, Map<String, Long> fileVersionMap, List<ObjectId> backupIds, Map<String, String> md5Map) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		List<BackupFile> backupFiles = new ArrayList<>();
		Bson filterQuery = Filters.eq("_id", new org.bson.Document("$in", backupIds));
		String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
		tableName = tableName.toUpperCase();
		MongoCollection<org.bson.Document> collection = mongoTemplate.getCollection(tableName);

		FindIterable<org.bson.Document> documents = collection
				.find(new org.bson.Document().append("_id", new org.bson.Document("$in", backupIds)));
		long totalCount = 0;
		MongoCursor<org.bson.Document> iterator = documents.iterator();
		while (iterator.hasNext()) {
			org.bson.Document dbObject = iterator.next();
			BackupFile backupFile = getConvertedObject(deviceUUID, dbObject);
			// The key is the path and the name joined with no separator, for example "C:\docs\" +
			// "a.txt".
			String mapKey = backupFile.getFilePath() + backupFile.getFileName();
			if (fileVersionMap.containsKey(mapKey)) {
				Long versionVal = fileVersionMap.get(mapKey);
				// Replaces the stored count with the incremented one. Seeing "report.pdf" a second
				// time changes the count from 1 to 2.
				fileVersionMap.remove(mapKey);
				long newVersion = versionVal + 1;
				fileVersionMap.put(mapKey, newVersion);

				// Splits at the last dot so the extension stays last. "report.pdf" becomes
				// "report(Version-2).pdf", "a.tar.gz" becomes "a.tar(Version-2).gz", and "notes"
				// becomes "notes(Version-2)".
				int lastDot = backupFile.getFileName().lastIndexOf('.');
				String newFileName;
				if (lastDot < 0) {
					// no extension: append the version suffix at the end
					newFileName = backupFile.getFileName() + "(Version-" + newVersion + ")";
				} else {
					newFileName = backupFile.getFileName().substring(0, lastDot) + "(Version-" + newVersion + ")"
							+ backupFile.getFileName().substring(lastDot);
				}
				backupFile.setFileName(newFileName);
			} else {
				fileVersionMap.put(mapKey, 1L);
			}
			// md5 comes from the caller's map, keyed by the id string. An id missing from the map
			// gets a null md5.
			String md5CheckSum = md5Map.get(backupFile.getBackupId().toString());
			backupFile.setMd5(md5CheckSum);
			// Reads the same id again as a BackUpImage to get its client modified time. If none is
			// found, the uploaded timestamp is left unset.
			Long clientModifiedTime = getClientModifiedTime(backupFile.getBackupId().toString(), mongoTemplate,
					tableName);
			if (clientModifiedTime != null) {
				backupFile.setUploadedTimestamp(clientModifiedTime);
			}
			backupFiles.add(backupFile);
		}
		return backupFiles;
	}

	/**
	 * Runs the per-user grouping pipeline to get one row per (filePath, fileName), with the last
	 * record's id and chunks. Rows are paged by the restore limit and converted. On an exception,
	 * the rows converted so far are returned.
	 */
	@Override
	public List<BackupFile> getLatestBackupFilesForGivenPath(int cloudId, String cloudName, String userName,
			String deviceUUID, String devicePath, String fileName, int skipValue) {
		List<BackupFile> backupFiles = new ArrayList<>();
		try {
			String tableName = PRIVACY_GATEWAY_OD + cloudName + "_" + userName;
			tableName = tableName.toUpperCase();

			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			if (!mongoTemplate.collectionExists(tableName)) {
				mongoTemplate.createCollection(tableName);
			}

			List<Bson> pipeline = criteriaForLatestFiles(deviceUUID, devicePath, fileName, skipValue);

			MongoCollection<org.bson.Document> collection = mongoTemplate.getCollection(tableName);
			AggregateIterable<org.bson.Document> documents = collection.aggregate(pipeline);
			long totalCount = 0;
			MongoCursor<org.bson.Document> iterator = documents.iterator();
			while (iterator.hasNext()) {
				org.bson.Document next = iterator.next();
				BackupFile backupFile = getConvertedObjectForAggregation(deviceUUID, next);
				backupFiles.add(backupFile);
			}
			logger.error("##End of getting latest files .........." + backupFiles.size());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception while getting latest backupfiles:" + e.getMessage());
		}
		return backupFiles;

	}

	/**
	 * For each destination collection of the device, finds one page of latest server times per
	 * (devicePath, fileName). It then fetches the device's records with those times and converts
	 * them, borrowing parent chunks when needed. Ready files are kept, and chunkless ones are
	 * resolved through the per-user collection. A null device fails inside the try, so an empty
	 * list is returned.
	 */
	@Override
	public List<BackupFile> getLatestBackupFilesForGivenPathFromBackup(BackupFileQueryElement backupFileQueryElement) {
		int cloudId = backupFileQueryElement.getCloudId();
		String cloudName = backupFileQueryElement.getCloudName();
		String userName = backupFileQueryElement.getUserName();
		String deviceUUID = backupFileQueryElement.getDeviceUUID();
		String devicePath = backupFileQueryElement.getDevicePath();
		String fileName = backupFileQueryElement.getFileName();
		int skipValue = backupFileQueryElement.getSkipValue();
		Map<String, Long> fileVersionMap = backupFileQueryElement.getFileVersionMap();

		List<BackupFile> backupFiles = new ArrayList<>();
		try {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Criteria criteria = new Criteria();
			Device device = getDeviceForUUId(cloudId, deviceUUID);
			addCriteriaForGivenPAth(userName, devicePath, fileName, criteria, device);

			// The stages are match, group keeping the max time, sort, project, then skip and
			// limit. Paging applies after grouping, so a page holds that many distinct files
			// rather than records. allowDiskUse lets large group and sort stages spill to disk.
			TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,

					Aggregation.match(criteria),
					Aggregation.group("devicePath", "fileName")
							.max("lastServerModifiedTime").as("lastServerModifiedTime"),
					Aggregation.sort(Sort.Direction.DESC, "devicePath", "fileName", "lastServerModifiedTime"),
					Aggregation.project("devicePath", "fileName", "lastServerModifiedTime"),
					Aggregation.skip(skipValue * PCHelperConstant.getRestoreQueryLimit()),
					Aggregation.limit(PCHelperConstant.getRestoreQueryLimit()))
					.withOptions(Aggregation.newAggregationOptions().allowDiskUse(true).build());

			// Each destination is aggregated and paged separately, so a page can return up to one
			// limit's worth of files per collection.
			List<String> queryTablesList = getCollectionsForBkpQuery(device);
			for (String dest : queryTablesList) {
				// The follow-up query matches the device and a set of times, not (path, name)
				// pairs. It returns every record of the device that carries any listed time.
				MongoCursor<org.bson.Document> cursor = getCursorForPath(mongoTemplate, device, aggregation, dest);

				List<ObjectId> backupIds = new ArrayList<>();
				Map<String, String> md5Map = new HashMap<>();
				List<BackupFile> backupFilesList = new ArrayList<>();
				while (cursor.hasNext()) {

					org.bson.Document dbObject = cursor.next();
					// Passing true skips the present check, so a latest version that is no longer
					// present is still returned.
					BackupFile backupFile = getConvertedObjectForBkpImage(cloudId, device, dbObject, true);
					Long clientModifiedTime = getClientModifiedTime(backupFile.getBackupId().toString(), mongoTemplate,
							dest);
					if (clientModifiedTime != null) {
						backupFile.setUploadedTimestamp(clientModifiedTime);
					}

					// Records with chunks go straight into backupFilesList. The rest are queued by
					// id for the per-user lookup.
					getBackupFiles(backupIds, md5Map, backupFilesList, dbObject, backupFile);
				}
				cursor.close();
				logger.error("after backupids size .................. " + backupIds.size());
				// Resolved per-user files come first in each destination's output, followed by the
				// directly converted files.
				backupFiles.addAll(getBackupFilesForBackupImageId(cloudName, userName, deviceUUID, cloudId, fileVersionMap,
						backupIds, md5Map));
				backupFiles.addAll(backupFilesList);
			}

			logger.error("##End of getting latest files from Backup .........." + backupFiles.size());
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error("Exception in latest backup files:" + e.getMessage());
		}

		return backupFiles;

	}

	/**
	 * Runs the aggregation on dest, collects the max times it returns, and opens a raw cursor over
	 * the device's records that have one of those times. The caller must close the returned
	 * cursor.
	 */
	private MongoCursor<org.bson.Document> getCursorForPath(MongoTemplate mongoTemplate, Device device,
			TypedAggregation<BackUpImage> aggregation, String dest) {
		List<Long> latestTimestamps = new ArrayList<>();
		AggregationResults<org.bson.Document> result = mongoTemplate.aggregate(aggregation, dest,
				org.bson.Document.class);
		List<org.bson.Document> mappedResults = result.getMappedResults();

		for (org.bson.Document dbObject : mappedResults) {
			// Direct cast: the stored time must be a 64-bit integer, or a ClassCastException stops
			// the whole method.
			latestTimestamps.add((Long) dbObject.get("lastServerModifiedTime"));
		}
		org.bson.Document document = new org.bson.Document();
		// device.getId() must be non-null here.
		String deviceId = device.getId().toString();
		if (!StringUtils.isEmpty(deviceId)) {
			document.append(DEVICE_DOLLAR_ID, new ObjectId(deviceId));
		}
		document.append("lastServerModifiedTime", new org.bson.Document("$in", latestTimestamps));

		MongoCollection<org.bson.Document> collection = mongoTemplate.getCollection(dest);
		FindIterable<org.bson.Document> findIterable = collection.find(document);

		return findIterable.iterator();
	}

	/**
	 * Sorts one converted record into a bucket. With chunks, it takes the document's checksum and
	 * joins backupFilesList. Otherwise, including when backupFile is null, its _id and checksum
	 * are queued for the per-user lookup.
	 */
	private void getBackupFiles(List<ObjectId> backupIds, Map<String, String> md5Map,
			List<BackupFile> backupFilesList, org.bson.Document dbObject, BackupFile backupFile) {
		if (backupFile != null && !CollectionUtils.isEmpty(backupFile.getChunkFiles())) {
			if (dbObject.get(MD5CHECKUM) != null) {
				backupFile.setMd5(dbObject.get(MD5CHECKUM).toString());
			}

			backupFilesList.add(backupFile);
		} else {
			String backupId = dbObject.get("_id").toString();
			backupIds.add(new ObjectId(backupId));
			if (dbObject.get(MD5CHECKUM) != null) {
				md5Map.put(backupId, dbObject.get(MD5CHECKUM).toString());
			}
		}
	}

	/**
	 * Adds the user, device, non-folder, present and storagePlace-exists conditions to the
	 * caller's fresh Criteria, plus a path scope. The scope is none, devicePath
	 * substring-or-equal, or exact path and name.
	 */
	private void addCriteriaForGivenPAth(String userName, String devicePath, String fileName, Criteria criteria,
			Device device) {
		if (StringUtils.isEmpty(devicePath)) {
			criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where(DEVICE).is(device),
					Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true),
					Criteria.where(STORAGEPLACE).exists(true));
		} else if (!StringUtils.isEmpty(devicePath) && StringUtils.isEmpty(fileName)) {
			Criteria devicePathCriteria = new Criteria();
			// Literal substring or exact equality, so the folder itself and all paths beneath it
			// match.
			devicePathCriteria.orOperator(Criteria.where(DEVICE_PATH).is(literalPattern(devicePath)),
					Criteria.where(DEVICE_PATH).is(devicePath));
			criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where(DEVICE).is(device), devicePathCriteria,
					Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true),
					Criteria.where(STORAGEPLACE).exists(true));
		} else {
			criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where(DEVICE).is(device),
					Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where("fileName").is(fileName),
					Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true),
					Criteria.where(STORAGEPLACE).exists(true));
		}
	}

	/**
	 * Fetches a page of ten present, non-folder records by UUID, and optionally ten more by device
	 * reference. It drops records newer than serverModifiedTime unless that value is 0, then keeps
	 * the newest present record per file. Failures are retried after a wait.
	 */
	@Override
	public List<BackUpImage> getLatestBackupFilesForGivenPathFromBackupImage(
			BackupFileQueryElement backupFileQueryElement, String isImmediateFolderLevel, String serverModifiedTime) {
		int cloudId = backupFileQueryElement.getCloudId();
		String deviceUUID = backupFileQueryElement.getDeviceUUID();
		String devicePath = backupFileQueryElement.getDevicePath();

		String fileName = backupFileQueryElement.getFileName();
		Device device = getDeviceForDeviceUUID(cloudId, deviceUUID);
		// serverModifiedTime must be numeric. Null or empty throws NumberFormatException before
		// the retry loop starts.
		long modifiedTime = Long.parseLong(serverModifiedTime);
		int skipValue = backupFileQueryElement.getSkipValue();

		List<BackUpImage> filteredImages = new ArrayList<>();
		int retryCount = 0;
		boolean retry;
		// Each pass rebuilds the template and criteria, so a retry repeats the whole read.
		do {
			retry = false;
			try {
				MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
						.getParacloudMongoTemplate(cloudId);
				mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
				Criteria criteria = new Criteria();

				if (StringUtils.isEmpty(devicePath)) {
					criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where(FOLDER).is(false),
							Criteria.where(PRESENT).is(true));
				} else if (!StringUtils.isEmpty(devicePath) && StringUtils.isEmpty(fileName)) {
					if (StringUtils.isEmpty(isImmediateFolderLevel)) {
						criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
								Criteria.where(DEVICE_PATH).is(literalPattern(devicePath)),
								Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
					} else {
						criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
								Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FOLDER).is(false),
								Criteria.where(PRESENT).is(true));
					}

				} else {
					criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
							Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where("fileName").is(fileName),
							Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
				}

				Query query = new Query(criteria);
				// Page size is fixed at 10 here, not the restore limit: skipValue 3 skips 30
				// records. There is no sort, so the server chooses the page order.
				query.limit(10);
				query.skip(skipValue * 10);
				logger.debug("Before executing  query>>>>");
				List<BackUpImage> backUpImages = mongoTemplate.find(query, BackUpImage.class);
				// The same filters keyed by device reference instead of UUID, appended to the
				// first page's results.
				if (isDeviceQueryCheckEnabled(cloudId)) {
					logger.debug("INSIDE for device query...................");
					criteria = new Criteria();
					if (StringUtils.isEmpty(devicePath)) {
						criteria.andOperator(Criteria.where(DEVICE).is(device), Criteria.where(FOLDER).is(false),
								Criteria.where(PRESENT).is(true));
					} else if (!StringUtils.isEmpty(devicePath) && StringUtils.isEmpty(fileName)) {
						if (StringUtils.isEmpty(isImmediateFolderLevel)) {
							criteria.andOperator(Criteria.where(DEVICE).is(device),
									Criteria.where(DEVICE_PATH).is(literalPattern(devicePath)),
									Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
						} else {
							criteria.andOperator(Criteria.where(DEVICE).is(device),
									Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FOLDER).is(false),
									Criteria.where(PRESENT).is(true));
						}

					} else {
						criteria.andOperator(Criteria.where(DEVICE).is(device),
								Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where("fileName").is(fileName),
								Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
					}
					query = new Query(criteria);
					query.limit(10);
					query.skip(skipValue * 10);
					backUpImages.addAll(mongoTemplate.find(query, BackUpImage.class));
				}

				// A modifiedTime of 0 disables the cut-off. With 1000, a record at 1001 is removed
				// and one at 1000 is kept.
				if (modifiedTime != 0) backUpImages.removeIf(image -> image.getLastServerModifiedTime() > modifiedTime);
				filteredImages = getFilteredBackupImageList(backUpImages);
				logger.error("##########444NEWWWWWWWEnd of getting latest files from Backup .........."
						+ backUpImages.size());
			} catch (Exception e) {
				retry = true;
				retryCount++;
				logger.debug("insode mongo db exception so sleep and retry######");
				try {
					// Blocks the calling thread for one minute per failure. If the sleep is
					// interrupted, that is logged and the loop continues.
					Thread.sleep(60000);
				} catch (InterruptedException e1) {
					logger.error("InterruptedException while thread sleep" + e1.getMessage());
					logger.error("InterruptedException while thread sleep" + e1);
				}
				logger.trace("" + e);
				logger.error("Exception while getting latest files :" + e.getMessage());
				// After three failures the method returns null, so callers must handle null as
				// well as an empty list.
				if (retryCount == 3) {
					return null;
				}
			}

		} while (retry && retryCount < 3);

		return filteredImages;
	}

	/**
	 * Like the count pipeline, but each group also carries the last record's chunkFiles. Skip and
	 * limit by the restore limit are applied after grouping. Without a sort stage, $last takes the
	 * last document in match output order.
	 */
	private static List<Bson> criteriaForLatestFiles(String deviceUUID, String devicePath, String fileName,
			int skipValue) {
		org.bson.Document document = new org.bson.Document();
		document.append(DEVICE_UUID, deviceUUID);

		if (!StringUtils.isEmpty(devicePath) && !devicePath.startsWith(MACINTOSH)) {
			String devicePathSeparator = "\\";
			String devicePathVar = devicePath.replace("/", devicePathSeparator);
			document.append(FILEPATH, literalPattern(devicePathVar));
		}

		if (!StringUtils.isEmpty(fileName)) {
			document.append("fileName", fileName);
		}

		Bson matchQuery = Filters.and(new org.bson.Document(document));

		List<Bson> pipeline = new ArrayList<>(4);

		pipeline.add(Aggregates.match(matchQuery));
		// oid keeps the id of the same last document whose chunks are taken, so id and chunks
		// belong to one record.
		pipeline.add(Aggregates.group(
				new org.bson.Document(FILEPATH, "$filePath").append("fileName",
						PREFIX_DOLLAR_FILENAME),
				new BsonField("chunkFiles", new org.bson.Document(PREFIX_DOLLAR_LAST, "$chunkFiles")),
				new BsonField("oid", new org.bson.Document(PREFIX_DOLLAR_LAST, "$_id"))));
		// Keeps the compound _id, oid and chunkFiles, which getConvertedObjectForAggregation
		// reads.
		pipeline.add(Aggregates
				.project(new org.bson.Document("_id", 1).append("oid", 1).append("chunkFiles", "$chunkFiles")));
		// Page example: a limit of 50 and skipValue 1 skip the first 50 groups.
		pipeline.add(Aggregates.skip(skipValue * PCHelperConstant.getRestoreQueryLimit()));
		pipeline.add(Aggregates.limit(PCHelperConstant.getRestoreQueryLimit()));
		return pipeline;
	}

	/**
	 * Maps a per-user-collection document. fileName and filePath must be present, since toString
	 * is called on each.
	 */
	private BackupFile getConvertedObject(String deviceUUID, org.bson.Document dbObject) {
		BackupFile backupFile = new BackupFile();
		String objectId = dbObject.get("_id").toString();

		List<ChunkFile> chunkFiles = getChunkFiles(dbObject);
		logger.debug("isCompressed>>>" + dbObject.get(COMPRESSED));
		// Parsed from its string form, so only "true" in any letter case yields true.
		if (dbObject.get(COMPRESSED) != null) {
			backupFile.setCompressed(Boolean.valueOf(dbObject.get(COMPRESSED).toString()));
		}
		backupFile.setId(objectId);
		backupFile.setBackupId(new ObjectId(objectId));
		// A missing fileName throws NullPointerException here, and that ends the caller's loop.
		backupFile.setFileName(dbObject.get("fileName").toString());
		backupFile.setFilePath(dbObject.get(FILEPATH).toString());
		backupFile.setDeviceUUID(deviceUUID);
		backupFile.setChunkFiles(chunkFiles);
		return backupFile;
	}

	/**
	 * Maps a BackUpImage-shaped document, taking optional fields only when present. When the
	 * document has no chunks but has a storagePlace, chunks are borrowed from another record with
	 * the same checksum. Returns null when present must be checked and is not "true".
	 */
	private BackupFile getConvertedObjectForBkpImage(int cloudId, Device device, org.bson.Document dbObject,
			boolean getDeletedFilesLatestVersion) {
		BackupFile backupFile = new BackupFile();
		String objectId = dbObject.get("_id").toString();
		List<ChunkFile> chunkFiles = getChunkFiles(dbObject);
		// Both conditions are needed: only records that have a storage place borrow chunks from a
		// parent.
		if (CollectionUtils.isEmpty(chunkFiles) && dbObject.get(STORAGEPLACE) != null) {
			logger.debug("chunk list is empty so get chunk from parent file");
			chunkFiles = getParentChunks(cloudId, device, dbObject);
			logger.debug("chunk size after getting chunk from parent file:" + chunkFiles.size());
		}
		logger.debug(objectId + "isCompressed>>>" + dbObject.get(COMPRESSED));
		if (dbObject.get(COMPRESSED) != null) {
			backupFile.setCompressed(Boolean.valueOf(dbObject.get(COMPRESSED).toString()));
		}
		backupFile.setId(objectId);
		backupFile.setBackupId(new ObjectId(objectId));
		backupFile.setFileName(dbObject.get("fileName").toString());
		// With no devicePath field, filePath stays unset.
		if (dbObject.get(DEVICE_PATH) != null) {
			backupFile.setFilePath(dbObject.get(DEVICE_PATH).toString());
		}
		if (dbObject.get("size") != null) {
			// Parsed from the string form, so int32 and int64 both work, but a fractional value
			// throws NumberFormatException.
			backupFile.setSize(Long.parseLong(dbObject.get("size").toString()));
		}

		if (dbObject.get("sizeInBytes") != null
				&& StringUtils.isNotEmpty(dbObject.get("sizeInBytes").toString())) {
			backupFile.setSizeInBytes(Long.parseLong(dbObject.get("sizeInBytes").toString()));
		}
		if (dbObject.get("gatewayName") != null) {
			backupFile.setGatewayName(dbObject.get("gatewayName").toString());
			logger.debug("... gateway name available... " + dbObject.get("gatewayName").toString());
		}
		backupFile.setDeviceUUID(device.getDeviceUUID());

		if(dbObject.get("userName") != null) {
		backupFile.setUserName(dbObject.get("userName").toString());
		}
		backupFile.setChunkFiles(chunkFiles);
		if (dbObject.get("lastServerModifiedTime") != null) {
			backupFile.setLastServerModifiedTime(Long.parseLong(dbObject.get("lastServerModifiedTime").toString()));
		}
		// device.getOsType() must be non-null. For OUTLOOK devices, isMail must also exist or
		// toString throws.
		if(device.getOsType().equalsIgnoreCase(Device.TYPE.OUTLOOK.name())) {
			backupFile.setMail(Boolean.parseBoolean(dbObject.get("isMail").toString()));
			if(dbObject.get("ewsId") != null) {
			backupFile.setEwsId(dbObject.get("ewsId").toString());
			}
		}

		// When deleted versions are not wanted, present must exist, and any value other than
		// "true" yields null. An empty string passes the check.
		if (!getDeletedFilesLatestVersion) {
			if (StringUtils.isNotEmpty(dbObject.get(PRESENT).toString())) {
				logger.debug(" ............" + dbObject.get(PRESENT));
				if (!dbObject.get(PRESENT).toString().equalsIgnoreCase("true")) {
					return null;
				}
			}
		}
		if (dbObject.get(MD5CHECKUM) != null) {
			backupFile.setMd5(dbObject.get(MD5CHECKUM).toString());
		}
		
		if(dbObject.get("accessTime")!=null) {
			 backupFile.setAccessTime(Long.parseLong(dbObject.get("accessTime").toString()));
		 }
		 
		 if(dbObject.get("creationTime")!=null) {
			 backupFile.setCreationTime(Long.parseLong(dbObject.get("creationTime").toString()));
		 }
		 
		 if(dbObject.get("taskId")!=null) {
			 backupFile.setTaskId(dbObject.get("taskId").toString());
		 }
		 
		 if(dbObject.get("taskListId")!=null) {
			 backupFile.setTaskListId(dbObject.get("taskListId").toString());
		 }
		 
logger.debug(backupFile.getTaskId()+" .....valsueasdasd......."+backupFile.getTaskListId());
logger.debug(dbObject.toString()+" .....dbobject........");
logger.debug(" .....dbobjectjson........"+dbObject.toJson(com.mongodb.MongoClientSettings.getDefaultCodecRegistry().get(org.bson.Document.class)));

		return backupFile;
	}

	/**
	 * Maps an already loaded BackUpImage into a BackupFile, copying chunks by property. It returns
	 * null when the image is not present and deleted versions are not requested.
	 */
	private BackupFile getConvertedObjectForSyncBkpImage(int cloudId, BackUpImage backUpImage,
			boolean getDeletedFilesLatestVersion) {
		BackupFile backupFile = new BackupFile();

		List<ChunkFile> chunkFiles = getSyncChunkFiles(backUpImage);
		logger.debug(backUpImage.getId() + "isCompressed>>>" + backUpImage.isCompressed());
		backupFile.setCompressed(backUpImage.isCompressed());
		backupFile.setId(backUpImage.getId().toString());
		backupFile.setBackupId(backUpImage.getId());
		backupFile.setFileName(backUpImage.getFileName());
		backupFile.setFilePath(backUpImage.getDevicePath());
		backupFile.setSize(backUpImage.getSize());
		backupFile.setSizeInBytes(backUpImage.getSizeInBytes());

		backupFile.setGatewayName(backUpImage.getGatewayName());
		backupFile.setDeviceUUID(backUpImage.getDeviceUUID());
		backupFile.setUserName(backUpImage.getUserName());
		backupFile.setChunkFiles(chunkFiles);
		backupFile.setLastServerModifiedTime(backUpImage.getLastServerModifiedTime());

		// With getDeletedFilesLatestVersion true, a non-present image is still returned.
		if (!getDeletedFilesLatestVersion) {

			logger.debug(" ............" + backUpImage.isPresent());
			if (!backUpImage.isPresent()) {
				backupFile = null;
			}

		}

		return backupFile;
	}

	/**
	 * Copies the chunks of another record with the same non-empty checksum into this layer's
	 * ChunkFile type, by property name. Returns an empty list when there is no checksum, no
	 * parent, or the parent has no chunks.
	 */
	private List<ChunkFile> getParentChunks(int cloudId, Device device, org.bson.Document dbObject) {
		List<ChunkFile> chunkList = new ArrayList<>();
		if ((dbObject.get(MD5CHECKUM) != null && !StringUtils.isEmpty(dbObject.get(MD5CHECKUM).toString()))) {
			BackUpImage parentImage = getParentBackupImageForMd5(cloudId, dbObject.get(MD5CHECKUM).toString(), device);
			if (parentImage != null && !CollectionUtils.isEmpty(parentImage.getChunkFiles())) {
				for (com.zallavia.pcbd.domain.ChunkFile chunk : parentImage.getChunkFiles()) {
					ChunkFile chunkFile = new ChunkFile();
					BeanUtils.copyProperties(chunk, chunkFile);
					chunkList.add(chunkFile);
				}
			}
		}
		return chunkList;
	}

	/**
	 * Maps a grouped pipeline row: the id comes from oid, and the path and name come from the
	 * compound _id. oid must be present or toString throws.
	 */
	private static BackupFile getConvertedObjectForAggregation(String deviceUUID, org.bson.Document dbObject) {
		BackupFile backupFile = new BackupFile();
		String objectId = dbObject.get("oid").toString();
		List<ChunkFile> chunkFiles = getChunkFiles(dbObject);

		backupFile.setId(objectId);
		backupFile.setBackupId(new ObjectId(objectId));

		Object groupId = dbObject.get("_id");

		// The group key is turned into JSON and parsed back into a DBObject so that its fields can
		// be read by name.
		String json = JSON.serialize(groupId);

		DBObject bsonObj = (DBObject) JSON.parse(json);

		backupFile.setFileName(bsonObj.get("fileName").toString());
		backupFile.setFilePath(bsonObj.get(FILEPATH).toString());
		backupFile.setDeviceUUID(deviceUUID);
		backupFile.setChunkFiles(chunkFiles);
		if (dbObject.get("compressed") != null) {
			backupFile.setCompressed(Boolean.valueOf(dbObject.get("compressed").toString()));
		}
		return backupFile;
	}

	/**
	 * Reads chunkFiles as a list of embedded documents, copying each known field when present.
	 * Null entries are skipped. A chunk whose conversion throws is logged and left out, and the
	 * rest of the file still converts.
	 */
	private static List<ChunkFile> getChunkFiles(org.bson.Document dbObject) {
		// Unchecked cast outside the per-chunk try. A chunkFiles value that is not a list throws
		// ClassCastException to the caller.
		List<org.bson.Document> list = (List<org.bson.Document>) dbObject.get(CHUNKFILES);
		List<ChunkFile> chunkFiles = new ArrayList<>();
		if (CollectionUtils.isEmpty(list)) {
			logger.error("###PARA chunk list empty.... ");

			return chunkFiles;

		} else {
			for (org.bson.Document chunk : list) {
				// Null array elements are skipped, so the result can be shorter than the stored
				// array.
				if (chunk == null) {
					continue;
				}
				try {
					ChunkFile chunkFile = new ChunkFile();

					if (chunk.get("fileId") != null) {
						chunkFile.setFileId(chunk.get("fileId").toString());
					}
					if (chunk.get("size") != null) {
						chunkFile.setSize(Long.parseLong(chunk.get("size").toString()));

					}
					if (chunk.get("fileName") != null) {
						chunkFile.setFileName(chunk.get("fileName").toString());

					}
					if (chunk.get("fSPath") != null) {
						chunkFile.setfSPath(chunk.get("fSPath").toString());

					}
					if (chunk.get("uploadedTimeStamp") != null) {
						// Direct Long cast. An int32 value throws, and that chunk is dropped by
						// the catch below.
						chunkFile.setUploadedTimeStamp((Long) chunk.get("uploadedTimeStamp"));

					}
					if (chunk.get("md5") != null) {
						chunkFile.setMd5(chunk.get("md5").toString());

					}
					if (chunk.get("cloudStoragePath") != null) {
						chunkFile.setCloudStoragePath(chunk.get("cloudStoragePath").toString());

					}

					chunkFiles.add(chunkFile);
				} catch (Exception e) {
					logger.error("Exception while getting latest files:" + e.getMessage());
					logger.error("Exception while getting latest files:" + e);
				}

			}
		}
		return chunkFiles;

	}

	/**
	 * Copies each non-null chunk by matching property names. An empty or null source list returns
	 * an empty list.
	 */
	private static List<ChunkFile> getSyncChunkFiles(BackUpImage backUpImage) {
		List<com.zallavia.pcbd.domain.ChunkFile> chunkFileList = backUpImage.getChunkFiles();
		List<ChunkFile> chunkFiles = new ArrayList<>();
		if (CollectionUtils.isEmpty(chunkFileList)) {

			logger.error("###PARA chunk list empty.... ");

			return chunkFiles;

		} else {
			for (com.zallavia.pcbd.domain.ChunkFile chunk : chunkFileList) {
				logger.debug("###PARA display chunk .... " + chunk);
				if (chunk == null) {
					continue;
				}
				try {
					ChunkFile chunkFile = new ChunkFile();
					BeanUtils.copyProperties(chunk, chunkFile);

					chunkFiles.add(chunkFile);
				} catch (Exception e) {
					logger.error("Exception while getting latest files:" + e.getMessage());
					logger.error("Exception while getting latest files:" + e);
				}

			}
		}
		return chunkFiles;

	}

	/**
	 * Loads a record by id from the device's destination collection. If its status is DELETED or
	 * RESTORED, it switches to the newest record with the same path and name whose status is
	 * neither. It then re-reads that id as a raw document and converts it, adding md5 and client
	 * modified time only when chunks exist.
	 */
	@Override
	public BackupFile getBackupFilesForId(int cloudId, String cloudName, String userName, Device device, String backupId,
			boolean getDeletedFilesLatestVersion) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		BackupFile backupFile = null;
		Query backupIdQuery = new Query(Criteria.where("id").is(backupId));
		BackUpImage backUpImage = mongoTemplate.findOne(backupIdQuery, BackUpImage.class, device.getDestCollection());

		if (backUpImage != null) {
			logger.debug(backUpImage.getId().toString() + "***status...**" + backUpImage.getStatus());
		}
		// getStatus() must be non-null when a record is found.
		if (backUpImage != null && (backUpImage.getStatus().equalsIgnoreCase("DELETED")
				|| backUpImage.getStatus().equalsIgnoreCase("RESTORED"))) {

			List<String> statusList = new ArrayList<>();
			statusList.add("RESTORED");
			statusList.add("DELETED");

			Criteria filterCriteria = new Criteria();
			filterCriteria.andOperator(Criteria.where(DEVICE_PATH).is(backUpImage.getDevicePath()),
					Criteria.where("fileName").is(backUpImage.getFileName()),
					Criteria.where("status").nin(statusList));
			Query filterQuery = new Query(filterCriteria);
			filterQuery.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
			filterQuery.limit(1);
			List<BackUpImage> versionsList = mongoTemplate.find(filterQuery, BackUpImage.class,
					device.getDestCollection());
			logger.debug("......filestatus is not active.....");

			if (!CollectionUtils.isEmpty(versionsList)) {
				backUpImage = versionsList.get(0);
			}
		}
		if (backUpImage != null) {
			backupId = backUpImage.getId().toString();
		}
		// If no record was found, backupId keeps the caller's value. A value that is not a
		// 24-character hex id makes ObjectId throw IllegalArgumentException.
		org.bson.Document query = new org.bson.Document("_id", new ObjectId(backupId));
		String dest = device.getDestCollection();
		logger.debug(backupId + "...trying to download from ..... " + dest);
		MongoCollection<org.bson.Document> backupCollection = mongoTemplate.getCollection(dest);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		backupCollection.withReadPreference(ReadPreference.secondary());

		FindIterable<org.bson.Document> cursor = backupCollection.find(query);

		MongoCursor<org.bson.Document> iterator = cursor.iterator();
		while (iterator.hasNext()) {
			org.bson.Document dbObject = iterator.next();

			backupFile = getConvertedObjectForBkpImage(cloudId, device, dbObject, getDeletedFilesLatestVersion);
			logger.error(dest + " ##FILEFROM BACKUP..........." + backupFile);
			if (backupFile != null) {
				logger.error(backupFile.getId() + " ##FILEFROM BACKUP..........." + backupFile.getBackupId());
			}
			// A converted file without chunks is kept as the result but gets no md5 or timestamp.
			// A null result stays null.
			if (backupFile == null || CollectionUtils.isEmpty(backupFile.getChunkFiles())) {
				continue;
			}
			if (dbObject.get(MD5CHECKUM) != null) {
				backupFile.setMd5(dbObject.get(MD5CHECKUM).toString());
			}
			Long clientModifiedTime = getClientModifiedTime(backupId, mongoTemplate, dest);

			if (clientModifiedTime != null) {
				backupFile.setUploadedTimestamp(clientModifiedTime);
			}
			break;
		}
		return backupFile;
	}

	/**
	 * Applies the same status fallback as getBackupFilesForId, but reads from a sync collection
	 * chosen by getCollectionForSyncQuery. It maps the already loaded image without a second raw
	 * read.
	 */
	@Override
	public BackupFile getSyncBackupFileForId(int cloudId, String cloudName, User user, MiniCloud miniCloud,
			String backUpId, boolean getDeletedFilesLatestVersion) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query = new Query(Criteria.where("id").is(backUpId));

		BackUpImage backUpImage = null;
		// The first non-empty choice is the user's sync collection, then the mini cloud's, then
		// BACKUP when that is enabled.
		String queryTable = getCollectionForSyncQuery(user, miniCloud);
		backUpImage = mongoTemplate.findOne(query, BackUpImage.class, queryTable);

		if (backUpImage != null) {
			logger.debug(backUpImage.getId().toString() + "***status...**" + backUpImage.getStatus());
		}

		if (backUpImage != null && (backUpImage.getStatus().equalsIgnoreCase("DELETED")
				|| backUpImage.getStatus().equalsIgnoreCase("RESTORED"))) {

			List<String> statusList = new ArrayList<>();
			statusList.add("RESTORED");
			statusList.add("DELETED");

			Criteria filterCriteria = new Criteria();
			filterCriteria.andOperator(Criteria.where(DEVICE_PATH).is(backUpImage.getDevicePath()),
					Criteria.where("fileName").is(backUpImage.getFileName()),
					Criteria.where("status").nin(statusList));
			Query filterQuery = new Query(filterCriteria);
			filterQuery.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
			filterQuery.limit(1);
			List<BackUpImage> versionsList = mongoTemplate.find(filterQuery, BackUpImage.class, queryTable);
			logger.debug("......filestatus is not active.....");

			if (!CollectionUtils.isEmpty(versionsList)) {
				backUpImage = versionsList.get(0);
			}
		}
		BackupFile backupFile = null;
		if (backUpImage != null) {
			backupFile = getConvertedObjectForSyncBkpImage(cloudId, backUpImage, getDeletedFilesLatestVersion);
			logger.debug(backUpImage.getId().toString() + " ##FILEFROM BACKUP..........." + backupFile);
			if (backupFile != null && !CollectionUtils.isEmpty(backupFile.getChunkFiles())) {
				backupFile.setMd5(backUpImage.getMd5Checksum());
				// The uploaded timestamp comes straight from the image's client modified time,
				// with no extra query.
				backupFile.setUploadedTimestamp(backUpImage.getLastClientModifiedTime());
			}
		}
		return backupFile;
	}

	/**
	 * Lists the device's destination first, then BACKUP when the global flag is on. The list is
	 * empty when neither applies, so callers' loops do nothing.
	 */
	private List<String> getCollectionsForBkpQuery(Device device) {

		List<String> queryTablesList = new ArrayList<>();

		if (StringUtils.isNotEmpty(device.getDestCollection())) {
			queryTablesList.add(device.getDestCollection());

		}
		if (PCHelperConstant.isBackupCollectionQueryRequired()) {
			queryTablesList.add("BACKUP");

		}
		return queryTablesList;

	}

	/**
	 * Returns null when neither a user nor a mini-cloud sync collection is set and BACKUP querying
	 * is off.
	 */
	private String getCollectionForSyncQuery(User user, MiniCloud miniCloud) {

		String queryTable = null;

		if (user != null && StringUtils.isNotEmpty(user.getSyncDestinationCollection())) {
			queryTable = user.getSyncDestinationCollection();

		} else if (miniCloud != null && StringUtils.isNotEmpty(miniCloud.getSyncDestinationCollection())) {
			queryTable = miniCloud.getSyncDestinationCollection();

		} else if (PCHelperConstant.isBackupCollectionQueryRequired()) {
			queryTable = "BACKUP";

		}
		return queryTable;

	}

	/**
	 * Returns the batch with this id, or null when none exists.
	 */
	@Override
	public BackupBatch getBackupBatch(int cloudId, String cloudName, String backupBatchId) {

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupBatchId));
		Query query = new Query(criteria);
		query.limit(1);

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackupBatch> backupBatchList = mongoTemplate.find(query, BackupBatch.class);

		if (!CollectionUtils.isEmpty(backupBatchList)) {
			return backupBatchList.get(0);
		}

		return null;
	}

	/**
	 * Returns the record's lastClientModifiedTime, or null when dest has no record with this id.
	 */
	private Long getClientModifiedTime(String backupId, MongoTemplate mongoTemplate, String dest) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupId));

		Query bkpquery = new Query(criteria);
		bkpquery.limit(1);

		BackUpImage bkpImage = mongoTemplate.findOne(bkpquery, BackUpImage.class, dest);

		Long clientModifiedTime = null;

		if (bkpImage != null) {
			clientModifiedTime = bkpImage.getLastClientModifiedTime();
		}

		return clientModifiedTime;
	}

	/**
	 * Reads active, backup-enabled users 1000 at a time until a page comes back short or empty.
	 * With 2500 users, the pages hold 1000, 1000 and 500, and the loop stops after the 500.
	 * Exactly 2000 users take a third, empty page.
	 */
	@Override
	public List<User> getAllUsers(int cloudId) {

		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("active").is(true), Criteria.where("backupEnabled").is(true));

		Query query = new Query(criteria);
		long count = paracloudMongoTemplate.count(query, User.class);
		List<User> userList = new ArrayList<>();
		logger.error("total users ...... " + count);
		int size = 1000;
		int skipValue = 0;
		// The same Query object is reused, and each pass resets skip and limit before running.
		while (size == 1000) {
			query.skip(skipValue * 1000);
			query.limit(1000);
			List<User> users = paracloudMongoTemplate.find(query, User.class);

			if (!CollectionUtils.isEmpty(users)) {
				size = users.size();
				userList.addAll(users);
				skipValue++;
				logger.error(skipValue + " no of users... " + size);
			} else {
				size = 0;
			}
		}
		// Drops null entries that mapping may have produced.
		userList.removeAll(Collections.singleton(null));
		logger.error(count + " end of user query... " + userList.size());

		return userList;
	}

	@Override
	public List<PrivacyGateway> getAllGateways(int cloudId) {

		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findAll(PrivacyGateway.class);
	}

	/**
	 * Searches each destination of the user's devices in order, then BACKUP when enabled, and
	 * returns the device UUID of the first hit. It returns the empty string when the user is
	 * unknown or nothing matches.
	 */
	@Override
	public String getDeviceUUIDForId(int cloudId, String cloudName, String userName, String backupID) {
		logger.error(userName + "#$$$$$  inside getting device uuid for backupID>>>" + backupID);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupID));
		Query query = new Query(criteria);

		List<String> queryTablesList = getAllDestForUser(cloudId, userName);

		String deviceUUID = "";

		for (String dest : queryTablesList) {

			BackUpImage bkpImage = mongoTemplate.findOne(query, BackUpImage.class, dest);

			if (bkpImage != null) {
				deviceUUID = bkpImage.getDeviceUUID();
				break;
			}

		}

		return deviceUUID;
	}

	/**
	 * Returns one entry per device of the user in query order, plus BACKUP when enabled. The list
	 * is empty when no user is found.
	 */
	private List<String> getAllDestForUser(int cloudId, String userName) {

		List<String> destList = new ArrayList<>();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		User user = getUserInfoByName(cloudId, userName);
		if (user == null) {
			return destList;
		}

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(user.getUserName()));
		Query query = new Query(criteria);

		List<Device> list = mongoTemplate.find(query, Device.class);

		for (Device device : list) {
			if (device == null) {
				continue;
			}
			destList.add(device.getDestCollection());

		}

		if (PCHelperConstant.isBackupCollectionQueryRequired()) {
			destList.add("BACKUP");

		}

		return destList;

	}

	/**
	 * Returns one matching User through findOne, or null when none matches.
	 */
	public User getUserInfoByName(int cloudId, String userName) {

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(userName),
				criteria.orOperator(Criteria.where("deleted").is(false), Criteria.where("deleted").exists(false)));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return paracloudMongoTemplate.findOne(query, User.class);
	}

	/**
	 * Reads by id from the collection mapped for BackUpImage, not a device destination, and
	 * prefers secondaries.
	 */
	@Override
	public BackUpImage getBackupFileForIDOnly(int cloudId, ObjectId backupId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupId));
		Query query = new Query(criteria);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		return mongoTemplate.findOne(query, BackUpImage.class);
	}

	/**
	 * Returns false only for MongoException, so other runtime exceptions reach the caller.
	 * Removing an absent id still returns true.
	 */
	@Override
	public boolean deleteBackupFileForIDFromReBackup(int cloudId, ObjectId backupId) {
		try {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("id").is(backupId));
			Query query = new Query(criteria);
			mongoTemplate.remove(query, ReBackUpImage.class);
			return true;
		} catch (MongoException e) {
			logger.error("error in removing the fileinfo form rebackup..." + e.getMessage());
			logger.error("error in removing the fileinfo form rebackup..." + e);
			return false;
		}

	}

	/**
	 * Groups by devicePath and then fileName, takes the record with the greatest
	 * lastServerModifiedTime in each group, and keeps it only if present. With a.txt at times 5
	 * (present) and 9 (not present), the newest is 9, so a.txt is left out entirely.
	 */
	private List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		logger.debug("Inside grouping backup images....");
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		List<BackUpImage> filteredBackUpImagesList = new ArrayList<>();

		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
				.collect(Collectors.groupingBy(BackUpImage::getDevicePath,
						Collectors.groupingBy(BackUpImage::getFileName)));
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			// groupingBy above throws NullPointerException if any record has a null path or name.
			entry.getValue().entrySet().stream()
					.forEach(p -> filteredBackUpImages.add(p.getValue().stream()
							.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
							.findFirst().get()));
		}
		// Output order follows HashMap iteration, not time.
		for (BackUpImage filteredBackUpImage : filteredBackUpImages) {
			if (filteredBackUpImage.isPresent()) {
				filteredBackUpImagesList.add(filteredBackUpImage);
			}
		}

		return filteredBackUpImagesList;
	}

	/**
	 * Three-level grouping that adds lastServerModifiedTime as the last key. It keeps the first
	 * record for each distinct time, then drops non-present ones. Duplicates from several
	 * collections or queries collapse when they share path, name and time.
	 */
	private List<BackUpImage> getFilteredBackupImageListForVersions(List<BackUpImage> backUpImages) {
		logger.debug("Inside grouping backup images");
		List<BackUpImage> iterateList = new ArrayList<>();
		List<BackUpImage> filteredBackUpImagesList = new ArrayList<>();

		Map<String, Map<String, Map<Long, List<BackUpImage>>>> map = backUpImages.stream().collect(Collectors

				.groupingBy(BackUpImage::getDevicePath, Collectors

						.groupingBy(BackUpImage::getFileName, Collectors

								.groupingBy(BackUpImage::getLastServerModifiedTime))));

		for (Map.Entry<String, Map<String, Map<Long, List<BackUpImage>>>> entry : map.entrySet()) {
			// Each time-level group is non-empty by construction, so get() never fails.
			entry.getValue().entrySet().stream().forEach(p -> p.getValue().entrySet().stream()
					.forEach(k -> iterateList.add(k.getValue().stream().findFirst().get())));
		}
		for (BackUpImage filteredBackUpImage : iterateList) {
			if (filteredBackUpImage.isPresent()) {
				filteredBackUpImagesList.add(filteredBackUpImage);
			}
		}

		return filteredBackUpImagesList;
	}

	/**
	 * Reads the flag from the first CloudProperties document loaded through mongoOps. Returns
	 * false when there are none.
	 */
	public boolean isDeviceQueryCheckEnabled(int cloudId) {

		List<CloudProperties> cloudProps = mongoOps.findAll(CloudProperties.class);

		if (!(cloudProps == null || cloudProps.isEmpty())) {
			return cloudProps.get(0).isDeviceQueryCheckEnabled();
		}

		return false;
	}

	/**
	 * Searches each destination in order for a record with this checksum that has a storage place
	 * and chunks, and returns the first one found. When the device has no destinations, the new
	 * empty BackUpImage below is returned. When no destination holds a match, the result is null.
	 */
	@Override
	public BackUpImage getParentBackupImageForMd5(int cloudId, String md5Checksum, Device device) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(MD5CHECKUM).is(md5Checksum));
		Query query = new Query(criteria);
		List<String> queryTablesList = getCollectionsForBkpQuery(device);

		List<BackUpImage> backupImageList;
		// Starts as an empty image, so a loop that never runs returns this object rather than
		// null.
		BackUpImage backUpImage = new BackUpImage();
		for (String dest : queryTablesList) {
			backupImageList = mongoTemplate.find(query, BackUpImage.class, dest);
			backUpImage = backupImageList.stream().filter(bkpImage -> (!StringUtils.isEmpty(bkpImage.getStoragePlace())
					&& !CollectionUtils.isEmpty(bkpImage.getChunkFiles()))).findFirst().orElse(null);
			if (backUpImage != null && !CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
				break;
			}
		}

		return backUpImage;
	}

	@Override
	public BackUpImage getBkpFileByIdAndDevice(int cloudId, ObjectId backupId, Device device) {

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(backupId));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, BackUpImage.class, device.getDestCollection());
	}

	/**
	 * save inserts or replaces by id in the device's destination. Nothing happens when the device
	 * has no destination.
	 */
	@Override
	public void saveImageToBackUp(int cloudId, BackUpImage backUpImage, Device device) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		if (StringUtils.isNotEmpty(device.getDestCollection())) {
			mongoTemplate.save(backUpImage, device.getDestCollection());
		}
	}

	/**
	 * Base folders are present folder records of the device with no devicePath field, that is,
	 * top-level entries.
	 */
	@Override
	public List<BackUpImage> getBaseFoldersForDevice(int cloudId, Device device) {

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()), Criteria.where(FOLDER).is(true),
				Criteria.where(PRESENT).is(true), Criteria.where(DEVICE_PATH).exists(false));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, BackUpImage.class, device.getDestCollection());

	}

	/**
	 * A variant of getBackupFilesForGivenPathfromBackupImage that always requires present=true and
	 * also pages the UUID query. Its device-reference query uses exact path equality whatever
	 * isImmediateFolderLevel holds. It returns null on exception and an empty list when nothing
	 * remains.
	 */
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(
			BackupFileQueryElement backupFileQueryElement, String isImmediateFolderLevel, Device device,
			boolean onlyLatestVersion, String serverModifiedTime) {

		List<BackUpImage> list = new ArrayList<>();
		List<BackUpImage> bkpImages = new ArrayList<>();

		long modifiedTime = 0;
		if (!org.springframework.util.StringUtils.isEmpty(serverModifiedTime)) {
			modifiedTime = Long.parseLong(serverModifiedTime);
		}

		logger.debug("Restore based on time stamp .................... " + modifiedTime);
		int cloudId = backupFileQueryElement.getCloudId();
		String deviceUUID = backupFileQueryElement.getDeviceUUID();
		int skipValue = backupFileQueryElement.getSkipValue();
		String devicePath = backupFileQueryElement.getDevicePath();
		String fileName = backupFileQueryElement.getFileName();

		try {
			logger.debug("RESTORE-QUERY ..getBackupFilesForGivenPathfromBackupImage..........");

			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
			Criteria criteria = new Criteria();

			if (StringUtils.isEmpty(devicePath)) {
				criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where(FOLDER).is(false),
						Criteria.where(PRESENT).is(true));
			} else if (!StringUtils.isEmpty(devicePath) && StringUtils.isEmpty(fileName)) {
				if (StringUtils.isEmpty(isImmediateFolderLevel)) {
					criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
							Criteria.where(DEVICE_PATH).is(literalPattern(devicePath)), Criteria.where(FOLDER).is(false),
							Criteria.where(PRESENT).is(true));
				} else {
					criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
							Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FOLDER).is(false),
							Criteria.where(PRESENT).is(true));
				}
			} else {
				criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
						Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where("fileName").is(fileName),
						Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));
			}

			Query query = new Query(criteria);

			query.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
			query.limit(PCHelperConstant.getRestoreQueryLimit());
			query.skip(skipValue * PCHelperConstant.getRestoreQueryLimit());
			List<BackUpImage> results = new ArrayList<>();
			List<String> queryTablesList = getCollectionsForBkpQuery(device);
			for (String dest : queryTablesList) {
				results = mongoTemplate.find(query, BackUpImage.class, dest);
				if (!CollectionUtils.isEmpty(results)) {

					list.addAll(results);
				}
			}
			logger.debug("....count of list..." + list.size());

			logger.debug("....count of list after ..." + list.size());
			if (isDeviceQueryCheckEnabled(cloudId)) {
				logger.debug("Inside getBackupFilesForGivenPathfromBackupImage for devicequery");
				criteria = new Criteria();

				if (StringUtils.isEmpty(devicePath)) {
					criteria.andOperator(Criteria.where(DEVICE).is(device), Criteria.where(FOLDER).is(false),
							Criteria.where(PRESENT).is(true));
				} else if (!StringUtils.isEmpty(devicePath) && StringUtils.isEmpty(fileName)) {
					// Exact equality here, so only direct children of devicePath match, while the
					// UUID query above may include subfolders.
					criteria.andOperator(Criteria.where(DEVICE).is(device), Criteria.where(DEVICE_PATH).is(devicePath),
							Criteria.where(FOLDER).is(false), Criteria.where(PRESENT).is(true));

				} else {
					criteria.andOperator(Criteria.where(DEVICE).is(device), Criteria.where(DEVICE_PATH).is(devicePath),
							Criteria.where("fileName").is(fileName), Criteria.where(FOLDER).is(false),
							Criteria.where(PRESENT).is(true));
				}
				query = new Query(criteria);

				query.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));
				query.limit(PCHelperConstant.getRestoreQueryLimit());
				query.skip(skipValue * PCHelperConstant.getRestoreQueryLimit());
				for (String dest : queryTablesList) {
					results = mongoTemplate.find(query, BackUpImage.class, dest);
					if (!CollectionUtils.isEmpty(results)) {

						list.addAll(results);
					}
				}

			}

			/**
			 * Filters backup image based on timestamp
			 */
			if (modifiedTime != 0) {

				if (!CollectionUtils.isEmpty(list)) {
					for (BackUpImage backUpImage : list) {
						if (backUpImage.getLastServerModifiedTime() <= modifiedTime) {
							bkpImages.add(backUpImage);
						}
					}
				}
			} else {
				bkpImages.addAll(list);
			}

			if (onlyLatestVersion) {
				list = getFilteredBackupImageList(bkpImages);
			} else {
				list = getFilteredBackupImageListForVersions(bkpImages);
			}
			logger.error("##End getBackupFilesForGivenPathfromBackupImage ..........");
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" Exception while getting filefrom backupimage:" + e.getMessage());
			return null;
		}
		if (!CollectionUtils.isEmpty(list)) {
			logger.debug("final list size :" + list.size());
			return list;

		} else {
			return new ArrayList<>();
		}

	}

	/**
	 * Returns all present versions of one exact file from the device's destination, reduced to one
	 * per distinct server time. On an exception, the list gathered so far is returned.
	 */
	@Override
	public List<BackUpImage> getAllVersionsFromBackupImage(int cloudId, String devicePath, String fileName,
			Device device) {
		List<BackUpImage> list = new ArrayList<>();
		logger.debug("Restore based on time stamp .................... ");
		String deviceUUID = device.getDeviceUUID();

		try {
			logger.debug("RESTORE-QUERY ..getAllVersionsFromBackupImage..........");

			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
			Criteria criteria = new Criteria();

			criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where(DEVICE_PATH).is(devicePath),
					Criteria.where("fileName").is(fileName), Criteria.where(FOLDER).is(false),
					Criteria.where(PRESENT).is(true));

			Query query = new Query(criteria);

			query.with(new Sort(Sort.Direction.DESC, "lastServerModifiedTime"));

			List<BackUpImage> results = new ArrayList<>();
			results = mongoTemplate.find(query, BackUpImage.class, device.getDestCollection());

			if (!CollectionUtils.isEmpty(results)) {

				list.addAll(results);
			}

			logger.debug("....count of list..." + list.size());

			// Grouping replaces the newest-first order of the query with HashMap order.
			list = getFilteredBackupImageListForVersions(list);

			logger.error("##End getBackupFilesForGivenPathfromBackupImage ..........");
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" Exception while getting filefrom backupimage:" + e.getMessage());

		}

		return list;

	}

	/**
	 * Returns the tracking row for one user, path and name in this restore's collection, or null.
	 */
	@Override
	public RestoredFiles getRestoredFiles(int cloudId, String userName, String devicePath, String fileName,
			String restoreId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where(DEVICE_PATH).is(devicePath),
				Criteria.where("fileName").is(fileName));
		Query query = new Query(criteria);
		String collectionName = getRestoreFileCollectionName(restoreId);

		return mongoTemplate.findOne(query, RestoredFiles.class, collectionName.toUpperCase());
	}

	/**
	 * The shown callers upper-case this name, so the case of restoreId does not change the target
	 * collection.
	 */
	private String getRestoreFileCollectionName(String restoreId) {
		return "RESTORE_" + restoreId;
	}

	@Override
	public void saveRestoredFiles(int cloudId, RestoredFiles restoredFiles, String restoreId) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		String collectionName = getRestoreFileCollectionName(restoreId);
		mongoTemplate.save(restoredFiles, collectionName.toUpperCase());
	}

	/**
	 * Same filter as getBaseFoldersForDevice, but mapped to RestoreBackUpImage.
	 */
	@Override
	public List<RestoreBackUpImage> getBaseFoldersForDeviceLatest(int cloudId, Device device) {


		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
				Criteria.where(FOLDER).is(true), Criteria.where(PRESENT).is(true),
				Criteria.where(DEVICE_PATH).exists(false));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, RestoreBackUpImage.class, device.getDestCollection());

	}

	/**
	 * Looks for a record of this device with the given checksum that carries chunks.
	 */
	@Override
	public BackUpImage getBackupImageForMd5(int cloudId, Device device, String md5Checksum) {


		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
				.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
				Criteria.where(MD5CHECKUM).is(md5Checksum));

		Query bkpquery = new Query(criteria);
		// Only one record is fetched. The result is that record if it has chunks and null
		// otherwise.
		bkpquery.limit(1);

		BackUpImage bkpImage = null;

		List<BackUpImage> bkpImageList = mongoTemplate.find(bkpquery, BackUpImage.class, device.getDestCollection());

		if (!CollectionUtils.isEmpty(bkpImageList)) {

			for (BackUpImage backUpImage : bkpImageList) {
				if (!CollectionUtils.isEmpty(backUpImage.getChunkFiles())) {
					bkpImage = backUpImage;
					logger.debug("....found-bkp..." + bkpImage.getId().toString());
					break;
				}
			}

		}

		return bkpImage;

	}

	/**
	 * Sets linkGenerated on the record with backupId, then on every record in the same collection
	 * that shares odItemId.
	 */
	@Override
	public void updateFileLinkGen(String backupId, String destCollection, boolean linkGenerated, String odItemId) {

		Criteria criteria = Criteria.where("id").is(backupId);
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("linkGenerated", linkGenerated);

		// Always uses the template for cloud id 1.
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		mongoTemplate.updateFirst(query, update, BackUpImage.class, destCollection);

		criteria = Criteria.where("odItemId").is(odItemId);
		query = new Query(criteria);
		update = new Update();
		update.set("linkGenerated", linkGenerated);

		mongoTemplate.updateMulti(query, update, BackUpImage.class, destCollection);

	}

}
