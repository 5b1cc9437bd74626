/*
 * Reads and writes the MongoDB data behind a backup service, using two kinds of store. The local
 * template msgMongoTemplate holds pending file records, per-policy batch collections named
 * BACKUP_BATCH_ plus the upper-cased policy name, folder item ids and users awaiting backup. The
 * per-cloud templates from blukryptMongoFactoryUtils hold versioned backup images, event hub
 * actions, devices, users, policies, delta tokens and the cloud-side BackupBatch and BackupAttempt
 * documents. Work is claimed by matching stored owner fields against
 * PCHelperConstant.getComponentName(), and batches move between the two stores as their status
 * changes. Deletions append a new DELETED row with present set to false instead of removing
 * earlier versions, so most readers pick the newest row per file.
 */
package com.zallavia.pcbd.dao.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;
import com.zallavia.pcbd.dao.MSUtilDao;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupBatch.STATUS;
import com.zallavia.pcbd.domain.BackupFolders;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.DeltaPath;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.Device.TYPE;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EWSToken;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.ExcludedFolders;
import com.zallavia.pcbd.domain.FolderFileInfo;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.MSAppBluKrypt;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OPWS;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcbd.domain.SiteDeltaPath;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserPolicy;
import com.zallavia.pcbd.domain.UsersWOBackup;
import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.constant.PCHelperConstant.BACKUP_STATUS;
import com.pg.helper.constant.PCHelperConstant.REVISION_STATUS;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.MongoDbFactory;
import org.springframework.data.mongodb.core.BulkOperations;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoDbFactory;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.TypedAggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

/**
 * Keeps no state of its own beyond the injected templates and factory, so every setter must be
 * called before any data method runs. getBatchList is the one method here that writes process-wide
 * settings, by pushing thread and overload values into PCHelperConstant.
 */
public class MSUtilDaoImpl implements MSUtilDao {
    private static Logger logger = LogManager.getLogger(MSUtilDaoImpl.class);
    public static final String IS_DEVICE_BOLCKED = "isDeviceBolcked";
    private static final String ACTION = "action";
    private static final String ACTION_TO_DEVICEUUID = "actionToDeviceUUID";
    /**
     * Local store used for file work queues, per-policy batch collections, folder ids, pending
     * users and retry records; getMongoTemplate returns this template, not mongoOps.
     */
    private MongoOperations msgMongoTemplate;
    /**
     * Within this class it is read in one place, by getBatchList, to fetch the Cloud document with
     * cloudId 1 for the licence check.
     */
    private MongoOperations mongoOps;

    /**
     * Supplies a MongoTemplate per cloud id; many methods here pass the fixed id 1 instead of a
     * caller-supplied cloud id.
     */
    BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;
    private static final String BATCH_START_TIME_STAMP = "batchStartTimestamp";
    private static final String DEVICE = "device";
    private static final String FILE_NAME = "fileName";
    private static final String DEVICE_PATH = "devicePath";
    private static final String LAST_SERVER_MODIFIED_TIME = "lastServerModifiedTime";
    private static final String PRESENT = "present";
    private static final String DEVICE_UUID = "deviceUUID";
    public static final String USER_NAME = "userName";
    private static final String STATUS_STARTED = "STARTED";
    private static final String STATUS_FAILED = "FAILED";
    private static final String JOB_TYPE = "jobType";
    private static final String BACK_UP = "BACKUP";
    private static final String STATUS_FIELD = "status";
    private static final String BATCH_END_TIME_STAMP = "batchEndTimestamp";
    private static final String DEVICEUUID = "deviceUUID";
    private static final String RESTORE = "RESTORE";
    private static final String COMPLETED = "COMPLETED";
    private static final String COUNT = "count";
    private static final String BACKUP_BATCH = "BACKUP_BATCH";

    /**
     * Returns the message-store template, so callers of this getter work against the same
     * collections as the local-queue methods below.
     */
    public MongoOperations getMongoTemplate() {
        return msgMongoTemplate;
    }

    public void setMsgMongoTemplate(MongoOperations msgMongoTemplate) {
        this.msgMongoTemplate = msgMongoTemplate;
    }

    public MongoOperations getMongoOps() {
        return mongoOps;
    }

    public void setMongoOps(MongoOperations mongoOps) {
        this.mongoOps = mongoOps;
    }

