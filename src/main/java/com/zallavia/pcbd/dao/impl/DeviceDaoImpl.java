/*
 * Reads and writes device records and their per-device backup overview documents in MongoDB
 * through Spring Data's MongoTemplate, and each database access uses the template that the
 * injected factory returns for the given cloud id. Most methods build a Criteria on userName,
 * deviceUUID, deviceName, deviceType or the blocked flag, wrap it in a Query and run a find,
 * count, update or remove against Device, DeviceBackupOverView, User, UserDefinedFolders,
 * RestoreEvents or O365BlackListUser. Several methods keep the collections in step: blocking a
 * device copies the flag onto its overview documents, and deleting a user's devices removes the
 * overviews first. Grouping helpers fold device lists into maps keyed by user name, and the paged
 * queries share one page size taken from PCHelperConstant.
 */
package com.zallavia.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.client.DistinctIterable;
import com.zallavia.pcbd.dao.DeviceDao;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDefinedFolders;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

public class DeviceDaoImpl implements DeviceDao {
	/**
	 * Logger shared by all methods; logMessage routes through it at trace level, while the
	 * pagination and list-size messages are written at debug.
	 */
	Logger logger=LogManager.getLogger(DeviceDaoImpl.class);

	/**
	 * Field name in UserDefinedFolders documents that holds one of the FOLDER_TYPE_ENUM names; the
	 * inclusion and exclusion folder lookups filter on it.
	 */
	private static final String FOLDER_TYPE = "folderType";

	/**
	 * The constants are matched by their toString form, so "INCLUSION" or "EXCLUSION" is the
	 * literal value compared in queries, and renaming a constant would stop it matching stored
	 * documents.
	 */
	public enum FOLDER_TYPE_ENUM {
		INCLUSION, EXCLUSION
	}
	
	/**
	 * Writes at trace level, so these messages appear only when trace logging is enabled for this
	 * class.
	 */
	private void logMessage(String logMessage) {
		logger.trace(logMessage);
	}
	
	/**
	 * Field name, spelled as it stands, that blockUnblockDevice sets on DeviceBackupOverView
	 * documents; changing the spelling here alone would write a different field from the one
	 * already stored.
	 */
	public static final String IS_DEVICE_BOLCKED = "isDeviceBolcked";
	
	/**
	 * Used in getCloudOverView as both the summed source field and the output alias, so the
	 * projection and the result lookups read the same key.
	 */
	private static final String STORAGEUTILIZED = "storageUtilized";

	private static final String NOOFSUCCESSFULRESTORES = "noOfSuccessfulRestores";

	private static final String NOOFSUCCESSFULBACKUPS = "noOfSuccessfulBackups";
	
	private static final String DEVICE_UUID = "deviceUUID";
	
	private static final String POLICY_NAME = "policyName";
	
	private static final String USER_NAME = "userName";

    /**
     * Source of every MongoTemplate used here, chosen per cloud id; it is set through the setter
     * and must be in place before any method that queries runs.
     */
    BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;
	

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	@Override
	public List<Device> getAll(int cloudId,String cloudName) {
		// Returns every Device document in that cloud, blocked ones included.
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findAll(Device.class);
	}

