/*
 * Reads and writes backup image records, devices, users, device backup overviews, backup
 * statistics and backup batches in MongoDB. Every query goes through a MongoTemplate that the
 * injected factory returns for a cloud id, so setBlukryptMongoFactoryUtils must run before any
 * data method. Many backup image lookups span the device's destination collection and, when
 * PCHelperConstant asks for it, the shared BACKUP collection, merging the results with the
 * destination collection first. Latest-version queries usually run in two steps: an aggregation
 * keeps the maximum lastServerModifiedTime per file name and device path, then the records
 * carrying those times are fetched and filtered in memory for presence, folders, storage place or
 * newest per path. Report methods build Object[] rows of summed sizes with user and device names
 * and pad them with zero-size rows for active users or unblocked devices that had none.
 */
package com.zallavia.pcbd.dao.impl;

import static com.mongodb.client.model.Filters.and;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.group;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.limit;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.match;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.newAggregation;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.project;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.skip;
import static org.springframework.data.mongodb.core.aggregation.Aggregation.sort;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.ReadPreference;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.pcbd.dao.BackUpImageDao;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Device.TYPE;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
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
 * The Class BackUpImageDaoImpl.
 */
public class BackUpImageDaoImpl implements BackUpImageDao {

	/**
	 * Name of the shared backup collection. getCollectionsForBkpQuery and getBackupCollectionList
	 * append it after the device's own collection when
	 * PCHelperConstant.isBackupCollectionQueryRequired() is true, and a few methods read it
	 * directly through the driver collection.
	 */
	public static final String BACKUP = "BACKUP";
	
	/** The Constant ACTIVE. */
	private static final String ACTIVE = "active";
	
	/** The Constant MD5CHECKUM. */
	private static final String MD5CHECKUM = "md5Checksum";
	
	/** The Constant FILEEXTENSION. */
	private static final String FILEEXTENSION = "fileExtension";
	
	/** The Constant CRC32VAL. */
	private static final String CRC32VAL = "crc32Val";
	
	/** The Constant DEVICE_UUID. */
	private static final String DEVICE_UUID = "deviceUUID";
	
	/** The Constant DEVICE. */
	private static final String DEVICE = "device";
	
	/** The Constant FILE_NAME. */
	private static final String FILE_NAME = "fileName";
	
	/** The Constant DEVICE_PATH. */
	private static final String DEVICE_PATH = "devicePath";
	
	/** The Constant LAST_SERVER_MODIFIED_TIME. */
	private static final String LAST_SERVER_MODIFIED_TIME = "lastServerModifiedTime";
	
	/** The Constant PRESENT. */
	private static final String PRESENT = "present";
	
	/** The Constant DEVICE_ID. */
	private static final String DEVICE_ID = "device.$id";
	
	/** The Constant BLOCKED. */
	private static final String BLOCKED = "blocked";
	
	/** The Constant STATUS. */
	private static final String STATUS = "status";
	
	/** The Constant USER_NAME. */
	private static final String USER_NAME = "userName";
	
	/** The Constant DEVICE_NAME. */
	private static final String DEVICE_NAME = "deviceName";
	
	/** The Constant DELETED. */
	private static final String DELETED = "DELETED";
	
	/** The Constant MD5_CHECK_SUM. */
	private static final String MD5_CHECK_SUM = "md5Checksum";

	/**
	 * Boolean flag on a backup record; restore queries use true to list folders and false to list
	 * files.
	 */
	private static final String FOLDER = "folder";

	/**
	 * Property name that Spring Data maps to the document _id; used for single-record lookups, in
	 * and nin lists of ids, and updates by id.
	 */
	private static final String ID = "id";

	/**
	 * Field summed per group in the size and statistics reports; each aggregation stores the sum
	 * back under the same name, so rows are read with this key.
	 */
	private static final String FILE_EXTENSION_SIZE = "size";
	
	/** The logger. */
	Logger logger = LogManager.getLogger(BackUpImageDaoImpl.class);

	/** The blukrypt mongo factory utils. */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	/**
	 * Logs the given message at debug level.
	 *
	 * @param logMessage
	 *            the message to log
	 */
	private void logMessage(String logMessage) {
		logger.debug(logMessage);
	}

	/**
	 * Quotes a value so that it is matched literally inside a regular expression.
	 */
	private static String quoteRegex(String value) {
		// Pattern.quote wraps the value in \Q...\E, so characters such as '.', '*' or '(' in a
		// user, device or path name match themselves once placed inside the "^...$" and prefix
		// patterns below. A null value passes through as null.
		return value == null ? null : Pattern.quote(value);
	}