    public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
        return blukryptMongoFactoryUtils;
    }

    public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
        this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
    }

    @Override
    public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId,String policyType) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria criteria = new Criteria();
        // The comparison ignores case, but the extra criterion then matches the stored policyType
        // exactly; for example "SHAREPOINT" passes this check yet only finds documents whose field
        // equals the literal with its original casing.
        if(!"Sharepoint".equalsIgnoreCase(policyType))
        criteria.andOperator(Criteria.where("isBlocked").is(false));
        else
        criteria.andOperator(Criteria.where("isBlocked").is(false),Criteria.where("policyType").is("Sharepoint"));
        Query query = new Query(criteria);    
        return mongoTemplate.find(query, OfficeBackupPolicy.class);
    }
    
    @Override
    public List<OfficeBackupPolicy> getAllOfficeBackupPoliciesForBluKrypt(int cloudId,String policyType) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria criteria = new Criteria();
        logger.debug(PCHelperConstant.getComponentName()+"....policyType....."+policyType);
        criteria.andOperator(Criteria.where("isBlocked").is(false),Criteria.where("policyType").is(policyType),Criteria.where("msAppBluKrypt").is(PCHelperConstant.getComponentName()));
        Query query = new Query(criteria);    
        List<OfficeBackupPolicy> list = mongoTemplate.find(query, OfficeBackupPolicy.class);
        List<OfficeBackupPolicy> finalList = new ArrayList<>();
        // Copying into a fresh list gives callers a non-null, separately mutable list even when
        // the query returns nothing.
        if(!CollectionUtils.isEmpty(list)) {
        	finalList.addAll(list);
        }
        logger.debug(finalList.size()+"....policyType....."+policyType);
        return finalList;
    }
    
    @Override
    public boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo) {
        boolean itemSaved = false;
        try {
            msgMongoTemplate.save(driveFileInfo);
            itemSaved = true;
            logger.debug(itemSaved+"...file added...."+driveFileInfo.getDeviceUUID()+"..."+driveFileInfo.getItemPath()+"...."+driveFileInfo.getItemId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemSaved;
    }

    @Override
    public void saveDeletedDriveItem(int cloudId, String deletedItemId) {

    }

    @Override
    public List<DriveFileInfo> getDriveFileInfoList() {
        // The page size comes from PCHelperConstant.getQueryLimit(), so callers receive at most
        // one page of pending file records per call and must call again to drain the rest.
        Query query = new Query().limit(PCHelperConstant.getQueryLimit());
        return msgMongoTemplate.find(query, DriveFileInfo.class);
    }

    @Override
    public void deleteDriveInfo(String driveFileInfoId) {
        Query query = new Query(Criteria.where("id").is(driveFileInfoId));
        msgMongoTemplate.findAndRemove(query, DriveFileInfo.class);
    }

    @Override
    public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName,long batchStartTime) {
        backupBatch.setBatchStartTimestamp(batchStartTime);
        // Batches live in one collection per policy; a policy named "daily" maps to
        // BACKUP_BATCH_DAILY, and the same upper-casing is used by every method that reads these
        // tables.
        ODBBackupBatch batch = msgMongoTemplate.save(backupBatch,"BACKUP_BATCH_"+policyName.toUpperCase());
        logger.debug(batch+"...dao... "+backupBatch);
        logger.debug("...dao1... "+batch.getId());
        if (STATUS_STARTED.equalsIgnoreCase(backupBatch.getStatus())) {

        }
        // save fills in the generated id on insert, which is why the id can be read back and
        // returned as a string.
        return batch.getId().toString();
    }

    @Override
    public void deleteBatchFromOdServer(ObjectId id,String policyName){
        Query query = new Query(Criteria.where("id").is(id));
        msgMongoTemplate.findAndRemove(query, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
    }

    /**
     * Looks up the gateway document by name in the chosen cloud store and copies its name,
     * properties and thread count. When no gateway matches, an empty Components is returned rather
     * than null, so callers must expect unset fields.
     */
    public Components getComponents(String componentName, int cloudId){
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria criteria = Criteria.where("gatewayName").is(componentName);
        Query query = new Query(criteria);
        PrivacyGateway privacyGateway = mongoTemplate
                .findOne(query, PrivacyGateway.class);

        Components components = new Components();
        if (privacyGateway != null) {
            components.setComponentName(componentName);
            components.setComponentsProperties(privacyGateway.getComponentsProperties());
            components.setNoOfThreadsUsed(privacyGateway.getNoOfThreadsUsed());
        }

        return components;
    }

    @Override
    public List<ODBBackupBatch> getBatchList(String policyName) {
    	// The settings are loaded only while the overload limit is still 0; once a nonzero
    	// pgOverloadLimit has been stored, later calls skip this block, but if the property is
    	// missing the load repeats on every call.
    	if(PCHelperConstant.getPGOverloadLimit()==0) {
        try {
        	Properties props = null;
    		// The component name comes from privacygateway.properties on the classpath, and its
    		// gateway record is always read from cloud 1.
    		Resource resource = new ClassPathResource("privacygateway.properties");
    		props = PropertiesLoaderUtils.loadProperties(resource);
    		 logger.debug(".....componentn name ..... "+ props.getProperty("componentName"));
    		Components components = getComponents(props.getProperty("componentName"),1);
    		logger.debug("getting components properties from db of" +components.getComponentName());
            Map<String, String> componentProperties = components.getComponentsProperties();
            
            if (componentProperties.containsKey("pgOverloadLimit")) {
            	String threadstr = componentProperties.get("pgOverloadLimit");
            	if(!StringUtils.isEmpty(threadstr)) {
            	// Integer.parseInt throws on non-numeric text such as "4x"; that exception lands
            	// in the catch below and leaves the earlier settings untouched.
            	long threadSize= Integer.parseInt(threadstr);
            	logger.debug("...threads from collection ...."+threadSize);
            	PCHelperConstant.setPGOverloadLimit(""+threadSize);
            	}
            }
            
            if (componentProperties.containsKey("officeDownloadThreads")) {
            	String threadstr = componentProperties.get("officeDownloadThreads");
            	if(!StringUtils.isEmpty(threadstr)) {
            	long threadSize= Integer.parseInt(threadstr);
            	logger.debug("...threads from db for offfice ...."+threadSize);
            	PCHelperConstant.setOfficeThreadsValue(""+threadSize);
            	}
            }else {
            	// When the gateway has no officeDownloadThreads entry, two download threads are
            	// used.
            	PCHelperConstant.setOfficeThreadsValue("2");
            }
        }catch(Exception ee) {
        	ee.printStackTrace();
        	logger.error("...error trying to get threads..."+ee.getMessage());
        }
    }
        // Every DEFERRED batch in the policy table becomes COMPLETED on each call, which releases
        // deferred work back into the returned list.
        Criteria criteria2 = Criteria.where("status").is("DEFERRED");
		Query query = new Query(criteria2);
		Update updateObj = new Update();
		updateObj.set("status", "COMPLETED");
		msgMongoTemplate.updateMulti(query, updateObj, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
		
		// The licence check runs only when an overload limit has been configured, and reads the
		// Cloud document for cloudId 1 through mongoOps.
		if(PCHelperConstant.getPGOverloadLimit()>0) {
		Criteria criteria = Criteria.where("cloudId").is(1);
		Query query2 = new Query(criteria);
		Cloud cloud = mongoOps.findOne(query2, Cloud.class);
		boolean licenseActive = vaildatedLicensceStatus(cloud);
		if(licenseActive) {
			Criteria criteria1 = Criteria.where("status").is("LICENSEEXPIRED");
        	Query query1 = new Query(criteria1);
        	Update update1 = new Update();
        	update1.set("status", "COMPLETED");
        	// updateFirst releases a single LICENSEEXPIRED batch per call, so several expired
        	// batches come back one call at a time.
        	msgMongoTemplate.updateFirst(query1, update1, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
		}
		}
    	// The query variable is reassigned here to select COMPLETED batches, which now include any
    	// just promoted above.
    	query = new Query(Criteria.where("status").is("COMPLETED"));
        List<ODBBackupBatch> list = msgMongoTemplate.find(query, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
        if(!CollectionUtils.isEmpty(list)) {
        	logger.debug(".....iklist...."+list.size());
			try {
				// A non-empty result holds the calling thread for ten seconds before returning,
				// spacing out repeated polling of the batch table.
				Thread.sleep(TimeUnit.SECONDS.toMillis(10));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
    	
        return list;
    }
    
	/**
	 * Active means the validity period, a millisecond timestamp, is not yet past and the status
	 * code is exactly "ACTIVE". A validity of now plus one hour with "ACTIVE" passes; "active" in
	 * lower case fails, since equals is case-sensitive.
	 */
	private boolean vaildatedLicensceStatus(Cloud cloud) {
		if (cloud.getValidityPeriod() >= System.currentTimeMillis()
				&& cloud.getStatusCode().equals("ACTIVE")) {
			return true;
		}
		return false;
	}

    @Override
    public List<DriveFileInfo> getDriveFileInfoFromListForBatchId(String batchId) {
        Query query = new Query(Criteria.where("backupBatchId").is(batchId));
        query.limit(50);
        List<DriveFileInfo> list = msgMongoTemplate.find(query, DriveFileInfo.class);
        logger.debug(".....getlist....");
        // The ObjectId form is tried only when the string form finds nothing; new ObjectId throws
        // IllegalArgumentException if batchId is not a 24-character hex string.
        if(CollectionUtils.isEmpty(list)) {
        	query = new Query(Criteria.where("backupBatchId").is(new ObjectId(batchId)));
            query.limit(50);
            list = msgMongoTemplate.find(query, DriveFileInfo.class);
            logger.debug(".....getlist1....");
        }
        return list;
    }

    @Override
    public void updateBatchDetails(int cloudId, ODBBackupBatch backupBatch,String policyName,long batchStartTime) {
        if (!StringUtils.isEmpty(backupBatch.getStatus()) && COMPLETED.equalsIgnoreCase(backupBatch.getStatus())) {

            List<DriveFileInfo> list = new ArrayList<>();
            Criteria criteria = null;
            Query query = null;
            // Counts every pending record of the device, not only those already tagged with this
            // batch.
            long totalcount = getTotalCountInBatch(backupBatch);
            int totalupdated = 0;
            // move the device's remaining files over to this batch until none are left
            do {
                    	criteria = new Criteria();
                        String batchId = backupBatch.getId().toString();
                        // Selects the device's records that still point to some other batch; the
                        // limit of 1 below makes this a cheap existence probe.
                        criteria.andOperator(Criteria.where(DEVICEUUID).is(backupBatch.getDeviceUUID()), Criteria.where("backupBatchId").ne(batchId));
                        query = new Query(criteria);
                        query.limit(1);
                        list = msgMongoTemplate.find(query, DriveFileInfo.class);
                        logger.debug(batchId+".....update started...."+backupBatch.getUserName());
                        if (!CollectionUtils.isEmpty(list)) {
                        	logger.debug("....findprev list ... "+list.size());
                        	criteria = new Criteria();
                            criteria.andOperator(Criteria.where(DEVICEUUID).is(backupBatch.getDeviceUUID()), Criteria.where("backupBatchId").ne(batchId));
                            query = new Query(criteria);
                        Update update = new Update();
                        update.set("backupBatchId", batchId);
                        // The update is built with a limit of 500, and the loop below repeats it
                        // until no record with another batch id remains.
                        query.limit(500);
                        UpdateResult updateRes = msgMongoTemplate.updateMulti(query, update, DriveFileInfo.class);
                        totalcount = getTotalCountInBatch(backupBatch);
                        logger.debug(updateRes.getModifiedCount() + "...updated successfully.... " + policyName + "..." + backupBatch.getId()+"...updated..."+totalupdated+"/"+totalcount);
                        }
            }while (!CollectionUtils.isEmpty(list));
             totalcount = getTotalCountInBatch(backupBatch);
            // For a COMPLETED batch the caller's noOfFiles is replaced by the device's total
            // record count; for other statuses the value on the object is written as given.
            backupBatch.setNoOfFiles(totalcount);
        }
        logger.debug(".....update completed...."+backupBatch.getUserName());
        // Matches by id in the policy's collection, so the batch must already have been saved
        // there, for example by saveBatchDetails.
        Criteria criteria = Criteria.where("id").is(backupBatch.getId());
        Query query = new Query(criteria);
        Update update = new Update();
        update.set("status", backupBatch.getStatus());
        update.set("noOfFiles", backupBatch.getNoOfFiles());
        update.set("batchStartTimestamp", batchStartTime);
        UpdateResult updateFirst = msgMongoTemplate.updateFirst(query, update, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
        logger.debug(updateFirst.getModifiedCount() + "...updated successfully.... " + policyName + "..." + backupBatch.getId());
    }

    /**
     * Counts all pending file records for the batch's device in the local store, regardless of
     * which batch id they carry.
     */
    private long getTotalCountInBatch(ODBBackupBatch backupBatch) {
    	Criteria criteria = new Criteria();
        Query query = null;
        criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICEUUID).is(backupBatch.getDeviceUUID()));
        query = new Query(criteria);
        long totalcount = msgMongoTemplate.count(query, DriveFileInfo.class);
        return totalcount;
	}

	@Override
    public List<EventHub> getStartBackupEventHubList(int cloudId) {
	    logger.debug("...getStartBackupEventHubList...");
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria andCriteria = new Criteria();
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"), Criteria.where(ACTION).is("START_BACKUP"));
        andCriteria.andOperator(Criteria.where("odStatus").is("STARTED"),criteria);
        Query query =new Query(andCriteria);
        List<EventHub> list = mongoTemplate.find(query, EventHub.class);
        logger.debug("...after getStartBackupEventHubList...");
        return list;
    }

    @Override
    public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
        Criteria andCriteria = new Criteria();
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"), Criteria.where(ACTION).is("START_BACKUP"));
        Criteria devUUIDCriteria = Criteria.where(ACTION_TO_DEVICEUUID).is(deviceUUID);
        andCriteria.andOperator(devUUIDCriteria, criteria);

        Query query = new Query(andCriteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        final DeleteResult remove = mongoTemplate.remove(query, EventHub.class);
        logger.debug("...removed eventhub.... "+action+"....."+deviceUUID+"......"+remove.getDeletedCount());
    }

    @Override
    public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
        Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where(ACTION_TO_DEVICEUUID).is(deviceUUID));
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        return mongoTemplate.find(query, EventHub.class);
    }

    @Override
    public BackUpImage getBackupImageForItemId(int cloudId, String itemId,String path, String deviceDestCollection, String deviceUUID) {
        Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where("odItemId").is(itemId),
        		Criteria.where("status").is("ADDED"));
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class,deviceDestCollection);
        logger.debug(path+"..... for item id ..... "+ itemId+"... "+deviceDestCollection);
        BackUpImage backUpImage = null;
        if(!CollectionUtils.isEmpty(list)) {
        	if(list.size()>1){
            	for(BackUpImage image:list) {
            		if(image.getStatus().equals("DELETED")) {
            			return null;
            		}
            	}
            	if(list.get(0).getStatus().equals("DELETED")) {
            		return null;
            	}
            	backUpImage = list.get(list.size()-1);
            }else {
            backUpImage = list.get(0);
            }
        }
        return backUpImage;
    
	}
    
    /**
     * Same lookup as the overload with a path, except that with several matches this one returns
     * the first in query order instead of the last.
     */
    @Override
    public BackUpImage getBackupImageForItemId(int cloudId, String itemId, String deviceDestCollection, String deviceUUID) {
        Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where("odItemId").is(itemId),
        		Criteria.where("status").is("ADDED"));
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class,deviceDestCollection);
        BackUpImage backUpImage = null;
        if(!CollectionUtils.isEmpty(list)) {
        	if(list.size()>1){
            	for(BackUpImage image:list) {
            		if(image.getStatus().equals("DELETED")) {
            			return null;
            		}
            	}
            	if(list.get(0).getStatus().equals("DELETED")) {
            		return null;
            	}
            	backUpImage = list.get(0);
            }else {
            backUpImage = list.get(0);
            }
        }
        return backUpImage;
    
	}
    
    @Override
    public BackUpImage getBackupImageForItemIdWOStatus(int cloudId, String itemId, String deviceDestCollection, String deviceUUID) {
        Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where("odItemId").is(itemId)
        		);
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class,deviceDestCollection);
        BackUpImage backUpImage = null;
        if(!CollectionUtils.isEmpty(list)) {
        	if(list.size()>1){
            	for(BackUpImage image:list) {
            		if(image.getStatus().equals("DELETED")) {
            			return null;
            		}
            	}
            	if(list.get(0).getStatus().equals("DELETED")) {
            		return null;
            	}
            	backUpImage = list.get(0);
            }else {
            backUpImage = list.get(0);
            }
        }
        return backUpImage;
    
	}
    
    
    @Override
    public BackUpImage getBackupImageForItemIdConversion(int cloudId, String itemId, String deviceDestCollection, String deviceUUID) {
        Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where("odItemId").is(itemId)
        		);
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class,deviceDestCollection);
        BackUpImage backUpImage = null;
        if(!CollectionUtils.isEmpty(list)) {
        	// Sorting newest first by lastClientModifiedTime makes index 0 the latest edit;
        	// versions at 300, 100 and 200 come out as 300, 200, 100.
        	Collections.sort(list, Comparator.comparingLong(BackUpImage::getLastClientModifiedTime).reversed());
        	logger.debug("....bkpimageval size....."+list.size());
        	if(list.size()>1){
            	for(BackUpImage image:list) {
            		if(image.getStatus().equals("DELETED")) {
            			return null;
            		}
            	}
            	if(list.get(0).getStatus().equals("DELETED")) {
            		return null;
            	}
            	backUpImage = list.get(0);
            	// When the newest entry carries a version id, the list is re-sorted by
            	// compareVersionStrings descending, so versions 1.0, 2.0 and 1.5 yield the 2.0
            	// entry even if it was not the newest by time.
            	if(!StringUtils.isEmpty(backUpImage.getVersionId())) {
            		list.sort(Comparator.comparing(BackUpImage::getVersionId, MSUtilDaoImpl::compareVersionStrings).reversed());
            		backUpImage = list.get(0);
            	}
            	logger.debug("....bkpimageval....."+backUpImage.getId().toString()+"....."+backUpImage.getLastClientModifiedTime());
            }else {
            backUpImage = list.get(0);
            logger.debug("....bkpimageval1....."+backUpImage.getId().toString()+"....."+backUpImage.getLastClientModifiedTime());
            }
        }
        return backUpImage;
    
	}
    
    /**
     * Compares dotted numeric versions part by part, treating missing parts as 0. For "1.10"
     * against "1.9" the second parts are 10 and 9, so the result is positive; "2" and "2.0"
     * compare equal.
     */
    public static int compareVersionStrings(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        int length = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < length; i++) {
            // Each part must be a decimal integer, because Integer.parseInt throws
            // NumberFormatException on parts such as "1a".
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2) {
                return Integer.compare(part1, part2);
            }
        }
        return 0;
    }
	
    @Override
    public void saveDeletedBackupImage(int cloudId, BackUpImage deletedBkpImage, String deviceDestCollection) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        mongoTemplate.save(deletedBkpImage, deviceDestCollection);

    }

    @Override
    public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
        Criteria criteria = Criteria.where("id").is(eventHubId);
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<EventHub> find = mongoTemplate.find(query, EventHub.class);
        if(find!=null) {
        logger.debug("....find list ... "+find.size());
    }
        Update update = new Update();
        update.set("odStatus", EventHub.ODSTATUS.PROCESSED.toString());
        UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, EventHub.class);
        logger.debug(updateFirst.getModifiedCount()+"...event hub updated successfully.... "+eventHubId);
    }

    @Override
    public void updateBatchStatusInOdServer(ObjectId id,String policyName) {
        Criteria criteria = Criteria.where("id").is(id);
        Query query = new Query(criteria);
        Update update = new Update();
        update.set("status","PAUSED");
        UpdateResult updateFirst = msgMongoTemplate.updateFirst(query, update, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
        logger.debug(updateFirst.getModifiedCount()+"... paused successfully.... "+policyName+"..."+id);
    }

    @Override
    public boolean isPrevBkpPaused(String actionToDeviceUUID, String policyName) {
        Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(actionToDeviceUUID), Criteria.where(STATUS_FIELD).is("PAUSED"));
        Query query = new Query(criteria);
        ODBBackupBatch bkpBatch = msgMongoTemplate.findOne(query, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
        boolean isPrevBkpPaused = false;
        BackupBatch backupBatch = null;
        if (bkpBatch != null && "PAUSED".equalsIgnoreCase(bkpBatch.getStatus())) {
            isPrevBkpPaused = true;
            
            // The cloud-side BackupBatch with the same id is always read from cloud 1.
            MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
            criteria = new Criteria();
            criteria.andOperator(Criteria.where("id").is(bkpBatch.getId()));
            query = new Query(criteria);
            query.limit(1);
            List<BackupBatch> backupBatchList = mongoTemplate.find(query, BackupBatch.class);
            if(!CollectionUtils.isEmpty(backupBatchList)) {
                backupBatch = backupBatchList.get(0);
            }
            // An ABORTED cloud batch means the pause no longer applies, so the local paused row is
            // deleted and the method reports no paused backup.
            if(backupBatch != null && backupBatch.getStatus().equalsIgnoreCase("ABORTED")) {
            	isPrevBkpPaused = false;
            	msgMongoTemplate.remove(bkpBatch,"BACKUP_BATCH_"+policyName.toUpperCase());
            }
       
        }
        
        // When no cloud-side batch exists, the paused row is checked against the device's creation
        // time to detect a device registered after the batch began.
        if(isPrevBkpPaused && backupBatch==null) {
        	Device device =getDeviceInfoByUUID(1,actionToDeviceUUID);
        	if(device!=null) {
        	try {
        		// deviceCreatedDate must hold epoch milliseconds as text; a value that does not
        		// parse ends in the catch and leaves the result true.
        		long deviceCreateDate = Long.parseLong(device.getDeviceCreatedDate());
        		logger.debug(deviceCreateDate+".....start233...."+bkpBatch.getBatchStartTimestamp());
        		// A device created at 2000 with a batch started at 1500 means the paused batch
        		// belongs to an earlier registration, so the batch and all older batches and files
        		// for the device are removed.
        		if(deviceCreateDate>bkpBatch.getBatchStartTimestamp()) {
        			isPrevBkpPaused=false;
        			logger.debug(actionToDeviceUUID+".....start2556...."+policyName);
        			// The query reused here is the id query built for the cloud lookup, applied to
        			// the local policy table.
        			msgMongoTemplate.remove(query,ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
        			deleteOldBatchAndFiles(actionToDeviceUUID,policyName,device.getUserName());
        		}
        		
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
        	}
        }
        return isPrevBkpPaused;
    }

    
    @Override
    public void updatePauseBkp(String actionToDeviceUUID, String policyName) {
        Criteria criteria = Criteria.where(DEVICE_UUID).is(actionToDeviceUUID).and(STATUS_FIELD).is("PAUSED");
        Query query = new Query(criteria);
        Update update = new Update();
        update.set(STATUS_FIELD,COMPLETED);
        UpdateResult updateFirst = msgMongoTemplate.updateFirst(query, update, ODBBackupBatch.class, "BACKUP_BATCH_"+policyName.toUpperCase());
        logger.debug(updateFirst.getMatchedCount()+"... unpaused successfully.... "+policyName+"..."+actionToDeviceUUID);
    }

    @Override
    public long getThreadSize(int cloudId, String cloudName) {
    	String tableName = "opws_"+cloudName;
		tableName = tableName.toUpperCase();
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        // The collection is created when absent, so a fresh cloud yields no document and the
        // method returns 0 instead of failing.
        if (!mongoTemplate.collectionExists(tableName)) {
            mongoTemplate.createCollection(tableName);
        }
        Query query = new Query();
        // An empty query returns whichever document the store yields first, so the collection is
        // expected to hold one settings row.
        OPWS opws = mongoTemplate.findOne(query, OPWS.class, tableName);
        if(opws!=null){
            return opws.getThreadSize();
        }
        return 0;
    }

    @Override
    public List<BackUpImage> getChildrenByFolder(int cloudId, String folderPath, String deviceUUID, String destCollection) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        // Setting secondaryPreferred on the template lets these reads go to a replica secondary,
        // which may return slightly older data than the primary.
        mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
        Criteria criteria = new Criteria();
        criteria.andOperator(where(DEVICE_UUID).is(deviceUUID), where(DEVICE_PATH).is(folderPath));
        Query query = new Query(criteria);
        // Sorting newest first is not what picks the survivor; the grouping below re-sorts each
        // group by server modified time.
        query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));

        List<BackUpImage> backupImageList = new ArrayList<>();
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class , destCollection);
        if(!CollectionUtils.isEmpty(list)){
            backupImageList.addAll(list);
        }
        backupImageList = getFilteredBackupImageListByGrouping(backupImageList);
        return backupImageList;
    }
    
    
    /**
     * Finds, for each present file in the folder, the id of its newest version by server modified
     * time, using an aggregation followed by one lookup per group.
     */
    private List<ObjectId> getAggregatedBackupIds(int cloudId, MongoTemplate mongoTemplate, String folderPath, String deviceUUID, String destCollection) {
        Criteria criteria = new Criteria();
        criteria.andOperator(where(DEVICE_UUID).is(deviceUUID), where(DEVICE_PATH).is(folderPath),
                where(PRESENT).is(true));
        // Groups present rows by file name and path and keeps the largest lastServerModifiedTime
        // per group; the projection exposes those three fields on each result document.
        TypedAggregation<BackUpImage> aggregation = Aggregation.newAggregation(BackUpImage.class,
                Aggregation.match(criteria),
                Aggregation.group(FILE_NAME, DEVICE_PATH)
                        .max(LAST_SERVER_MODIFIED_TIME)
                        .as(LAST_SERVER_MODIFIED_TIME),
                Aggregation.project(FILE_NAME,DEVICE_PATH,LAST_SERVER_MODIFIED_TIME)
        );


        List<String> bkpCollectionList = new ArrayList<>();
        bkpCollectionList.add(destCollection);


        List<Document> stateStatsList = new ArrayList<>();
        for(String dest : bkpCollectionList) {
            AggregationResults<Document> result = mongoTemplate.aggregate(aggregation,
                    dest, Document.class);
            List<Document> list = result.getMappedResults();

            if(!CollectionUtils.isEmpty(list)){
                stateStatsList.addAll(list);
            }

        }

        List<ObjectId> listOfObjectIds = new ArrayList<>();

        for (Document dbObject : stateStatsList) {

            String fileName = dbObject.get(FILE_NAME).toString();
            String devicePath = dbObject.get(DEVICE_PATH).toString();
            // The cast requires the stored time to be a 64-bit long; a value stored as a 32-bit
            // integer would raise ClassCastException here.
            Long lastServerModifiedTime = (Long) dbObject.get(LAST_SERVER_MODIFIED_TIME);

            // A second query is needed because the group keeps only the maximum time, not the
            // document id, so the row with that exact time is fetched to get its id.
            BackUpImage backUpImage = getBackUpImageForFile(cloudId, deviceUUID  , destCollection, mongoTemplate,fileName,devicePath, lastServerModifiedTime);
            if(backUpImage != null){
                listOfObjectIds.add(backUpImage.getId());
            }
        }

        return listOfObjectIds;
    }

    /**
     * Returns the first row matching device, path, name and exact server time, or null when none
     * matches.
     */
    private BackUpImage getBackUpImageForFile(int cloudId, String deviceUUID, String destCollection, MongoTemplate mongoTemplate, String fileName, String devicePath, Long serverModifiedTime) {
        Criteria criteria = new Criteria();
        criteria.andOperator(where(DEVICE_UUID).is(deviceUUID), where(DEVICE_PATH).is(devicePath),
                where(FILE_NAME).is(fileName),
                where(LAST_SERVER_MODIFIED_TIME).is(serverModifiedTime));
        Query query = new Query(criteria);
        query.limit(1);
        List<BackUpImage> backUpImageList = new ArrayList<>();
        
        List<String> bkpCollectionList = new ArrayList<>();
        bkpCollectionList.add(destCollection);

        for(String dest : bkpCollectionList) {
            List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class, dest);
            if(!CollectionUtils.isEmpty(list)){
                backUpImageList.addAll(list);
            }
        }

        if(!CollectionUtils.isEmpty(backUpImageList) ){
            return backUpImageList.get(0);
        }



        return null;
    }

    /**
     * Keeps one image per file: the newest by lastServerModifiedTime. Images without a device path
     * are grouped by file name alone; the rest are grouped by path then file name.
     */
    private List<BackUpImage> getFilteredBackupImageListByGrouping(List<BackUpImage> backUpImages) {
        logger.debug("Inside grouping backup images");
        List<BackUpImage> filteredBackUpImages = new ArrayList<>();

        // Given rows for a.txt at times 5 and 9 with no path, this first pass keeps the time-9
        // row; groupingBy throws NullPointerException if any file name is null.
        backUpImages
                .stream()
                .filter(p -> p.getDevicePath() == null)
                .collect(Collectors.toList())
                .stream()
                .collect(Collectors.groupingBy(BackUpImage::getFileName))
                .entrySet()
                .stream()
                .forEach(p -> filteredBackUpImages
                        .add(p.getValue().stream()
                                .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
                                .findFirst().get()));

        // Rows with a path are grouped twice, so same-named files in different folders stay
        // distinct: /x/a.txt and /y/a.txt each keep their own newest row.
        Map<String, Map<String, List<BackUpImage>>> map = backUpImages
                .stream().filter(p -> p.getDevicePath() != null).collect(Collectors
                        .groupingBy(BackUpImage::getDevicePath,
                                Collectors.groupingBy(BackUpImage::getFileName)));

        for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
            entry.getValue().entrySet().stream()
                    .forEach(p -> filteredBackUpImages.add(p.getValue().stream()
                            .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
                            .findFirst().get()));
        }

        return filteredBackUpImages;

    }

    @Override
    public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy) {
        Query query = new Query(Criteria.where("id").is(officeBackupPolicy.getId()));
        msgMongoTemplate.findAndRemove(query, OfficeBackupPolicy.class);
        msgMongoTemplate.save(officeBackupPolicy);

        // Each nested item is handled in its own try block with empty catches, so a failure on one
        // item is silent and does not stop the rest from being written.
        if (!CollectionUtils.isEmpty(officeBackupPolicy.getBackupFolders())) {
            officeBackupPolicy.getBackupFolders().forEach(folders -> {
                if (folders != null) {
                    logger.debug("... MailBackupFolders..... "+ folders.getFolderPath());
                    try {
                        Query query1 = new Query(Criteria.where("id").is(folders.getId()));
                        msgMongoTemplate.findAndRemove(query1, BackupFolders.class);
                        msgMongoTemplate.save(folders);
                    } catch (MongoException me) {
                    } catch (DuplicateKeyException dke) {
                    } catch (Exception | Error exe) {
                    }
                }

            });
        }

        if (!CollectionUtils.isEmpty(officeBackupPolicy.getSchedules())) {
            officeBackupPolicy.getSchedules().forEach(schedules -> {
                if (schedules != null) {
                    try {
                        logger.debug("... MailSchedules..... "+ schedules.getTime());
                        Query query1 = new Query(Criteria.where("id").is(schedules.getId()));
                        msgMongoTemplate.findAndRemove(query1, Schedule.class);
                        msgMongoTemplate.save(schedules);
                    } catch (MongoException me) {
                    } catch (DuplicateKeyException dke) {
                    } catch (Exception | Error exe) {
                    }
                }
            });
        }

        if (!CollectionUtils.isEmpty(officeBackupPolicy.getExcludedFolders())) {
            officeBackupPolicy.getExcludedFolders().forEach(excludedFolders -> {
                if (excludedFolders != null) {
                    try {
                        logger.debug("... MailExcludedFolders..... "+ excludedFolders.getFolderPath());
                        Query query1 = new Query(Criteria.where("id").is(excludedFolders.getId()));
                        msgMongoTemplate.findAndRemove(query1, ExcludedFolders.class);
                        msgMongoTemplate.save(excludedFolders);
                    } catch (MongoException me) {
                    } catch (DuplicateKeyException dke) {
                    } catch (Exception | Error exe) {
                    }
                }
            });
        }
        
        // Unlike the loops above there is no null check per filter; a null entry throws inside the
        // try and is swallowed by the final catch.
        if (officeBackupPolicy.getInclusionFilter()!=null) {
            for (InclusionFilter inclusionFilter : officeBackupPolicy.getInclusionFilter()) {
                try {
                    Query query1 = new Query(Criteria.where("id").is(inclusionFilter.getId()));
                    msgMongoTemplate.findAndRemove(query1, InclusionFilter.class);
                    msgMongoTemplate.save(inclusionFilter);
                } catch (MongoException me) {
                } catch (DuplicateKeyException dke) {
                } catch (Exception | Error exe) {
                }
            }
        }
    }

    @Override
    public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
        Query query=new Query(Criteria.where("policyName").is(policyName));
        return msgMongoTemplate.findOne(query, OfficeBackupPolicy.class);
    }

    @Override
    public BackUpImage getBackupImageFolderForItemId(int cloudId, String itemId, String deviceDestCollection) {
        Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where("odItemId").is(itemId));
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class,deviceDestCollection);
        logger.debug("..... for item id vla ..... "+ itemId+"... "+deviceDestCollection);
        if(!CollectionUtils.isEmpty(list)) {
        	logger.debug("..... for list size ..... "+ list.size());
        }else {
        	logger.debug("... no files.... "+itemId);
        }
        BackUpImage backUpImage = null;
        if(!CollectionUtils.isEmpty(list)) {
        if(list.size()>1){
        	logger.debug(".... folder filter..... ");
        	// Sorting by lastServerModifiedTime descending makes index 0 the latest, so rows at
        	// 10, 30 and 20 return the time-30 row.
        	List<BackUpImage> bkpImageList = list.stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).collect(Collectors.toList());
            backUpImage = bkpImageList.get(0);
            logger.debug(".... folder filter. after .... "+backUpImage.getDevicePath()+"/"+backUpImage.getFileName());
        }else {
        backUpImage = list.get(0);
        logger.debug("..... item to be deleted .... "+backUpImage.getOdItemId()+"...."+backUpImage.getId());
        }
        }
        return backUpImage;
    }
    
    @Override
    public void saveFolderItem(FolderFileInfo folderFileInfo) {
    	Criteria criteria = new Criteria();
    	criteria.andOperator(Criteria.where("itemPath").is(folderFileInfo.getItemPath()), Criteria.where("deviceUUID").is(folderFileInfo.getDeviceUUID()));
    	Query query = new Query(criteria);
    	msgMongoTemplate.findAndRemove(query,FolderFileInfo.class);
    	msgMongoTemplate.save(folderFileInfo);
    	
    }
    
    @Override
    public String getFolderItemId(String path,String deviceUUID) {
    	Criteria criteria = new Criteria();
    	criteria.andOperator(Criteria.where("itemPath").is(path), Criteria.where("deviceUUID").is(deviceUUID));
    	Query query = new Query(criteria);
    	FolderFileInfo folderFileInfo = msgMongoTemplate.findOne(query, FolderFileInfo.class);
    	String folderItemId = "";
    	if(folderFileInfo!=null) {
    		folderItemId =folderFileInfo.getItemId();
    	}
    	logger.debug(".... item path .... "+path+"...id from table..."+folderItemId);
    	return folderItemId;
    }

	@Override
	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("status").is("COMPLETED"), Criteria.where("userName").is(userName),Criteria.where("deviceUUID").is(deviceUUID));
    	Query query = new Query(criteria);
    	return msgMongoTemplate.find(query,ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
	}
	
	 /**
	  * Names the database used by mongoClient for both the credential source and the factory.
	  */
	 public String getDatabaseName() {
	        return "parablumsg";
	    }

	    /**
	     * Builds a client with credentials against three replica members whose hosts and ports
	     * come from PCHelperConstant; each port is trimmed and parsed, so non-numeric text throws
	     * NumberFormatException.
	     */
	    public  MongoClient mongoClient() {
	        MongoCredential credential = MongoCredential.createCredential("dbuser", getDatabaseName(), "<DB_PASSWORD>".toCharArray());
	        
	        MongoClientOptions options = MongoClientOptions.builder()
			    .build();

	           // A new client, and with it a new connection pool, is created on every call,
	           // including each call to mongoDbFactory and mongoTemplate below.
	           MongoClient client =  new MongoClient(Arrays.asList(
	        	new ServerAddress(PCHelperConstant.getPropertyValueDBHost1().trim(), Integer.parseInt(PCHelperConstant.getPropertyValueDBPort1().trim())),
	        	new ServerAddress(PCHelperConstant.getPropertyValueDBHost2().trim(), Integer.parseInt(PCHelperConstant.getPropertyValueDBPort2().trim())),
	    		new ServerAddress(PCHelperConstant.getPropertyValueDBHost3().trim(), Integer.parseInt(PCHelperConstant.getPropertyValueDBPort3().trim()))
	    		), credential, options);
			return client;
	    
	    }


	    /**
	     * Wraps a freshly built client in a factory bound to the database from getDatabaseName.
	     */
	    public  MongoDbFactory mongoDbFactory() {
	        return new SimpleMongoDbFactory(mongoClient(), getDatabaseName());
	    }


	    /**
	     * Each call returns a template over a new factory and client.
	     */
	    public  MongoTemplate mongoTemplate() {
	        return new MongoTemplate(mongoDbFactory());
	    }
	    
	    /**
	     * Finds which host this component is assigned in the cloud 1 policies and loads that
	     * MSAppBluKrypt record; returns null when no policy names this component.
	     */
	    public MSAppBluKrypt getMsAppBluKrypt() {
	    	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
	    	List<OfficeBackupPolicy> findAllOdPolicies = mongoTemplate.findAll(OfficeBackupPolicy.class);
	    	String msAppBluKrypt  = getMsAppBlukrypt(findAllOdPolicies);
	    	logger.debug("...msapp blukrypt ... "+msAppBluKrypt);
	    	MSAppBluKrypt msBluKrypt=null;
	    	if(!StringUtils.isEmpty(msAppBluKrypt)) {
	    		Query query = new Query(Criteria.where("host").is(msAppBluKrypt));
	    		msBluKrypt = mongoTemplate.findOne(query, MSAppBluKrypt.class);
	    	}
	    	return msBluKrypt;
	    }

		/**
		 * Returns the msAppBluKrypt value of the first policy whose owner equals this component's
		 * name ignoring case, or an empty string if none does; null policies are skipped.
		 */
		private String getMsAppBlukrypt(List<OfficeBackupPolicy> findAllOdPolicies) {
			String msAppBluKrypt = "";
			for(OfficeBackupPolicy oneDriveBackupPolicy : findAllOdPolicies) {
				if(oneDriveBackupPolicy==null) {
					continue;
				}
				if(!StringUtils.isEmpty(oneDriveBackupPolicy.getMsAppBluKrypt()) && oneDriveBackupPolicy.getMsAppBluKrypt().equalsIgnoreCase(PCHelperConstant.getComponentName())) {
					msAppBluKrypt = oneDriveBackupPolicy.getMsAppBluKrypt();
					break;
				}
				
				if(!StringUtils.isEmpty(oneDriveBackupPolicy.getMsAppBluKrypt()) && oneDriveBackupPolicy.getMsAppBluKrypt().equalsIgnoreCase(PCHelperConstant.getComponentName())) {
					msAppBluKrypt = oneDriveBackupPolicy.getMsAppBluKrypt();
					break;
				}
			}
			return msAppBluKrypt;
		}
		
		@Override
	    public String getDeltaLinkForPathAndUser(String path,String userName) {
	    	logger.debug("....delta....."+path+"..."+userName);
	    	Criteria criteria = new Criteria();
	    	criteria.andOperator(Criteria.where("path").is(path),Criteria.where("userName").is(userName));
	    	Query query =new Query(criteria);
	    	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
	    	DeltaPath deltaPath = mongoTemplate.findOne(query, DeltaPath.class);
	    	if(deltaPath==null) {
	    		deltaPath = msgMongoTemplate.findOne(query,DeltaPath.class);
	    		if(deltaPath!=null) {
	    			// The record is saved to cloud 1 before being removed locally, so an
	    			// interruption between the calls leaves a copy in both stores rather than in
	    			// neither.
	    			mongoTemplate.save(deltaPath);
	    			msgMongoTemplate.remove(deltaPath);
	    		}
	    	}
	    	logger.debug("....delta1....."+deltaPath);
	    	String delta = "";
	    	if(deltaPath!=null ) {
	    		delta = deltaPath.getDeltaLink();
	    		logger.debug("....delta2....."+deltaPath);
	    	}
			return delta;
	    }

		@Override
		public List<DeltaPath> getAllDeltaLinkUser(String userName) {
			Criteria criteria = new Criteria();
	    	criteria.andOperator(Criteria.where("userName").is(userName));
	    	Query query =new Query(criteria);
	    	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
	    	List<DeltaPath> list = mongoTemplate.find(query, DeltaPath.class);
	    	if(CollectionUtils.isEmpty(list)) {
	    		list = msgMongoTemplate.find(query,DeltaPath.class);
	    		if(!CollectionUtils.isEmpty(list)) {
	    			for(DeltaPath deltaPath :list) {
	    				if(deltaPath==null) {
	    					continue;
	    				}
	    				mongoTemplate.save(deltaPath);
	    				msgMongoTemplate.remove(deltaPath);
	    				
	    			}
	    		}
	    	}
	    		return mongoTemplate.find(query, DeltaPath.class);
		}

		@Override
	    public void updateDeltaForPathAndUser(String path,String userName,String messDeltaLink) {
	        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
	    	Criteria criteria = new Criteria();
	    	criteria.andOperator(Criteria.where("path").is(path),Criteria.where("userName").is(userName));
	    	Query query =new Query(criteria);
	    	DeltaPath existPath = mongoTemplate.findOne(query, DeltaPath.class);
	    	logger.debug("...deltapath .."+userName+".."+path+"..."+messDeltaLink);
	        if(existPath==null) {
	        	existPath = new DeltaPath();
	        	existPath.setPath(path);
	        	existPath.setUserName(userName);
	        	existPath.setDeltaLink(messDeltaLink);
	            mongoTemplate.save(existPath);
	        }else {
	            Update update = new Update();
	            update.set("deltaLink", messDeltaLink);
	            UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, DeltaPath.class);
	            logger.debug(updateFirst.getModifiedCount()+"...updated successfully.... "+path+"..."+userName);
	        }
	    }

		@Override
		public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			EventHub save = mongoTemplate.save(eventHub);
			return save.getId();
		}
		
		@Override
	    public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
	        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
	        mongoTemplate.save(auditHistory);
	    }

		@Override
		public void saveEwsAppSetting(int cloudId, EWSAppSetting appSetting) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Query query=new Query();
			MSAppSetting msAppSetting = mongoTemplate.findOne(query, MSAppSetting.class);
			if(msAppSetting!=null) {
				appSetting.setTenantId(msAppSetting.getTenantId());
			}
			mongoTemplate.remove(new Query(), EWSAppSetting.class);
			mongoTemplate.save(appSetting);
		}

		@Override
		public EWSAppSetting getEwsAppSettingDetail(int cloudId) {
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
			Query query=new Query();
			return mongoTemplate.findOne(query, EWSAppSetting.class);
		}

		@Override
		    public void deleteBackupImageForItemId(int cloudId, String itemId, String deviceDestCollection) {

		        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		        Criteria andCriteria = new Criteria();
				andCriteria.andOperator(Criteria.where("odItemId").is(itemId));
			    Query query = new Query(andCriteria);
				mongoTemplate.findAndRemove(query,BackUpImage.class,deviceDestCollection);

		    }

	@Override
	public long getTotalFilesCountByBatchId(String batchId) {
		Query query = new Query(Criteria.where("backupBatchId").is(batchId));
        return msgMongoTemplate.count(query, DriveFileInfo.class);
	}

	@Override
	public List<DriveFileInfo> getOneDriveFileInfoFromListForBatchId(int cloudId, String batchId) {
		Query query = new Query(Criteria.where("backupBatchId").is(batchId));
		query.limit(1);
        return msgMongoTemplate.find(query, DriveFileInfo.class);
	}

	@Override
	public void updateDeferedBatchStatusInOdServer(ObjectId id,String policyName) {
        Criteria criteria = Criteria.where("id").is(id);
        Query query = new Query(criteria);
        
        String oldTable = "BACKUP_BATCH_"+policyName.toUpperCase();
        ODBBackupBatch odbBackupBatch = msgMongoTemplate.findOne(query, ODBBackupBatch.class,oldTable);
        
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
        criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICEUUID).is(odbBackupBatch.getDeviceUUID()));
        query = new Query(criteria);
        logger.debug(id+"....odbBackupBatch deviceuid...."+odbBackupBatch.getDeviceUUID());
        Device device = mongoTemplate.findOne(query, Device.class);
        criteria = new Criteria();
        criteria.andOperator(Criteria.where(USER_NAME).is(device.getUserName()));
        query = new Query(criteria);
        User user = mongoTemplate.findOne(query,User.class);
        // If the device type matches none of the three types tested below, the name stays empty
        // and the batch is written to the collection named BACKUP_BATCH_ with no suffix.
        String newPolicyName = "";
        if(device.getDeviceType().equalsIgnoreCase(TYPE.ONEDRIVE.toString())){
        	newPolicyName = user.getOneDrivePolicyName();
        }
        if(device.getDeviceType().equalsIgnoreCase(TYPE.OUTLOOK.toString())){
        	newPolicyName = user.getExchangePolicyName();
        }
        if(device.getDeviceType().equalsIgnoreCase(TYPE.SHAREPOINT.toString())){
        	newPolicyName = user.getSpPolicyName();
        }
        odbBackupBatch.setStatus("DEFERRED");
        // The row is removed from the old table before being saved in the new one, so a failure
        // between the two calls loses the row.
        msgMongoTemplate.remove(odbBackupBatch,oldTable);
        msgMongoTemplate.save(odbBackupBatch,"BACKUP_BATCH_"+newPolicyName.toUpperCase());
        logger.debug("... DEFERRED successfully.... "+policyName+"..."+newPolicyName);
    }
	
	@Override
	public void updateLicenseExpiredBatchStatusInOdServer(ObjectId id,String policyName) {
        Criteria criteria = Criteria.where("id").is(id);
        Query query = new Query(criteria);
        Update update = new Update();
        update.set("status","LICENSEEXPIRED");
        UpdateResult updateFirst = msgMongoTemplate.updateFirst(query, update, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
        logger.debug(updateFirst.getModifiedCount()+"... DEFERRED successfully.... "+policyName+"..."+id);
    }

	@Override
	public boolean isPrevBkpDeferred(String actionToDeviceUUID, String policyName) {
		Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(actionToDeviceUUID), Criteria.where(STATUS_FIELD).is("DEFERRED"));
        Query query = new Query(criteria);
        ODBBackupBatch bkpBatch = msgMongoTemplate.findOne(query, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
        boolean isPrevBkpPaused = false;
        if (bkpBatch != null && "DEFERRED".equalsIgnoreCase(bkpBatch.getStatus())) {
            isPrevBkpPaused = true;
        }
        return isPrevBkpPaused;
	}

	@Override
	public void updateDeferredBkp(String actionToDeviceUUID, String policyName) {
		Criteria criteria = Criteria.where(DEVICE_UUID).is(actionToDeviceUUID).and(STATUS_FIELD).is("DEFERRED");
        Query query = new Query(criteria);
        Update update = new Update();
        update.set(STATUS_FIELD,COMPLETED);
        UpdateResult updateFirst = msgMongoTemplate.updateFirst(query, update, ODBBackupBatch.class, "BACKUP_BATCH_"+policyName.toUpperCase());
        logger.debug(updateFirst.getMatchedCount()+"... un deferred successfully.... "+policyName+"..."+actionToDeviceUUID);
	}
	
	@Override
	public long getTotaFailedlFilesFromPrevBackup(String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
		query.limit(50);
		logger.debug("getTotaFailedlFilesFromPrevBackup count...");
        return msgMongoTemplate.count(query, DriveFileInfo.class,"RETRY_FAILED_FILES");
	
	}
	
	@Override
	public void removeFailedFile(String itemId) {
		Query query = new Query(Criteria.where("id").is(itemId));
		msgMongoTemplate.findAndRemove(query, DriveFileInfo.class,"RETRY_FAILED_FILES");
	}

	@Override
	public List<ODBBackupBatch> getBatchList(String policyName, int limit) {
	 Query query = new Query(Criteria.where("status").is("COMPLETED"));
	 query.limit(limit);
     return msgMongoTemplate.find(query, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
	}

	@Override
	public long getTotalSizeByBatchId(String batchId) {
		long totalSize=0;
		Criteria criteria = new Criteria();

		criteria.andOperator(
				Criteria.where("backupBatchId").is(batchId));

		// Grouping by id puts each record in its own group, so the loop below adds the per-record
		// sizes: records of 100, 200 and 300 bytes give 600.
		TypedAggregation<DriveFileInfo> aggregation = Aggregation.newAggregation(DriveFileInfo.class,
				Aggregation.match(criteria),
				Aggregation.group("id").sum("size")
				.as("size"),
				Aggregation.project("size"));
		AggregationResults<Document> result = msgMongoTemplate.aggregate(aggregation, Document.class);
		List<Document> overViewList = result.getMappedResults();
		for (Document dbObject : overViewList) {
			// Converting through Number accepts sizes stored as 32-bit or 64-bit integers.
			totalSize+=((Number)dbObject.get("size")).longValue();
		}
		return totalSize;
	}
	
	@Override
	public void saveDriveFileInfo(DriveFileInfo driveFileInfo) {
		msgMongoTemplate.save(driveFileInfo);
		// The id is read after saving, so a record inserted without an id uses the one the save
		// assigned.
		removeFailedFile(driveFileInfo.getId().toString());
	}

	@Override
	public List<DriveFileInfo> getPrevBatchFailedFiles(String deviceUUID) {
		Criteria criteria = new Criteria();
		logger.debug("......getPrevBatchFailedFiles....."+deviceUUID);
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID));
		Query query = new Query(criteria);
		return msgMongoTemplate.find(query,DriveFileInfo.class);
	}
	
	@Override
	    public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
	        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
	        Criteria andCriteria = new Criteria();
	        Criteria criteria = new Criteria();
	        criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"), Criteria.where(ACTION).is("START_BACKUP"));
	        Criteria odStatusCriteria = new Criteria();
	        odStatusCriteria.orOperator(Criteria.where("odStatus").is("STARTED"));
	        andCriteria.andOperator(odStatusCriteria,criteria);
	        Query query =new Query(andCriteria);
	        List<EventHub> list = mongoTemplate.find(query, EventHub.class);
	        logger.debug("...empty events so try if any orphaned events lastUpdatedTime11...");
	        andCriteria = new Criteria();
	        andCriteria.andOperator(odStatusCriteria,criteria);
	        query =new Query(andCriteria);
	        List<EventHub> oldlist = mongoTemplate.find(query, EventHub.class);
	        oldlist.removeIf(old -> list.stream().anyMatch(e -> e.getId().equals(old.getId())));
	        list.addAll(oldlist);
	        if(!CollectionUtils.isEmpty(oldlist)) {
	        	logger.debug(list.size()+"....overall list ..lastUpdatedTime.."+oldlist.size());
	        }
	        return list;
	    }
	
	@Override
	   public void removeOldEventHub(int cloudId) {
		   MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
	        Criteria andCriteria = new Criteria();
	        Criteria criteria = new Criteria();
	        criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"), Criteria.where(ACTION).is("START_BACKUP"));
	        Criteria odStatusCriteria = new Criteria();
	        odStatusCriteria.orOperator(Criteria.where("odStatus").is("STARTED"),Criteria.where("odStatus").is("PROCESSED"));
	        andCriteria.andOperator(odStatusCriteria,criteria,Criteria.where("blukryptName").is(PCHelperConstant.getComponentName()));
	        Query query =new Query(andCriteria);
	        logger.debug("...remove all old eventhub..... ");
	        mongoTemplate.findAllAndRemove(query,EventHub.class);
	    }
	
	@Override
    public void deleteEventHub(int cloudId, ObjectId eventHubId) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria andCriteria = new Criteria();
        andCriteria.andOperator(Criteria.where("id").is(eventHubId));
        Query query =new Query(andCriteria);
        logger.debug("...remove eventhub..... "+eventHubId);
        mongoTemplate.findAllAndRemove(query,EventHub.class);
    }
	
	@Override
    public void updateEventHubTime(int cloudId, String eventHubId) {
        Criteria criteria = Criteria.where("id").is(eventHubId);
        Query query = new Query(criteria);
        Update update = new Update();
        update.set("lastUpdatedTime", System.currentTimeMillis());
        update.set("blukryptName", PCHelperConstant.getComponentName());
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        mongoTemplate.updateFirst(query, update, EventHub.class);
        
    }
	
	@Override
    public BackUpImage getBackupImageFolder(int cloudId, String parentpath,String child, String deviceDestCollection, String deviceUUID) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		Criteria criteria = new Criteria();