	@Override
	public Device register(int cloudId,String cloudName, Device device) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// save inserts when the device has no id and replaces the stored document when it has one;
		// register, updateDeviceInfo, saveUUID and updateDevice all rely on this same call.
		mongoTemplate.save(device);
		return device;
	}

	@Override
	public Device blockUnblockDevice(int cloudId,String cloudName, Device device, boolean isBlocked) {
		device.setBlocked(isBlocked);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(device);
		// getDeviceType must be non-null, since equalsIgnoreCase is called on it; comparing
		// against the enum's string ignores case differences in the stored type.
		if(device.getDeviceType().equalsIgnoreCase(Device.TYPE.SHAREPOINT.toString())) {
			// Blocking passes active=false, and unblocking passes active=true.
			blockUser(cloudId, device, !isBlocked);
		}
		
		Criteria criteria = new Criteria();
		// The updateMulti below changes every overview document carrying this UUID, not just the
		// first.
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(device.getDeviceUUID()));
		Query query = new Query(criteria);
		
		Update update = new Update();
		update.set(IS_DEVICE_BOLCKED, isBlocked);
		mongoTemplate.updateMulti(query, update, DeviceBackupOverView.class);
			
		return device;
	}
	
	/**
	 * Matches userName exactly but ignores case. The name is quoted so that regex characters such
	 * as dots are literal, and the ^...$ anchors stop prefix matches: "Ann.B" matches "ann.b" but
	 * not "AnnXB" or "Ann.Bob". updateFirst changes only the first matching User.
	 */
	private void blockUser(int cloudId,Device device, boolean active) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).regex(Pattern.compile("^" + Pattern.quote(device.getUserName()) + "$",
				Pattern.CASE_INSENSITIVE)));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("active", active);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.updateFirst(query, update, User.class);
	}

	@Override
	public Device updateDeviceInfo(int cloudId,String cloudName, Device device) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(device);
		return device;
	}
	
	@Override
	public Device saveUUID(int cloudId,String cloudName, Device device) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(device);
		return device;
		
	}

	@Override
	public Device getDeviceInfoByUUID(int cloudId,String cloudName, String deviceUUID) {
		// Both trace messages are written before the find runs, so they bracket the template
		// lookup rather than the query.
		logMessage("$$$$ Before getting device Info by UUID $$$$");
		Query query = new Query(Criteria.where(DEVICE_UUID).is(deviceUUID));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logMessage("$$$$ After getting device Info by UUID $$$$");
		// limit(1) keeps one document when several devices share a UUID, and no sort fixes which
		// one; the method returns null when nothing matches.
		query.limit(1);
		List<Device> list = mongoTemplate.find(query, Device.class);
		if (!CollectionUtils.isEmpty(list))
			return list.get(0);
		else
			return null;
	}

	@Override
	public List<Device> getAllDevicesByUUID(int cloudId,String cloudName, String deviceUUID) {
		// Unlike getDeviceInfoByUUID, returns every device with the UUID, or an empty list when
		// there is none.
		Query query = new Query(Criteria.where(DEVICE_UUID).is(deviceUUID));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, Device.class);
	}
	
	@Override
	public long getDeviceCount(int cloudId,String cloudName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("blocked").is(false));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		
		return mongoTemplate.count(query, Device.class);
	}

	@Override
	public List<Device> getAllSinceTimeStamp(int cloudId,String cloudName, long timeStamp) {
		Criteria criteria = new Criteria();
		// The comparison is strictly greater than, so a device whose lastModifiedTimestamp equals
		// timeStamp is not returned.
		criteria.andOperator(Criteria.where("lastModifiedTimestamp").gt(timeStamp));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, Device.class);
	}

	@Override
	public long getDeviceCount(int cloudId,String cloudName, boolean blocked) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("blocked").is(blocked));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.count(query, Device.class);
	}
	
	@Override
	public void deleteAllDeviceByUser(int cloudId,String cloudName, User user) {
		// Overview documents are removed first, matched by the same userName, and the devices
		// themselves afterwards.
		deleteAllDeviceOverViewByUser(cloudId,user);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(user
				.getUserName()));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.remove(query, Device.class);
		
	}

	@Override
	public List<Device> getAllDeviceByUser(int cloudId,String cloudName, User user) {

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(user
				.getUserName()));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.find(query, Device.class);
	}

	@Override
	public List<Device> getAllDeviceByUserName(int cloudId, String userName) {
		List<Device> list = new ArrayList<Device>();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		if (StringUtils.isNotEmpty(userName)) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("userName").is(userName));
			Query query = new Query(criteria);
			list = mongoTemplate.find(query, Device.class);
		}
		return list;
	}
	
	@Override
	public Map<String, List<Device>> getAllDeviceByUser(int cloudId, List<User> users) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Map<String, List<Device>> userAndDevices = new HashMap<String, List<Device>>();
		List<String> userNameList = new ArrayList<String>();
		for (User user : users) {
			if (user == null)
				continue;
			userNameList.add(user.getUserName());
		}
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("blocked").is(false),
				Criteria.where("userName").in(userNameList));
		Query query = new Query(criteria);
		List<Device> list = mongoTemplate.find(query, Device.class);
		
		  for (Device device : list) {
		  // Devices without a userName are dropped, because they would have no map key.
		  if ((device != null) && (!StringUtils.isEmpty(device.getUserName()))) {
		  addValues(device.getUserName(), device, userAndDevices);
		  }
		  }
		return userAndDevices;
	}
	
	@Override
	public Map<String, List<Device>> getAllDevicesByUser(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Map<String, List<Device>> userAndDevices = new HashMap<String, List<Device>>();
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("blocked").is(false));
		Query query = new Query(criteria);
		List<Device> list = mongoTemplate.find(query, Device.class);
		if(list!=null)
			logger.debug(" getAllDevicesByUser ........ "+list.size());
		for (Device device : list) {
			if ((device != null) && (!StringUtils.isEmpty(device.getUserName()))) {
				addValues(device.getUserName(), device, userAndDevices);
			}
		}
		return userAndDevices;
	}
	
	/**
	 * Appends the device to the list stored under key, creates a list when the key is absent or
	 * maps to null, and puts the list back. For devices d1 and d2 of "amy", the map ends as
	 * {"amy": [d1, d2]} in query order.
	 */
	private static void addValues(String key, Device device, Map<String, List<Device>> hashMap) 
	{
		List tempList;
		if (hashMap.containsKey(key)) {
			tempList = hashMap.get(key);
			if (tempList == null)
				tempList = new ArrayList();
			tempList.add(device);
		} else {
			tempList = new ArrayList();
			tempList.add(device);
		}
		hashMap.put(key, tempList);
	}

	@Override
	public Device getDeviceByName(int cloudId,String cloudName, String deviceName, String userName,String deviceUUID) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceName").is(deviceName),Criteria.where(USER_NAME).is(userName));
		Query query = new Query(criteria);
		query.limit(1);
		List<Device> list = mongoTemplate.find(query, Device.class);
		if (!CollectionUtils.isEmpty(list))
			return list.get(0);
		else
			return null;
	}
	
	@Override
	public Device getDeviceByNameForUserId(int cloudId,String cloudName, String deviceName, ObjectId userId,String deviceUUID) 
	{

		Query userQuery = query(where("userId").is(userId));
		MongoTemplate userTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		User user = userTemplate.findOne(userQuery, User.class);
		if (user == null)
			return null;
		Criteria criteria = new Criteria();
		// StringUtils.isEmpty treats null and "" alike, so either value falls back to the name
		// lookup.
		if (StringUtils.isEmpty(deviceUUID))
		{
			criteria.andOperator(Criteria.where("deviceName").is(deviceName),Criteria.where("userName").is(user.getUserName()));
		}else {
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID),Criteria.where("userName").is(user.getUserName()));
		}
		Query query = new Query(criteria);
		query.limit(1);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Device> list = mongoTemplate.find(query, Device.class);
		if (!CollectionUtils.isEmpty(list))
			return list.get(0);
		else
			return null;
	}
	
	@Override
	public List<Device> getDeviceByNameForBackup(int cloudId,String cloudName, String deviceName, String userName) 
	{

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceName").is(deviceName),
				Criteria.where("userName").is(userName));
		Query query = new Query(criteria);
		query.limit(1);

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Device> devices = mongoTemplate.find(query, Device.class);
		return devices;
	}

	@Override
	public long getDeviceCountOfUser(int cloudId,String cloudName, User user) {
		// Counts blocked and unblocked devices alike.
		Criteria criteria = Criteria.where("userName").is(user.getUserName());
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.count(query, Device.class);
	}

	@Override
	public List<Device> getActiveDeviceByName(int cloudId,String cloudName, String deviceName, String userName) {
		return Collections.emptyList();
	}

	@Override
	public List<Device> getActiveDeviceByNameAndUser(int cloudId,String cloudName, String deviceName, String userName) {
		return Collections.emptyList();
	}

	@Override
	public void updateDeviceDecoupled(int cloudId,String cloudName, String deviceUUID) {
		// updateFirst sets decoupled on one device only, even when several share the UUID.
		Criteria criteria = Criteria.where(DEVICE_UUID).is(deviceUUID);
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("decoupled", true);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.updateFirst(query, update, Device.class);
	}

	@Override
	public List<Device> getActiveDevicesForNoBackup(int cloudId,String cloudName, int skipValue) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// ids of all devices that appear in at least one backup batch
		@SuppressWarnings("deprecation")
		DistinctIterable<String> distStr = mongoTemplate.getCollection("BACKUP_BATCH")
			      .distinct(DEVICE_UUID, String.class);
		
		// Every distinct UUID is loaded into memory and sent back in the nin filter, so the query
		// grows with the number of devices that have a batch.
		List<String> listofDeviceIds = IteratorUtils.toList(distStr.iterator());
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).nin(listofDeviceIds),Criteria.where("blocked").is(false));
		Query query = new Query(criteria);
		// The page size N comes from PCHelperConstant, and skipValue is a page index. With N = 50
		// and skipValue 2, the query skips 100 and returns records 101 to 150; index 0 leaves skip
		// unset and returns the first page.
		query.limit(PCHelperConstant.getReportDisplayRecords());
		if(skipValue!=0)
			query.skip(skipValue*PCHelperConstant.getReportDisplayRecords());
		return mongoTemplate.find(query, Device.class);
	}
	
	@Override
	public Device getDeviceByName(int cloudId,String cloudName, String deviceName) {

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceName").is(deviceName));
		Query query = new Query(criteria);
		query.limit(1);

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Device> list = mongoTemplate.find(query, Device.class);
		if (!CollectionUtils.isEmpty(list))
			return list.get(0);
		else
			return null;
	}
	
	@Override
	public Device getDeviceByNameAndUser(int cloudId,String cloudName, String deviceName, String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		if (StringUtils.isNotEmpty(userName)) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("deviceName").is(deviceName),Criteria.where(USER_NAME).is(userName),Criteria.where("blocked").is(false));
			Query query = new Query(criteria);
			query.limit(1);
			List<Device> list = mongoTemplate.find(query, Device.class);

			if (!CollectionUtils.isEmpty(list))
				return list.get(0);
		}

		return null;
	}
	
	@Override
	public void blockUnblockDevice(int cloudId,String cloudName, String deviceUUID, boolean toBlock) {
		Criteria criteria = Criteria.where(DEVICE_UUID).is(deviceUUID);
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("blocked", toBlock);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.updateFirst(query, update, Device.class);
	}
	
	@Override
	public List<Device> getAllWithPagination(int cloudId,int skipValue) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		// Excludes devices whose UUID is exactly "test"; paging follows the same page-index rule
		// as getActiveDevicesForNoBackup.
		criteria.andOperator(Criteria.where(DEVICE_UUID).ne("test"));
		Query query = new Query(criteria);
		
		logger.debug(" No of records ... "+PCHelperConstant.getReportDisplayRecords());
		query.limit(PCHelperConstant.getReportDisplayRecords());
		if(skipValue!=0)
			query.skip(skipValue*PCHelperConstant.getReportDisplayRecords());
		return mongoTemplate.find(query, Device.class);
	}
	
	@Override
	public List<Device> findDeviceByNames(int cloudId, List<String> list)
		{
				MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		   		List<Device> devList = new ArrayList<Device>();
		   		for(String deviceName : list) {	    		
					 String devName = deviceName.trim();
				     List<Device> devicelist = mongoTemplate.find(Query.query(Criteria.where("deviceName").regex(Pattern.compile("^" + Pattern.quote(devName), Pattern.CASE_INSENSITIVE))), Device.class);
					 if(devicelist != null ) {
					    for(Device deviceObj : devicelist) {
					    	devList.add(deviceObj);
			    		 }
					  }
			    }
				return devList;
		}

		@Override
		public List<Device> getAllDeviceByUserName(int cloudId, String userName, List<String> list) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<Device> devList = new ArrayList<Device>();
		Query query = query(where("userName").is(userName));
		User user = mongoTemplate.findOne(query, User.class);
		if(user != null) {
			getDeviceForUser(list, mongoTemplate, devList, user.getUserName());
		}  
		return devList;
		}

	/**
	 * Adds to devList, which the caller supplies, each device whose name equals the trimmed entry
	 * ignoring case and whose userName matches exactly. The quoting and ^...$ anchors make
	 * "Laptop" match "laptop" but not "Laptop2".
	 */
	private void getDeviceForUser(List<String> list, MongoTemplate mongoTemplate, List<Device> devList, String userName) {
		for(String deviceName : list) {	    		
			 String devName = deviceName.trim();
			 logger.debug(deviceName+" dev name in dao ... "+devName);
			 Criteria criteria = Criteria.where("deviceName").regex("^"+Pattern.quote(devName)+"$","i").and(USER_NAME).is(userName);
			Query query = new Query(criteria);
		     List<Device> devicelist = mongoTemplate.find(query, Device.class);
			 if(devicelist != null ) {
			    for(Device deviceObj : devicelist) {
			    	devList.add(deviceObj);
	    		 }
			  }
	    }
	}
		@Override
		public void updateDevice(int cloudId,Device device) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.save(device);
		}
		
		@Override
		public Map<String, List<Device>> getAllDevicesByUser(int cloudId,int skipValue) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Map<String, List<Device>> userAndDevices = new HashMap<String, List<Device>>();
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("blocked").is(false));
			Query query = new Query(criteria);
			
			query.limit(PCHelperConstant.getReportDisplayRecords());
			if(skipValue!=0)
				query.skip(skipValue*PCHelperConstant.getReportDisplayRecords());
			List<Device> list = mongoTemplate.find(query, Device.class);
			for (Device device : list) {
				if ((device != null) && (!StringUtils.isEmpty(device.getUserName()))) {
					addValues(device.getUserName(), device, userAndDevices);
				}
			}
			return userAndDevices;
		}
		
		
		@Override
		public Object[] getCloudOverView(int cloudId) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			long noOfRestoresDone = 0, noOfBackupsDone = 0, totalDiskSpaceUsed = 0;
			Object[] arr = new Object[4];
			// Grouping on id yields one group per overview document, so each group's sums equal
			// that document's own values, and the Java loop below does the real totalling.
			TypedAggregation<DeviceBackupOverView> aggregation = Aggregation.newAggregation(DeviceBackupOverView.class,Aggregation.group("id")
					.sum(STORAGEUTILIZED).as(STORAGEUTILIZED).sum(NOOFSUCCESSFULRESTORES).as(NOOFSUCCESSFULRESTORES)
					.sum(NOOFSUCCESSFULBACKUPS).as(NOOFSUCCESSFULBACKUPS),
					Aggregation.project(STORAGEUTILIZED, NOOFSUCCESSFULRESTORES, NOOFSUCCESSFULBACKUPS));
			AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
			List<BasicDBObject> overViewList = result.getMappedResults();
			for (BasicDBObject dbObject : overViewList) {
				totalDiskSpaceUsed+= (Long)dbObject.get(STORAGEUTILIZED);
				// The two counters are read through toString and parsed, so they accept whatever
				// numeric type the aggregation returns.
				noOfBackupsDone += Long.valueOf(dbObject.get(NOOFSUCCESSFULBACKUPS).toString());
				noOfRestoresDone += Long.valueOf(dbObject.get(NOOFSUCCESSFULRESTORES).toString());
			}
			// With results, all four slots hold Long values; with none, they hold Integer zeros,
			// so the boxed type depends on whether any overview exists.
			if (!CollectionUtils.isEmpty(overViewList)) {
				arr[0] = totalDiskSpaceUsed;
				arr[1] = noOfBackupsDone;
				arr[2] = noOfRestoresDone;
				arr[3] = overViewList.size();
			} else {
				arr[0] = 0;
				arr[1] = 0;
				arr[2] = 0;
				arr[3] = 0;
			}
			return arr;
		}
		
		
		/**
		 * Counts COMPLETED backup batches per jobType and returns [restores, backups]. For groups
		 * {_id: "RESTORE", count: 3} and {_id: "BACKUP", count: 7} it returns [3L, 7L]. Other job
		 * types are ignored, and a type with no group keeps its 0L.
		 */
		public Object[] getBackupRestoreCount(int cloudId) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Object[] arr = new Object[] { 0L, 0L };
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("status").is("COMPLETED"));
			TypedAggregation<BackupBatch> aggregation = Aggregation.newAggregation(BackupBatch.class,
					Aggregation.match(criteria), Aggregation.group("jobType").count().as("count"),
					Aggregation.project("count", "jobType"));
			AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
			List<BasicDBObject> countDetailList = result.getMappedResults();
			if (!CollectionUtils.isEmpty(countDetailList)) {
				for (BasicDBObject dbObject : countDetailList) {
					// The grouping key, jobType, is read from _id on each result row.
					String jobType = (String) dbObject.get("_id");
					if ("RESTORE".equalsIgnoreCase(jobType)) {
						arr[0] = Long.valueOf(dbObject.get("count").toString());
					}
					if ("BACKUP".equalsIgnoreCase(jobType)) {
						arr[1] = Long.valueOf(dbObject.get("count").toString());
					}
				}
			} else {
				// With no completed batches, the slots are replaced by Integer zeros instead of
				// the initial Long zeros.
				arr[0] = 0;
				arr[1] = 0;
			}
			return arr;
		}

		@Override
		public List<Device> getAllActiveDevices(int cloudId) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("blocked").is(false));
			Query query = new Query(criteria);
			return mongoTemplate.find(query, Device.class);
		}
		
		public List<Device> getDevices(int cloudId) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			
			TypedAggregation<Device> aggregation = Aggregation.newAggregation(Device.class,
				Aggregation.match(Criteria.where("blocked").is(false)), Aggregation.group("blocked", "user"),
					Aggregation.project("blocked", "user"));
			AggregationResults<BasicDBObject> result = mongoTemplate.aggregate(aggregation, BasicDBObject.class);
			List<BasicDBObject> overViewList = result.getMappedResults();
			int i=0;
			for (BasicDBObject dbObject : overViewList) {
				DBRef dbRef = (DBRef)dbObject.get("user");
				if(dbRef == null)	
					i++;
			}
			return new ArrayList<Device>();
		}

		@Override
		public void updateClientVersion(int cloudId, String productVersion, String deviceUUID) {
			// upsert updates the first device with this UUID, or inserts a new Device document
			// carrying the deviceUUID and clientVersion when none exists.
			Criteria criteria = Criteria.where(DEVICE_UUID).is(deviceUUID);
			Query query = new Query(criteria);
			Update update = new Update();
			update.set("clientVersion", productVersion);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.upsert(query, update, Device.class);
		}
		
		@Override
		public List<Device> getAllDevicesByName(int cloudId, String deviceName) {

			// Matches deviceName exactly across all users, blocked or not.
			Query query = query(where("deviceName").is(deviceName));
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			List<Device> list = mongoTemplate.find(query, Device.class);
			return list;
		}

		@Override
		public List<Device> getAllActiveDevices(int cloudId, int skipValue) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("blocked").is(false));
			Query query = new Query(criteria);
			logger.debug("   Skip value in getDevicesElement ...... "+skipValue);
			// a skip value of -99 returns all devices without paging
			if(skipValue!=-99)
			query.limit(PCHelperConstant.getReportDisplayRecords());
			if(skipValue!=0 && !(skipValue==-99))
				query.skip(skipValue*PCHelperConstant.getReportDisplayRecords());
			return mongoTemplate.find(query, Device.class);
		}
		
		
		/**
		 * findAllAndRemove deletes every overview document whose userName equals the user's name.
		 */
		public void deleteAllDeviceOverViewByUser(int cloudId, User user) {

		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(user.getUserName()));
		Query query = new Query(criteria);
		mongoTemplate.findAllAndRemove(query, DeviceBackupOverView.class);
	}
		
		@Override
		public Map<String, List<Device>> getAllDevicesByUserName(int cloudId) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Map<String, List<Device>> userAndDevices = new HashMap<String, List<Device>>();
			
			List<Device> list = mongoTemplate.findAll(Device.class);
			if(list!=null)
				logger.debug(" getAllDevicesByUserName ........ "+list.size());
			for (Device device : list) {
				if ((device != null) && (!StringUtils.isEmpty(device.getUserName()))) {
					addValues(device.getUserName(), device, userAndDevices);
				}
			}
			return userAndDevices;
		}
		@Override
		public void markAllDevicesAsInActiveForUser(int cloudId, String cloudName, User user) {
			// Marks every device of the user as blocked through updateMulti; overview documents
			// keep their isDeviceBolcked value.
			Criteria criteria = Criteria.where(USER_NAME).is(user.getUserName());
			Query query = new Query(criteria);
			Update update = new Update();
			update.set("blocked", true);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.updateMulti(query, update, Device.class);
		}
		
		@Override
		public void deleteAllDeviceByUserName(int cloudId, String cloudName, String userName) {
			Query query = new Query(Criteria.where(USER_NAME).is(userName));
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			User user = mongoTemplate.findOne(query, User.class);
			if (user != null)
				deleteAllDeviceOverViewByUser(cloudId, user);
			else
				mongoTemplate.remove(query, DeviceBackupOverView.class);
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName));
			Query deviceQuery = new Query(criteria);
			mongoTemplate.remove(deviceQuery, Device.class);
		}
		
		@Override
		public Device getDeviceById(int cloudId, ObjectId deviceId) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("id").is(deviceId));
			Query query = new Query(criteria);
			query.limit(1);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			List<Device> list = mongoTemplate.find(query, Device.class);
			if (!CollectionUtils.isEmpty(list))
				return list.get(0);
			else
				return null;
		}
		
		@Override
		public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
			
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID));
			Query query = new Query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			return mongoTemplate.findOne(query, DeviceBackupOverView.class);
		}
		
		@Override
		public List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyName(int cloudId, List<String> policynames) {
			
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(POLICY_NAME).in(policynames));
			Query query = new Query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			return mongoTemplate.find(query, DeviceBackupOverView.class);
		}
		
		@Override
		public void updateUplodedFilesInBackupOverView(int cloudId,String deviceUUID, int uploadedFiles, long totalSize,
				long totalSizeToUpload) {
			try {
				MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
				if (uploadedFiles > 0) {
					Criteria criteria = Criteria.where(DEVICE_UUID).is(deviceUUID);
					Query query = new Query(criteria);
					DeviceBackupOverView deviceBackupOverView = mongoTemplate.findOne(query, DeviceBackupOverView.class);
					if (deviceBackupOverView != null) {
						Update update = new Update();
						// When noOfFilesRemaining is empty or null, the remaining count is left
						// alone and only the increments below apply.
						if (!(StringUtils.isEmpty(deviceBackupOverView.getNoOfFilesRemaining()))) {
							// noOfFilesRemaining is stored as a string and parsed here. A
							// non-numeric value throws NumberFormatException, which the catch
							// logs, and the document is left unchanged. Example: "10" with 4
							// uploaded gives 6, and "10" with 15 uploaded is clamped to 0.
							int filesRemaining = Integer.parseInt(deviceBackupOverView.getNoOfFilesRemaining());
							filesRemaining = filesRemaining - uploadedFiles;
							if (filesRemaining <= 0)
								filesRemaining = 0;
							update.set("noOfFilesRemaining", filesRemaining);
						}
						
						// Both counters are incremented in the same updateFirst. totalSize is
						// turned into whole kilobytes by integer division, so 5000 bytes adds 4
						// and anything under 1024 adds 0.
						update.inc("currentlyRunningBkpNoOfFiles", uploadedFiles);
						update.inc("currentlyRunningBkpTotalSizeOfFiles", totalSize/1024);
						mongoTemplate.updateFirst(query, update, DeviceBackupOverView.class);
					}
				}
			} catch (NumberFormatException e) {
				logger.debug("NumberFormatException" + e);
				logger.error("NumberFormatException" + e.getMessage());
			}
		}
		@Override
		public void updateDeviceDeltaToken(int cloudId,String deviceUUID, String deltaToken) {
			Criteria criteria = Criteria.where(DEVICE_UUID).is(deviceUUID);
			Query query = new Query(criteria);
			Update update = new Update();
			update.set("deltaToken", deltaToken);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.updateFirst(query, update, Device.class);
		}
		
		@Override
		public void updatePolicyNameInDeviceBkpOverview(int cloudId,String userName, String policyName) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName));
			Query query = new Query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Update update = new Update();
			update.set(POLICY_NAME, policyName);
			mongoTemplate.updateMulti(query, update, DeviceBackupOverView.class);
		}
		
		@Override
		public Device getODDeviceForUserName(int cloudId,String userName) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName),
					Criteria.where("deviceType").is("ONEDRIVE"));
			Query query = new Query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			return mongoTemplate.findOne(query, Device.class);
		}
		
		@Override
		public void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken) {
			Criteria criteria = Criteria.where(DEVICE_UUID).is(deviceUUID);
			Query query = new Query(criteria);
			Update update = new Update();
			update.set("deltaToken", deltaToken);
			update.set("prevDeltaToken", prevDeltaToken);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.updateFirst(query, update, Device.class);
		}
		@Override
	public List<Device> getDeviceByUserNameWithRegex(int cloudId, String userName) {
			List<Device> list = new ArrayList<Device>();
			if (StringUtils.isNotEmpty(userName)) {
				MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
				Criteria criteria = new Criteria();
				criteria.andOperator(Criteria.where(USER_NAME).regex(Pattern.compile("^" + Pattern.quote(userName), Pattern.CASE_INSENSITIVE)));
				Query query = new Query(criteria);
				list = mongoTemplate.find(query, Device.class);

			}
			
			return list;
		}
		
		@Override
		public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName),
					Criteria.where(DEVICE_UUID).is(deviceUUID),
					Criteria.where(FOLDER_TYPE).is(FOLDER_TYPE_ENUM.INCLUSION.toString()));
			Query query = new Query(criteria);
			return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, UserDefinedFolders.class);
		}
		
		@Override
		public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName),
					Criteria.where(DEVICE_UUID).is(deviceUUID),
					Criteria.where(FOLDER_TYPE).is(FOLDER_TYPE_ENUM.EXCLUSION.toString()));
			Query query = new Query(criteria);
			return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, UserDefinedFolders.class);
		}
		
		@Override
		public Device getOutlookDeviceForUserName(int cloudId, String userName) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName),
					Criteria.where("deviceType").is("OUTLOOK"));
			Query query = new Query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			return mongoTemplate.findOne(query, Device.class);
		}
		
		
		@Override
		public Device getMailDeviceForUserName(int cloudId, String userName) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName),
					Criteria.where("deviceType").is("OUTLOOK"));
			Query query = new Query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			return mongoTemplate.findOne(query, Device.class);
		}
		
		@Override
		public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
			MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("destinationDeviceUUID").is(deviceUUID));
			Query query = new Query(criteria);
			return paracloudMongoTemplate.findOne(query, RestoreEvents.class);
		}
		
		@Override
		public void saveO365BlackListUser(int cloudId, O365BlackListUser o365BlackListUser) {
			removeO365BlackListUser(cloudId, o365BlackListUser.getUserName());
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.save(o365BlackListUser);
		}

		public void removeO365BlackListUser(int cloudId, String userName) {
			Query query = new Query(Criteria.where(USER_NAME).is(userName));
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			mongoTemplate.findAndRemove(query, O365BlackListUser.class);
		}
		
		@Override
		public Device getSharePointDeviceForUserName(int cloudId, String userName) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName),
					Criteria.where("deviceType").is("SHAREPOINT"));
			Query query = new Query(criteria);
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			return mongoTemplate.findOne(query, Device.class);
		}
		
		@Override
		public List<Device> getAllBlockedDevices(int cloudId, String userName) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("blocked").is(true), Criteria.where(USER_NAME).is(userName));
			Query query = new Query(criteria);
			return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, Device.class);
		}
		
		@Override
		public List<DeviceBackupOverView> getAllOfficeOverViews(int cloudId, String userName) {
			Criteria deviceTypeCriteria = new Criteria();
			deviceTypeCriteria.orOperator(Criteria.where("deviceType").is("ONEDRIVE"), Criteria.where("deviceType").is("OUTLOOK"));
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where(USER_NAME).is(userName), deviceTypeCriteria);
			Query query = new Query(criteria);
			return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, DeviceBackupOverView.class);
		}
}