	/**
	 * Gets the blukrypt mongo factory utils.
	 *
	 * @return the blukrypt mongo factory utils
	 */
	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	/**
	 * Sets the blukrypt mongo factory utils.
	 *
	 * @param blukryptMongoFactoryUtils
	 *            the new blukrypt mongo factory utils
	 */
	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	/**
	 * The cloud name is not used. With a non-empty destination collection on the device the record
	 * goes there; otherwise it goes to the collection mapped for BackUpImage. save inserts a new
	 * document or replaces the one with the same id.
	 */
	@Override
	public void saveImageToBackUpDao(int cloudId, String CloudName, BackUpImage backUpImage, Device device) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		//save the back up image ..
		if (StringUtils.isNotEmpty(device.getDestCollection())) {
			mongoTemplate.save(backUpImage, device.getDestCollection());
		} else {
			mongoTemplate.save(backUpImage);
		}
		
	}
	
	/**
	 * Same routing as saveImageToBackUpDao: the device's destination collection when it is set,
	 * else the mapped collection.
	 */
	@Override
	public void saveImageToBackUp(int cloudId,  BackUpImage backUpImage, Device device) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		//save the back up image ..
		if (StringUtils.isNotEmpty(device.getDestCollection())) {
			mongoTemplate.save(backUpImage, device.getDestCollection());
		} else {
			mongoTemplate.save(backUpImage);
		}
		
		
	}

	/**
	 * Always writes to the collection mapped for BackUpImage, whatever destination collection the
	 * record's device has.
	 */
	@Override
	public void saveSyncBackUpImageToDB(int cloudId, BackUpImage backUpImage) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(backUpImage);
	}

	/**
	 * Returns the newest record (highest lastServerModifiedTime) of one file of the device, or
	 * null. The device is matched by its UUID, not by reference, and only the device's destination
	 * collection is read, never BACKUP.
	 */
	@Override
	public BackUpImage getBackUpImageForFile(int cloudId, String CloudName, String fileName, String devicePath,
			Device device, boolean readPreference) {
		logMessage("$$$$$Before getting backup image for file$$$$");
		BackUpImage backUpImage=null;
		Criteria criteria = new Criteria();
		// An empty path is turned into a devicePath null condition, which in MongoDB matches
		// records whose path is null or absent; a non-empty path must match exactly.
		if (StringUtils.isEmpty(devicePath)) {
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
					Criteria.where(DEVICE_PATH).is(null),
					Criteria.where(FILE_NAME).is(fileName));
		} else {
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
					Criteria.where(DEVICE_PATH).is(devicePath),
					Criteria.where(FILE_NAME).is(fileName));
		}

		Query query = new Query(criteria);
		// Sorting by time descending with limit 1 makes the single result the newest version of
		// that file.
		query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
		query.limit(1);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// When readPreference is true the template is switched to secondaryPreferred before the
		// read, so a replica set secondary may answer and the result can trail the newest writes.
		if(readPreference) {
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		}
		if (StringUtils.isEmpty(devicePath)) {

			// For the empty-path case the result list holds at most one record because of the
			// limit.
			List<BackUpImage> list = mongoTemplate.find(query,BackUpImage.class,device.getDestCollection());
			if (!CollectionUtils.isEmpty(list)) {
				
				for (BackUpImage backUpImageObj : list) {
					// Keeps the result only if its own devicePath is empty; a path stored as an
					// empty string also passes, since StringUtils.isEmpty treats null and ""
					// alike.
					if(StringUtils.isEmpty(devicePath)&&StringUtils.isEmpty(backUpImageObj.getDevicePath())) {
						backUpImage = backUpImageObj;
						break;
					}
				}
				

			}

		} else {
			// findOne applies the same sort and limit, returning the newest record for the exact
			// path or null.
			backUpImage = mongoTemplate.findOne(query, BackUpImage.class, device.getDestCollection());	
		}
		
		logMessage("$$$$$After getting backup image for file$$$$");

		return backUpImage;
	}
	
	@Override
	public List<BackUpImage> getListOfEntriesExceptGivenListFromTable(int cloudId, String CloudName,
			List<String> backUpImagePathList, Device device) {
		// Returns an empty list whatever the arguments; no query runs.
		return Collections.emptyList();
	}

	@Override
	public List<BackUpImage> getAllBackUpDataForDevice(int cloudId, String CloudName, Device requestedDevice) {
		// The device is loaded again by id, and records are matched against that loaded Device. If
		// no device has the id, the condition becomes device equal to null, which matches records
		// whose device field is null or missing.
		Device device = getDeviceForId(cloudId, requestedDevice.getId());
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE).is(device));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Reads only the collection mapped for BackUpImage and returns every version, present or
		// not, in natural order.
		return mongoTemplate.find(query, BackUpImage.class);
	}

	@Override
	public void removeEntryFromTable(int cloudId, String CloudName, BackUpImage backUpImage) {
		MongoTemplate mongoTemplate  = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Writes the given image back with save, which replaces the stored document with the same
		// id or inserts it when none exists; no document is deleted here.
		mongoTemplate.save(backUpImage);
	}

	/**
	 * Gets the latest version of each child of the given folder.
	 *
	 * @param cloudId
	 *            the cloud id
	 * @param folderPath
	 *            the folder path
	 * @param device
	 *            the device
	 * @return the children of the folder
	 */
	@Override
	public List<BackUpImage> getChildrenByFolder(int cloudId, String CloudName, String folderPath, Device device) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Step one resolves, for each file name in the folder, the id of its record with the
		// newest time across all queried collections.
		List<ObjectId> listOfBackupIds = getAggregatedBackupIds(mongoTemplate, folderPath, device);
		Criteria criteria = new Criteria();
		// Step two loads those ids; an empty id list gives an in condition that matches nothing,
		// so an empty folder returns an empty list.
		criteria.andOperator(Criteria.where(ID).in(listOfBackupIds));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
	    List<BackUpImage> children = new ArrayList<BackUpImage>();
	    // The id query runs against each collection in turn and the lists are concatenated, so
	    // results are newest first within each collection but not across the whole list.
	    for (String dest : getCollectionsForBkpQuery(device)) {
	    	children.addAll(mongoTemplate.find(query, BackUpImage.class, dest));
	    }
	    return children;
	}
	
	private List<ObjectId> getAggregatedBackupIds(MongoTemplate mongoTemplate,String folderPath,Device device){
		// Matches the folder by device UUID and exact path; a null folderPath matches records
		// whose path is null or absent.
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
				Criteria.where(DEVICE_PATH).is(folderPath));
		// Groups by file name and device path and keeps the maximum time. The projection lifts the
		// two group key fields to top level, which lets getBackupIds read them by name.
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group(FILE_NAME,DEVICE_PATH).max(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME), Aggregation
						.project(FILE_NAME,DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));

		// The aggregation only yields names, paths and times, so getBackupIds has to look each
		// record up again to get its id.
		return getBackupIds(mongoTemplate, device, aggregation);
		
	}
	
	private List<ObjectId> getBackupIds(MongoTemplate mongoTemplate,Device device,TypedAggregation<BackUpImage> aggregation) {
		List<BasicDBObject> stateStatsList = new ArrayList<BasicDBObject>();
		// The same aggregation runs once per queried collection, and all rows are concatenated; a
		// file stored in both collections yields one row from each.
		List<String> queryTablesList = getCollectionsForBkpQuery(device);
		for (String dest : queryTablesList) {
			final AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, dest,
					BasicDBObject.class);
			final List<BasicDBObject> resultList = result.getMappedResults();
			if(!CollectionUtils.isEmpty(resultList)) {
				stateStatsList.addAll(resultList);
			}
			
			
		}
		

		List<ObjectId> listOfObjectIds = new ArrayList<ObjectId>();
		for(BasicDBObject dbObject:stateStatsList) {
			// Each row is turned back into one record by its exact device UUID, path, name and
			// time; rows whose record is not found are dropped.
			String fileName = dbObject.get(FILE_NAME).toString();
			String devicePath = dbObject.get(DEVICE_PATH).toString();
			// The grouped maximum is cast to Long, so lastServerModifiedTime must be stored as a
			// 64-bit integer for this cast to hold.
			Long lastServerModifiedTime = (Long)dbObject.get(LAST_SERVER_MODIFIED_TIME);
			
			// The lookup prefers the destination collection, so when a file has rows from both
			// collections the same id can be listed twice; the later in query returns each
			// document only once per collection.
			BackUpImage backUpImage = getBackUpImageForFile(mongoTemplate,fileName,devicePath,device,lastServerModifiedTime);
			if(backUpImage !=null) {
				listOfObjectIds.add(backUpImage.getId());
			}
		}
		return listOfObjectIds;

	}



	
	/**
	 * Collections to query: the device's destination collection and, if enabled, the shared BACKUP collection.
	 */
	private List<String> getCollectionsForBkpQuery(Device device) {

		// Order matters: the destination collection comes first, so callers that stop at the first
		// hit prefer it over BACKUP. When the device has no destination collection and the BACKUP
		// query is off, the list is empty and callers read nothing.
		List<String> queryTablesList = new ArrayList<String>();
		if(StringUtils.isNotEmpty(device.getDestCollection())) {
			queryTablesList.add(device.getDestCollection()); 
		}
		if(PCHelperConstant.isBackupCollectionQueryRequired())
				queryTablesList.add(BACKUP);
		
		return queryTablesList;
	}

	/**
	 * Fetches the records whose id is in the list from the collection mapped for BackUpImage only;
	 * getListOfDeletedBackupIds uses the result to see which ids still exist.
	 */
	private List<BackUpImage> getAllLatestBackup(MongoOperations mongoTemplate,List<ObjectId> listOfBackupIds){
		
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).in(listOfBackupIds));
		Query query = new Query(criteria);
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Looks up a Device by its ObjectId in the Device collection and returns null when none
	 * matches. Callers that feed the result into a device condition get a match on a null device
	 * in that case.
	 */
	private Device getDeviceForId(int cloudId, ObjectId deviceId) {
		logMessage("$$$$$Before getting Device info for ID $$$$");
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).is(deviceId));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logMessage("$$$$$After getting device info for ID $$$$");
		return mongoTemplate.findOne(query, Device.class);
	}

	/**
	 * Returns every version of one file in one folder of the device, newest first, with at most
	 * one record per lastServerModifiedTime. The cloud name is not used.
	 */
	@Override
	public List<BackUpImage> getVersions(int cloudId, String CloudName, String fileName, String devicePath,
			Device device) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> versions= getAggregatedBackupImagesForVersions(mongoTemplate,devicePath,fileName,device);
		
		
		return versions;
		
	}
	
	
	/**
	 * Matches all records of the device, folder and file and only projects name, path and time.
	 * There is no group stage, so every stored version becomes its own row.
	 */
	private List<BackUpImage> getAggregatedBackupImagesForVersions(MongoTemplate mongoTemplate,String folderPath,String fileName,
			Device device) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
				Criteria.where(DEVICE_PATH).is(folderPath),Criteria.where(FILE_NAME).is(fileName));
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria), Aggregation
						.project(FILE_NAME,DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));

		return getBackupIMagesForVersions(mongoTemplate, device, aggregation);

	}
	
	/**
	 * Collects the projected rows from each queried collection, loads the full record for each row
	 * by its exact name, path and time, and collapses duplicates by time. Any exception is logged
	 * and the list gathered so far is returned, unfiltered and possibly empty.
	 */
	private List<BackUpImage> getBackupIMagesForVersions(MongoTemplate mongoTemplate,Device device,TypedAggregation<BackUpImage> aggregation) {
		List<Document> stateStatsList = new ArrayList<Document>();
		List<BackUpImage> backupImages = new ArrayList<BackUpImage>();
		List<String> queryTablesList = getCollectionsForBkpQuery(device);
		try {

			for (String dest : queryTablesList) {

				
				logger.debug("Before the aggregation....");
				// Aggregating per collection name lets one pipeline run against the destination
				// collection and BACKUP, which share the BackUpImage layout.
				final AggregationResults<Document> result = mongoTemplate.aggregate(aggregation, dest, Document.class);
											logger.debug("After the aggregation......");
				final List<Document> resultList = result.getMappedResults();

				if (!CollectionUtils.isEmpty(resultList)) {
					stateStatsList.addAll(resultList);
				}

			}
								logger.debug("result set:"+stateStatsList);
			for (Document dbObject : stateStatsList) {
				String fileName = dbObject.get(FILE_NAME).toString();
				// Objects.toString with a null default keeps a missing devicePath as null instead
				// of the text "null", so the follow-up query matches records without a path.
				String devicePath = Objects.toString(dbObject.get(DEVICE_PATH), null);
				Long lastServerModifiedTime = (Long) dbObject.get(LAST_SERVER_MODIFIED_TIME);

				BackUpImage backUpImage = getBackUpImageForFile(mongoTemplate, fileName, devicePath, device,
						lastServerModifiedTime);
				if (backUpImage != null) {
					backupImages.add(backUpImage);
				}
			}
			// Two rows with the same time, for example one version found in both collections,
			// become one record here.
			backupImages = getFilteredBackupImageListForVersions(backupImages);
		} catch (Exception e) {
			logger.error("exception in getting the versions..", e);
		}
		return backupImages;
	}
	
	
	
	/**
	 * Groups records by lastServerModifiedTime, keeps the first of each group, then sorts by time
	 * descending. Example: records at 300, 100, 300 and 200 become three records ordered 300, 200,
	 * 100; which of the two records at 300 survives follows the input order.
	 */
	private List<BackUpImage> getFilteredBackupImageListForVersions(List<BackUpImage> backUpImages){
		logger.debug("Inside grouping backup images For versions");
		List<BackUpImage> iterateList = new ArrayList<BackUpImage>();
		
		// one image per server modified time, newest first
		backUpImages.stream().collect(Collectors.toList()).stream().collect(Collectors.groupingBy(BackUpImage::getLastServerModifiedTime)).entrySet().stream().forEach(p -> iterateList.add(p.getValue().stream().findFirst().get()));
		List<BackUpImage> filteredBackUpImages = 
				iterateList.stream()
		.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).collect(Collectors.toList());
		
		
		
		return filteredBackUpImages;
	}


	@Override
	public List<BackUpImage> getAllVersionsOfChildren(int cloudId, String CloudName, String devicePath, ObjectId  deviceId) {
		// The path is quoted and anchored only at the start, so this is a literal prefix match:
		// "/a/b" matches "/a/b", "/a/b/c" and also "/a/bc".
		Criteria pathLikeCriteria = Criteria.where(DEVICE_PATH).regex("^" + quoteRegex(devicePath));
		// The device is loaded by id and matched as a whole; the result holds every version,
		// present or not, from the collection mapped for BackUpImage.
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE).is(device), pathLikeCriteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query = new Query(criteria);
		return mongoTemplate.find(query, BackUpImage.class);
	}

	/**
	 * Latest present version of each file of the device. The match keeps only present records, the
	 * group keeps the maximum time per file name and path, and getBackupImagesForRestore fetches
	 * the device's records carrying any of those times.
	 */
	@Override
	public List<BackUpImage> getLatestFiles(int cloudId, String CloudName, ObjectId  deviceId,int isExternalStorage) {
		Device device = getDeviceForId(cloudId, deviceId);
		
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE).is(device),Criteria.where(PRESENT).is(true));
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group(FILE_NAME, DEVICE_PATH).max(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),
				Aggregation.sort(Direction.DESC, FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME), Aggregation
						.project(FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));

		List<BackUpImage> resList = getBackupImagesForRestore(cloudId,aggregation,device, null);
		// A value of 1 also requires a storage place on each record; any other value keeps every
		// present record.
		if(isExternalStorage==1) {
		resList = getFilteredBackupImageListOnlyStoragePlaceExists(resList);
		}else {
		resList = getFilteredBackupImageList(resList);
		}
		return resList;
	}

	
	/**
	 * Collects restore candidates for a folder and everything below it. Two aggregations return
	 * the newest times per file, one for records whose path equals devicePath and one for records
	 * whose path starts with devicePath + "/"; their times are merged and the matching records are
	 * read from the BACKUP collection. fileName is not used.
	 */
	@Override
	public List<BackUpImage> getLatestFiles(int cloudId, String cloudName, ObjectId deviceId, String devicePath,
			String fileName, boolean isExtrnalStorage) {
		Device device = getDeviceForId(cloudId, deviceId);
		List<BackUpImage> resList = null;
		logger.error("##Start Trying to restore using user .........."+devicePath);
		List<Long> consolidatedTimeStamps = new ArrayList<Long>();
		Criteria pathLikeCriteria = new Criteria();
		// Exact path match for files directly in the folder.
		pathLikeCriteria.andOperator(Criteria.where(DEVICE_PATH).is(devicePath));
		
		List<Long> serverModifiedTimes = getLatestTimeStampForDevicePath(cloudId, device, pathLikeCriteria);
		consolidatedTimeStamps.addAll(serverModifiedTimes);
		
		logger.error("##End Trying to get devicepath list andoperator .........."+serverModifiedTimes.size());
		
		pathLikeCriteria = new Criteria();
		// The trailing "/" keeps "/a/bc" out when devicePath is "/a/b", and the "i" flag makes the
		// prefix match ignore case.
		pathLikeCriteria.andOperator(Criteria.where(DEVICE_PATH).regex("^"+quoteRegex(devicePath)+"/", "i"));
		serverModifiedTimes = getLatestTimeStampForDevicePath(cloudId, device, pathLikeCriteria);
		consolidatedTimeStamps.addAll(serverModifiedTimes);
		
		logger.error("##End Trying to get devicepath regex list  .........."+serverModifiedTimes.size());
		
		// Records are matched by time and device id only, so all versions of the device that share
		// one of the collected times are returned.
		resList = getBackupImagesForRestoreForLatestModifiedTime(cloudId,consolidatedTimeStamps,device);
		
		// With external storage only records that have a storage place are kept; the present flag
		// is not checked again at this step.
		if(isExtrnalStorage) {
			resList = getFilteredBackupImageListForStoragePlaceExists(resList);
		}
		return resList;
		
	}
	
	private List<BackUpImage> getBackupImagesForRestoreForLatestModifiedTime(int cloudId,List<Long> serverModifiedTimes,Device device){
		
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logger.debug(" before starting basic mongo  ...... ");
		// Uses the driver collection for BACKUP directly rather than the destination collection,
		// so records stored only in a device's own collection are not found here.
		final MongoCollection<Document> collection = mongoTemplate.getCollection(BACKUP);
		
		// An eq filter whose value is an {$in: [...]} document is read by the server as an $in
		// match on the times; DEVICE_ID reaches the id inside the stored device reference.
		Bson searchQuery = and(Filters.eq(LAST_SERVER_MODIFIED_TIME, new Document("$in", serverModifiedTimes)),Filters.eq(DEVICE_ID, device.getId()));

		FindIterable<Document> find = collection.find(searchQuery);

		logger.debug("before Converted FileElementlist................... ");
		
		List<BackUpImage> bkpList = new ArrayList<>();
		
		MongoCursor<Document> iterator = find.iterator();
		while (iterator.hasNext()) {
			Document dbObject = iterator.next();
			// Each raw Document is mapped to BackUpImage through the template's converter, the
			// same mapping a typed find would apply.
			BackUpImage backUpImage = mongoTemplate.getConverter().read(BackUpImage.class, dbObject);
			bkpList.add(backUpImage);
		}
		logger.debug("Converted final list ................... " + bkpList.size());
		// Closes the driver cursor after the last document has been read.
		iterator.close();
		return bkpList;

	}
	
	

	/**
	 * Returns only the newest time per file name and path among the device's present records that
	 * also satisfy the given path condition. Names and paths are dropped, so the caller later
	 * matches records by time alone. Runs on the collection mapped for BackUpImage.
	 */
	private List<Long> getLatestTimeStampForDevicePath(int cloudId, Device device, Criteria pathLikeCriteria) {
		Criteria criteria = new Criteria();
		// The caller's path condition is nested inside this AND together with the device and
		// present conditions.
		criteria.andOperator(Criteria.where(DEVICE).is(device), pathLikeCriteria,
				Criteria.where(PRESENT).is(true));
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group(FILE_NAME, DEVICE_PATH).max(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),
				Aggregation.project(FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		final AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
		final List<BasicDBObject> stateStatsList = result.getMappedResults();

		List<Long> serverModifiedTimes = new ArrayList<Long>();
		for(BasicDBObject dbObject:stateStatsList) {
			serverModifiedTimes.add((Long)dbObject.get(LAST_SERVER_MODIFIED_TIME));
		}
			 return serverModifiedTimes; 
			  
	}
	
	
	
	
	/**
	 * Runs the given aggregation on the collection mapped for BackUpImage, collects the time of
	 * every row, and finds records whose time is in that list, restricted to the device when one
	 * is given. Every caller in this class passes null for pathLikeCriteria.
	 */
	private List<BackUpImage> getBackupImagesForRestore(int cloudId,TypedAggregation<BackUpImage> aggregation,Device device,Criteria pathLikeCriteria){
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logger.error("$$Before Aggregation .......");
		final AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
		final List<BasicDBObject> stateStatsList = result.getMappedResults();

		List<Long> serverModifiedTimes = new ArrayList<Long>();
		for(BasicDBObject dbObject:stateStatsList) {
			// Only the time is taken from each row; the grouped name and path are not used in the
			// second query.
			serverModifiedTimes.add((Long)dbObject.get(LAST_SERVER_MODIFIED_TIME));
		}
		
		logger.error("$$End of Aggregation ......."+serverModifiedTimes.size());

		Criteria criteria = new Criteria();
		Query query = null;
		// With a device, both branches build the same time-and-device condition in a different
		// order; without a device, the match is on time alone, across all devices.
		if(device!=null) {
			if(pathLikeCriteria!=null) {
					 criteria.andOperator(Criteria.where(DEVICE).is(device),Criteria.where(LAST_SERVER_MODIFIED_TIME).in(serverModifiedTimes));
				 query = new Query(criteria);
			}else{
			criteria.andOperator(Criteria.where(LAST_SERVER_MODIFIED_TIME).in(serverModifiedTimes),Criteria.where(DEVICE).is(device));
			 query = new Query(criteria);
			}
		}else {
			if(pathLikeCriteria==null) {
			criteria.andOperator(Criteria.where(LAST_SERVER_MODIFIED_TIME).in(serverModifiedTimes));
			query = new Query(criteria);
			}
		}
		// The template is taken from the factory again before the find.
		mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, BackUpImage.class);
		
	}

	/**
	 * Unlike the int overload, the match ignores the present flag, so the newest time per file can
	 * belong to a deleted record. The final filter keeps records whose present flag equals the
	 * argument; with present false it returns records at a file's newest time that are marked not
	 * present.
	 */
	@Override
	public List<BackUpImage> getLatestFiles(int cloudId, String CloudName, ObjectId deviceId, boolean present) {
		Device device = getDeviceForId(cloudId, deviceId);
		
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE).is(device));
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group(FILE_NAME, DEVICE_PATH).max(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),
				Aggregation.sort(Direction.DESC, FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME), Aggregation
						.project(FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));
		
		List<BackUpImage> resList = getBackupImagesForRestore(cloudId,aggregation,device, null);
		resList = getFilteredBackupImageList(resList,present);
		return resList;
	}

	/**
	 * Same pipeline as the present-argument overload, finished with getFilteredBackupImageList,
	 * which keeps only present records.
	 */
	@Override
	public List<BackUpImage> getAllLatestFiles(int cloudId, String CloudName, ObjectId   deviceId) {
		Device device = getDeviceForId(cloudId, deviceId);
		
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE).is(device));
		
		
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group(FILE_NAME, DEVICE_PATH).max(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),
				Aggregation.sort(Direction.DESC, FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME), Aggregation
						.project(FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));
		
		List<BackUpImage> list = getBackupImagesForRestore(cloudId,aggregation,device, null);
		list = getFilteredBackupImageList(list);
		return list;
	}

	/**
	 * Sums storageUtilized over every device backup overview whose device is not blocked, skipping
	 * null entries; with no overviews it returns 0.
	 */
	@Override
	public Long getTotalSizeUsed(int cloudId, String CloudName) {
		Long totalSizeUsed = 0L;
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<DeviceBackupOverView> deviceList = mongoTemplate.findAll(DeviceBackupOverView.class);
		for (DeviceBackupOverView deviceBackupOverView : deviceList) {
			if (deviceBackupOverView != null && !deviceBackupOverView.isDeviceBolcked()) {
				totalSizeUsed += deviceBackupOverView.getStorageUtilized();
			}
		}

		logger.debug(" TOTAL Size in cloud ............... " + totalSizeUsed);
		return totalSizeUsed;
	}

	@Override
	public void deleteRevision(int cloudId, String cloudName, BackUpImage backUpImage,Device device) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// The id match is built once and applied to each queried collection in turn.
		Query query = new Query(Criteria.where(ID).is(backUpImage.getId()));
		logger.debug(" %%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%   " + backUpImage.getId());
		List<String> queryTablesList = getCollectionsForBkpQuery(device);
		for (String dest : queryTablesList) {
			// findAndRemove deletes at most one matching document per collection and returns it;
			// the returned record is ignored.
			paracloudMongoTemplate.findAndRemove(query, BackUpImage.class,dest);
		}
	}

	/**
	 * For each backup overview, loads the device with the same UUID. Overviews whose device no
	 * longer exists are skipped, and two overviews with one UUID add that device twice.
	 */
	@Override
	public List<Device> getAllBackedUpDevice(int cloudId, String CloudName) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Device> existingDeviceList = new ArrayList<Device>();
		List<DeviceBackupOverView> list = mongoTemplate.findAll(DeviceBackupOverView.class);
		for (DeviceBackupOverView deviceBackupOverView : list) {
			if(deviceBackupOverView!=null) {
			Device device	= getDeviceForDeviceUUID(cloudId,deviceBackupOverView.getDeviceUUID());
			if(device!=null) {
				existingDeviceList.add(device);
			}
		}
		}
		return existingDeviceList;
	}

	@Override
	public List<BackUpImage> getLatestFiles(int cloudId, String CloudName) {
		// Cloud-wide variant: the empty match lets every record of every device take part, and the
		// follow-up find matches by time alone before only present records are kept.
		Criteria criteria = new Criteria();
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group(FILE_NAME, DEVICE_PATH).max(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),
				Aggregation.sort(Direction.DESC, FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME), Aggregation
						.project(FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));
		
		List<BackUpImage> resList = getBackupImagesForRestore(cloudId,aggregation,null, null);
		resList = getFilteredBackupImageList(resList);
		return resList;
	}

	@Override
	public List<BackUpImage> getAllLatestFiles(int cloudId, String CloudName) {
		Criteria criteria = new Criteria();
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),
				Aggregation.group(FILE_NAME, DEVICE_PATH).max(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),
				Aggregation.sort(Direction.DESC, FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME), Aggregation
						.project(FILE_NAME, DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));
		
		List<BackUpImage> resList = getBackupImagesForRestore(cloudId,aggregation,null, null);
		resList = getFilteredBackupImageList(resList);
		return resList;
	
	}

	@Override
	public List<BackUpImage> getAllBackups(int cloudId, String CloudName, List<Long> backupIds) {
		// Returns the records whose id is in the list, newest first, from the collection mapped
		// for BackUpImage.
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).in(backupIds));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
		return mongoTemplate.find(query, BackUpImage.class);
	}

	@Override
	public List<BackUpImage> getVersionsForNullPath(int cloudId, String CloudName, String fileName,
			ObjectId deviceId) {
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		// A null devicePath condition matches records whose path is null or absent; results are
		// all versions of that root-level file, newest first.
		criteria.andOperator(Criteria.where(DEVICE).is(device), Criteria.where(DEVICE_PATH).is(null),
				Criteria.where(FILE_NAME).is(fileName));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
		return mongoTemplate.find(query, BackUpImage.class);
	}

	@Override
	public long getCountOfBackupDevices(int cloudId, String CloudName) {
		Criteria criteria = new Criteria();
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate  = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// The empty criteria match every document, so this is the number of device backup
		// overviews in the cloud.
		return mongoTemplate.count(query, DeviceBackupOverView.class);
	}

	@Override
	public Integer validateBackupDevice(int cloudId, String CloudName, ObjectId   devId) {

		// Returns 1 when the device exists and has a backup overview with the same UUID, otherwise
		// null; callers must test for null rather than 0.
		Device device = getDeviceForId(cloudId, devId);
		if (device != null) {
			DeviceBackupOverView overView = getDeviceBkpOverviewForDeviceUUID(cloudId,
					device.getDeviceUUID());
			if (overView !=null) {
				return new Integer(1);
			}
		}
		return null;
	}

	@Override

	public BackUpImage getBackUpImageForFileWithNullPath(int cloudId, String CloudName, String fileName,
			Device device) {
		
		logMessage("@@@@@@@@@@..Before getting Backup Image for File With Null Path..@@@@@@");
		Criteria criteria = new Criteria();
		// Matches the device by UUID and the file at the root, meaning a null or absent
		// devicePath.
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
				Criteria.where(DEVICE_PATH).is(null), Criteria.where(FILE_NAME).is(fileName));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
		// Sort plus limit 1 makes each findOne return the newest version in that collection.
		query.limit(1);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logMessage("@@@@@@@@@@..After getting Backup Image for File With Null Path..@@@@@@");
		BackUpImage bkpImage = null;
		List<String> queryTablesList = getCollectionsForBkpQuery(device);
		// Collections are tried in order and the loop stops at the first hit, so a record in the
		// destination collection wins over one in BACKUP even if the BACKUP one is newer.
		for (String dest : queryTablesList) {
			bkpImage = mongoTemplate.findOne(query, BackUpImage.class,dest);
			if (bkpImage != null) {
				break;
			}
		}
		 
		 return bkpImage;
	}
	
	@Override
	public List<BackUpImage> getAllFilesForDeviceId(int cloudId, String CloudName, ObjectId deviceId) {
		// Returns all present records of the device from the mapped collection, every version
		// included.
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE).is(device));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> backupList = mongoTemplate.find(query, BackUpImage.class);
		backupList = getFilteredBackupImageList(backupList);
		return backupList;
	}

	@Override
	public List<BackUpImage> getAllFilesForExternalStorageUpload(int cloudId,String CloudName,ObjectId  deviceId,List<Long> alreadyBackedUpIds) {
		Device device = getDeviceForId(cloudId, deviceId);
		 Criteria criteria = new Criteria();
		 List<Criteria> list = new ArrayList<Criteria>();
		 // A null or empty list adds no exclusion, so every record of the device qualifies.
		 if(!CollectionUtils.isEmpty(alreadyBackedUpIds)) {
			 // nin also matches records that have no crc32Val field, so records never checksummed
			 // are always included.
			 Criteria idCriteria = Criteria.where(CRC32VAL).nin(alreadyBackedUpIds);
			 list.add(idCriteria);
		 }
		 Criteria deviceCriteria = Criteria.where(DEVICE).is(device);
		 list.add(deviceCriteria);
		 // The conditions are collected in a list so the optional one can be left out before they
		 // are joined with AND.
		 criteria.andOperator(list.toArray(new Criteria[list.size()]));
		 Query query = new Query(criteria);
		 MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		 List<BackUpImage> backupList = mongoTemplate.find(query,BackUpImage.class);
		 // Only present records that are not folders are returned.
		 backupList = getFilteredBackupImageListWithoutFolders(backupList);
			return backupList;

	}

	@Override
	public List<BackUpImage> getBackedUpFolders(int cloudId, String CloudName, ObjectId deviceId) {
		Device device = getDeviceForId(cloudId, deviceId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE).is(device));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> backupList = mongoTemplate.find(query, BackUpImage.class);
		// Uses the same filter as the upload query, so the result holds present records that are
		// not folders.
		backupList = getFilteredBackupImageListWithoutFolders(backupList);
		return backupList;
	}

	@Override
	public List<BackUpImage> getAllFilesForUserName(int cloudId, String CloudName, String userName) {
		Criteria criteria = new Criteria();
		// Quoting plus "^" and "$" makes this a whole-value, case-insensitive match on the user
		// name.
		criteria.andOperator(Criteria.where(USER_NAME).regex("^"+quoteRegex(userName)+"$", "i"));
		Query query= new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> backupList = mongoTemplate.find(query, BackUpImage.class);
		// Only present records are kept, every version included.
		backupList= getFilteredBackupImageList(backupList);
		return backupList;
	}

	/**
	 * Returns the names of active users that are not in existingUserNames; the nin condition is
	 * added only when that list is non-empty.
	 */
	public List<String> getAllActiveUsers(int cloudId,List<String> existingUserNames) {
		Criteria criteria = new Criteria();
		if(!CollectionUtils.isEmpty(existingUserNames)) {
			criteria.andOperator(Criteria.where(ACTIVE).is(true),Criteria.where(USER_NAME).nin(existingUserNames));
		}else {
		criteria.andOperator(Criteria.where(ACTIVE).is(true));
		}
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<User> list = mongoTemplate.find(query, User.class);
		List<String> userNames = new ArrayList<String>();
		for(User user:list) {
			userNames.add(user.getUserName());
		}
		return userNames;
	}
	
	/**
	 * skipValue is a page index. -99 turns paging off, 0 returns the first page, and n skips n
	 * pages of PCHelperConstant.getReportDisplayRecords() users. Example with 20 records per page:
	 * skipValue 2 gives skip 40 and limit 20.
	 */
	public List<String> getAllActiveUsers(int cloudId,List<String> existingUserNames,int skipValue) {
		Criteria criteria = new Criteria();
		if(!CollectionUtils.isEmpty(existingUserNames)) {
			criteria.andOperator(Criteria.where(ACTIVE).is(true),Criteria.where(USER_NAME).nin(existingUserNames));
		}else {
		criteria.andOperator(Criteria.where(ACTIVE).is(true));
		}
		Query query = new Query(criteria);
		if(skipValue!=-99) {
			query.limit(PCHelperConstant.getReportDisplayRecords());
		}
		if(skipValue!=0&&skipValue!=-99) {
			query.skip(skipValue * PCHelperConstant.getReportDisplayRecords());
			}
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<User> list = mongoTemplate.find(query, User.class);
		List<String> userNames = new ArrayList<String>();
		for(User user:list) {
			userNames.add(user.getUserName());
		}
		return userNames;
	}

	/**
	 * Builds rows of [size, device name, user name]. The aggregation sums size per user, device
	 * reference and present flag, and only groups whose present flag is true are kept. With
	 * neither filter given, the rows are padded with zero-size rows for active users and unblocked
	 * devices that had no such group.
	 */
	@Override
	public List<Object[]> getDeviceHistoryElement(int cloudId, String cloudName, String userName, String deviceName) {
		MongoTemplate mongoTemplate  = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Object[]> list = new ArrayList<Object[]>();
		final TypedAggregation<BackUpImage> aggregation;
		Criteria criteria = new Criteria();
		List<Criteria> criteriaList = new ArrayList<Criteria>();
		addUserCriteria(userName, criteriaList);
		addDeviceCriteria(cloudId, deviceName, criteriaList);
		// With no filters the empty criteria match every backup record.
		if(!criteriaList.isEmpty())
		criteria.andOperator(criteriaList.toArray(new Criteria[criteriaList.size()]));
			 // The first sort runs on grouped rows by user and device; the final stage sorts the
			 // projected rows by user name alone.
			 aggregation = newAggregation(BackUpImage.class,match(criteria),
				group(USER_NAME, DEVICE, PRESENT).sum(FILE_EXTENSION_SIZE).as(FILE_EXTENSION_SIZE),
				sort(Direction.ASC, USER_NAME, DEVICE),project(FILE_EXTENSION_SIZE, USER_NAME, DEVICE, PRESENT),sort(Direction.ASC, USER_NAME));
		final AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
		final List<BasicDBObject> stateStatsList = result.getMappedResults();
		List<String> existingUserNames = new ArrayList<String>();
		List<ObjectId> existingDeviceIds = new ArrayList<ObjectId>();
		for (BasicDBObject dbObject : stateStatsList) {
			// Groups for not-present records carry their own rows because present is part of the
			// group key; skipping them leaves sizes of present files only.
			boolean isPresent = isFilePresent(dbObject);
			if(!isPresent) {
				continue;
			}
			Object[] arr = new Object[3];
			String bkpUserName = dbObject.get(USER_NAME).toString();
			arr[2] = bkpUserName;
			arr[0] = dbObject.get(FILE_EXTENSION_SIZE);
			// The grouped device value is read as a DBRef, so the device field must be stored as a
			// database reference; its id is turned into text for the String overload of
			// getDeviceForId.
			DBRef dbRef = (DBRef) dbObject.get(DEVICE);
			String deviceId = dbRef.getId().toString();

			Device device = getDeviceForId(cloudId, deviceId);
			// Rows whose device no longer exists are dropped.
			if(device==null) {
				continue;
			}
			String bkpDeviceName = device.getDeviceName();

			arr[1] = bkpDeviceName;
			// Seen device ids and user names are gathered only in the unfiltered case, because
			// only that case pads the list afterwards.
			if(StringUtils.isEmpty(deviceName)&&StringUtils.isEmpty(userName)) {
				existingDeviceIds.add(device.getId());
				existingUserNames.add(bkpUserName);
			}
			list.add(arr);
		}
		if(StringUtils.isEmpty(deviceName)&&StringUtils.isEmpty(userName)) {
			// Active users with no present data get a row of size 0 and an empty device name.
			List<String> userNames= getAllActiveUsers(cloudId, existingUserNames);
			
			for(String userNameVal:userNames) {
				Object[] arr = new Object[3];
				arr[0] = new Long(0L);
				arr[2] = userNameVal;
				arr[1] = "";
				list.add(arr);
			}
			
			// Unblocked devices not seen above get a row of size 0 with their own device and user
			// names.
			addOnlyActiveDeviceNames(cloudId, list, existingDeviceIds);
		}
		return list;
	}

	/**
	 * Reads the aggregated "present" flag; missing values count as not present.
	 */
	private boolean isFilePresent(BasicDBObject dbObject) {
		boolean isPresent = false;
		// parseBoolean on the text accepts a Boolean or the string "true" in any case; any other
		// value counts as not present.
		if(dbObject.get(PRESENT)!=null) {
			isPresent=Boolean.parseBoolean(dbObject.get(PRESENT).toString());
		}
		return isPresent;
	}

	/**
	 * Adds a criteria on the ids of the devices with the given name, if a name is given.
	 */
	private void addDeviceCriteria(int cloudId, String deviceName, List<Criteria> criteriaList) {
		// Every device with that exact name contributes its id, so devices of different users that
		// share a name are all matched; an unknown name gives an empty in list, which matches
		// nothing.
		if(!StringUtils.isEmpty(deviceName)) {
			List<ObjectId> idList= getDeviceIDsForName(cloudId, deviceName);
			Criteria deviceCriteria = Criteria.where(DEVICE_ID).in(idList);
			criteriaList.add(deviceCriteria);
		}
	}

	/**
	 * Adds a case-insensitive exact match on the user name, if a name is given.
	 */
	private void addUserCriteria(String userName, List<Criteria> criteriaList) {
		if(!StringUtils.isEmpty(userName)) {
			Criteria userCriteria = Criteria.where(USER_NAME).regex("^"+quoteRegex(userName)+"$", "i");
			criteriaList.add(userCriteria);
		}
	}

	/**
	 * Adds a zero-size row for every unblocked device not already listed.
	 */
	private void addOnlyActiveDeviceNames(int cloudId, List<Object[]> list, List<ObjectId> existingDeviceIds) {
		// Rows use the report layout: index 0 size, 1 device name, 2 user name.
		List<Device> devices = getActiveDeviceNames(cloudId, existingDeviceIds);
		for(Device deviceNameVal:devices) {
			Object[] arr = new Object[3];
			arr[0] = new Long(0L);
			arr[2] = deviceNameVal.getUserName();
			arr[1] = deviceNameVal.getDeviceName();
			list.add(arr);
		}
	}

	@Override
	public List<Object[]> getDeviceHistoryElement(int cloudId, String cloudName, String deviceName) {
		List<Object[]> list = new ArrayList<Object[]>();
		Criteria criteria = new Criteria();
		// The device name match is case-insensitive and whole-value; blocked devices are always
		// excluded.
		if (!StringUtils.isEmpty(deviceName)) {
			criteria.andOperator(Criteria.where(DEVICE_NAME).regex("^" + quoteRegex(deviceName) + "$", "i"),
					Criteria.where(BLOCKED).is(false));
		} else {
			criteria.andOperator(Criteria.where(BLOCKED).is(false));
		}
		Query query = new Query(criteria);
		// Only devices are listed, each as a zero-size row; no backup record is read.
		return getDeviceHistoryList(cloudId, list, query);
	}

	/**
	 * Adds a zero-size row for every device matched by the query that has a user name.
	 */
	private List<Object[]> getDeviceHistoryList(int cloudId, List<Object[]> list, Query query) {
		// Builds four-slot rows of size 0, device name, user name and device creation date into
		// the caller's list and returns it. Devices without a user name are skipped.
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Device> deviceList = mongoTemplate.find(query, Device.class);
		for (Device device : deviceList) {
			if (device != null && !StringUtils.isEmpty(device.getUserName())) {
				Object[] arr = new Object[4];
				arr[0] = 0L;
				arr[2] = device.getUserName();
				arr[1] = device.getDeviceName();
				arr[3] = device.getDeviceCreatedDate();
				list.add(arr);
			}
		}
		return list;
	}

	/**
	 * Sums size per user, device and present flag, keeps present groups and completes each through
	 * addDeviceInfo. When no user name is given, active users without any kept row are added as
	 * empty rows.
	 */
	@Override
	public List<Object[]> getUserHistoryElement(int cloudId, String cloudName, String userName) {
		MongoTemplate mongoTemplate  = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Object[]> list = new ArrayList<Object[]>();
		Criteria criteria = getUserCriteria(userName);

		// Without a user name the empty criteria aggregate every backup record of the cloud.
		final TypedAggregation<BackUpImage> aggregation = newAggregation(BackUpImage.class, match(criteria),
				group(USER_NAME, DEVICE, PRESENT).sum(FILE_EXTENSION_SIZE).as(FILE_EXTENSION_SIZE),
				project(FILE_EXTENSION_SIZE, USER_NAME, DEVICE, PRESENT));
		final AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
		final List<BasicDBObject> stateStatsList = result.getMappedResults();
		List<String> existingUserNames = new ArrayList<String>();
		for (BasicDBObject dbObject : stateStatsList) {
			Object[] arr = new Object[4];

			boolean isPresent = false;
			logger.debug("present object.."+dbObject.get(PRESENT));
			
			// A missing present value or anything other than "true" counts as not present.
			if(dbObject.get(PRESENT)!=null&&Boolean.parseBoolean(dbObject.get(PRESENT).toString())) {
				isPresent=true;
			}
			
			if(!isPresent) {
				continue;
			}
			
			arr[0] = dbObject.get(FILE_EXTENSION_SIZE);
			String bkpUserName = dbObject.get(USER_NAME).toString();
			arr[2] = bkpUserName;
			addDeviceInfo(cloudId, userName, list, existingUserNames, dbObject, arr, bkpUserName);
		}
		addActiveUsers(cloudId, userName, list, existingUserNames);
		return list;
	}

	/**
	 * Completes the row with the device details and adds it when the user is active and the device not blocked.
	 */
	private void addDeviceInfo(int cloudId, String userName, List<Object[]> list, List<String> existingUserNames,
			BasicDBObject dbObject, Object[] arr, String bkpUserName) {
		// Rows are added only for active users and unblocked devices; getUserInfoByName only
		// matches active users, so sizes of inactive users are left out. A row without a device
		// reference is dropped.
		DBRef dbRef = (DBRef) dbObject.get(DEVICE);
		
		if(dbRef!=null) {
		String deviceId = dbRef.getId().toString();

		 Device device = getDeviceForId(cloudId, deviceId); 
		 User user = getUserInfoByName(cloudId, bkpUserName);
		// Two lookups run per row, one for the device and one for the user.
		if(user!=null&&device!=null&&!device.isBlocked()) {
			String bkpDeviceName = device.getDeviceName();
			 arr[1] = bkpDeviceName;
			 // The user goes into existingUserNames only after passing these checks, so a user
			 // whose rows were all dropped still gets a padding row from addActiveUsers.
			 if(StringUtils.isEmpty(userName)) { 
		        existingUserNames.add(bkpUserName); 
		     }
			 arr[3] = device.getDeviceCreatedDate();
			 list.add(arr);
		} 
		}
	}

	/**
	 * Adds a zero-size row for every active user not already listed, when no user name is given.
	 */
	private void addActiveUsers(int cloudId, String userName, List<Object[]> list, List<String> existingUserNames) {
		// Padding applies only when no user name was given; rows have size 0 and empty device name
		// and creation date.
		if (StringUtils.isEmpty(userName)) {
			List<String> userNames = getAllActiveUsers(cloudId, existingUserNames);

			for (String userNameVal : userNames) {
				Object[] arr = new Object[4];
				arr[0] = new Long(0L);
				arr[2] = userNameVal;
				arr[1] = "";
				arr[3] = "";
				list.add(arr);
			}
		}
	}

	/**
	 * Builds the criteria on the user name, empty if no user name is given.
	 */
	private Criteria getUserCriteria(String userName) {
		// Returns an empty Criteria when no user name is given; in a match stage it selects every
		// document.
		Criteria criteria = new Criteria();
		List<Criteria> criteriaList = new ArrayList<Criteria>();
		addUserCriteria(userName, criteriaList);
		if(!criteriaList.isEmpty())
		criteria.andOperator(criteriaList.toArray(new Criteria[criteriaList.size()]));
		return criteria;
	}
	
	/**
	 * Variant that resolves users and devices from the caller's maps instead of querying per row.
	 * The criteria list is created empty, so the aggregation reads every user's data; userName
	 * only decides whether the padding rows are added.
	 */
	@Override
	public List<Object[]> getUserHistoryElement(int cloudId,String cloudName,String userName,Map<String,User> userMap,Map<String,Device> deviceIdMap){
		MongoTemplate mongoTemplate  = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Object[]> list = new ArrayList<Object[]>();
		Criteria criteria = new Criteria();
		final TypedAggregation<BackUpImage> aggregation;
		List<Criteria> criteriaList = new ArrayList<Criteria>();
		if(!criteriaList.isEmpty())
		criteria.andOperator(criteriaList.toArray(new Criteria[criteriaList.size()]));
			 aggregation = newAggregation(BackUpImage.class,match(criteria),
				group(USER_NAME,DEVICE,PRESENT).sum(FILE_EXTENSION_SIZE).as(FILE_EXTENSION_SIZE),
				project(FILE_EXTENSION_SIZE,USER_NAME,DEVICE,PRESENT));
		final AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
		final List<BasicDBObject> stateStatsList = result.getMappedResults();
		List<String> existingUserNames = new ArrayList<String>();
		// Rows are built from the aggregation results first, and the names seen there decide which
		// active users still need a padding row.
		addUserHistoryFromDbResults(userName, userMap, deviceIdMap, list, stateStatsList, existingUserNames);
		addActiveUsers(cloudId, userName, list, existingUserNames);
		return list;
	}
	

	/**
	 * Turns the aggregated rows of present files into history rows, using the given user and device maps.
	 */
	private void addUserHistoryFromDbResults(String userName, Map<String, User> userMap, Map<String,Device> deviceIdMap, List<Object[]> list,
			final List<BasicDBObject> stateStatsList, List<String> existingUserNames) {
		// Unlike addDeviceInfo, the user name is added to existingUserNames even when addUserInfo
		// drops the row.
		for (BasicDBObject dbObject : stateStatsList) {
			boolean isPresent = false;
			if(dbObject.get(PRESENT)!=null) {
				isPresent=Boolean.parseBoolean(dbObject.get(PRESENT).toString());
			}
			
			if(!isPresent) {
				continue;
			}
			
			Object[] arr = new Object[4];
			
			arr[0] = dbObject.get(FILE_EXTENSION_SIZE);
			String bkpUserName = dbObject.get(USER_NAME).toString();
			arr[2] = bkpUserName;
			addUserInfo(userMap, deviceIdMap, list, dbObject, arr, bkpUserName);
			if(StringUtils.isEmpty(userName)) {
				existingUserNames.add(bkpUserName);
			}
		}
	}

	/**
	 * Completes the row with the device details from the maps and adds it when the user is known and the device not blocked.
	 */
	private void addUserInfo(Map<String, User> userMap,  Map<String,Device> deviceIdMap, List<Object[]> list,
			BasicDBObject dbObject, Object[] arr, String bkpUserName) {
		DBRef dbRef = (DBRef) dbObject.get(DEVICE);
		if(dbRef!=null) {
		String deviceId = dbRef.getId().toString();
		// The device map must be keyed by the text form of the device id, as produced by
		// DBRef.getId().toString(); the user map is keyed by the user name exactly as stored on
		// the record.
		Device device = deviceIdMap.get(deviceId);
		User user = userMap.get(bkpUserName);
		if(user!=null&&device!=null&&!device.isBlocked()) {
			String bkpDeviceName = device.getDeviceName();
			arr[1] = bkpDeviceName;
			arr[3] = device.getDeviceCreatedDate();
			list.add(arr);
		}
		}
	}

	/**
	 * Finds an active user by whole-name, case-insensitive match and returns the first one or
	 * null; callers use the returned spelling for exact matches elsewhere.
	 */
	public User getUserInfoByName(int cloudId, String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).regex("^" + quoteRegex(userName) + "$", "i"),
				Criteria.where(ACTIVE).is(true));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return paracloudMongoTemplate.findOne(query, User.class);
	}

	/**
	 * Gets the unblocked devices, excluding the given ids.
	 */
	private List<Device> getActiveDeviceNames(int cloudId, List<ObjectId> existingIds) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria deviceCriteria = new Criteria();
		// The nin condition on ids is added only when there are ids to exclude.
		if(CollectionUtils.isEmpty(existingIds)) {
		deviceCriteria.andOperator(Criteria.where(BLOCKED).is(false));
		}else {
			deviceCriteria.andOperator(Criteria.where(BLOCKED).is(false),Criteria.where(ID).nin(existingIds));	
		}
		Query query = new Query(deviceCriteria);
		return mongoTemplate.find(query, Device.class);
	}

	/**
	 * Builds rows of [size, user name, device name], summing size of records whose status is not
	 * DELETED per user and device reference. The column order differs from the history reports,
	 * where the device name is index 1.
	 */
	@Override
	public List<Object[]> getTotalSizeUsed(int cloudId, String CloudName, String userName, String deviceName, int skipValue) {
		MongoTemplate mongoTemplate =blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Object[]> list = new ArrayList<Object[]>();
		TypedAggregation<BackUpImage> aggregation;
		Criteria criteria = new Criteria();
		// ne also matches records without a status field.
		Criteria statusCriteria = Criteria.where(STATUS).ne(DELETED);
		List<Criteria> criteriaList = new ArrayList<Criteria>();
		criteriaList.add(statusCriteria);
		addUserCriteria(userName, criteriaList);
		addDeviceCriteria(cloudId, deviceName, criteriaList);
		criteria.andOperator(criteriaList.toArray(new Criteria[criteriaList.size()]));
			 aggregation = newAggregation(BackUpImage.class,match(criteria),
				group(USER_NAME, DEVICE).sum(FILE_EXTENSION_SIZE).as(FILE_EXTENSION_SIZE),
				sort(Direction.ASC, USER_NAME, DEVICE),project(FILE_EXTENSION_SIZE, USER_NAME, DEVICE),sort(Direction.ASC,USER_NAME));
		// Without user or device filters the result is paged: the first page is limited to
		// PCHelperConstant.getReportDisplayRecords() rows. With a filter, every row comes back.
		if (StringUtils.isEmpty(deviceName) && StringUtils.isEmpty(userName)) {
			
			 aggregation = newAggregation(BackUpImage.class,match(criteria),
				group(USER_NAME, DEVICE).sum(FILE_EXTENSION_SIZE).as(FILE_EXTENSION_SIZE),
				sort(Direction.ASC, USER_NAME, DEVICE),project(FILE_EXTENSION_SIZE, USER_NAME, DEVICE),sort(Direction.ASC,USER_NAME),limit(PCHelperConstant.getReportDisplayRecords()));
		}
		// A non-zero skipValue skips that many pages. Example with 25 rows per page: skipValue 3
		// skips 75 rows and returns up to 25.
		if(skipValue!=0 && (StringUtils.isEmpty(deviceName) && StringUtils.isEmpty(userName))) {
	    	
			aggregation = newAggregation(BackUpImage.class,
					match(criteria),
					group(USER_NAME, DEVICE).sum(FILE_EXTENSION_SIZE).as(FILE_EXTENSION_SIZE),
					sort(Direction.ASC, USER_NAME, DEVICE),
					project(FILE_EXTENSION_SIZE, USER_NAME, DEVICE),
					sort(Direction.ASC,USER_NAME),
					skip(skipValue * PCHelperConstant.getReportDisplayRecords()),
					limit(PCHelperConstant.getReportDisplayRecords())
					);
	    	
			     }
 
		final AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
		final List<BasicDBObject> stateStatsList = result.getMappedResults();

		for (BasicDBObject dbObject : stateStatsList) {
			Object[] arr = new Object[3];
			arr[0] = dbObject.get(FILE_EXTENSION_SIZE);
			arr[1] = dbObject.get(USER_NAME);
			DBRef dbRef = (DBRef) dbObject.get(DEVICE);
			String deviceId = dbRef.getId().toString();

			// Rows whose device no longer exists are dropped, so a page can hold fewer rows than
			// the page size.
			Device device = getDeviceForId(cloudId, deviceId);
			if(device==null) {
				continue;
			}else {
			arr[2] = device.getDeviceName();
			list.add(arr);
			}
		}

		return list;
	}

	@Override
	public void deleteBackupFile(int cloudId, String cloudName, ObjectId backupId, Device device) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).is(backupId));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// The same id is removed from each queried collection; at most one document is deleted per
		// collection.
		List<String> queryTablesList = getCollectionsForBkpQuery(device);
		for (String dest : queryTablesList) {
			mongoTemplate.findAndRemove(query, BackUpImage.class,dest);
		}
	}
	
	/**
	 * Returns the id of the first present record of the user with that MD5, in natural order, or
	 * null. No sort is applied, so which duplicate is picked is not fixed.
	 */
	@Override
	public ObjectId getBackupIDForDedupifiedFile(int cloudId, String CloudName, String userName, String md5checksum) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(PRESENT).is(true),Criteria.where(USER_NAME).regex("^"+quoteRegex(userName)+"$", "i"),
				Criteria.where(MD5CHECKUM).is(md5checksum));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> list = mongoTemplate.find(query,BackUpImage.class);
		if(!CollectionUtils.isEmpty(list)) {
			BackUpImage backUpImage = list.get(0);
			return backUpImage.getId(); 
		}
		return null;
	}
	
	@Override
	public List<BackUpImage> getBackupImageForMd5s(int cloudId, String userName, List<String> md5checksums,Device device) {
		// Delegates to getBackupFileForMd5s; the result holds folders as well as files.
		return getBackupFileForMd5s(cloudId, userName,md5checksums,device);
	}
	
	
	@Override
	public List<KeyValueElement> getBackupImageForDedupifiedFiles(int cloudId, String CloudName, String userName, List<String> md5checksums,Device device) {
		 // Each non-folder match becomes an element with its MD5 as key and its id text as value;
		 // several records with one MD5 give several elements.
		 List<BackUpImage>  list = getBackupFileForMd5s(cloudId, userName,md5checksums,device);
		 List<KeyValueElement>  md5AndBackupIds = new ArrayList<KeyValueElement>();
		 for(BackUpImage backUpImage:list) {
			 if(backUpImage.isFolder()) {
				 continue;
			 }
			   KeyValueElement element = new KeyValueElement();
			   element.setKey(backUpImage.getMd5Checksum());
			   element.setValue(backUpImage.getId().toString());
			   md5AndBackupIds.add(element);
		 }
		 return md5AndBackupIds;
	}
	
	/**
	 * For each checksum the aggregation finds the earliest time among the user's records that are
	 * not DELETED. queryForBackup turns those times into a query repeating the same criteria plus
	 * an in on the times, which then runs on every queried collection. The result holds the oldest
	 * record per checksum, plus any other matching record that shares one of those times.
	 */
	private List<BackUpImage> getBackupFileForMd5s(int cloudId, String userName, List<String> md5checksums,Device device) {
		logger.debug(md5checksums.size()+" @@@@STARTMD5 getBackupFileForMd5s without username  ");
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).regex("^"+quoteRegex(userName)+"$", "i"),
				Criteria.where(MD5CHECKUM).in(md5checksums),Criteria.where(STATUS).ne(DELETED));
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),Aggregation.group(MD5_CHECK_SUM).min(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),  
				Aggregation.project(MD5_CHECK_SUM, LAST_SERVER_MODIFIED_TIME));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// The aggregation is run on each queried collection inside queryForBackup, so times from
		// BACKUP and the destination collection are combined before the find.
		Query query= queryForBackup(aggregation, mongoTemplate,device,criteria);
	    List<BackUpImage>  list = new ArrayList<>();
	    List<String> queryTablesList = getCollectionsForBkpQuery(device);
	    for (String dest : queryTablesList) {
		    // The query is not limited per checksum; every matching record from each collection is
		    // appended.
		    List<BackUpImage> resultList = mongoTemplate.find( query, BackUpImage.class,dest);
		    if(!CollectionUtils.isEmpty(resultList)) {
		    	list.addAll(resultList);
		    }
	    }
	   
	    return list;
	}
		
	@Override
	public List<BackUpImage> getBackupImageForMd5WithUserName(int cloudId, String userName, List<String> md5checksums) {
		logger.debug(" @@@@STARTMD5 with username !!!!! ");
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).regex("^"+quoteRegex(userName)+"$", "i"),
				Criteria.where(MD5CHECKUM).in(md5checksums));
	    Query query= new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage>  list = mongoTemplate.find(query,BackUpImage.class);
		logger.debug(" @@@@ENDMD5 with username !!!!! ");
		return list;
	}
		
	
	/**
	 * Resolves the device by UUID first and returns null when it is unknown; otherwise it returns
	 * the newest record for that path and file name from the mapped collection. A null devicePath
	 * matches records without a path.
	 */
	@Override
	public BackUpImage getBackupImageForDeviceUUID(int cloudId, String cloudName, String fileName,
			String devicePath, String deviceUUID) {
		BackUpImage bkpImg = null;
		Device device = getDeviceForDeviceUUID(cloudId, deviceUUID);
		if(device!=null) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(DEVICE).is(device), Criteria.where(DEVICE_PATH).is(
					devicePath), Criteria.where(FILE_NAME).is(fileName));
			Query query = new Query(criteria);
			query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
			query.limit(1);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			bkpImg  = mongoTemplate.findOne(query, BackUpImage.class);
		}else {
			return bkpImg;
		}
		return bkpImg;
	}
	
	/**
	 * Returns the first device with the UUID, or null.
	 */
	private Device getDeviceForDeviceUUID(int cloudId,String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, Device.class);
		
	}
	
	
	private List<Device> getDeviceForDeviceNameAndUserName(int cloudId, String deviceName, String userName) {
		// When the user is found among active users, the stored spelling of the name is used for
		// an exact match on devices. When not, the user condition is dropped and unblocked devices
		// of that name from every user are returned.
		User user  = getUserInfoByName(cloudId, userName);
		Criteria criteria = new Criteria();
		if (user != null) {

			criteria.andOperator(Criteria.where(DEVICE_NAME).is(deviceName), Criteria.where(USER_NAME).is(user.getUserName()),Criteria.where(BLOCKED).is(false));
		} else {

			criteria.andOperator(Criteria
					.where(DEVICE_NAME)
					.is(deviceName), Criteria.where(BLOCKED).is(false));
		}
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, Device.class);
		
	}


	/**
	 * Looks up a device by an id given as text and returns null when none matches; used with ids
	 * read from DBRef values.
	 */
	private Device getDeviceForId(int cloudId,String deviceID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).is(deviceID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, Device.class);
	}

	/**
	 * Reads storageUtilized from the overview of the device when the device exists and is not
	 * blocked; otherwise returns 0. userId is not used.
	 */
	@Override
	public long getStorageUsed(int cloudId, String CloudName, ObjectId   userId, ObjectId deviceId) {
		Long total = 0L;
		
		if(deviceId!=null) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(ID).is(deviceId),Criteria.where(BLOCKED).is(false));
			Query query =  Query.query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Device device = mongoTemplate.findOne(query, Device.class);
			if(device!=null) {
			DeviceBackupOverView overView	=	getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
			if(overView!=null) {
			total = overView.getStorageUtilized();
			}
			}
		}
			
		return total;
	}

	/**
	 * Adds up storageUtilized of the overview of every matching device. When the user is not
	 * found, the device name alone decides, so same-named devices of other users are counted too.
	 */
	@Override
	public long getStorageUsedForDevice(int cloudId, String CloudName, String deviceName, String userName) {
		Long total=0L;
		List<Device> list = getDeviceForDeviceNameAndUserName(cloudId, deviceName, userName);
		for(Device device:list) {
			if(device!=null) {
				
				DeviceBackupOverView overView	=	getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
				if(overView!=null) {
					total += overView.getStorageUtilized();
				}
				
			}
		}
		
		
		return total;
	}

	@Override
	public void saveBackupStatistics(int cloudId, String CloudName, BackUpImageStatistics imageStatistics) {
		MongoTemplate mongoTemplate  = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Saves the statistics record into the collection mapped for BackUpImageStatistics,
		// inserting or replacing by id.
		mongoTemplate.save(imageStatistics);
		
	}

	@Override
	public void deleteStatisticsForUser(int cloudId, String CloudName, String userName) {
		Criteria criteria  = new Criteria();
		// Removes every statistics record of the user, name matched case-insensitively as a whole
		// value.
		criteria.andOperator(Criteria.where(USER_NAME).regex("^"+quoteRegex(userName)+"$", "i"));
		Query query= new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.findAllAndRemove(query, BackUpImageStatistics.class);
		
	}
	
	
	/**
	 * Returns rows of [user name, file extension, summed size, device name, record count], one per
	 * user, extension and device name. The user name match is case-insensitive, the device name
	 * match exact; with no filters every statistics record is included.
	 */
	@Override
	public List<Object[]> getStatisticsForBackup(int cloudId, String CloudName, String userName, String deviceName) {	
		List<Criteria> list = new ArrayList<Criteria>();
		addUserCriteria(userName, list);
		if(!StringUtils.isEmpty(deviceName)) {
			Criteria deviceCriteria  = Criteria.where(DEVICE_NAME).is(deviceName);
			list.add(deviceCriteria);
		}
		Criteria criteria = new Criteria();
		if(org.apache.commons.collections.CollectionUtils.isNotEmpty(list)) {
		criteria.andOperator(list.toArray(new Criteria[list.size()]));
		}	
		// count() adds the number of statistics records in each group next to the summed size.
		final TypedAggregation<BackUpImageStatistics> aggregation = newAggregation(BackUpImageStatistics.class,
				match(criteria),
				group(USER_NAME,FILEEXTENSION,DEVICE_NAME).sum(FILE_EXTENSION_SIZE).as(FILE_EXTENSION_SIZE).count().as("count"),
				project(USER_NAME,FILEEXTENSION,FILE_EXTENSION_SIZE,DEVICE_NAME,"count"));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		final AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
		final List<BasicDBObject> stateStatsList = result.getMappedResults();
		List<Object[]> objectList = new ArrayList<Object[]>();
		for(BasicDBObject dbObject : stateStatsList) {
			Object[] arr = new Object[5];
			arr[0]=dbObject.get(USER_NAME);
			arr[1]=dbObject.get(FILEEXTENSION);
			arr[2]=dbObject.get(FILE_EXTENSION_SIZE);
			arr[3]=dbObject.get(DEVICE_NAME);
			arr[4]=dbObject.get("count");
			objectList.add(arr);
		}
		return objectList;
	}

	
  /**
   * With an empty name no condition is added and every device id is returned; addDeviceCriteria
   * only calls it with a non-empty name.
   */
  private List<ObjectId> getDeviceIDsForName(int cloudId,String deviceName) {
		
		Criteria criteria = new Criteria();
		if(!StringUtils.isEmpty(deviceName)) {
			criteria.andOperator(Criteria.where(DEVICE_NAME).is(deviceName));
		}
		
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Device> devices = mongoTemplate.find(query, Device.class);
		List<ObjectId> objectIds = new ArrayList<ObjectId>();
		for(Device device:devices) {
			objectIds.add(device.getId());
		}
		
		return objectIds;
	}
 
		/**
		 * Sets storagePlace and lastCloudUploadedTime, the current epoch milliseconds, on the
		 * record with that id in each queried collection; updateFirst changes at most one document
		 * per collection. A non-null storagePlace is what the storage-place filters test.
		 */
		@Override
		public void updateAzureFileStatusinBackupImageTable(int cloudId,  String cloudName, ObjectId backupId,
				String storagePlace, Device device) {
			Criteria criteria = Criteria.where(ID).is(backupId);
			Query query = new Query(criteria);

			Update update = new Update();
			update.set("storagePlace", storagePlace);
			update.set("lastCloudUploadedTime", System.currentTimeMillis());
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			//update the status..
			List<String> queryTablesList = getCollectionsForBkpQuery(device);
			for (String dest : queryTablesList) {
			  mongoTemplate.updateFirst(query, update,BackUpImage.class,dest);
			}
			
		}

	/**
	 * Exact lookup by device UUID, path, name and time across the queried collections. Each
	 * collection is queried even after a hit, and the first hit is returned, which is the
	 * destination collection's when both have one.
	 */
	private BackUpImage getBackUpImageForFile(MongoTemplate mongoTemplate, String fileName, String devicePath,
			Device device, Long serverModifiedTime) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
				Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FILE_NAME).is(
						fileName), Criteria.where(LAST_SERVER_MODIFIED_TIME).is(serverModifiedTime));
		Query query = new Query(criteria);
		query.limit(1);
		List<BackUpImage> backUpImageList = new ArrayList<>();
		List<String> queryTablesList = getCollectionsForBkpQuery(device);
		for (String dest : queryTablesList) {
			List<BackUpImage> list = mongoTemplate.find(query,BackUpImage.class,dest);
			if(!CollectionUtils.isEmpty(list)) {
				backUpImageList.addAll(list);
			}
		}
		 // Returns null when no collection has a record with those exact values.
		 if(!CollectionUtils.isEmpty(backUpImageList)) {
			 return backUpImageList.get(0);
		}
		
		return null;
	}

	/**
	 * Sums storageUtilized over the overviews of the user's unblocked devices. The user must be
	 * active; the stored spelling of the name is used for the exact device match. An unknown user
	 * gives 0.
	 */
	@Override
	public long getStorageUsedByUser(int cloudId, String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Long totalSizeUsed =0L;
		User user = getUserInfoByName(cloudId, userName);
		if(user!=null) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(BLOCKED).is(false),Criteria.where(USER_NAME).is(user.getUserName()));
			Query query = new Query(criteria);
			List<Device> list = mongoTemplate.find(query, Device.class);
			for(Device device:list) {
				if (device != null) {
					DeviceBackupOverView overView	=	getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
					if(overView!=null) {
						totalSizeUsed += overView.getStorageUtilized();
					}
				}
			}
		}
		return totalSizeUsed;
	}
	
	/**
	 * userName is not used. The device is looked up by id without a blocked check, unlike
	 * getStorageUsed, and its overview's storageUtilized is returned, or 0.
	 */
	@Override
	public long getTotalSizeUsedByUserForDevice(int cloudId, String userName, ObjectId deviceId) {
		MongoTemplate mongoTemplate  = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		long  totalSizeUsed = 0L;
		Criteria criteria = Criteria.where(ID).is(deviceId);
		 Query query = new Query(criteria);
		Device device = mongoTemplate.findOne(query, Device.class);
		if(device!=null) {
			DeviceBackupOverView overView	=	getDeviceBkpOverviewForDeviceUUID(cloudId,device.getDeviceUUID());
			if(overView!=null) {
				totalSizeUsed += overView.getStorageUtilized();
			}
		}
		return totalSizeUsed;
	}
	
	
	/**
	 * Paged form of the device list: -99 returns all matching devices, 0 the first page, and n
	 * skips n pages of PCHelperConstant.getReportDisplayRecords() devices.
	 */
	@Override
	public List<Object[]> getDeviceHistoryElement(int cloudId, String cloudName, String deviceName, int skipValue) {
			
		List<Object[]> list = new ArrayList<Object[]>();
		Criteria criteria = new Criteria();
		if (!StringUtils.isEmpty(deviceName)) {
			criteria.andOperator(Criteria.where(DEVICE_NAME).regex("^" + quoteRegex(deviceName) + "$", "i"),
					Criteria.where(BLOCKED).is(false));
		} else {
			criteria.andOperator(Criteria.where(BLOCKED).is(false));
		}
		Query query = new Query(criteria);
		logger.debug("   Skip value in getDeviceHistoryElement ... aggregation ... " + skipValue);
		if(skipValue!=-99) {
		query.limit(PCHelperConstant.getReportDisplayRecords());
		}
		if(skipValue!=0&&skipValue!=-99) {
			query.skip(skipValue * PCHelperConstant.getReportDisplayRecords());
			}
		return getDeviceHistoryList(cloudId, list, query);
		 
	}
	
	
	/**
	 * Paged form of the user history. The default pipeline returns one page of grouped rows; when
	 * skipValue is neither 0 nor -1, it also skips that many pages. Paging runs on grouped rows
	 * before not-present rows and blocked devices are dropped, so a page can hold fewer rows than
	 * the page size.
	 */
	@Override
	public List<Object[]> getUserHistoryElement(int cloudId, String cloudName, String userName, int skipValue) {
		MongoTemplate mongoTemplate  = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Object[]> list = new ArrayList<Object[]>();
		TypedAggregation<BackUpImage> aggregation;
		Criteria criteria = getUserCriteria(userName);
		aggregation = newAggregation(BackUpImage.class,match(criteria),
				group(USER_NAME,DEVICE,PRESENT).sum(FILE_EXTENSION_SIZE).as(FILE_EXTENSION_SIZE),
		project(FILE_EXTENSION_SIZE,USER_NAME,DEVICE,PRESENT),limit(PCHelperConstant.getReportDisplayRecords()));
		logger.debug("   Skip value in getUserHistoryElement ... aggregation ... "+skipValue);
		if(skipValue!=0 && skipValue!=-1) {
	    	
			aggregation = newAggregation(BackUpImage.class,
			match(criteria),
			group(USER_NAME, DEVICE, PRESENT).sum(FILE_EXTENSION_SIZE).as(FILE_EXTENSION_SIZE),
			project(FILE_EXTENSION_SIZE,USER_NAME, DEVICE, PRESENT),
			skip(skipValue * PCHelperConstant.getReportDisplayRecords()),
			limit(PCHelperConstant.getReportDisplayRecords())
			);
	    	
		} 
		final AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
		final List<BasicDBObject> stateStatsList = result.getMappedResults();
		List<String> existingUserNames = new ArrayList<String>();
			for (BasicDBObject dbObject : stateStatsList) {
				// Same present test and row building as the unpaged getUserHistoryElement.
				boolean isPresent = isFilePresent(dbObject);
				if(!isPresent) {
					continue;
				}
				Object[] arr = new Object[4];
				arr[0] = dbObject.get(FILE_EXTENSION_SIZE);
				String bkpUserName = dbObject.get(USER_NAME).toString();
				arr[2] = bkpUserName;
				addDeviceInfo(cloudId, userName, list, existingUserNames, dbObject, arr, bkpUserName);
			}
			
			if(StringUtils.isEmpty(userName)) {
				// Padding users are paged with the same skipValue under getAllActiveUsers' rules,
				// where only -99 turns paging off.
				List<String> userNames= getAllActiveUsers(cloudId, existingUserNames,skipValue);
				for(String userNameVal:userNames) {
					Object[] arr = new Object[4];
					arr[0] = new Long(0L);
					arr[2] = userNameVal;
					arr[1] = "";
					arr[3] = "";
					list.add(arr);
				}
			}
		return list;
	}
	
	@Override
	public void deleteBackupImagesForUser(int cloudId, String CloudName, String userName) {
		Criteria criteria = new Criteria();
		// Matches the user name case-insensitively as a whole value.
		criteria.andOperator(Criteria.where(USER_NAME).regex("^"+quoteRegex(userName)+"$", "i"));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Removes every matching record from the collection mapped for BackUpImage only.
		mongoTemplate.findAllAndRemove(query, BackUpImage.class);
	}
	
	
	/**
	 * Like getChildrenByFolder, except that only present records take part in finding each file's
	 * newest time. isExternalStorage is not used.
	 */
	@Override
	public List<BackUpImage> getChildrenByFolderForAgent(int cloudId, String CloudName, String folderPath,Device device,boolean isExternalStorage) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<ObjectId> listOfBackupIds = getAggregatedBackupIdsForAgentRestore(mongoTemplate, folderPath,device);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).in(listOfBackupIds));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
	    List<BackUpImage> children = new ArrayList<BackUpImage>();
	    for (String dest : getCollectionsForBkpQuery(device)) {
	    	children.addAll(mongoTemplate.find(query, BackUpImage.class, dest));
	    }
	    return children;
	}
	
	
	private List<ObjectId> getAggregatedBackupIdsForAgentRestore(MongoTemplate mongoTemplate,String folderPath,Device device){
		// The present condition means a file whose newest record is deleted still yields its
		// newest present version.
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
				Criteria.where(DEVICE_PATH).is(folderPath),Criteria.where(PRESENT).is(true));
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),Aggregation.group(DEVICE_PATH,FILE_NAME).max(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),  
				Aggregation.project(DEVICE_PATH,FILE_NAME,LAST_SERVER_MODIFIED_TIME));
		return getBackupIds(mongoTemplate, device, aggregation);
		
	}
	
	/**
	 * Keeps only records marked present, in input order.
	 */
	private List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages){
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		for(BackUpImage backUpImage:backUpImages) {
			if(backUpImage.isPresent()) {
				filteredBackUpImages.add(backUpImage);
			}
		}
		return filteredBackUpImages;
	}
	
	@Override
	public List<Object[]> getTotalSizeUsed(int cloudId, String CloudName, String userName, String deviceName) {
		// Returns an empty list whatever the arguments; no query runs.
		return Collections.emptyList();
	}
	
	/**
	 * Compares the flags through their "true" or "false" text, which gives the same result as
	 * comparing the booleans.
	 */
	private List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages,boolean present){
		String presentString = String.valueOf(present);
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		for(BackUpImage backUpImage:backUpImages) {
			String presentVal = String.valueOf(backUpImage.isPresent());
			if(presentVal.equals(presentString)) {
				filteredBackUpImages.add(backUpImage);
			}
		}
		return filteredBackUpImages;
	}
	
	private List<BackUpImage> getFilteredBackupImageListWithoutFolders(List<BackUpImage> backUpImages){
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		for(BackUpImage backUpImage:backUpImages) {
			if(backUpImage.isPresent()&&!backUpImage.isFolder()) {
				filteredBackUpImages.add(backUpImage);
			}
		}
		return filteredBackUpImages;
	}
	
	/**
	 * Keeps records that are present and have a storage place.
	 */
	private List<BackUpImage> getFilteredBackupImageListOnlyStoragePlaceExists(List<BackUpImage> backUpImages){
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		for(BackUpImage backUpImage:backUpImages) {
			if(backUpImage.isPresent()&&(backUpImage.getStoragePlace()!=null)) {
				filteredBackUpImages.add(backUpImage);
			}
		}
		return filteredBackUpImages;
	}
	
	/**
	 * Keeps records that have a storage place, whatever their present flag.
	 */
	private List<BackUpImage> getFilteredBackupImageListForStoragePlaceExists(List<BackUpImage> backUpImages){
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		for(BackUpImage backUpImage:backUpImages) {
			if((backUpImage.getStoragePlace()!=null)) {
				filteredBackUpImages.add(backUpImage);
			}
		}
		return filteredBackUpImages;
	}
	
	@Override
	public void saveBackupImageInBatch(int cloudId,List<BackUpImage> backUpImages) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logger.debug("@@@@ INSERT in batches ..........");
		// insertAll inserts into the mapped collection; unlike save, an insert fails on a document
		// whose id already exists.
		mongoTemplate.insertAll(backUpImages);
	}
	
	@Override
	public void updateBackupImageCR32(int cloudId, ObjectId backUpImageId, long crc32Checksum) {
		// Sets crc32Val on one record of the mapped collection by id; once set, the record no
		// longer matches getMd5ForUpdatingCr32.
		Criteria criteria = Criteria.where(ID).is(backUpImageId);
		Query query = new Query(criteria);

		Update update = new Update();
		update.set(CRC32VAL, crc32Checksum);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.updateFirst(query, update,BackUpImage.class);
		
	}
	
	
	@Override
	public List<BackUpImage> getBackupFileForCr32(int cloudId, String userName, List<Long> crc32Vals) {
		// userName is not used; every record in the mapped collection with one of the values is
		// returned.
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(CRC32VAL).in(crc32Vals));
	    Query query= new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage>  list = mongoTemplate.find(query,BackUpImage.class);
		return list;
	}
	
	
	@Override
	public List<BackUpImage> getBackupImageForServerModifiedTime(int cloudId, List<Long> serverModifiedTimes) {
		Criteria criteria = new Criteria();
		// Matches by time alone, across every device and user in the mapped collection.
		criteria.andOperator(Criteria.where(LAST_SERVER_MODIFIED_TIME).in(serverModifiedTimes));
	    Query query= new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage>  list = mongoTemplate.find(query,BackUpImage.class);
		return list;
	}
	
	
	@Override
	public BackUpImage getBackupImageForTesting(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		// Selects the oldest record that has an MD5 checksum. get(0) throws
		// IndexOutOfBoundsException when there is none.
		criteria.andOperator(Criteria.where(MD5CHECKUM).exists(true));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC, LAST_SERVER_MODIFIED_TIME));
		query.limit(1);
		return mongoTemplate.find(query,BackUpImage.class).get(0);
	}
	
	@Override
	public List<ObjectId> getListOfDeletedBackupIds(int cloudId, String userName, List<ObjectId> backupIds) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logger.debug("backup ids List>>>>>>>>>>"+backupIds.size());
		List<BackUpImage> backupFileList = getAllLatestBackup(mongoTemplate,backupIds);
		logger.debug("backupFileList>>>>>>>>>>"+backupFileList.size());
		List<ObjectId> backupIdListFromBackupImage = getListOfBackupIdStrings(backupFileList);
		// retainAll from commons-collections returns a new collection of the found ids that are
		// also in backupIds; neither input list is changed by it.
		Collection<ObjectId> retainedList= org.apache.commons.collections.CollectionUtils.retainAll(backupIdListFromBackupImage, backupIds);
		logger.debug(" retained backupFileList size>>>>>>>>>>"+retainedList.size());
		// The caller's list is changed in place and returned. Example: ids A, B and C with records
		// only for A and C leave [B].
		backupIds.removeAll(retainedList);
		logger.debug("backup ids List>>>>>>>>>>#############"+backupIds.size());
		return backupIds;
	}
	
	
	private List<ObjectId> getListOfBackupIdStrings(List<BackUpImage> backupFileList){
		List<ObjectId> backupIdsFromBackupImage = new ArrayList<ObjectId>();
		if(backupFileList!=null) {
			for(BackUpImage backUpImage:backupFileList) {
				backupIdsFromBackupImage.add(backUpImage.getId());
			}
		}
		return backupIdsFromBackupImage;
	}
	
	@Override
	public List<BackUpImage> getMd5ForUpdatingCr32(int cloudId) {
		// Returns at most 5000 records that have an MD5 but no crc32Val per call.
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(MD5CHECKUM).exists(true),Criteria.where(CRC32VAL).exists(false));
		Query query = new Query(criteria);
		query.limit(5000);
		return mongoTemplate.find(query,BackUpImage.class);
	}
	
	
	
	/**
	 * Finds the oldest record of the user with that checksum whose status is not DELETED. The
	 * earliest time comes from queryForBackup over the queried collections; findOne then tries
	 * BACKUP first when enabled, and the destination collection only when that found nothing.
	 */
	@Override
	public BackUpImage getParentBackupFileForMd5(int cloudId, String userName, String md5checksum,Device device) {
		logger.debug(md5checksum+" @@@@STARTMD5 getBackupFileForMd5s without username  ");
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).regex("^"+quoteRegex(userName)+"$", "i"),
				Criteria.where(MD5CHECKUM).exists(true),Criteria.where(STATUS).ne(DELETED),Criteria.where(MD5CHECKUM).is(md5checksum));
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),Aggregation.group(MD5_CHECK_SUM).min(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),  
				Aggregation.project(MD5_CHECK_SUM, LAST_SERVER_MODIFIED_TIME));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query= queryForBackup(aggregation, mongoTemplate,device,criteria);
	    BackUpImage  backupFile = null;
	    if(PCHelperConstant.isBackupCollectionQueryRequired()) {
	    backupFile = mongoTemplate.findOne(query, BackUpImage.class, BACKUP);
	    }
	    String dest = device.getDestCollection();
	    if(StringUtils.isNotEmpty(dest)&&backupFile==null) {
	    	backupFile = mongoTemplate.findOne(query, BackUpImage.class,dest);
	    }
	   
	    
	    return backupFile;
	}
	
	
	
	/**
	 * Runs the aggregation on each queried collection, collects the grouped times, and returns the
	 * caller's match criteria ANDed with an in on those times. With no rows the in list is empty
	 * and the query matches nothing.
	 */
	private Query queryForBackup(TypedAggregation<BackUpImage> aggregation, MongoTemplate mongoTemplate,Device device,Criteria matchCriteria) {
	    List<BasicDBObject> stateStatsList = new ArrayList<>(); 
	    List<String> queryTablesList = getCollectionsForBkpQuery(device);
	    for (String dest : queryTablesList) {
		    AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, dest, BasicDBObject.class);
		    List<BasicDBObject> list = result.getMappedResults();
		    if(!CollectionUtils.isEmpty(list)) {
		    	stateStatsList.addAll(list);
		    }
	    }

	    List<Long> serverModifiedTimes = new ArrayList<Long>();
	    for(BasicDBObject dbObject:stateStatsList) {
	    	serverModifiedTimes.add((Long)dbObject.get(LAST_SERVER_MODIFIED_TIME));
	    }
	    logger.debug("TOTAL deduped files Size ..... "+serverModifiedTimes.size());

	    Criteria   criteria = new Criteria();
	    // The field name is written out; it is the same value as LAST_SERVER_MODIFIED_TIME.
	    criteria.andOperator(matchCriteria,Criteria.where("lastServerModifiedTime").in(serverModifiedTimes));
	    return new Query(criteria);
		
	}
	
	
	
	/**
	 * Loads a record by id, BACKUP first when enabled and then the destination collection. The
	 * last flag is not used.
	 */
	@Override
	public BackUpImage getBackupFileForID(int cloudId, ObjectId backupId,String userName,Device device,boolean getDeletedFilesLatestVersion) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).is(backupId));
	    Query query= new Query(criteria);
	    BackUpImage  backupFile = null;
	    if(PCHelperConstant.isBackupCollectionQueryRequired()) {
	    backupFile = mongoTemplate.findOne(query, BackUpImage.class, BACKUP);
	    }
	    String dest = device.getDestCollection();
	    if(StringUtils.isNotEmpty(dest)&&backupFile==null) {
	    	backupFile = mongoTemplate.findOne(query, BackUpImage.class,dest);
	    }
	    // A record with a storage place but no chunk files is swapped for the oldest non-deleted
	    // record of the user with the same checksum, which is where the chunk list is expected to
	    // be held.
	    if(backupFile!=null&&StringUtils.isNotEmpty(backupFile.getStoragePlace())&&CollectionUtils.isEmpty(backupFile.getChunkFiles())) {
	    	backupFile = getParentBackupFileForMd5(cloudId, userName, backupFile.getMd5Checksum(),device);
	    }
		return backupFile;
	}
	
	
	
	@Override
	public List<ChunkFile> getChunkFileNamesForId(int cloudId, String cloudName, String userName, String backupId) {
		// The collection name is "privacy_gateway_od_" plus the cloud name and user name, all
		// upper-cased.
		String tableName = "privacy_gateway_od_" + cloudName + "_" + userName;
		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		// The collection is created when missing, so a lookup for a new user leaves an empty
		// collection behind.
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}

		final MongoCollection<Document> collection = mongoTemplate.getCollection(tableName);

		// new ObjectId throws IllegalArgumentException when backupId is not a valid 24-character
		// hex id.
		Bson searchQuery = and(Filters.eq("_id", new ObjectId(backupId)));

		FindIterable<Document> iterable = collection.find(searchQuery);
		List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
		MongoCursor<Document> iterator = iterable.iterator();
		while (iterator.hasNext()) {

			Document dbObject = iterator.next();
			// Only one document can carry a given _id, so the list is assigned at most once; with
			// no match an empty list is returned.
			chunkFiles =getChunkFiles(dbObject);
		}
		
		return chunkFiles;
	}
	
	/**
	 * Converts each embedded chunk Document. The document must hold a chunkFiles list, and each
	 * chunk must have fileId and fileName; fSPath, cloudStoragePath and size are optional.
	 */
	private static List<ChunkFile> getChunkFiles(Document dbObject) {

		List<Document> list = (List<Document>) dbObject.get("chunkFiles");
		List<ChunkFile> chunkFiles = new ArrayList<>();
		for (Document chunk : list) {
			Object cloudStoragePath = chunk.get("cloudStoragePath");
			Object size = chunk.get("size");

			ChunkFile chunkFile = new ChunkFile();
			chunkFile.setFileId(chunk.get("fileId").toString());
			chunkFile.setFileName(chunk.get("fileName").toString());
			if (chunk.get("fSPath") != null) {
				chunkFile.setfSPath(chunk.get("fSPath").toString());
			}
			// The cast requires uploadedTimeStamp to be stored as a 64-bit integer; a missing
			// value yields a null timestamp.
			chunkFile.setUploadedTimeStamp((Long) chunk.get("uploadedTimeStamp"));
			if (cloudStoragePath != null) {
				chunkFile.setCloudStoragePath(cloudStoragePath.toString());
			}
			if (size != null) {
				chunkFile.setSize((Long) size);
			}

			chunkFiles.add(chunkFile);
		}
		return chunkFiles;
	}
	
	/**
	 * Searches only the BACKUP collection, for any user, and returns the id text of the record the
	 * sort below puts first, or an empty string when none matches.
	 */
	@Override
	public String getBackupIDForMd5(int cloudId, String userName, String md5checksum) {
		logMessage("####Before getting BackupID for MD5####");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		
		String tableName = BackUpImageDaoImpl.BACKUP;


		// userName is not used, so a record of any user with the checksum can be returned.
		Bson searchQuery = and(Filters.eq(MD5CHECKUM, md5checksum));

		FindIterable<Document> iterable = mongoTemplate.getCollection(tableName).find(searchQuery);
		List<BackUpImage> list = new ArrayList<BackUpImage>();
		String backupId = "";
		MongoCursor<Document> iterator = iterable.iterator();
		while (iterator.hasNext()) {

			Document dbObject = iterator.next();
			BackUpImage backUpImage = mongoTemplate.getConverter().read(BackUpImage.class, dbObject);
			if(backUpImage!=null) {
			list.add(backUpImage);
			}
		}
		iterator.close();
		if(!CollectionUtils.isEmpty(list)) {
				// newest server modified time first
				list.sort((c1, c2) -> {
							// The comparator returns 1 when the first record's time is greater, so
							// the list ends up in ascending time order: times 300 and 100 become
							// 100, 300, and list.get(0) below is the record with the smallest
							// time.
							long t1 = c2.getLastServerModifiedTime(); long t2 = c1.getLastServerModifiedTime();
							if (t1 < t2) return 1; return (t1 == t2 ? 0 : -1); });
					
					}
		
			if(!CollectionUtils.isEmpty(list)) {
				BackUpImage backupImage = list.get(0);
				backupId = backupImage.getId().toString();
			}
		logMessage("####After getting BackupID for MD5####");
		return backupId;
	}
	
	
	/**
	 * Returns all records of the device in the given container, newest first within each queried
	 * collection, destination collection first.
	 */
	@Override
	public List<BackUpImage> getContainerChildren(int cloudId, String containerName, Device device) {
		logger.debug("getVersionsForServerBackup(int cloudId, String containerName, Device device) > BEGIN");
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> backupList = new ArrayList<>();
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE).is(device),
				Criteria.where("containerName").is(containerName));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
		logger.debug("getVersionsForServerBackup(int cloudId, String containerName, Device device) > BEFORE RETURN");
	    List<String>queryTablesList = getCollectionsForBkpQuery(device);
	    for (String dest : queryTablesList) {
	    List<BackUpImage> list =	mongoTemplate.find(query, BackUpImage.class,dest);
	    if(!CollectionUtils.isEmpty(list)) {
	    	backupList.addAll(list);
	    } 
	    }
		return backupList;
	}
	
	@Override
	public BackUpImage getBackupFileForIDOnly(int cloudId, ObjectId backupId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).is(backupId));
	    Query query= new Query(criteria);
		// Reads only the collection mapped for BackUpImage; returns null when no record has the
		// id.
		return mongoTemplate.findOne(query, BackUpImage.class);
	}
	
	@Override
	public void updateGatewayInBackupImage(int cloudId, ObjectId backupId, String gateWayName) {
		Criteria criteria = Criteria.where(ID).is(backupId);
		Query query = new Query(criteria);

		Update update = new Update();
		update.set("gatewayName", gateWayName);
		// Also moves lastServerModifiedTime to the current time, so the record becomes the newest
		// version of its file for the latest-version queries.
		update.set("lastServerModifiedTime", System.currentTimeMillis());
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			 mongoTemplate.updateFirst(query, update,BackUpImage.class);
		
	}
	
	
	/**
	 * Gets the backup overview of the device with the given UUID.
	 */
	private DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId,String deviceUUID) {
		// Returns null when the device has no overview; the storage methods then leave their
		// totals unchanged.
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, DeviceBackupOverView.class); 
	}

	@Override
	public void deleteBackupFile(int cloudId, ObjectId backupId, Device device) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).is(backupId));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// Removes the record with that id from each queried collection; at most one document per
		// collection is deleted.
		List<String> queryTablesList = getCollectionsForBkpQuery(device);
		for (String dest : queryTablesList) {
			mongoTemplate.findAndRemove(query, BackUpImage.class,dest);
		}
	}
	
	@Override
	public BackupBatch getBackupBatchById(int cloudId, String batchId) {
		Criteria criteria = new Criteria();
		// new ObjectId throws IllegalArgumentException when batchId is not a valid hex id.
		criteria.andOperator(Criteria.where("_id").is(new ObjectId(batchId)));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	@Override
	public String getBackupBatchStatusById(final int cloudId, String batchId) {
		String status = null;
		// Same lookup as getBackupBatchById, but any exception, including an invalid id, is logged
		// and null is returned.
		try {
			logger.debug("Inside getBackupBatchStatusById ..batchId " + batchId);
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("_id").is(new ObjectId(batchId)));
			Query query = new Query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			BackupBatch backupBatch = mongoTemplate.findOne(query, BackupBatch.class);
			if (backupBatch != null) {
				status = backupBatch.getStatus();
			}
		} catch (Exception e) {
			logger.error("Error to get the batchstatus for given batch id :" + e.getMessage());
		}
		return status;
	}

	
	@Override
	public BackupBatch getLastRestoreBatch(int cloudId, String deviceUUID) {
		// Returns the newest batch by batchStartTimestamp among RESTORE jobs of the device, or
		// null.
		Criteria criteria  = new Criteria();
		Criteria jobTypeCriteria = org.springframework.data.mongodb.core.query.Criteria.where("jobType").is("RESTORE");
		List<Criteria> list = new ArrayList<Criteria>();
		Criteria criteriaForUUID  = Criteria.where(DEVICE_UUID).is(deviceUUID);
        list.add(criteriaForUUID);
        list.add(jobTypeCriteria);
        criteria.andOperator(list.toArray(new Criteria[list.size()]));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, "batchStartTimestamp"));
		query.limit(1);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, BackupBatch.class);
	}

	/**
	 * Root-level snapshot as of a time. Each root file's newest record id is found, those records
	 * are read and those at or before the time are kept, then they are limited to the device and
	 * reduced to newest per file, with deleted files replaced by their newest present version. A
	 * file whose newest record is later than the time is left out rather than replaced by an older
	 * version.
	 */
	@Override
	public List<BackUpImage> getBaseChildrenByDeviceandTimeStamp(int cloudId, String cloudName, Device device,
			String serverModifiedTime) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		// A time that is not a valid long throws NumberFormatException before any query runs.
		long modifiedTime = Long.parseLong(serverModifiedTime);
		// Passes true, so deleted root files are always recovered here.
		List<ObjectId> listOfBackupIds = getAggregatedBackupIdsForRoot(cloudId, mongoTemplate, device,true);
		List<String> bkpCollectionList = getBackupCollectionList(device);
		List<BackUpImage> backupList = new ArrayList<>();
		for (String dest : bkpCollectionList) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(ID).in(listOfBackupIds));
			Query query = new Query(criteria);
			List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class, dest);
			if (!CollectionUtils.isEmpty(list)) {
				for (BackUpImage backUpImage : list) {
					// The bound is inclusive: a record at exactly the given time is kept.
					if (backUpImage.getLastServerModifiedTime() <= modifiedTime) {
						backupList.add(backUpImage);
					}
				}
			}

		}
		if (!CollectionUtils.isEmpty(backupList)) {

			logger.debug("@@@before filtering backup list ........... " + backupList.size());
			// Records of another device can share the UUID-based lookups only if their UUID
			// matches; this step checks the device reference as well.
			backupList = getFilteredListForDevice(backupList, device);
			logger.debug("@@@Before getFilteredListForDevice........... " + backupList.size());
			backupList = getFilteredBackupImageListByGrouping(backupList,true);
			logger.debug("@@@After getFilteredListForDevice........... " + backupList.size());
			return backupList;
		}

		return new ArrayList<>();
	}

	/**
	 * Root-level files of the device, newest per file; isrestoreDeletedFile both drives the id
	 * lookup and decides whether deleted files are replaced by their newest present version.
	 */
	@Override
	public List<BackUpImage> getBaseChildrenByDevice(int cloudId, String cloudName, Device device,boolean isrestoreDeletedFile) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		List<ObjectId> listOfBackupIds = getAggregatedBackupIdsForRoot(cloudId, mongoTemplate, device,isrestoreDeletedFile);
		List<String> bkpCollectionList = getBackupCollectionList(device);
		List<BackUpImage> backupList = new ArrayList<>();
		for (String dest : bkpCollectionList) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(ID).in(listOfBackupIds));
			Query query = new Query(criteria);
			List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class, dest);
			if (!CollectionUtils.isEmpty(list)) {
				backupList.addAll(list);
			}
		}
		logger.debug("@@@before filtering backup list ........... " + backupList.size());
		backupList = getFilteredListForDevice(backupList, device);
		// The device check runs before grouping, so only this device's records compete for newest
		// per file.
		backupList = getFilteredBackupImageListByGrouping(backupList,isrestoreDeletedFile);
		return backupList;
	}

	/**
	 * Lists non-folder records directly in folderPath from the destination collection only, keeps
	 * those at or before serverModifiedTime, and reduces them to the newest per file, or per
	 * checksum for Exchange. An empty serverModifiedTime means no time bound.
	 */
	@Override
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(int cloudId, String cloudName,
			String folderPath, Device device,boolean isExchange,String serverModifiedTime,boolean restoreDeletedFiles) {
		List<BackUpImage> list = new ArrayList<BackUpImage>();
		List<BackUpImage> bkpImages = new ArrayList<BackUpImage>();
		long modifiedTime = 0L;
		if(!StringUtils.isEmpty(serverModifiedTime)) {
			// An unparsable time throws before the try block; failures inside it are logged and
			// null is returned.
			modifiedTime = Long.parseLong(serverModifiedTime);
		}
		logger.debug(folderPath + "..File list based on time stamp .................... " + modifiedTime);
		try { 
			logger.debug(folderPath+"....RESTORE-QUERY ..getBackupFilesForGivenPathfromBackupImage.........."+device.getDeviceUUID());
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());

			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
					Criteria.where(DEVICE_PATH).is(folderPath), Criteria.where(FOLDER).is(false));
			Query query = new Query(criteria);
			// Only the destination collection is read here; BACKUP is not queried.
			List<BackUpImage> results = mongoTemplate.find(query, BackUpImage.class, device.getDestCollection());
			if (!CollectionUtils.isEmpty(results)) {
				list.addAll(results);
			}
			// A bound of 0 means no time filter, so every record is passed on.
			if (modifiedTime != 0L) {
				if (!CollectionUtils.isEmpty(list)) {
					for (BackUpImage backUpImage : list) {
						long serverModTime = backUpImage.getLastServerModifiedTime();
						if (serverModTime <= modifiedTime) {
							bkpImages.add(backUpImage);
						}
					}
				}
			}else {
				bkpImages.addAll(list);
			}
			logger.debug("....count of list..."+list.size());
			// Deleted-file recovery inside this call only runs when restoreDeletedFiles is true
			// and isExchange is false.
			list = getFilteredLatestVersionBackupImageList(bkpImages, restoreDeletedFiles, isExchange);
			logger.debug("....count of list after ..."+list.size());
			logger.error("##End getBackupFilesForGivenPathfromBackupImage ..........");
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" Exception while getting filefrom backupimage:", e);
			return null;
		}

		return list;
	}

	/**
	 * Reads every record in the folder, resolves each back to an id by its exact values, loads
	 * those ids from each collection, then reduces the records to the newest per file.
	 * isExternalStorage is not used.
	 */
	@Override
	public List<BackUpImage> getChildrenByFolderForAgent(int cloudId, String CloudName, String folderPath,
			Device device, boolean isExternalStorage,boolean restoreDeletedFiles) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		List<BackUpImage> backupList = new ArrayList<BackUpImage>();
		List<ObjectId> listOfBackupIds = getAggregatedBackupIdsForAgentRestore(cloudId,mongoTemplate, folderPath,device,isExternalStorage,restoreDeletedFiles);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ID).in(listOfBackupIds));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
		List<String> bkpCollectionList = getBackupCollectionList(device);
		 for (String dest : bkpCollectionList) {
		    List<BackUpImage> list =	mongoTemplate.find(query, BackUpImage.class,dest);
		    if(!CollectionUtils.isEmpty(list)) {
		    	backupList.addAll(list);
		    } 
		 }
		 // The grouping step decides which version of each file is returned; the time sort above
		 // only orders records within each collection before that.
		 backupList= getFilteredBackupImageListByGrouping(backupList,restoreDeletedFiles);
		return backupList;
	}
	
	
	/**
	 * Does no grouping: each record in the folder is looked up again by its own path, name and
	 * time, so the id list can hold one entry per stored version. The reduction to one version per
	 * file happens in getFilteredBackupImageListByGrouping.
	 */
	private List<ObjectId> getAggregatedBackupIdsForAgentRestore(int cloudId, MongoTemplate mongoTemplate,
		String folderPath, Device device,boolean isExternalStorage,boolean restoreDeletedFiles) {
		String deviceUUID = device.getDeviceUUID();
		
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
		Criteria.where(DEVICE_PATH).is(folderPath));
		
		
		Query query= new Query(criteria);
		List<BackUpImage> backupList  = new ArrayList<>();
		List<String> bkpCollectionList = getBackupCollectionList(device);
		for (String dest : bkpCollectionList) {
		// Reads both collections in full for the folder before resolving ids, so the work grows
		// with the number of stored versions.
		List<BackUpImage> result = mongoTemplate.find(query,BackUpImage.class,dest);		
		backupList.addAll(result);
		}

		List<ObjectId> listOfObjectIds = new ArrayList<ObjectId>();
		for (BackUpImage childImage : backupList) {
			String fileName = childImage.getFileName();
			String devicePath = childImage.getDevicePath();
			Long lastServerModifiedTime = childImage.getLastServerModifiedTime();

			BackUpImage backUpImage = getBackUpImageForFile(cloudId,device,mongoTemplate,fileName, devicePath,  lastServerModifiedTime);
			if (backUpImage != null) {
				listOfObjectIds.add(backUpImage.getId());

			}
		}
		return listOfObjectIds;

	}
	
	
	/**
	 * Same exact-values lookup as the other getBackUpImageForFile overload, using
	 * getBackupCollectionList; cloudId is not used.
	 */
	private BackUpImage getBackUpImageForFile(int cloudId, Device device, MongoTemplate mongoTemplate, String fileName,
			String devicePath,Long serverModifiedTime) {
		String deviceUUID = device.getDeviceUUID();
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
					Criteria.where(DEVICE_PATH).is(devicePath),Criteria.where(FILE_NAME).is(
							fileName), Criteria.where(LAST_SERVER_MODIFIED_TIME).is(serverModifiedTime));
			Query query = new Query(criteria);
			query.limit(1);
			List<BackUpImage> backUpImageList = new ArrayList<>();
			List<String> bkpCollectionList = getBackupCollectionList(device);
			for (String dest : bkpCollectionList) {
				List<BackUpImage> list = mongoTemplate.find(query,BackUpImage.class,dest);
				if(!CollectionUtils.isEmpty(list)) {
					backUpImageList.addAll(list);
				}
			}
		if(!CollectionUtils.isEmpty(backUpImageList)) {
			return backUpImageList.get(0); 
		}
		return null;
	}
	
	
	/**
	 * Keeps the newest version of each file per path; when deleted files are restored, a deleted file is
	 * replaced by its newest present version, marked as not present.
	 */
	private List<BackUpImage> getFilteredBackupImageListByGrouping(List<BackUpImage> backUpImages,boolean restoredeletedFiles){
		logger.debug("Inside grouping backup images");
		logger.debug("Inside grouping backup images"+backUpImages.size());
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		List<BackUpImage> filteredBackUpImagesList = new ArrayList<BackUpImage>();
		List<BackUpImage> deltedBackUpImages = new ArrayList<BackUpImage>();
		List<BackUpImage> deletedBackUpImagesList = new ArrayList<BackUpImage>();
		
		// Root-level records (null path) are grouped by file name alone and the newest of each
		// group is kept.
		backUpImages.stream().filter(p->p.getDevicePath()==null).collect(Collectors.<BackUpImage>toList()).stream().collect(Collectors.groupingBy(BackUpImage::getFileName)).entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		// Records with a path are grouped by path and then by file name, so the same name in two
		// folders stays separate.
		Map<String,Map<String,List<BackUpImage>>> map = backUpImages.stream()
				.filter(p->p.getDevicePath()!=null)
		.collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			Map<String, List<BackUpImage>> values = entry.getValue();
			values.entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}
		// The newest record of each file decides: present goes to the result, not present marks
		// the file as deleted.
		for(BackUpImage filteredBackUpImage:filteredBackUpImages) {
			
			if(filteredBackUpImage.isPresent()) {
				filteredBackUpImagesList.add(filteredBackUpImage);
			}else {
				deletedBackUpImagesList.add(filteredBackUpImage);
			}
		}
		
		// When deleted files are restored, the newest present version of each file is computed
		// next; a file with no present version contributes null.
		if(restoredeletedFiles) {
			// get the latest version of the deleted files.
			backUpImages.stream().filter(p->p.getDevicePath()==null).collect(Collectors.<BackUpImage>toList()).stream().collect(Collectors.groupingBy(BackUpImage::getFileName)).entrySet().stream().forEach(p -> deltedBackUpImages.add(p.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).filter(p1->p1.isPresent()==true).findFirst().orElse(null)));
			// Same path-then-name grouping as above, now keeping the newest present version per
			// file.
			Map<String,Map<String,List<BackUpImage>>> map1 = backUpImages.stream()
					.filter(p->p.getDevicePath()!=null)
			.collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
			for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map1.entrySet()) {
				Map<String, List<BackUpImage>> values = entry.getValue();
				values.entrySet().stream().forEach(p -> deltedBackUpImages.add(p.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).filter(p1->p1.isPresent()==true).findFirst().orElse(null)));
			}
			
			// For each deleted file, the newest present version with the same name and path is
			// added with present set to false, so callers see it as deleted. Example: versions at
			// 100 present, 200 present and 300 deleted give the record at 200, flagged not
			// present. The flag is set on the same object held in the input list.
			for(BackUpImage deletedImage:deletedBackUpImagesList) {
						for(BackUpImage candidateImage:deltedBackUpImages) {
							if(candidateImage==null) {
								continue;
							} else if(deletedImage.getFileName().equals(candidateImage.getFileName())&&
									Objects.equals(deletedImage.getDevicePath(), candidateImage.getDevicePath())) {
								candidateImage.setPresent(false);
								filteredBackUpImagesList.add(candidateImage);
								break;
							}
				}
			}
		}
		
		
		return filteredBackUpImagesList; 
	}
	
	/**
	 * Like the grouping filter above, but null entries are removed first and, for Exchange, files
	 * are grouped by path and MD5 checksum instead of path and name. Deleted-file recovery runs
	 * only for restores that are not Exchange.
	 */
	private List<BackUpImage> getFilteredLatestVersionBackupImageList(List<BackUpImage> backUpImages,boolean restoredeletedFiles,
			boolean isExchange){
		logger.debug("Inside grouping backup images...."+backUpImages.size());
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		List<BackUpImage> filteredBackUpImagesList = new ArrayList<BackUpImage>();
		List<BackUpImage> deltedBackUpImages = new ArrayList<BackUpImage>();
		List<BackUpImage> deletedBackUpImagesList = new ArrayList<BackUpImage>();
		// removeAll with a singleton null strips every null element and changes the caller's list.
		backUpImages.removeAll(Collections.singleton(null));
		// groupingBy needs non-null keys, so every record here must carry a devicePath, and for
		// Exchange an MD5 checksum.
		Map<String,Map<String,List<BackUpImage>>> map = backUpImages.stream()
		.collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(isExchange?BackUpImage::getMd5Checksum:BackUpImage::getFileName)));
		logger.debug(isExchange+"......map...."+map.size());
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			Map<String, List<BackUpImage>> values = entry.getValue();
			values.entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}
		logger.debug(restoredeletedFiles+"......filteredBackUpImages...."+filteredBackUpImages.size());
		for(BackUpImage filteredBackUpImage:filteredBackUpImages) {
			
			if(filteredBackUpImage.isPresent()) {
				filteredBackUpImagesList.add(filteredBackUpImage);
			}else {
				deletedBackUpImagesList.add(filteredBackUpImage);
			}
		}
		
		if(restoredeletedFiles&&!isExchange) {
			// get the latest version of the deleted files.
			Map<String,Map<String,List<BackUpImage>>> map1 = backUpImages.stream()
					.filter(p->p.getDevicePath()!=null)
			.collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
			for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map1.entrySet()) {
				Map<String, List<BackUpImage>> values = entry.getValue();
				values.entrySet().stream().forEach(p -> deltedBackUpImages.add(p.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).filter(p1->p1.isPresent()==true).findFirst().orElse(null)));
			}
			
			// Same replacement as in getFilteredBackupImageListByGrouping: the newest present
			// version of each deleted file is added, flagged not present.
			for(BackUpImage deletedImage:deletedBackUpImagesList) {
						for(BackUpImage candidateImage:deltedBackUpImages) {
							if(candidateImage==null) {
								continue;
							} else if(deletedImage.getFileName().equals(candidateImage.getFileName())&&
									(deletedImage.getDevicePath().equals(candidateImage.getDevicePath()))) {
								candidateImage.setPresent(false);
								filteredBackUpImagesList.add(candidateImage);
								break;
							}
				}
			}
		}
		logger.debug("....after-filteringe1...."+filteredBackUpImagesList.size());
		return filteredBackUpImagesList; 
	}
	
	/**
	 * Same list as getCollectionsForBkpQuery: the destination collection first, then BACKUP when
	 * enabled.
	 */
	private List<String> getBackupCollectionList(Device device){
		List<String> bkpCollectionList = new ArrayList<String>();
		if(StringUtils.isNotEmpty(device.getDestCollection())) {		
			 bkpCollectionList.add(device.getDestCollection()); 
		}
		if(PCHelperConstant.isBackupCollectionQueryRequired()){
			bkpCollectionList.add(BackUpImageDaoImpl.BACKUP);
		}
		return bkpCollectionList;
	}
	
	/**
	 * Records with a device reference must point to the device's id; records without one are
	 * matched by deviceUUID. Null entries are skipped.
	 */
	private List<BackUpImage> getFilteredListForDevice(List<BackUpImage> backupList, Device device) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		for(BackUpImage backUpImage:backupList) {
			if(backUpImage==null) {
				continue;
			}
				if(backUpImage.getDevice()==null) {
					if(backUpImage.getDeviceUUID().equals(device.getDeviceUUID())) {
						filteredBackUpImages.add(backUpImage);
					}
				} else if(backUpImage.getDevice().getId().equals(device.getId())) {
					 filteredBackUpImages.add(backUpImage);
				 }
		}
		return filteredBackUpImages;
	}
	
	/**
	 * Finds, for each root-level file of the device, the id of its record with the newest time
	 * across the queried collections. restoreDeletedFiles is not used.
	 */
	private List<ObjectId> getAggregatedBackupIdsForRoot(int cloudId, MongoTemplate mongoTemplate,Device device,boolean restoreDeletedFiles){
		Criteria criteria = new Criteria();
		String deviceUUID = device.getDeviceUUID();
		logger.debug("----------ID-----------*************************8"+device.getDeviceName());
		
		// Root-level here means no devicePath field at all; a record with an explicit null path
		// does not match exists false.
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
				Criteria.where(DEVICE_PATH).exists(false));
		List<Document> resultList  = new ArrayList<Document>();
		List<String> bkpCollectionList = getBackupCollectionList(device);
		for (String dest : bkpCollectionList) {
		// Grouping by file name alone puts the name itself in _id, which is why the loop below
		// reads "_id".
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria),Aggregation.group(FILE_NAME).max(LAST_SERVER_MODIFIED_TIME).as(LAST_SERVER_MODIFIED_TIME),  
				Aggregation.project(FILE_NAME,LAST_SERVER_MODIFIED_TIME));
		final AggregationResults<Document> result = mongoTemplate.aggregate(aggregation, dest,
						Document.class);
		final List<Document> stateStatsList = result.getMappedResults();
		
		
		if(!CollectionUtils.isEmpty(stateStatsList)) {
			resultList.addAll(stateStatsList);
		}
		}
		List<ObjectId> listOfObjectIds = new ArrayList<ObjectId>();
		logger.debug("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^"+resultList.size());
		for(Document dbObject:resultList) {
			String fileName = dbObject.get("_id").toString();
			logger.debug("555555555%%%%%%%%%%%%%%%%"+fileName);
			Long lastServerModifiedTime = (Long)dbObject.get(LAST_SERVER_MODIFIED_TIME);
			
			// Duplicate ids are possible when a file's newest time appears in both collections,
			// since each row is resolved separately.
			BackUpImage backUpImage = getBackUpImageForFileForRoot(cloudId, mongoTemplate,fileName,device,lastServerModifiedTime);
			if(backUpImage !=null) {
				listOfObjectIds.add(backUpImage.getId());
				logger.debug("----------ID------------"+backUpImage.getId());
			}
		}
		return listOfObjectIds;
	}
	
	
	
	
	/**
	 * Exact lookup of a root-level record by name and time across the queried collections; the
	 * first hit, destination collection first, is returned. cloudId is not used.
	 */
	private BackUpImage getBackUpImageForFileForRoot(int cloudId, MongoTemplate mongoTemplate, String fileName,
			Device device, Long serverModifiedTime) {
		Criteria criteria = new Criteria();
		String deviceUUID = device.getDeviceUUID();
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
					Criteria.where(DEVICE_PATH).exists(false),Criteria.where(FILE_NAME).is(
							fileName), Criteria.where(LAST_SERVER_MODIFIED_TIME).is(serverModifiedTime));
			Query query = new Query(criteria);
			query.limit(1);
			List<BackUpImage> backUpImageList = new ArrayList<>();
			List<String> bkpCollectionList = getBackupCollectionList(device);
			for (String dest : bkpCollectionList) {
				List<BackUpImage> resultList = mongoTemplate.find(query,BackUpImage.class,dest);
				if(!CollectionUtils.isEmpty(resultList)) {
					backUpImageList.addAll(resultList);
				}
			}
			logger.debug("getBackUpImageForFileForRoot backUpImageList size :"+backUpImageList.size()	);
			if(!CollectionUtils.isEmpty(backUpImageList)) {
				logger.debug("<<<<<<<>>>>>>>>>>>>>>>>>>>>>"+backUpImageList.size());
			return backUpImageList.get(0); 
			}
		return null;
	}

	/**
	 * Returns present folder records directly in devicePath, or at the root when it is empty,
	 * reduced to the newest per path and name; there is no recursion here. A failing query is
	 * retried after a 60 second sleep, up to three attempts; after the third failure null is
	 * returned.
	 */
	@Override
	public List<BackUpImage> getLatestFoldersRecursive(int cloudId, String cloudName, Device device,
			String devicePath){
		List<BackUpImage> resList = new ArrayList<>();
		try {
			String deviceUUID = device.getDeviceUUID();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());// read from the secondary copy of the replica set
			boolean retry = false;
			int retryCount = 0;
			do {
				retry = false;
				try {
					List<BackUpImage> backupImages = new ArrayList<>();
					

					logger.debug("##getting folders recursive device path: .........." + devicePath);
					Criteria pathLikeCriteria = new Criteria();
					// A non-empty path is matched exactly; an empty one selects records without a
					// devicePath field.
					if(!StringUtils.isEmpty(devicePath)) { 
					pathLikeCriteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
							Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FOLDER).is(true),
							Criteria.where(PRESENT).is(true));
					}else {
						pathLikeCriteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),Criteria.where(DEVICE_PATH).exists(false),
					    		   Criteria.where(FOLDER).is(true),
					    		   Criteria.where(PRESENT).is(true));
					}
					Query query = new Query(pathLikeCriteria);

					List<String> bkpCollectionList = getBackupCollectionList(device);
					
					for (String dest : bkpCollectionList) {
					List<BackUpImage> backupImagesList = mongoTemplate.find(query,BackUpImage.class,dest);
					if (!CollectionUtils.isEmpty(backupImagesList)) {
						backupImages.addAll(backupImagesList);
					}
					}
					// Passing true lets a deleted folder be represented by its newest present
					// version, flagged not present; the query already keeps present records only.
					resList = getFilteredBackupImageListByGrouping(backupImages, true);
					logger.error("##End Result list after grouping.........." + resList.size());
				} catch (Exception e) {
					// Each failure blocks the calling thread for a minute; an interrupt ends the
					// sleep early and is only logged.
					retry = true;
					retryCount += 1;
					logger.debug("insode mongo db exception whule getting folder list so sleep and retry######");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e1) {
						logger.debug("InterruptedException" + e1.getMessage());
						logger.debug("InterruptedException" + e1);
					}
					logger.trace("" + e);
					logger.error("Exception while getting latest files:" + e.getMessage());

					// The third failure returns null at once instead of letting the loop condition
					// end with the empty list.
					if (retryCount == 3) {
						return null;
					}
				}
			} while (retry == true && retryCount < 3);

		} catch (Exception e) {
			logger.debug("" + e.getMessage());
			logger.debug("exception:", e);
		}
		logger.debug("result list size>>>>"+resList.size());
		return resList;

	}

	/**
	 * Versions of a file that also match the ewsId, read from the destination collection only, one
	 * per time and newest first.
	 */
	@Override
	public List<BackUpImage> getVersionsEwsId(int cloudId, String CloudName, String fileName,
			String fileCompletePath, Device device, String ewsId) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
			Criteria.where(DEVICE_PATH).is(fileCompletePath), Criteria.where(FILE_NAME).is(
			fileName),Criteria.where("ewsId").is(ewsId));
		Query query = new Query(criteria);

			List<BackUpImage> versions = mongoTemplate.find(query,BackUpImage.class,device.getDestCollection());
			versions = getFilteredBackupImageListForVersions(versions);
		return versions;			
	}

	@Override
	public List<BackUpImage> getVersionsBeforeInsert(int cloudId, String CloudName, String fileName, String devicePath, Device device,String odItemId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		
		List<BackUpImage> versions= getAggregatedBackupImagesForVersionsBeforeInsert(mongoTemplate,devicePath,fileName,device,odItemId);
		
		
		return versions;
	}
	
	
	private List<BackUpImage> getAggregatedBackupImagesForVersionsBeforeInsert(MongoTemplate mongoTemplate,String folderPath,String fileName,
			Device device,String odItemId) {
		Criteria criteria = new Criteria();
		// For OneDrive and SharePoint devices with a non-empty item id, the match also requires
		// odItemId; device types are compared case-insensitively with the enum names.
		if(!StringUtils.isEmpty(odItemId)&&(device.getDeviceType().equalsIgnoreCase(TYPE.ONEDRIVE.toString())||
				device.getDeviceType().equalsIgnoreCase(TYPE.SHAREPOINT.toString()))) {
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
		Criteria.where(DEVICE_PATH).is(folderPath),Criteria.where(FILE_NAME).is(fileName),Criteria.where("odItemId").is(odItemId));
		} else {
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
		Criteria.where(DEVICE_PATH).is(folderPath),Criteria.where(FILE_NAME).is(fileName));
		}	
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria), Aggregation.project(FILE_NAME,DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));

		return getBackupIMagesForVersionsBeforeInsert(mongoTemplate, device, aggregation);

	}
	
	
	/**
	 * Versions of one OneDrive or SharePoint item across all paths. For other device types the
	 * criteria stay empty and the match selects every record of the destination collection.
	 */
	private List<BackUpImage> getAggregatedBackupImagesForVersionsBeforeInsertForItemId(MongoTemplate mongoTemplate,Device device
			,String odItemId) {
		Criteria criteria = new Criteria();
		if(device.getDeviceType().equalsIgnoreCase(TYPE.ONEDRIVE.toString())||
				device.getDeviceType().equalsIgnoreCase(TYPE.SHAREPOINT.toString())) {
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID())
		,Criteria.where("odItemId").is(odItemId));
		}	
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria), Aggregation.project(FILE_NAME,DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));

		return getBackupIMagesForVersionsBeforeInsert(mongoTemplate, device, aggregation);

	}

	/**
	 * Reads only the destination collection, not BACKUP. Any exception is logged and whatever was
	 * gathered so far is returned.
	 */
	private List<BackUpImage> getBackupIMagesForVersionsBeforeInsert(MongoTemplate mongoTemplate,Device device,TypedAggregation<BackUpImage> aggregation) {
		List<Document> stateStatsList = new ArrayList<Document>();
		List<BackUpImage> backupImages = new ArrayList<BackUpImage>();
		try {

			logger.debug("Before the aggregation....");
			final AggregationResults<Document> result = mongoTemplate.aggregate(aggregation, device.getDestCollection(), Document.class);
										logger.debug("After the aggregation......");
			final List<Document> resultList = result.getMappedResults();

			if (!CollectionUtils.isEmpty(resultList)) {
				stateStatsList.addAll(resultList);
			}

			
								logger.debug("result set:"+stateStatsList);
			for (Document dbObject : stateStatsList) {
				String fileName = dbObject.get(FILE_NAME).toString();
				// A missing path stays null so the follow-up query matches records without a path.
				String devicePath = Objects.toString(dbObject.get(DEVICE_PATH), null);
				Long lastServerModifiedTime = (Long) dbObject.get(LAST_SERVER_MODIFIED_TIME);

				BackUpImage backUpImage = getBackUpImageForFileBeforeInsert(mongoTemplate, fileName, devicePath, device,
						lastServerModifiedTime);
				if (backUpImage != null) {
					backupImages.add(backUpImage);
				}
			}
			backupImages = getFilteredBackupImageListForVersions(backupImages);
		} catch (Exception e) {
			logger.error("exception in getting the versions..", e);
		}
		return backupImages;
	}
	
	private BackUpImage getBackUpImageForFileBeforeInsert(MongoTemplate mongoTemplate,String fileName,String devicePath,Device device,Long serverModifiedTime) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
				Criteria.where(DEVICE_PATH).is(devicePath),Criteria.where(FILE_NAME).is(
						fileName), Criteria.where(LAST_SERVER_MODIFIED_TIME).is(serverModifiedTime));
		Query query = new Query(criteria);
		query.limit(1);
		// chunkFiles is left out of the returned fields, so these records carry no chunk list and
		// are lighter to load.
		query.fields().exclude("chunkFiles");
		BackUpImage backUpImage = null;
		List<BackUpImage> backUpImageList = new ArrayList<>();
		
			List<BackUpImage> list = mongoTemplate.find(query,BackUpImage.class,device.getDestCollection());
			if(!CollectionUtils.isEmpty(list)) {
				backUpImageList.addAll(list);
			}
		
		 if(!CollectionUtils.isEmpty(backUpImageList)) {
			 backUpImage = backUpImageList.get(0);
		}
		 return backUpImage;
	}

	/**
	 * Same retry loop as getLatestFoldersRecursive, but the present flag is a parameter and the
	 * folder records are returned without grouping.
	 */
	@Override
	public List<BackUpImage> getLatestFoldersRecursiveForExchange(int cloudId, String cloudName, Device device,
			String devicePath, boolean present) {
		List<BackUpImage> resList = new ArrayList<>();
		try {
			String deviceUUID = device.getDeviceUUID();
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());// set to read from
			// the secondary
			// copy of replicaset
			boolean retry = false;
			int retryCount = 0;
			do {
				retry = false;
				try {
					List<BackUpImage> backupImages = new ArrayList<>();

					logger.debug("##getting folders recursive device path: .........." + devicePath);
					Criteria pathLikeCriteria = new Criteria();
					if(!StringUtils.isEmpty(devicePath)) { 
					pathLikeCriteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),
							Criteria.where(DEVICE_PATH).is(devicePath), Criteria.where(FOLDER).is(true),
							Criteria.where(PRESENT).is(present));
					}else {
						pathLikeCriteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),Criteria.where(DEVICE_PATH).exists(false),
					    		   Criteria.where(FOLDER).is(true),
					    		   Criteria.where(PRESENT).is(present));
					}
					
					
					Query query = new Query(pathLikeCriteria);

					List<String> bkpCollectionList = getBackupCollectionList(device);
					
					for (String dest : bkpCollectionList) {
					List<BackUpImage> backupImagesList = mongoTemplate.find(query,BackUpImage.class,dest);
					if (!CollectionUtils.isEmpty(backupImagesList)) {
						backupImages.addAll(backupImagesList);
					}
					}
					resList = backupImages;
					logger.error("##End Result list after grouping.........." + resList.size());
				} catch (Exception e) {
					retry = true;
					retryCount += 1;
					logger.debug("insode mongo db exception whule getting folder list so sleep and retry######");
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e1) {
						logger.debug("InterruptedException" + e1.getMessage());
						logger.debug("InterruptedException" + e1);
					}
					logger.trace("" + e);
					logger.error("Exception while getting latest files:" + e.getMessage());

					if (retryCount == 3) {
						return null;
					}
				}
			} while (retry == true && retryCount < 3);

		} catch (Exception e) {
			logger.debug("" + e.getMessage());
			logger.debug("exception:", e);
		}
		logger.debug("result list size>>>>"+resList.size());
		return resList;
	}

	/**
	 * Lists non-folder records directly in folderPath; when restoring deleted files, only status
	 * ADDED. For Exchange the query is paged 50 at a time by skipValue, which is shared with the
	 * caller and advanced whenever a page yields nothing after filtering, so the next call resumes
	 * from there.
	 */
	@Override
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImageForExchange(int cloudId, String cloudName,
			String folderPath, Device device,boolean isExchange,String serverModifiedTime,boolean restoreDeletedFiles,AtomicInteger skipValue) {
		List<BackUpImage> list = new ArrayList<BackUpImage>();
		List<BackUpImage> bkpImages = new ArrayList<BackUpImage>();
		long modifiedTime = 0L;
		if(!StringUtils.isEmpty(serverModifiedTime)) {
			modifiedTime = Long.parseLong(serverModifiedTime);
		}
		logger.debug(folderPath + "..File list based on time stamp skip value.................... " + skipValue.get());
		boolean tryAgainWithIncreasedSkipValue = false;
		try { 
			do {
			tryAgainWithIncreasedSkipValue = false;
			logger.debug("RESTORE-QUERY ..getBackupFilesForGivenPathfromBackupImage..........");
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
			Criteria criteria = new Criteria();
			Query query = null;
			// Without deleted-file restore, records of any status are read so deletions can be
			// matched against additions below.
			if(!restoreDeletedFiles) {
				criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
						Criteria.where(DEVICE_PATH).is(folderPath), Criteria.where(FOLDER).is(false));
				query = new Query(criteria);
			}else {
				criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
						Criteria.where(DEVICE_PATH).is(folderPath), Criteria.where(FOLDER).is(false),Criteria.where(STATUS).is("ADDED"));
				query = new Query(criteria);
			}
			if(isExchange) {
				if(skipValue.get()!=0) {
				// skipValue counts pages of 50: a value of 3 skips 150 records.
				query.skip(skipValue.get()*50);
				}
			 query.limit(50);
			}
			List<String> queryTablesList = getBackupCollectionList(device);
			for (String dest : queryTablesList) {
			List<BackUpImage> results = mongoTemplate.find(query, BackUpImage.class,dest);
			if (!CollectionUtils.isEmpty(results)) {
				list.addAll(results);
			}
			}
			// An empty page ends the call with an empty list, so the skip value stops advancing at
			// the end of the data.
			if(list.size()==0) {
				return list;
			}
			// For each ADDED record, one DELETED record in the same folder with the same checksum
			// is looked up in the destination collection and added, so the newest-per-checksum
			// reduction can pick the deletion when it is newer.
			if(isExchange&&!restoreDeletedFiles) {
				List<BackUpImage> deletedBackupImagesTotal = new ArrayList<BackUpImage>();
				logger.debug("starting the getting deleted files operation...");
				list.forEach(image->{
					
					if(image.getStatus().equalsIgnoreCase("ADDED")) {
						
						Criteria deletedCriteria = new Criteria();
						deletedCriteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),Criteria.where(DEVICE_PATH).is(folderPath),
								Criteria.where(MD5CHECKUM).is(image.getMd5Checksum()),Criteria.where(STATUS).is("DELETED"));
						Query deletedQuery = new Query(deletedCriteria);
						BackUpImage deletedBkpImg = mongoTemplate.findOne(deletedQuery, BackUpImage.class,device.getDestCollection());
						if(deletedBkpImg!=null) {
							deletedBackupImagesTotal.add(deletedBkpImg);
						}
						
					 }
					
					});
				logger.debug("end of the getting deleted files operation..."+deletedBackupImagesTotal.size());
				list.addAll(deletedBackupImagesTotal);
			}
			// The time bound is inclusive; 0 means no bound.
			if (modifiedTime != 0L) {
				if (!CollectionUtils.isEmpty(list)) {
					for (BackUpImage backUpImage : list) {
						long serverModTime = backUpImage.getLastServerModifiedTime();
						if (serverModTime <= modifiedTime) {
							bkpImages.add(backUpImage);
						}
					}
				}
			}else {
				bkpImages.addAll(list);
			}
			logger.debug("....count of list..."+list.size());
			// Deleted-file restores skip the reduction and return every ADDED record in the time
			// range.
			if(!restoreDeletedFiles) {
			list = getFilteredLatestVersionBackupImageList(bkpImages, restoreDeletedFiles, isExchange);
			} else {
			list = new ArrayList<BackUpImage>(bkpImages);
			}
			logger.debug("....count of list after ..."+list.size());
			if(list.size()==0&&isExchange) {
				tryAgainWithIncreasedSkipValue =true;
				// Moves to the next page of 50 and runs the query again, because this page had
				// records but none survived the filters.
				skipValue.set(skipValue.incrementAndGet());
			}
			} while(tryAgainWithIncreasedSkipValue);
			
			logger.error("##End getBackupFilesForGivenPathfromBackupImage ..........");
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" Exception while getting filefrom backupimage:", e);
			return null;
		}

		return list;
	}

	
	/**
	 * Counts non-folder records in the folder, summed over the queried collections. Any exception
	 * is logged and 0 is returned.
	 */
	@Override
	public long getCountOfBackupFilesForGivenPathfromBackupImageForExchange(int cloudId, String cloudName,
			String folderPath, Device device, boolean restoreDeletedFiles, long restoreDataBefore) {
		long totalCount = 0;
		logger.debug(folderPath + "..gettign total count for  .................... ");
		try { 
			logger.debug("RESTORE-QUERY ..getBackupFilesForGivenPathfromBackupImage..........");
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
			Criteria criteria = new Criteria();
			String status="ADDED";
			// The counted status is ADDED when restoring deleted files and DELETED otherwise.
			if(!restoreDeletedFiles) {
				status = "DELETED";
			}
			// A non-zero restoreDataBefore adds an inclusive upper bound on
			// lastServerModifiedTime; 0 means no bound.
			if(restoreDataBefore!=0L) {
				criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
						Criteria.where(DEVICE_PATH).is(folderPath),Criteria.where(LAST_SERVER_MODIFIED_TIME).lte(restoreDataBefore), Criteria.where(FOLDER).is(false),Criteria.where(STATUS).is(status));
			}else {
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
						Criteria.where(DEVICE_PATH).is(folderPath), Criteria.where(FOLDER).is(false),Criteria.where(STATUS).is(status));
			}
			Query query = new Query(criteria);
			List<String> queryTablesList = getBackupCollectionList(device);
			for (String dest : queryTablesList) {
			long count = mongoTemplate.count(query, BackUpImage.class,dest);
			
			totalCount=count+totalCount;
			}
			logger.debug("....count of list..."+totalCount);
			logger.error("##End getBackupFilesForGivenPathfromBackupImage ..........");
		} catch (Exception e) {
			logger.trace("" + e);
			logger.error(" Exception while getting filefrom backupimage:", e);
			return 0L;
		}
		return totalCount;
		}

	
	@Override
	public void updateLInkGen(String backupId, String destCollection, boolean linkGenerated) {
		Criteria criteria = Criteria.where(ID).is(backupId);
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("mailLinkGenerated", linkGenerated);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		mongoTemplate.updateFirst(query, update,BackUpImage.class,destCollection);
		} 
	

	/**
	 * Returns the versions of one OneDrive or SharePoint item across all its paths, newest first
	 * and one per time.
	 */
	@Override
	public List<BackUpImage> getVersionsBeforeInsertForItemId(int cloudId, String cloudName,
			Device device, String odItemId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> versions= getAggregatedBackupImagesForVersionsBeforeInsertForItemId(mongoTemplate,device
				,odItemId);
		return versions;
	
	}


	/**
	 * Finds DELETED records in the folder. For OneDrive and SharePoint devices the odItemId must
	 * match as well; for other types any DELETED record in the folder qualifies.
	 */
	private List<BackUpImage> getDeletedVersionForPathAndItemId(MongoTemplate mongoTemplate,String folderPath,
			Device device,
			String odItemId) {
		Criteria criteria = new Criteria();
		if(!device.getDeviceType().equalsIgnoreCase(TYPE.ONEDRIVE.toString())&&
				!device.getDeviceType().equalsIgnoreCase(TYPE.SHAREPOINT.toString())) {
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
			Criteria.where(DEVICE_PATH).is(folderPath),Criteria.where(STATUS).is("DELETED"));
		}else {
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()),
			Criteria.where(DEVICE_PATH).is(folderPath),Criteria.where("odItemId").is(odItemId),Criteria.where(STATUS).is("DELETED"));
		}	
		final TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
				Aggregation.match(criteria), Aggregation.project(FILE_NAME,DEVICE_PATH, LAST_SERVER_MODIFIED_TIME));

		
		return getBackupIMagesForVersionsBeforeInsert(mongoTemplate, device, aggregation);

	}
	
	@Override
	public BackUpImage getDeletedVersionForPathAndItemId(int cloudId,String devicePath,
			Device device,
			String odItemId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackUpImage> versions= getDeletedVersionForPathAndItemId(mongoTemplate,devicePath,device
				,odItemId);
		// The list is sorted by time descending, so the first element is the newest deletion; null
		// when none exists.
		if(!CollectionUtils.isEmpty(versions)) {
			return versions.get(0);
		}
		return null;
	}

	/**
	 * The odItemId argument is not used. The record is read by id, and every record in the
	 * collection sharing its odItemId gets linkDeleted set to true, one updateFirst per record; if
	 * the record has no odItemId, the match on null selects every record without one.
	 */
	@Override
	public void updateOdItemId(int cloudId, ObjectId backupId, String odItemId, String destCollection) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = Criteria.where(ID).is(backupId);
		Query query = new Query(criteria);
		BackUpImage findOne = mongoTemplate.findOne(query, BackUpImage.class,destCollection);
		if(findOne!=null) {
			//find all with same itemid and update...
			criteria = new Criteria();
			criteria.andOperator(Criteria.where("odItemId").is(findOne.getOdItemId()));
			query = new Query(criteria);
			List<BackUpImage> bkpImages = mongoTemplate.find(query, BackUpImage.class,destCollection);
			if(!CollectionUtils.isEmpty(bkpImages)) {
			for(BackUpImage backUpImage:bkpImages) {
				if(backUpImage==null) {
					continue;
				}
			 logger.debug("...iterating id for update....."+backUpImage.getId().toString());
			Update update = new Update();
			update.set("linkDeleted", true);
			criteria = Criteria.where(ID).is(backUpImage.getId());
			query = new Query(criteria);
			mongoTemplate.updateFirst(query, update,BackUpImage.class,destCollection);
			}
			}
		}
	}
	
	
	@Override
	public BackupBatch getBackupBatchByDeviceUUID(int cloudId, String deviceUUID) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID));
			Query query = new Query(criteria);
			query.with(new Sort(Sort.Direction.DESC, "batchStartTimestamp"));
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			return mongoTemplate.findOne(query, BackupBatch.class);
	}
	
}