if(StringUtils.isEmpty(child)) {
    criteria.andOperator(where(DEVICE_UUID).is(deviceUUID), where(FILE_NAME).is(parentpath),
            where(PRESENT).is(true),where("folder").is(true));
}else {
    criteria.andOperator(where(DEVICE_UUID).is(deviceUUID), where(DEVICE_PATH).is(parentpath),where(FILE_NAME).is(child),
            where(PRESENT).is(true),where("folder").is(true));
}
    Query query1 = new Query(criteria);
BackUpImage backupImage = mongoTemplate.findOne(query1, BackUpImage.class , deviceDestCollection);
return backupImage;
}
	
	@Override
	    public void saveDeletedBackupImageForMail(int cloudId, BackUpImage deletedBkpImage, String deviceDestCollection) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = new ArrayList<>();
        // A folder without a device path is a top-level folder, so only its name is used to find
        // it.
        if(deletedBkpImage.isFolder()) {
        	   Criteria criteria = new Criteria();
        	   if(!StringUtils.isEmpty(deletedBkpImage.getDevicePath())) {
               criteria.andOperator(where(DEVICE_UUID).is(deletedBkpImage.getDeviceUUID()), where(DEVICE_PATH).is(deletedBkpImage.getDevicePath()),where(FILE_NAME).is(deletedBkpImage.getFileName()),where("folder").is(true),where(PRESENT).is(true));
        	   }else {
        		   criteria.andOperator(where(DEVICE_UUID).is(deletedBkpImage.getDeviceUUID()),where(FILE_NAME).is(deletedBkpImage.getFileName()),where("folder").is(true),where(PRESENT).is(true));
        	   }
               logger.debug(deletedBkpImage.getDevicePath() + "..deletechildcritelist.." + deletedBkpImage.getFileName());
               Query query1 = new Query(criteria);
               list = mongoTemplate.find(query1, BackUpImage.class, deviceDestCollection);
               logger.debug("..deletechildlist.." + list.size());
         } else {
           logger.debug("..deletechild.." + deletedBkpImage.getOdItemId());
           Criteria criteria = new Criteria();
           criteria.andOperator(where(DEVICE_UUID).is(deletedBkpImage.getDeviceUUID()), where("odItemId").is(deletedBkpImage.getOdItemId()),where(PRESENT).is(true));
           Query query1 = new Query(criteria);
           list = mongoTemplate.find(query1, BackUpImage.class, deviceDestCollection);
           logger.debug("..deletechildlist file.." + list.size());
         }
         if (!CollectionUtils.isEmpty(list)) {
             for (BackUpImage backUpImage : list) {
                 logger.debug("...updating to false...."+backUpImage.getId().toString());
                 // Every matching present row is rewritten with present false, so later queries
                 // for present rows skip all earlier versions of the item.
                 backUpImage.setPresent(false);
                 mongoTemplate.save(backUpImage,deviceDestCollection);
             }
         }
	        // The deletion record itself is saved last; records built by convertToBkpImage already
	        // carry present false and so are not caught by the queries above.
	        mongoTemplate.save(deletedBkpImage, deviceDestCollection);
	}

	@Override
	public void deleteMailsForPath(int cloudId, String newPathVal, String deviceUUID, String deviceDestCollection) {

		deleteMailsForPathNew(cloudId, newPathVal, deviceUUID, deviceDestCollection);
		
	}

	/**
	 * Writes a deletion record for every present item directly under the path, working through
	 * them in pages of 50 until none are left.
	 */
	public void deleteMailsForPathNew(int cloudId, String newPathVal, String deviceUUID, String deviceDestCollection) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		boolean filesExist = false;
	       do {
			Criteria criteria = new Criteria();

			criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where(DEVICE_PATH).is(newPathVal),
					Criteria.where(PRESENT).is(true));
			Query query = new Query(criteria);
			// The same query is run each pass; it makes progress because
			// saveDeletedBackupImageForMail sets present false on the rows just handled, so they
			// drop out of the next page.
			query.limit(50);

			List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class, deviceDestCollection);
			if (!CollectionUtils.isEmpty(list)) {
				logger.debug(newPathVal + "...still more mails to delete..." + list.size());
				for (BackUpImage backUpImage : list) {
					if(backUpImage == null)
						continue;
					
					BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImage);
					// Each page item is converted to a DELETED copy and passed to
					// saveDeletedBackupImageForMail, which both hides the old rows and stores the
					// copy.
					saveDeletedBackupImageForMail(cloudId, deletedBkpImage, deviceDestCollection);
					filesExist = true;
				}
			} else {
				filesExist = false;
				logger.debug(newPathVal + "...no more mails to delete...");
			}
	       }while(filesExist);
	}
	
	/**
	 * Builds a DELETED revision of an image: every property is copied, then the id is cleared so
	 * saving inserts a new row, the server time is set to now, present and baseBackup are set
	 * false, and ewsId is kept only for mail.
	 */
	private BackUpImage convertToBkpImage(String deviceUUID,BackUpImage backUpImageold) {
		BackUpImage backUpImageDeleted = new BackUpImage();
		  BeanUtils.copyProperties(backUpImageold,backUpImageDeleted);
		  // Without clearing the id, saving the copy would overwrite the original row instead of
		  // adding a revision.
		  backUpImageDeleted.setId(null);
	      long timeMilliSec = System.currentTimeMillis();
	      
	      backUpImageDeleted.setDevicePath(backUpImageold.getDevicePath());
	      backUpImageDeleted.setFileName(backUpImageold.getFileName());
	      backUpImageDeleted.setDeviceUUID(deviceUUID);
	      // Stamping now makes the deletion the newest row for its file, so newest-first readers
	      // such as getFilteredLatestVersionBackupImageList see the file as deleted.
	      backUpImageDeleted.setLastServerModifiedTime(timeMilliSec);
	      backUpImageDeleted.setFolder(backUpImageold.isFolder());
	      backUpImageDeleted.setMd5Checksum(backUpImageold.getMd5Checksum());
	      backUpImageDeleted.setPresent(false);
	      backUpImageDeleted.setfSPath(backUpImageold.getfSPath());
	      backUpImageDeleted.setUserName(backUpImageold.getUserName());
	      backUpImageDeleted.setStatus(REVISION_STATUS.DELETED.toString());
	      backUpImageDeleted.setLastClientModifiedTime(backUpImageold.getLastClientModifiedTime());
	      backUpImageDeleted.setBaseBackup(false);
	      backUpImageDeleted.setSize(backUpImageold.getSize());
	      backUpImageDeleted.setOdItemId(backUpImageold.getOdItemId());
	      backUpImageDeleted.setGatewayName(backUpImageold.getGatewayName());
	      backUpImageDeleted.setSubject(backUpImageold.getSubject());
	      backUpImageDeleted.setFrom(backUpImageold.getFrom());
	      backUpImageDeleted.setBodyContent(backUpImageold.getBodyContent());
	      backUpImageDeleted.setBccRecipients(backUpImageold.getBccRecipients());
	      backUpImageDeleted.setCcRecipients(backUpImageold.getCcRecipients());
	      backUpImageDeleted.setToRecipients(backUpImageold.getToRecipients());
	      backUpImageDeleted.setHasAttachments(backUpImageold.isHasAttachments());
	      backUpImageDeleted.setTaskSubject(backUpImageold.getTaskSubject());
	      backUpImageDeleted.setTaskStartDate(backUpImageold.getTaskStartDate());
	      backUpImageDeleted.setTaskReminderTime(backUpImageold.getTaskReminderTime());
	      backUpImageDeleted.setTaskDueDate(backUpImageold.getTaskDueDate());
	      backUpImageDeleted.setContactMobile(backUpImageold.getContactMobile());
	      backUpImageDeleted.setContactAddrStreet(backUpImageold.getContactAddrStreet());
	      backUpImageDeleted.setContactAddrCity(backUpImageold.getContactAddrCity());
	      backUpImageDeleted.setContactAddrState(backUpImageold.getContactAddrState());
	      backUpImageDeleted.setContactAddrCountry(backUpImageold.getContactAddrCountry());
	      backUpImageDeleted.setContactAddrPostalCode(backUpImageold.getContactAddrPostalCode());
	      backUpImageDeleted.setChunkFiles(backUpImageold.getChunkFiles());
	      boolean isMail=false;
	      // The ewsId is copied only for mail rows; for other rows it stays as copyProperties left
	      // it.
	      if(backUpImageold.isMail()) {
	    	  isMail = true;
	    	  backUpImageDeleted.setEwsId(backUpImageold.getEwsId());
	      }
	      backUpImageDeleted.setMail(isMail);
	      return backUpImageDeleted;
	}
	
	@Override
	public void updatePrevBatch(String deviceUUID, String batchId) {
		Criteria criteria2 = Criteria.where("deviceUUID").is(deviceUUID);
		Query query = new Query(criteria2);
		Update updateObj = new Update();
		updateObj.set("backupBatchId", batchId);
		UpdateResult updateMulti = msgMongoTemplate.updateMulti(query, updateObj, DriveFileInfo.class);
		logger.debug("...update records for device...."+updateMulti.getModifiedCount());
		
	}

	@Override
	public BackUpImage getDeletedBkpImageforPathandFile(int cloudId, String deviceUUID, String devicePath,
			String fileName, String deviceDestCollection) {
		BackUpImage backUpImageDeleted = null;
        Criteria criteria = new Criteria();
        criteria.andOperator(where(DEVICE_UUID).is(deviceUUID), where(DEVICE_PATH).is(devicePath),where(FILE_NAME).is(fileName),
                where("status").is("DELETED"));
        Query query = new Query(criteria);
        query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
        
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class , deviceDestCollection);
        if(!CollectionUtils.isEmpty(list)) {
        	backUpImageDeleted = list.get(0);
        }
		return backUpImageDeleted;
	}

	@Override
	public void deleteBatchFromOdServer(String deviceUUID, long batchStartTime, String policyName) {
		 Criteria criteria = new Criteria();
	        criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where(BATCH_START_TIME_STAMP).is(batchStartTime));
	        Query query = new Query(criteria);
	        msgMongoTemplate.findAndRemove(query, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
		
	}
	/**
	 * Returns the folder rows directly under devicePath for the device, reading with
	 * secondaryPreferred.
	 */
	public List<BackUpImage> getBackupFolderForBasePath(int cloudId, String deviceUUID,
			  String devicePath,String destCollection) {
		  List<BackUpImage> backupImageList = new ArrayList<>();
	        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
	        Criteria criteria = new Criteria();
	        criteria.andOperator(where(DEVICE_UUID).is(deviceUUID), where(DEVICE_PATH).is(devicePath), where("folder").is(true));
	        Query query = new Query(criteria);
	        mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
	        backupImageList = mongoTemplate.find(query, BackUpImage.class ,destCollection);
		  return backupImageList;
	  }
	  
	  /**
	   * Collects every folder at any depth below filePath into backupImages by querying one level
	   * and then recursing into each folder found.
	   */
	  public void getAllFolderChildrenByDevicePath(int cloudId,
			    String deviceUUID, String filePath, String deviceDestCollection,
			    List<BackUpImage> backupImages) {
			    List<BackUpImage> backUpImagesTemp = getBackupFolderForBasePath(cloudId,
			    deviceUUID, filePath, deviceDestCollection);
			    // sub folders are walked in parallel, so the shared result list needs a lock
			    synchronized (backupImages) {
			    backupImages.addAll(backUpImagesTemp);
			    }
			    logger.debug("...folders for path ....."+filePath+"..."+backupImages.size());
			    if (!CollectionUtils.isEmpty(backUpImagesTemp)) {
			    Stream<BackUpImage> stream = backUpImagesTemp.parallelStream();
			    stream.forEach(backUpImage -> {
			    // The child path joins parent path and folder name with a slash; a folder with
			    // empty path at the top uses its name alone, so a top-level "docs" becomes "docs"
			    // and its child "a" becomes "docs/a".
			    String devicePath = backUpImage.getDevicePath() + "/" + backUpImage.getFileName();
			    logger.debug("Inside loop after getting folders..bkpimages list size:" + backUpImagesTemp.size());
			    if (StringUtils.isEmpty(backUpImage.getDevicePath())) {
			    devicePath = backUpImage.getFileName();
			    }
			    logger.debug("Inside loop to get immediate folders deevicePath:" + devicePath);
			    // Recursion runs inside a parallel stream, so sibling folders are walked on
			    // several threads at once and a deep tree uses one stack frame per level.
			    getAllFolderChildrenByDevicePath(cloudId, deviceUUID, devicePath,
			    deviceDestCollection, backupImages);
			    });
			    }
}
	@Override
	public void deleteAllFilesUnderFolder(int cloudId, String newPathVal, String deviceUUID,String deviceDestCollection) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		List<BackUpImage> backupImages = new ArrayList<>();
		 // The folder walk finishes before any deletion record is written, so the list of folders
		 // to process is complete first.
		 getAllFolderChildrenByDevicePath(cloudId,deviceUUID, newPathVal, deviceDestCollection,
		 backupImages);
		 // getRestBackupFilesForGivenPathfromBackupImage returns only files whose newest version
		 // is still present, so files already deleted do not get a second deletion record.
		 List<BackUpImage> list = getRestBackupFilesForGivenPathfromBackupImage( cloudId, newPathVal, deviceUUID, deviceDestCollection);
		 int i =0;
		 logger.debug("....before adding parent file list.."); 
		 List<BackUpImage> delList = new ArrayList<>();
		 for(BackUpImage image:list) {
			 i++;
			 BackUpImage deletedBkpImage = convertToBkpImage(image.getDeviceUUID(), image);
			 delList.add(deletedBkpImage);
		}
		 if(!CollectionUtils.isEmpty(delList)) {
			 // Unordered bulk mode lets the server continue after a failed insert, so one bad row
			 // does not stop the rest of the batch.
			 BulkOperations localbulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BackUpImage.class,
						deviceDestCollection);
				localbulkOps.insert(delList);
				localbulkOps.execute();
		 }
		 
		 for(BackUpImage image: backupImages) {
			 logger.debug("....folders to parse...."+image.getDevicePath()+"/"+image.getFileName());
		 }
		 for(BackUpImage folderimage: backupImages) {
			 // Each descendant folder's own path is rebuilt as its device path, a slash, and its
			 // name, which is the devicePath its files carry.
			 String newPath = folderimage.getDevicePath()+"/"+folderimage.getFileName();
			 list = getRestBackupFilesForGivenPathfromBackupImage( cloudId, newPath, deviceUUID, deviceDestCollection);
			 i =0;
			 delList = new ArrayList<>();
			 logger.debug("....before adding sub folder parent file list.."+newPath); 
			 for(BackUpImage image:list) {
				 i++;
				 BackUpImage deletedBkpImage = convertToBkpImage(image.getDeviceUUID(), image);
				 delList.add(deletedBkpImage);
			}
			 if(!CollectionUtils.isEmpty(delList)) {
				 BulkOperations localbulkOps = mongoTemplate.bulkOps(BulkOperations.BulkMode.UNORDERED, BackUpImage.class,
							deviceDestCollection);
					localbulkOps.insert(delList);
					localbulkOps.execute();	 
			 }
		 }
	}
	
	@Override
	public BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId,
			String deviceDestCollection) {
		Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where("odItemId").is(itemId));
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class,deviceDestCollection);
        logger.debug("..... for item id vla ..... "+ itemId+"... "+deviceDestCollection);
        if(!CollectionUtils.isEmpty(list)) {
        	logger.debug("..... for list size ..... "+ list.size());
        }else {
        	logger.debug("... no files.... "+itemId);
        }
        BackUpImage backUpImage = null;
        if(!CollectionUtils.isEmpty(list)) {
        if(list.size()>1){
        	logger.debug(".... folder filter..... ");
        	List<BackUpImage> bkpImageList = list.stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).collect(Collectors.toList());
            backUpImage = bkpImageList.get(0);
            logger.debug(".... folder filter. after .... "+backUpImage.getDevicePath()+"/"+backUpImage.getFileName());
        }else {
        backUpImage = list.get(0);
        logger.debug("..... item to be deleted .... "+backUpImage.getOdItemId()+"...."+backUpImage.getId());
        }
        }
        return backUpImage;
	}
	
	public List<BackUpImage> getRestBackupFilesForGivenPathfromBackupImage(
			int cloudId, String folderPath, String deviceUUID, String dest) {
			List<BackUpImage> list = new ArrayList<>();
			List<BackUpImage> bkpImages = new ArrayList<>();
			try {
			logger.debug(
			"RESTORE-QUERY ..getBackupFilesForGivenPathfromBackupImage..........");
			MongoTemplate mongoTemplate = blukryptMongoFactoryUtils
			.getParacloudMongoTemplate(cloudId);
			mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
			Criteria criteria = new Criteria();
			criteria.andOperator(
			Criteria.where(DEVICE_UUID).is(deviceUUID),
			Criteria.where(DEVICE_PATH).is(folderPath));
			Query query = new Query(criteria);
			// The sort does not decide which version survives; the grouping step re-sorts each
			// file's versions itself.
			query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));
			List<BackUpImage> results = mongoTemplate.find(query,
			BackUpImage.class, dest);
			if (!CollectionUtils.isEmpty(results)) {
			list.addAll(results);
			}
			
			bkpImages.addAll(list);
			logger.debug("....count of list..."+list.size());
			// Passing false means files whose newest version is deleted are left out, not
			// restored.
			list = getFilteredLatestVersionBackupImageList(bkpImages,false);
			logger.debug("....count of list after ..."+list.size());
			logger.error(
			"##End getBackupFilesForGivenPathfromBackupImage ..........");
			return list;
			} catch (Exception e) {
			logger.trace(
			"" + e);
			logger.error(
			" Exception while getting filefrom backupimage:" + e.getMessage());
			return null;
			}
			}
	
	/**
	 * Keeps the newest version per path and file name, splits those into present and deleted
	 * files, and, when restoreDeletedFiles is true, adds for each deleted file its newest present
	 * version marked as not present.
	 */
	private List<BackUpImage> getFilteredLatestVersionBackupImageList(List<BackUpImage> backUpImages,boolean restoreDeletedFiles) {
		logger.debug("Inside grouping backup images....");
			List<BackUpImage> filteredBackUpImages = new ArrayList<>();
			List<BackUpImage> filteredBackUpImagesList = new ArrayList<>();
			List<BackUpImage> deltedBackUpImages = new ArrayList<>();
			List<BackUpImage> deletedBackUpImagesList = new ArrayList<>();
			// Grouping by path and then name keeps /x/a.txt and /y/a.txt apart; a row with a null
			// path or name makes groupingBy throw NullPointerException.
			Map<String, Map<String, List<BackUpImage>>> map = backUpImages
			.stream().collect(Collectors.groupingBy(BackUpImage::getDevicePath,
			Collectors.groupingBy(BackUpImage::getFileName)));
			for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map
			.entrySet()) {
			entry.getValue().entrySet().stream()
			.forEach(p -> filteredBackUpImages.add(p.getValue().stream()
			.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)
			.reversed())
			.findFirst().get()));
			}

			// For a.txt with a present version at time 5 and a deletion at time 9, the time-9 row
			// wins and the file goes to the deleted list, so it is omitted from the result when
			// restoreDeletedFiles is false.
			for (BackUpImage filteredBackUpImage : filteredBackUpImages) {
				if(filteredBackUpImage.isPresent()) {
					filteredBackUpImagesList.add(filteredBackUpImage);
				}else{
					deletedBackUpImagesList.add(filteredBackUpImage);
				}
			}
			// When restoring, each group must hold at least one present version; a group with none
			// makes findFirst().get() throw NoSuchElementException.
			if(restoreDeletedFiles) {
				for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map
						.entrySet()) {
						entry.getValue().entrySet().stream()
						.forEach(p -> deltedBackUpImages.add(p.getValue().stream()
						.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime)
						.reversed())
						.filter(p1->p1.isPresent())
						.findFirst().get()));
						}
				
				for (BackUpImage bkpimage : deletedBackUpImagesList) {
					for (BackUpImage bkpimage1 : deltedBackUpImages) {
						if(bkpimage.getFileName().equals(bkpimage1.getFileName()) && bkpimage.getDevicePath().equals(bkpimage1.getDevicePath())) {
							bkpimage1.setPresent(false);
							filteredBackUpImagesList.add(bkpimage1);
						}
					}
				}
			}

			return filteredBackUpImagesList;

			}
	
	@Override
    public void deletedeltPathForUser(String path,String userName) {
    	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
    	Criteria criteria = new Criteria();
    	criteria.andOperator(Criteria.where("path").is(path),Criteria.where("userName").is(userName));
    	Query query =new Query(criteria);
        mongoTemplate.remove(query, DeltaPath.class);
        logger.debug("...deletedeltapath .."+userName+".."+path);
    }

	@Override
	public void updateOverViewStatus(int cloudId, String actionToDeviceUUID, int errorcode) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(actionToDeviceUUID));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("reason", ""+errorcode);
	    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
	    mongoTemplate.updateFirst(query, update, DeviceBackupOverView.class);
		
	}
	
	@Override
	public SiteDeltaPath getDeltaTokenForSiteAndList(String siteId, String listId) {
		Criteria criteria = new Criteria();
    	criteria.andOperator(Criteria.where("siteId").is(siteId),Criteria.where("listId").is(listId));
    	Query query =new Query(criteria);
    	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
    	SiteDeltaPath deltaPath = mongoTemplate.findOne(query, SiteDeltaPath.class);
    	return deltaPath;
	}
	
	@Override
	public void updateDeltaTokenForSiteAndList(String siteId, String listId, String deltaToken, String siteName) {
		Criteria criteria = new Criteria();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
    	criteria.andOperator(Criteria.where("siteId").is(siteId),Criteria.where("listId").is(listId));
    	Query query =new Query(criteria);
    	SiteDeltaPath existPath = mongoTemplate.findOne(query, SiteDeltaPath.class);
    	logger.debug("...deltapath .." + siteId + ".." + listId + "..." + deltaToken);
        if (existPath == null) {
            existPath = new SiteDeltaPath();
            existPath.setSiteId(siteId);
            existPath.setListId(listId);
            existPath.setSiteName(siteName);
            existPath.setDeltaToken(deltaToken);
            mongoTemplate.save(existPath);
        } else {
            Update update = new Update();
            update.set("deltaToken", deltaToken);
            UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, SiteDeltaPath.class);
            logger.debug(
                    updateFirst.getModifiedCount() + "...updated successfully.... " + siteId + "..." + listId);
        }
	}
	
	  @Override
	  public BackupBatch getLastBackupOnly(int cloudId, String userName,String deviceUUID) {
	  	BackupBatch existbackupBatch=null;
	  	MongoTemplate mongoTemplate =
	  			blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
	  	Criteria criteria = new Criteria(); criteria.
	  			andOperator(Criteria.where(USER_NAME).is(userName),Criteria.where(DEVICEUUID).is(deviceUUID),
	  					Criteria.where(JOB_TYPE).is(BACK_UP));
	  	
	  	Query query = new Query(criteria);
	  	query.with(new Sort(Sort.Direction.DESC, BATCH_START_TIME_STAMP));
	  query.limit(1); 
	  	existbackupBatch  = mongoTemplate.findOne(query, BackupBatch.class);
	  	return existbackupBatch;
	  }

	@Override
	public void getPrevBatchFailedFilesAndUpdate(String deviceUUID, String batchId) {
		Criteria criteria = new Criteria();
		logger.debug("......getPrevBatchFailedFiles....."+deviceUUID);
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("backupBatchId", batchId);
		msgMongoTemplate.updateMulti(query, update, DriveFileInfo.class);
		
	}
	
	@Override
	public List<String> getListIdsForSiteId(String siteId) {
		List<String> listIds=new ArrayList<>();
		Criteria criteria = new Criteria();
    	criteria.andOperator(Criteria.where("siteId").is(siteId));
    	Query query =new Query(criteria);
    	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
    	List<SiteDeltaPath> deltaPathList = mongoTemplate.find(query, SiteDeltaPath.class);
    	if(!CollectionUtils.isEmpty(deltaPathList)) {
    		for(SiteDeltaPath deltaPath: deltaPathList) {
    			listIds.add(deltaPath.getListId());
    		}
    	}
		
		return listIds;
	}
	
	@Override
    public void deleteDeltaTokenForSiteAndList(String siteId, String listId) {
		Criteria criteria = new Criteria();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
    	criteria.andOperator(Criteria.where("siteId").is(siteId),Criteria.where("listId").is(listId));
    	Query query =new Query(criteria);
    	mongoTemplate.remove(query, SiteDeltaPath.class);
	}
      
	@Override
	public List<BackUpImage> getALLSubChildrenByFolder(int cloudId, String newPathVal, String deviceUUID,
			String deviceDestCollection) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        mongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
        Criteria criteria = new Criteria();
        // The anchored, quoted, case-insensitive pattern matches paths that begin with the folder
        // and a slash: "/a" matches "/a/b" and "/A/b/c" but not "/ab", and Pattern.quote keeps
        // characters such as dots literal.
        criteria.andOperator(where(DEVICE_UUID).is(deviceUUID), where(DEVICE_PATH).regex("^"+Pattern.quote(newPathVal)+"/", "i"));
        Query query = new Query(criteria);
        query.with(new Sort(Sort.Direction.DESC, LAST_SERVER_MODIFIED_TIME));

        List<BackUpImage> backupImageList = new ArrayList<>();
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class , deviceDestCollection);
        if(!CollectionUtils.isEmpty(list)){
            backupImageList.addAll(list);
        }
        
        backupImageList = getFilteredBackupImageListByGrouping(backupImageList);
        return backupImageList;
        
	}
	
	
	
	@Override
	public Device getDeviceInfoByUUID(int cloudId, String deviceUUID) {
		
		logger.debug("$$$$ Before getting device Info by UUID $$$$");
		Query query = new Query(Criteria.where(DEVICE_UUID).is(deviceUUID));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logger.debug("$$$$ After getting device Info by UUID $$$$");
		query.limit(1);
		List<Device> list = mongoTemplate.find(query, Device.class);
		if (!CollectionUtils.isEmpty(list)) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * Swaps display name and device name whenever a display name is set, so callers of the
	 * three-argument lookup see the display name in deviceName; a device with deviceName "PC-1"
	 * and displayName "Office" comes back with deviceName "Office".
	 */
	private Device getDeviceFormDisplayName(Device device) {
		if(device!=null && StringUtils.isNotEmpty(device.getDisplayName())) {
			String dispalyName = device.getDisplayName();
			device.setDisplayName(device.getDeviceName());
			device.setDeviceName(dispalyName);
		}
		return device;
	}
	
	@Override
	public void  blockUnblockDevice(int cloudId, Device device,boolean isBlocked) {
	device.setBlocked(isBlocked);
	device.setLastModifiedTimestamp(System.currentTimeMillis());
	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
    mongoTemplate.save(device);
	// Passing the negation makes isDeviceActive true for an unblocked device, which
	// updateDeviceStatusInOverview turns back into isDeviceBolcked false.
	updateDeviceStatusInOverview(cloudId,device.getDeviceUUID(),!device.isBlocked());
	}

	/**
	 * The cloud name argument is not used by the query; the result passes through
	 * getDeviceFormDisplayName, so names may be swapped.
	 */
	public Device getDeviceInfoByUUID(int cloudId,String cloudName,String deviceUUID) {
		Query query = new Query(Criteria.where(DEVICE_UUID).is(deviceUUID));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return getDeviceFormDisplayName(mongoTemplate.findOne(query, Device.class));
	}
	
	/**
	 * Sets isDeviceBolcked to the opposite of isDeviceActive on every overview row of the device,
	 * and also sets isUserActive when the owning user is active and the device is being made
	 * inactive.
	 */
	public void updateDeviceStatusInOverview(int cloudId,String deviceUUID, boolean isDeviceActive) {
		  Criteria criteria = new Criteria();
		  criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID)); Query
		  query = new Query(criteria);
		  Device device=getDeviceInfoByUUID(cloudId, "", deviceUUID);
		  Update update = new Update();
		  if(device!=null) {
		  User user = getUserByName(cloudId,device.getUserName());
		  // The user is dereferenced without a null check, so a device whose user record is
		  // missing makes this throw.
		  if(user.isActive() && !isDeviceActive) {
			  update.set("isUserActive", !isDeviceActive);
		  }
		  }
		  // For a blocked device the flag is written as true; for an unblocked one as false.
		  update.set("isDeviceBolcked", !isDeviceActive); 
		  MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		  mongoTemplate.updateMulti(query, update, DeviceBackupOverView.class);
	  }
	
	
	/**
	 * Returns whether the text compiles as a Java regular expression; "a(" fails and returns
	 * false, while "a+" returns true.
	 */
	public static boolean validateRegex(String regex) {  
        boolean validRegex=false;  
        try {  
            Pattern.compile(regex); 
            validRegex=true;
        } catch (PatternSyntaxException e) {
        	logger.debug("..invalid regex....");
        }
        return validRegex;
	}
	
	/**
	 * Returns the user with exactly this name in the chosen cloud, or null when none exists.
	 */
	public User getUserByName(int cloudId,String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).is(userName));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return paracloudMongoTemplate.findOne(query, User.class);
	}
	

	@Override
	public void blockOrUnblockUser(int cloudId, String userName,boolean active) {
		Criteria criteria = new Criteria();
		// Anchors and quotes keep the match exact apart from case, so "Ann" matches "ann" but not
		// "anna"; a null name becomes the text "null" through String.valueOf.
		criteria.andOperator(Criteria.where(USER_NAME).regex(
				Pattern.compile("^" + Pattern.quote(String.valueOf(userName)) + "$", Pattern.CASE_INSENSITIVE)));
		Query query = new Query(criteria);
		Update update = new Update();
		if(!active) {
			update.set("backupEnabled", false);
			update.set("syncEnabled", false);
			update.set("onedriveBkpEnabled", false);
			update.set("exchangeBkpEnabled", false);
		}
		update.set("active", active);
		logger.debug("....user update...."+active);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.updateFirst(query, update, User.class);
	}
	
	@Override
	public List<SiteDeltaPath> getDeltaTokenForSite(String siteId) {
		Criteria criteria = new Criteria();
    	criteria.andOperator(Criteria.where("siteId").is(siteId));
    	Query query =new Query(criteria);
    	 MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
    	return mongoTemplate.find(query, SiteDeltaPath.class);
	}
	@Override
	public UserPolicy getUserPolicy(String userName, String type) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where("productType").is(type));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		return mongoTemplate.findOne(query, UserPolicy.class);
	}

	@Override
	public void saveUserPolicy(UserPolicy userPolicy) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		mongoTemplate.save(userPolicy);

	}

	@Override
	public void deleteUserPolicy(String userName, String policyType) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(userName), Criteria.where("productType").is(policyType));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
		mongoTemplate.remove(query, UserPolicy.class);
	}
	
	@Override
	public DriveFileInfo getFileInfoForBatch(String batchId) {
		logger.debug(msgMongoTemplate+"..batchid-val...."+batchId);
		Query query = new Query(Criteria.where("backupBatchId").is(batchId));
        query.limit(50);
        List<DriveFileInfo> list = msgMongoTemplate.find(query, DriveFileInfo.class);
        DriveFileInfo driveFileInfo = null;
        if(!CollectionUtils.isEmpty(list)) {
        	driveFileInfo = list.get(0);
        	logger.debug("....listsize..."+list.size());
        }else {
        	logger.debug(".....listempty.....");
        }
        return driveFileInfo;
	}
	
	@Override
	public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(usersWOBackup.getPolicyName()), Criteria.where("productType").is(usersWOBackup.getProductType()),
				Criteria.where("userName").is(usersWOBackup.getUserName()));
		Query query = new Query(criteria);
		msgMongoTemplate.remove(query, UsersWOBackup.class);
	}
	
	@Override
	public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(usersWOBackup.getPolicyName()), Criteria.where("productType").is(usersWOBackup.getProductType()),
				Criteria.where("userName").is(usersWOBackup.getUserName()));
		Query query = new Query(criteria);
		msgMongoTemplate.remove(query, UsersWOBackup.class);
		msgMongoTemplate.save(usersWOBackup);
		
	}
	
	@Override
	public String getEWSToken(int cloudId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Query query=new Query();
		EWSToken ewsToken = mongoTemplate.findOne(query, EWSToken.class);
		String token = "";
		if(ewsToken!=null) {
			token =ewsToken.getToken();
		}
		return token;
	}
	
	@Override
	public void deleteOldBatchAndFiles(String deviceUUID,String policyName,String userName) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
	        List<ODBBackupBatch> list = msgMongoTemplate.find(query, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
	        if(!CollectionUtils.isEmpty(list)) {
	        	for(ODBBackupBatch odbBackupBatch : list) {
	        		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
	        		Criteria criteria = Criteria.where("id").is(odbBackupBatch.getId());
	        		query = new Query(criteria);
	        		// The same id query serves both stores, because local and cloud batch rows
	        		// share their ids.
	        		mongoTemplate.findAndRemove(query, BackupBatch.class);
	        		msgMongoTemplate.findAndRemove(query, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
	        			
	        		 criteria = Criteria.where("batchId").is(odbBackupBatch.getId().toString());
	        		query = new Query(criteria);
	        		// Attempts store the batch id as a string, which is why the id is converted
	        		// with toString here.
	        		mongoTemplate.remove(query, BackupAttempt.class);//remove backup attempt
	        	}
	        	
	        }
	         
	}

	@Override
	public BackUpImage getBackupImageForItemIdAndVersionId(int cloudId, String itemId, String versionId,
			String deviceDestCollection, String deviceUUID) {
		Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where("odItemId").is(itemId),
        		Criteria.where("versionId").is(versionId));
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class,deviceDestCollection);
        BackUpImage backUpImage = null;
        if(!CollectionUtils.isEmpty(list)) {
        	logger.debug("....size list...."+list.size());
        	if(list.size()>1){
            	for(BackUpImage image:list) {
            		logger.debug(image.getId().toString()+"..."+itemId+"....image status..."+image.getStatus());
            		if(image.getStatus().equals("DELETED")) {
            			logger.debug("...item id already deleted...."+image.getOdItemId());
            			return null;
            		}
            	}
            	
            	logger.debug(list.get(0).getId().toString()+"..."+itemId+"....image status11..."+list.get(0).getStatus());
            	if(list.get(0).getStatus().equals("DELETED")) {
            		logger.debug("...item id already deleted...."+list.get(0).getOdItemId());
            		return null;
            	}
            	backUpImage = list.get(0);
            }else {
            backUpImage = list.get(0);
            logger.debug(backUpImage.getUserName()+"..path..."+backUpImage.getDevicePath() +"..... item to be deleted .... "+backUpImage.getOdItemId()+"...."+backUpImage.getId());
            }
        }
        return backUpImage;
	}
	
	@Override
	public void saveBatch(int cloudId,String batchId,String orgPolicyName, String policyName,String eventHubId,String newBlukrypt) {
		Query query = new Query(Criteria.where("id").is(batchId));
        ODBBackupBatch odbBackupBatch = msgMongoTemplate.findOne(query, ODBBackupBatch.class,"BACKUP_BATCH_"+orgPolicyName.toUpperCase());
        if(odbBackupBatch!=null) {
        	// Names are compared ignoring case, matching the upper-casing of table names, so
        	// "Daily" and "DAILY" count as the same table.
        	if(!policyName.equalsIgnoreCase(orgPolicyName)){
            	// The copy is saved before the original is removed, so a failure between the two
            	// calls leaves the batch in both tables rather than in neither.
            	msgMongoTemplate.save(odbBackupBatch,"BACKUP_BATCH_"+policyName.toUpperCase());
            	msgMongoTemplate.findAndRemove(query, ODBBackupBatch.class,"BACKUP_BATCH_"+orgPolicyName.toUpperCase());
            }
        	Criteria criteria = Criteria.where("id").is(eventHubId);
            query = new Query(criteria);
            MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
            List<EventHub> find = mongoTemplate.find(query, EventHub.class);
            if(find!=null) {
            logger.debug("....find list ... "+find.size());
        }
            Update update = new Update();
            update.set("blukryptName", newBlukrypt);
            UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, EventHub.class);
            logger.debug(updateFirst.getModifiedCount()+"...event hub updated successfully.... "+eventHubId);
        	
        	
        }
        	
	}

	@Override
    public void checkAndDeleteCPFile(int cloudId, String id, String deviceUUID,String productType,
            BackUpImage deletedBkpImage, String deviceDestCollection) {
    	
    	String dbName = "";
    	String faildbName = "";
		// Product types are matched ignoring case against the device type enum names.
		if (productType.equalsIgnoreCase(TYPE.SHAREPOINT.name())) {
			dbName= "CAPACITY_MGMT_BACKUP_SP";
			faildbName= "FAILED_CAPACITY_MGMT_BACKUP_SP";
		} else if (productType.equalsIgnoreCase(TYPE.ONEDRIVE.name())) {
			dbName ="CAPACITY_MGMT_BACKUP_ODB";
			faildbName="FAILED_CAPACITY_MGMT_BACKUP_ODB";
		} else if (productType.equalsIgnoreCase(TYPE.OUTLOOK.name())) {
			dbName ="CAPACITY_MGMT_BACKUP_OUTLOOK";
			faildbName="FAILED_CAPACITY_MGMT_BACKUP_OUTLOOK";
		}
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria andCriteria = new Criteria();
        andCriteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID), Criteria.where("odItemId").is(id));
		Query queryNew = new Query(andCriteria);
		List<CMBackUpImage> find = mongoTemplate.find(queryNew, CMBackUpImage.class,dbName);
		if(!CollectionUtils.isEmpty(find)) {
			CMBackUpImage cmBackUpImage = find.get(0);
			if(cmBackUpImage!=null) {
				mongoTemplate.remove(cmBackUpImage, dbName);
			}
		}

    }
	
	@Override
	public void updateBkpBatchDetails(int cloudId, BackupBatch backupBatch,long batchStartTime) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria criteria = Criteria.where("id").is(backupBatch.getId());
        Query query = new Query(criteria);
        Update update = new Update();
    	update.set(STATUS_FIELD, backupBatch.getStatus());
    	update.set("noOfFiles", backupBatch.getNoOfFiles());
    	update.set("totalNoOfFiles", backupBatch.getTotalNoOfFiles());
    	// Upload progress is reset to the text "0/0", meaning none of none uploaded, whenever scan
    	// details are written.
    	update.set("uploadedFiles", "0/0");
    	update.set(BATCH_START_TIME_STAMP, batchStartTime);
    	update.set("scanCompleted", true);
    	update.set("errorCode", backupBatch.getErrorCode());
    	UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, BackupBatch.class);
    	logger.debug(updateFirst.getModifiedCount()+"...updated successfully.... "+backupBatch.getId());
    	Criteria criteria1 = new Criteria();
    	criteria1.andOperator(Criteria.where("batchId").is(backupBatch.getId().toString()));
		query = new Query(criteria1);
		// Sorting by id descending picks the most recently created attempt, because ObjectIds
		// begin with their creation time.
		query.with(new Sort(Sort.Direction.DESC, "id"));
		query.limit(1);
		BackupAttempt bkpAttempt = mongoTemplate.findOne(query, BackupAttempt.class);
		if(bkpAttempt!=null) {
    	logger.debug(bkpAttempt.getStatus()+".........attempt vla........"+bkpAttempt.toString());
		}
    	// A QUEUED attempt on a SCANNING batch is still waiting, so it is left open.
    	if(bkpAttempt!=null && bkpAttempt.getStatus().equalsIgnoreCase(STATUS.QUEUED.toString()) && backupBatch.getStatus().equalsIgnoreCase(STATUS.SCANNING.toString())) {
    	logger.debug("....SCAN_QUEUE STATUS.....");
    	}else if(bkpAttempt!=null){
    		// Any other existing attempt gets an end timestamp of now and is saved, after which
    		// the thread waits fifteen seconds.
    		bkpAttempt.setBatchEndTimestamp(System.currentTimeMillis());
    		mongoTemplate.save(bkpAttempt);
    		logger.debug("......lastattempt.....");
    		try {
				Thread.sleep(TimeUnit.SECONDS.toMillis(15));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}

	}
	
	@Override
	public void updateBkpBatchDetailsEndTime(int cloudId, BackupBatch backupBatch) {
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria criteria = Criteria.where("id").is(backupBatch.getId());
        Query query = new Query(criteria);
        Update update = new Update();
    	update.set(BATCH_END_TIME_STAMP, backupBatch.getBatchEndTimestamp());
    	UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, BackupBatch.class);
    	logger.debug(updateFirst.getModifiedCount()+"... endtimestamp updated successfully.... "+backupBatch.getId());
	}

	/**
	 * Returns the newest attempt of the batch by id order, or null when it has none.
	 */
	public BackupAttempt getLastBackupAttemptById(int cloudId, String batchId) {
        Criteria criteria1 = Criteria.where("batchId").is(batchId);
        Query query = new Query(criteria1);
        query.with(new Sort(Sort.Direction.DESC, "id"));
        query.limit(1);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        return mongoTemplate.findOne(query, BackupAttempt.class);
    }

	@Override
	public long getTotalFilesCountByDeviceUUID(String deviceUUID) {
		Query query = new Query(Criteria.where("deviceUUID").is(deviceUUID));
        return msgMongoTemplate.count(query, DriveFileInfo.class);
	}
	
	@Override
	public ODBBackupBatch getQueuedBatch(String deviceUUID, String policyName,String status) {
		ODBBackupBatch odbBackupBatch = null;
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID), Criteria.where("status").is(status));
		Query query = new Query(criteria);
		String batchTable = "BACKUP_BATCH_" + policyName.toUpperCase();
		List<ODBBackupBatch> list = msgMongoTemplate.find(query, ODBBackupBatch.class,	batchTable);
		logger.debug(".....existing batch...." + deviceUUID+"...."+status);
		// Null entries are dropped before choosing, so a null row cannot be returned as the batch.
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			odbBackupBatch = list.get(0);
			logger.debug("***listval...**"+list.size());
		}
		return odbBackupBatch;

	}

	@Override
	public void updateMsgBatchStatus(ObjectId id, String policyName) {
		Query query = new Query(Criteria.where("id").is(id));
    	Update update = new Update();
    	update.set("status", BACKUP_STATUS.STARTED);
    	msgMongoTemplate.updateFirst(query, update, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
    	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);	
    	 update = new Update();
    	 query = new Query(Criteria.where("_id").is(id));
    	 update.set("status", BACKUP_STATUS.SCANNING);
    	 mongoTemplate.updateFirst(query, update, BackupBatch.class);
	}
	
	@Override
    public List<EventHub> getStartBackupEventHubList(int cloudId,String deviceType) {
	    logger.debug("...getStartBackupEventHubList...");
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria andCriteria = new Criteria();
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"), Criteria.where(ACTION).is("START_BACKUP"));
        Criteria odStatusCriteria = new Criteria();
        odStatusCriteria.orOperator(Criteria.where("odStatus").is("STARTED"),Criteria.where("odStatus").is("PROCESSED"));
        andCriteria.andOperator(odStatusCriteria,criteria,Criteria.where("blukryptName").is(PCHelperConstant.getComponentName()));
        Query query =new Query(andCriteria);
        List<EventHub> list = mongoTemplate.find(query, EventHub.class);
        logger.debug("...after getStartBackupEventHubList...");
        logger.debug("...empty events so try if any orphaned events lastUpdatedTime111...");
        andCriteria = new Criteria();
        // Actions whose lastUpdatedTime is still 0 have not been claimed through
        // updateEventHubTime, so they are gathered whatever their owner field holds.
        andCriteria.andOperator(odStatusCriteria,criteria,Criteria.where("lastUpdatedTime").is(0));
        query =new Query(andCriteria);
        List<EventHub> oldlist = mongoTemplate.find(query, EventHub.class);
        // Entries already present from the first query are dropped by id, so an action matching
        // both queries appears once.
        oldlist.removeIf(old -> list.stream().anyMatch(e -> e.getId().equals(old.getId())));
        list.addAll(oldlist);
        List<EventHub>finalList = new ArrayList<>();
        for(EventHub  eventHub: list) {
        	if(!StringUtils.isEmpty(eventHub.getDeviceType()) && !deviceType.equalsIgnoreCase(eventHub.getDeviceType())) {
        		continue;
        	}
        	long currentTime = System.currentTimeMillis();
        	long eventTime = eventHub.getLastUpdatedTime();
        	logger.debug(eventHub.getId().toString()+".....event time..... "+currentTime+"..."+eventTime);
        	
        	if(eventTime==0) {
        		long convertToTimestampFrom = convertToTimestampFrom(eventHub.getId().toString());
        		logger.debug(eventHub.getActionToUserName()+"..user.."+eventHub.getId().toString()+"*********************EVETHUB-DATE..........."+convertToTimestampFrom);
        		long diffSec = (currentTime-convertToTimestampFrom)/1000;
        		long min = diffSec/60;
        		 logger.debug("......diff in time...."+min);
            	 if(min>45) {
            		 logger.debug(".....deleting event...."+eventHub.getId().toString());
            		 finalList.add(eventHub);
            	 }

        	}
        	if(eventTime>0) {
        		if((currentTime-eventTime)>0) {
        			 long diffSec = (currentTime-eventTime)/1000;
                 	 long min = diffSec/60;
                 	 logger.debug("......diff in time...."+min);
                 	 if(min>45) {
                 		 logger.debug(".....deleting event...."+eventHub.getId().toString());
            		 finalList.add(eventHub);
                 	 }
        			
        		}

        	}

        }
        // An action with no device type is kept for every type; one with a type is kept only when
        // it equals deviceType ignoring case.
        list.removeIf(e -> !StringUtils.isEmpty(e.getDeviceType()) && !deviceType.equalsIgnoreCase(e.getDeviceType()));
        return list;
    }
	
	// the first 8 hex digits of an ObjectId hold its creation time in seconds
	public static long convertToTimestampFrom(final String objectId) {
	    // An id beginning 00000e10 gives 3600 seconds, returned as 3 600 000 milliseconds; ids
	    // shorter than eight characters throw StringIndexOutOfBoundsException.
	    return Long.parseLong(objectId.substring(0, 8), 16) * 1000;
	}

	@Override
	public void updateOverViewStatusScan(int cloudId, String actionToDeviceUUID, String status) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(actionToDeviceUUID));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("lastBkpStatus", status);    
	    MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
	    mongoTemplate.updateFirst(query, update, DeviceBackupOverView.class);
		
	}

	@Override
	public List<EventHub> getFailedStartEventHubList(int cloudId, String deviceType) {
		logger.debug("...getFailedStartEventHubList...");
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        Criteria andCriteria = new Criteria();
        Criteria criteria = new Criteria();
        criteria.orOperator(Criteria.where(ACTION).is("FULL_BACKUP"), Criteria.where(ACTION).is("START_BACKUP"));
        Criteria odStatusCriteria = new Criteria();
        odStatusCriteria.orOperator(Criteria.where("odStatus").is("STARTED"),Criteria.where("odStatus").is("PROCESSED"));
        andCriteria.andOperator(odStatusCriteria,criteria,Criteria.where("actionBy").is("Schedule"),Criteria.where("deviceType").is(deviceType));
        Query query =new Query(andCriteria);
        List<EventHub> list = mongoTemplate.find(query, EventHub.class);
        logger.debug("...after getFailedStartEventHubList...");
        List<EventHub>finalList = new ArrayList<>();
        for(EventHub  eventHub: list) {
        	if(!StringUtils.isEmpty(eventHub.getDeviceType()) && !deviceType.equalsIgnoreCase(eventHub.getDeviceType())) {
        		continue;
        	}
        	long currentTime = System.currentTimeMillis();
        	long eventTime = eventHub.getLastUpdatedTime();
        	logger.debug(eventHub.getId().toString()+".....event time..... "+currentTime+"..."+eventTime);
        	
        	// With no update stamp, age is measured from the id's creation time, so an action
        	// created 46 minutes ago qualifies and one created 45 minutes ago does not.
        	if(eventTime==0) {
        		long convertToTimestampFrom = convertToTimestampFrom(eventHub.getId().toString());
        		logger.debug(eventHub.getActionToUserName()+"..user.."+eventHub.getId().toString()+"*********************EVETHUB-DATE..........."+convertToTimestampFrom);
        		long diffSec = (currentTime-convertToTimestampFrom)/1000;
        		long min = diffSec/60;
        		 logger.debug("......diff in time...."+min);
            	 if(min>45) {
            		 logger.debug(".....deleting event...."+eventHub.getId().toString());
            		 finalList.add(eventHub);
            	 }

        	}
        	if(eventTime>0) {
        		// A stamp in the future gives a negative difference and is skipped; a stamp 2 760
        		// 000 ms ago is 2760 seconds, or 46 minutes, and is added.
        		if((currentTime-eventTime)>0) {
        			 long diffSec = (currentTime-eventTime)/1000;
                 	 long min = diffSec/60;
                 	 logger.debug("......diff in time...."+min);
                 	 if(min>45) {
                 		 logger.debug(".....deleting event...."+eventHub.getId().toString());
            		 finalList.add(eventHub);
                 	 }
        			
        		}

        	}

        }
		return finalList;
	}
		
	/**
	 * Blocks the calling thread for five minutes; an interrupt ends the wait early and is not
	 * raised again.
	 */
	public void sleep() {
		try {
			Thread.sleep(TimeUnit.MINUTES.toMillis(5));
		}catch(InterruptedException e) {
			
		}
	}

	@Override
	public List<BackupBatch> getAllIncompleteBatch(int cloudId, String deviceType) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		Instant now = Instant.now();
		// A batch that started at 10:00 and is still claimed at 10:31 is past the cutoff and gets
		// its claim cleared below.
		Instant timestamp = now.minus(Duration.ofMinutes(30));
		criteria = new Criteria();
		criteria.andOperator(Criteria.where(JOB_TYPE).is(BACK_UP),
				Criteria.where(STATUS_FIELD).is(STATUS.QUEUED.toString()),
				Criteria.where("deviceType").is(deviceType),
				Criteria.where("underProcessing").is(true),Criteria.where("batchStartTimestamp").lt(timestamp.toEpochMilli()));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC, BATCH_START_TIME_STAMP));
		Update updateObj = new Update();
        updateObj.set("underProcessing", false);
        // Clearing underProcessing on stale claims lets the queries below pick those batches
        // again.
        mongoTemplate.updateMulti(query, updateObj, BackupBatch.class);
        
        criteria = new Criteria();
		criteria.andOperator(Criteria.where(JOB_TYPE).is(BACK_UP),
				Criteria.where(STATUS_FIELD).is(STATUS.QUEUED.toString()),
				Criteria.where("deviceType").is(deviceType),
				Criteria.where("underProcessing").is(false));
		query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC, BATCH_START_TIME_STAMP));
		query.limit(1);
		List<BackupBatch> list = mongoTemplate.find(query, BackupBatch.class);
		
		
		
		criteria = new Criteria();
		criteria.andOperator(Criteria.where(JOB_TYPE).is(BACK_UP),
				Criteria.where(STATUS_FIELD).is(STATUS.SCANNING.toString()),
				Criteria.where("deviceType").is(deviceType),Criteria.where("scanCompleted").is(false),
				Criteria.where("underProcessing").is(false));
		query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC, BATCH_START_TIME_STAMP));
		query.limit(1);
		List<BackupBatch> scanList = mongoTemplate.find(query, BackupBatch.class);
		
		List<BackupBatch> overAllList = new ArrayList<>();
		overAllList.addAll(list);
		overAllList.addAll(scanList);
		List<BackupBatch>uniqueList = new ArrayList<>();
		// uniqueList drops entries that List.contains reports as already present, which relies on
		// BackupBatch.equals.
		for(BackupBatch backupBatch : overAllList) {
			if(!uniqueList.contains(backupBatch)) {
				uniqueList.add(backupBatch);
			}
		}
		logger.debug(list.size()+"....batch list..."+scanList.size()+"..."+uniqueList.size());
		return uniqueList;
	}
	
	/**
	 * Treats two batches as the same when their ids are equal, with null ids equal to each other,
	 * and their device UUIDs are equal; the first batch's device UUID must be non-null.
	 */
	public static boolean compareMyObjects(BackupBatch o1, BackupBatch o2) {
	    return Objects.equals(o1.getId(), o2.getId()) && o1.getDeviceUUID().equals(o2.getDeviceUUID());
	}

	@Override
	public void updateBatchQueue(int cloudId, ObjectId batchId) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("id").is(batchId));
		Query query = new Query(criteria);
		Update updateObj = new Update();
        updateObj.set("underProcessing", true);
        mongoTemplate.updateFirst(query, updateObj, BackupBatch.class);
	}
	
	@Override
	public void updateAllIncompleteBatchQueueStatus(int cloudId, String deviceType) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria1 = new Criteria();
		criteria1.orOperator(Criteria.where(STATUS_FIELD).is(STATUS.SCANNING.toString()),
				Criteria.where(STATUS_FIELD).is(STATUS.QUEUED.toString()));
		
		Criteria criteria2 = new Criteria();
		criteria2.andOperator(Criteria.where(JOB_TYPE).is(BACK_UP),criteria1,Criteria.where("deviceType").is(deviceType));
		
		Query query = new Query(criteria2);
		
		Update updateObj = new Update();
        updateObj.set("underProcessing", false);
       mongoTemplate.updateMulti(query, updateObj, BackupBatch.class);
	}

	@Override
	public BackupBatch getIncompleteBatch(int cloudId, String deviceType) {
		BackupBatch backupBatch = null;
		List<BackupBatch> list = getAllIncompleteBatch(cloudId,deviceType);
		logger.debug("...batch to process..."+deviceType);
		if(!CollectionUtils.isEmpty(list)) {
			logger.debug("...batch to process1..."+list.size());
			// Sorting by status in reverse string order decides whether the queued or the scanning
			// candidate is tried first.
			list.sort(Comparator.comparing(BackupBatch::getStatus).reversed());
			for(BackupBatch batch :list) {
				Device device = getDeviceInfoByUUID(cloudId, batch.getDeviceUUID());
				// Device and user are dereferenced without null checks, so a batch whose device or
				// user is missing makes this throw.
				User user = getUserByName(cloudId, device.getUserName());
				logger.debug(deviceType+"....device....userusername...."+device.getUserName());
				String policyName = "";
				if(deviceType.equalsIgnoreCase(TYPE.ONEDRIVE.name())) {
					policyName = user.getOneDrivePolicyName();
				}
				if(deviceType.equalsIgnoreCase(TYPE.OUTLOOK.name())) {
					policyName = user.getExchangePolicyName();
				}
				if(deviceType.equalsIgnoreCase(TYPE.SHAREPOINT.name())) {
					policyName = user.getSpPolicyName();
				}
				OfficeBackupPolicy officeBackupPolicy = getOfficeBackupPolicy(cloudId,policyName);
				logger.debug(PCHelperConstant.getComponentName()+"........device....policy...."+policyName);
				// The claim is written to the store before the batch is returned, and the
				// in-memory copy is flagged to match.
				if(officeBackupPolicy!=null && PCHelperConstant.getComponentName().equalsIgnoreCase(officeBackupPolicy.getMsAppBluKrypt())) {
					backupBatch = batch;
					updateBatchQueue(cloudId, backupBatch.getId());
					backupBatch.setUnderProcessing(true);
					logger.debug("...batch for user...."+backupBatch.getUserName());
					return backupBatch;
				}else {
					logger.debug("...policy null...."+policyName+"...."+device.getUserName());
				}
			}
		}
		return backupBatch;
	}
	
	/**
	 * Returns the policy by name from the chosen cloud, or null when none exists.
	 */
	private OfficeBackupPolicy getOfficeBackupPolicy(int cloudId,String policyName) {

        Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where("policyName").is(policyName));
        Query query = new Query(criteria);
        MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        return paracloudMongoTemplate.findOne(query, OfficeBackupPolicy.class);
    }

	@Override
	public void deleteEventHub(int cloudId, String userName, String status) {
		//find all event hub and delete
		 MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		 Criteria andCriteria = new Criteria();
	        andCriteria.andOperator(Criteria.where("actionToUserName").is(userName),Criteria.where("odStatus").is(status));
	        Query query =new Query(andCriteria);
	        mongoTemplate.findAllAndRemove(query,EventHub.class);
	        
		
	}
	
	@Override
	public void updateQueueOrScanProcessing(int cloudId, String deviceUUID) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria1 = new Criteria();
		criteria1.orOperator(Criteria.where(STATUS_FIELD).is(STATUS.SCANNING.toString()),
				Criteria.where(STATUS_FIELD).is(STATUS.QUEUED.toString()));
		
		Criteria criteria2 = new Criteria();
		criteria2.andOperator(Criteria.where(JOB_TYPE).is(BACK_UP),Criteria.where("deviceUUID").is(deviceUUID),criteria1);
		
		Query query = new Query(criteria2);
		
		Update updateObj = new Update();
        updateObj.set("underProcessing", false);
       mongoTemplate.updateMulti(query, updateObj, BackupBatch.class);
        
	}

	@Override
	public ODBBackupBatch getODBBackupBatch(int cloudId, ObjectId id, String policyName) {
		Query query = new Query(Criteria.where("id").is(id));
        return msgMongoTemplate.findOne(query, ODBBackupBatch.class,"BACKUP_BATCH_"+policyName.toUpperCase());
	}

	@Override
	public void updateFullBkpforBatch(int cloudId, String batchId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("_id").is(new ObjectId(batchId)));
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Update updateObj = new Update();
		updateObj.set("isFullBackup", true);
		mongoTemplate.updateMulti(query, updateObj, BackupBatch.class);
	}

	@Override
	public BackUpImage getBackupImageForItemIdForCP(int cloudId, String odItemId, String destCollection,
			String deviceUUID) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where("odItemId").is(odItemId),
        		Criteria.where("status").is("ADDED"));
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class,destCollection);
        BackUpImage backUpImage = null;
        if(!CollectionUtils.isEmpty(list)) {
        	
            backUpImage = list.get(0);
            
        }
        return backUpImage;
	}
	
	@Override
	  public String getDeltaLinkForPathAndUserTasks(String path,String userName,String taskListId) {
	  	logger.debug("....delta....."+path+"..."+userName);
	  	Criteria criteria = new Criteria();
	  	criteria.andOperator(Criteria.where("path").is(path),Criteria.where("userName").is(userName),Criteria.where("taskListId").is(taskListId));
	  	Query query =new Query(criteria);
	  	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
	  	DeltaPath deltaPath = mongoTemplate.findOne(query, DeltaPath.class);
	  	if(deltaPath==null) {
	  		deltaPath = msgMongoTemplate.findOne(query, DeltaPath.class);
	  		if(deltaPath!=null) {
	  			mongoTemplate.save(deltaPath);
	  			msgMongoTemplate.remove(deltaPath);
	  		}
	  	}
	  	logger.debug("....delta1....."+deltaPath);
	  	String delta = "";
	  	if(deltaPath!=null) {
	  		delta = deltaPath.getDeltaLink();
	  		logger.debug("....delta2....."+deltaPath);
	  	}
			return delta;
	  }
	  
	  @Override
	    public void updateDeltaForPathAndUserTasks(String path,String taskListId, String userName, String deltaToken) {
	      MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(1);
	  	Criteria criteria = new Criteria();
	  	criteria.andOperator(Criteria.where("path").is(path),Criteria.where("userName").is(userName),Criteria.where("taskListId").is(taskListId));
	  	Query query =new Query(criteria);
	  	DeltaPath existPath = mongoTemplate.findOne(query, DeltaPath.class);
	  	logger.debug("...deltapath .."+userName+".."+path+"..."+deltaToken);
	      if(existPath==null) {
	      	existPath = new DeltaPath();
	      	existPath.setPath(path);
	      	existPath.setUserName(userName);
	      	existPath.setDeltaLink(deltaToken);
	      	existPath.setTaskListId(taskListId);
	          mongoTemplate.save(existPath);
	      }else {
	          Update update = new Update();
	          update.set("deltaLink", deltaToken);
	          UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, DeltaPath.class);
	          logger.debug(updateFirst.getModifiedCount()+"...updated successfully.... "+path+"..."+userName);
	      }
	  }
	  
	  @Override
	  public BackupBatch getQueueBatchForFailedMailBox(int cloudId, String deviceUUID) {
	  	MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		criteria = new Criteria();
		criteria.andOperator(Criteria.where(JOB_TYPE).is(BACK_UP),
				Criteria.where(STATUS_FIELD).is(STATUS.QUEUED.toString()),
				Criteria.where("deviceUUID").is(deviceUUID));
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC, BATCH_START_TIME_STAMP));
		query.limit(1);
		List<BackupBatch> list = mongoTemplate.find(query, BackupBatch.class);
		BackupBatch backupBatch = null;
		if(!CollectionUtils.isEmpty(list)) {
			backupBatch = list.get(0);
		}
		return backupBatch;
	  }

	@Override
	public boolean isLastVersionDeletedForItemId(int cloudId, String itemId, String deviceUUID,String deviceDestCollection) {
		boolean lastRevicisonIsDeleted=false;
		Criteria criteria = new Criteria();
        criteria.andOperator(Criteria.where(DEVICE_UUID).is(deviceUUID), Criteria.where("odItemId").is(itemId));
        Query query = new Query(criteria);
        MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
        List<BackUpImage> list = mongoTemplate.find(query, BackUpImage.class,deviceDestCollection);
        if(!CollectionUtils.isEmpty(list)) {
        	logger.debug(list.get(0).getStatus()+"....size list...."+list.size());
        	// Collapsing to one row per server time before sorting means two rows stamped with the
        	// same time count once, and the first in query order is the one kept.
        	list = getFilteredBackupImageListForVersions(list);
        	logger.debug(list.get(0).getStatus()+"....size list after...."+list.size());
        	if(list.get(0).getStatus().equals("DELETED")) {
        		return true;
        	}
        }
		return lastRevicisonIsDeleted;
	}
	
	/**
	 * Keeps one version per lastServerModifiedTime and returns them newest first.
	 */
	private List<BackUpImage> getFilteredBackupImageListForVersions(List<BackUpImage> backUpImages) {
		logger.debug("Inside grouping backup images For versions");
		
		List<BackUpImage> iterateList = new ArrayList<>();
		backUpImages
		.stream()
		.collect(Collectors.toList())
		.stream()
		.collect(Collectors.groupingBy(BackUpImage::getLastServerModifiedTime))
		.entrySet()
		.stream()
		.forEach(p -> iterateList.add(p.getValue().stream()
		.findFirst().get()));
		
		List<BackUpImage> filteredBackUpImages = iterateList.stream()
				.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).collect(Collectors.toList());
		return filteredBackUpImages;


	}
	@Override
	public ODBBackupBatch deleteAndCreateBatch(String deviceUUID, String policyName,ODBBackupBatch odbBackupBatch) {
		//delete old one and create a new batch
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("deviceUUID").is(deviceUUID));
		Query query = new Query(criteria);
		String batchTable = "BACKUP_BATCH_" + policyName.toUpperCase();
		// Every existing batch of the device is removed first, so the device is left with exactly
		// the one batch saved next.
		msgMongoTemplate.findAllAndRemove(query, ODBBackupBatch.class, batchTable);
		msgMongoTemplate.save(odbBackupBatch,batchTable);
		// Reading back returns the stored form of the batch, including the id assigned by the
		// save.
		List<ODBBackupBatch> list1 = msgMongoTemplate.find(query, ODBBackupBatch.class,	batchTable);
		logger.debug(".....existing batch...." + deviceUUID+"....");
		list1.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list1)) {
			odbBackupBatch = list1.get(0);
			logger.debug("***listval...**"+list1.size());
		}
		return odbBackupBatch;
		
	}

	
}
