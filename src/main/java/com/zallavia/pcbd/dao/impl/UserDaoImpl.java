/*
 * Provides MongoDB reads and writes for user records and for the policy documents tied to them.
 * Every operation first gets a MongoTemplate for the given cloud or tenant id from the injected
 * factory, so that factory must be set before any data method runs. Many list queries skip
 * soft-deleted users by accepting documents whose deleted field is false or absent, while several
 * lookups ignore that field. Office backup lookups find the user or site carrying the product
 * flag, then resolve its stored policy name to an OfficeBackupPolicy through a private helper.
 * Site records go to a SITE_DISCOVERY collection in some methods, while other site queries search
 * the default User collection.
 */
package com.zallavia.pcbd.dao.impl;

import com.mongodb.ReadPreference;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

public class UserDaoImpl implements UserDao{

	Logger logger = LogManager.getLogger(UserDaoImpl.class);

	/**
	 * Document field names shared by the query builders below; a change here changes every query
	 * that uses the constant.
	 */
	private static final String ACTIVE = "active";
	private static final String DELETED = "deleted";
	private static final String EMAILID = "emailId";
	private static final String USER_NAME = "userName";
	/**
	 * Supplies the per-cloud MongoTemplate; every data method dereferences it, so a call made
	 * before the setter has run throws NullPointerException.
	 */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;


	/**
	 * Writes at trace level, so these messages appear only when trace logging is enabled for this
	 * logger.
	 */
	private void logMessage(String logMessage) {
		logger.trace(logMessage);
	}


	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}


	public void setBlukryptMongoFactoryUtils(
			BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	@Override
	public List<User> getAllUsers(int cloudId, String cloudName) {
		Criteria criteria = new Criteria();
		
		// Documents without a deleted field count as not deleted, so older records that were never
		// flagged still match.
		criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}

	@Override
	public List<User> getAllActiveUsers(int cloudId){
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ACTIVE).is(true));
		Query query= new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);

	}
	

	
	@Override
	public List<User> getAllUsers(int cloudId, String cloudName, int skipValue) {
		Criteria criteria = new Criteria();
		
		criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false));
		Query query = new Query(criteria);
		// -99 means no paging
		if(skipValue != -99){
			query.limit(PCHelperConstant.getReportDisplayRecords());
		}
		// skipValue is a page index. If getReportDisplayRecords() returned 20, skipValue 3 skips
		// 60 users and returns at most 20. Page 0 needs no skip.
		if((skipValue != 0) && (skipValue != -99)){
			query.skip((skipValue)*PCHelperConstant.getReportDisplayRecords());
		}
		// Sorting by userName keeps page boundaries consistent between successive paged calls.
		query.with(new Sort(Sort.Direction.ASC, "userName"));
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		
		return paracloudMongoTemplate.find(query, User.class);
		
	}

	@Override
	public User getUserInfo(int cloudId, String cloudName, String userId) {
		Query query = new Query(Criteria.where("userId").is(userId));
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query, User.class);
	}

	@Override
	public User updateUser(int cloudId, String cloudName, User user) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.save(user);
		return user;
	}

	@Override
	public void deleteUser(int cloudId, String cloudName,User user) {
		
		
		// Removes the single document matching this entity's id; this is a hard delete, not a
		// soft-delete flag.
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).remove(user);
	}

	@Override
	public void deleteUsers(int cloudId, String cloudName,List<String> userIdList) {
		
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userId").in(userIdList));
		
		Query query = new Query(criteria);
		
		
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).remove(query,User.class);
	}

	@Override
	public List<User> getAllUsers(int cloudId, String cloudName,List<String> userIdlist) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userId").in(userIdlist), 
				criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false)));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}
	
	@Override
	public User getUserInfoByName(int cloudId, String cloudName,String userName) {
		logMessage("******Before, Inside getUserInfoByName***** ");
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).is(userName), 
				criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false)));
		Query query = new Query(criteria);
		
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logMessage("*****After, Inside getUserInfoByName****** ");
		// When this finds a user, the query is left unchanged, and the return statement runs the
		// same exact-match query a second time.
		User userObj = paracloudMongoTemplate.findOne(query, User.class);
		// fall back to the lower-case user name
		if(userObj == null){
			 criteria = new Criteria();
			criteria.andOperator(Criteria.where("userNameLowerCase").is(userName.toLowerCase()), 
					criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false)));
			query = new Query(criteria);
		}
		// Runs whichever query is current: the exact-match one if it found a user, otherwise the
		// lower-case one. Returns null when both miss.
		return paracloudMongoTemplate.findOne(query, User.class);
	}

	@Override
	public long countOfPresentUsers(int cloudId, String cloudName) {
		Query query = new Query();
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).count(query, User.class);
	}

	@Override
	public long countOfPresentUsers(int cloudId, String cloudName,boolean active){
		Criteria criteria = Criteria.where(ACTIVE).is(active);
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).count(query, User.class);
		
	}
	
	@Override
	public long countOfPresentSyncUsers(int cloudId, String cloudName,boolean active){
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ACTIVE).is(active), Criteria.where("syncEnabled").is(active));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).count(query, User.class);
	}
	
	@Override
	public long countOfPresentBackupUsers(int cloudId, String cloudName,boolean active) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ACTIVE).is(active), Criteria.where("backupEnabled").is(active));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).count(query, User.class);
	}
	
	@Override
	public List<User> getAllAdmins(int cloudId, String cloudName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("admin").is(true), 
				criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false)));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}

	@Override
	public List<User> getAllShareEnabledActiveUsers(int tenantId, String cloudName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ACTIVE).is(true), Criteria.where("shareEnabled").is(true));
		
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(tenantId).find(query, User.class);
	}

	@Override
	public void saveFailedLogin(int cloudId, String cloudName, FailedLogin failedLogin) {
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).save(failedLogin);
	}

	@Override
	public User saveUser(int cloudId, String cloudName, User user) {
		user.setLastModifiedTimestamp("" + Long.toString(System.currentTimeMillis()));
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).save(user);
		return user;
	}

	@Override
	public List<User> searchUsers(int tenantId,List<String> list) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(tenantId);
		List<User> userList = new ArrayList<User>();
		for (String userName : list) {
			userName = userName.trim();
		    Criteria criteria = new Criteria();
		    // Pattern.quote makes regex characters in the input literal. Example: "jo.s" matches
		    // "Jo.Smith" but not "joXsmith". A user that matches several inputs is added once per
		    // match, and a null element throws at trim.
		    criteria.andOperator(Criteria.where(USER_NAME).regex(Pattern.compile("^" + Pattern.quote(userName), Pattern.CASE_INSENSITIVE)),
							    	criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false)));
		    List<User> userDbList = mongoTemplate.find(Query.query(criteria), User.class);
		    // Guards against a null result before copying the matches into the combined list.
		    if (userDbList != null) {
		    	for (User userObj : userDbList) {
			    	userList.add(userObj);
			    }
		    }
		}
		return userList;
	}

	@Override
	public List<User> getUsersNotConnectedToDevice(int tenantId, List<ObjectId> existingUserIDList) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userId").nin(existingUserIDList));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(tenantId).find(query, User.class);
	}

	@Override
	public void updateUserPolicy(int cloudId, String policyName, ObjectId userId) {
		Criteria criteria = Criteria.where("userId").is(userId);
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("policyName", policyName);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.updateFirst(query, update, User.class);
	}

	@Override
	public List<User> getUsersNotConnectedToDevice(int tenantId,
			List<ObjectId> existingUserIDList, int skipValue) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userId").nin(existingUserIDList));
		Query query = new Query(criteria);
		if(skipValue != -99){
			query.limit(PCHelperConstant.getReportDisplayRecords());
		}
		if((skipValue != 0) && (skipValue != -99)){
			query.skip((skipValue)*PCHelperConstant.getReportDisplayRecords());
		}
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(tenantId).find(query, User.class);
	}

	@Override
	public List<User> getAllDeletedUsersById(int cloudId, String cloudName, List<ObjectId> userIds) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userId").in(userIds));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}

	@Override
	public List<User> getAllUsers(int cloudId, List<ObjectId> userIds) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userId").in(userIds));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}

	@Override
	public boolean checkIfEmailAlreadyExists(int tenantId, String emailId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(EMAILID).is(emailId));
		Query query= new Query(criteria);
		List<User> list=blukryptMongoFactoryUtils.getParacloudMongoTemplate(tenantId).find(query, User.class);
		if(!CollectionUtils.isEmpty(list)) {
			return true;
		}else {
			return false;
		}	 
	}

	@Override
	public List<User> getAllUsersForNames(int cloudId, List<String> usersNames) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").in(usersNames));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}
	
	@Override
	public User getUserByName(int cloudId,String userName){
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("userName").is(userName));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		
		return paracloudMongoTemplate.findOne(query, User.class);
	}
	
	@Override
	public User getAdminUserWithServerBackupEnabled(int cloudId) {
		logger.debug("User getAdminUserWithServerBackupEnabled(int cloudId) > BEGIN");
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		
		// The chained and() calls build one criteria document holding all three field conditions,
		// which is then wrapped in a single $and.
		criteria.andOperator(Criteria.where(ACTIVE).is(true)
								.and("admin").is(true)
								.and("serverBackupEnabled").is(true)
		 );
		Query query = new Query(criteria);
		
		User user = paracloudMongoTemplate.findOne(query, User.class);
		logger.debug("User getAdminUserWithServerBackupEnabled(int cloudId) > BEFORE RETURN > USER OBJ > "+user);
		return user;

	}	
	
	
	@Override
	public List<User> searchUsersByEmail(int cloudId, List<String> list) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<User> userList = new ArrayList<User>();
		for (String email : list) {
			email = email.trim();
		    Criteria criteria = new Criteria();
		    criteria.andOperator(Criteria.where("emailId").regex(Pattern.compile("^" + Pattern.quote(email), Pattern.CASE_INSENSITIVE)),
							    	criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false)));
		    List<User> userDbList = mongoTemplate.find(Query.query(criteria), User.class);
		    if (userDbList != null) {
		    	for (User userObj : userDbList) {
			    	userList.add(userObj);
			    }
		    }
		}
		return userList;
	}
	
	@Override
	public User getUserDetailsForEmail(int tenantId, String email) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(EMAILID).is(email));
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(tenantId).findOne(query, User.class);
	}
	
	@Override
	public void updateUserStoragePath(int cloudId, String userName,String path,boolean isSync){
		Criteria criteria = Criteria.where("userName").is(userName);
		Query query = new Query(criteria);
		Update update = new Update();
		if(isSync){
			update.set("cloudSyncStoragePath", path);	
		}else{
			update.set("cloudBkpStoragePath", path);
		}
		
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.updateFirst(query, update, User.class);
	}


	@Override
	public List<User> getAllUser(int cloudId) {
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findAll(User.class);
	}
	
	
	@Override
	public String getSyncPolicyNameByUserName(int cloudId,String userName){
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).is(userName));
		Query query = new Query(criteria);
		User user = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findOne(query,User.class);
		if(user != null) {
			return user.getSyncPolicyName();
		}
		return "";
  	}
	
	
	@Override
	public List<User> getAllUsersForPolicy(int cloudId, String policyName) {
		logMessage("******Before, Inside getAllUsersForPolicy***** ");
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName), 
				criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false)));
		Query query = new Query(criteria);
		
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		logMessage("*****After, Inside getAllUsersForPolicy****** ");
		return paracloudMongoTemplate.find(query, User.class);
	}
	
	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName,String productType) {
		Criteria policyTypeCriteria = new Criteria();
		logger.debug("...sssapolicyType...."+policyName+".."+productType);
		if(OfficeBackupPolicy.TYPE.ODB.toString().equalsIgnoreCase(productType)){
			policyTypeCriteria.andOperator(Criteria.where("oneDrivePolicyName").is(policyName),Criteria.where("onedriveBkpEnabled").is(true),Criteria.where(ACTIVE).is(true));
			logger.debug("...sssapolicyType..oneDrivePolicyName.."+policyName+".."+productType);
		}else if(OfficeBackupPolicy.TYPE.EXCHANGE.toString().equalsIgnoreCase(productType)){
			policyTypeCriteria.andOperator(Criteria.where("exchangePolicyName").is(policyName),Criteria.where("exchangeBkpEnabled").is(true),Criteria.where(ACTIVE).is(true));
		}
		else if(OfficeBackupPolicy.TYPE.SHAREPOINT.toString().equalsIgnoreCase(productType)){
			policyTypeCriteria.andOperator(Criteria.where("spPolicyName").is(policyName),Criteria.where("site").is(true),Criteria.where(ACTIVE).is(true));
		}
		
		// Any other product type leaves policyTypeCriteria without conditions, so no product
		// filter is applied.
		Criteria criteria = new Criteria();
		criteria.andOperator(policyTypeCriteria);
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// secondaryPreferred lets this read go to a secondary replica member when one is
		// available, so results may lag recent writes. The setting is made on the template
		// instance returned for this cloud.
		paracloudMongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		return paracloudMongoTemplate.find(query, User.class);
	}
	
	/**
	 * Maps the product type onto the spelling stored in policyType ("ODB", "Exchange",
	 * "Sharepoint"); unrecognized types are used unchanged. Returns the first policy matching both
	 * name and type, or null.
	 */
	private OfficeBackupPolicy getOdbPolicyByName(int cloudId, String policyName,String policyType) {
		
		// map the product type to the stored policy type
		if(OfficeBackupPolicy.TYPE.ODB.toString().equalsIgnoreCase(policyType)){
			policyType = "ODB";
		}else if(OfficeBackupPolicy.TYPE.EXCHANGE.toString().equalsIgnoreCase(policyType)){
			policyType = "Exchange";
		}else if(OfficeBackupPolicy.TYPE.SHAREPOINT.toString().equalsIgnoreCase(policyType)){
			policyType = "Sharepoint";
		}
		
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName), 
				Criteria.where("policyType").is(policyType));
		Query query = new Query(criteria);
		
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		
		return paracloudMongoTemplate.findOne(query, OfficeBackupPolicy.class);
	}
	
	@Override
	public BackupPolicy getBackupPolicyByPolicyName(int cloudId, String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		
		return mongoTemplate.findOne(new Query(criteria), BackupPolicy.class);
	}

	@Override
	public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(new Query(criteria), SyncPolicy.class);
	}

	@Override
	public void updateFailedMailBox(int cloudId, String userName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(USER_NAME).is(userName));
		Query query = new Query(criteria);
		Update update = new Update();
		update.set("failedMailBox",true);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.updateFirst(query, update, User.class);
		
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName,String policyType) {
		OfficeBackupPolicy oneDriveBackupPolicy = null ;
		
		Criteria policyTypeCriteria = new Criteria();
		if(OfficeBackupPolicy.TYPE.ODB.toString().equalsIgnoreCase(policyType)) {
			policyTypeCriteria = Criteria.where("onedriveBkpEnabled").is(true);
		}else if(OfficeBackupPolicy.TYPE.EXCHANGE.toString().equalsIgnoreCase(policyType)) {
			policyTypeCriteria = Criteria.where("exchangeBkpEnabled").is(true);
		}
		else if(OfficeBackupPolicy.TYPE.SHAREPOINT.toString().equalsIgnoreCase(policyType)) {
			policyTypeCriteria = Criteria.where("site").is(true);
		}
		
		Criteria criteria = new Criteria();
		// For an unrecognized policyType, policyTypeCriteria has no conditions, so only userName
		// and active filter the users.
		criteria.andOperator(Criteria.where(USER_NAME).is(userName),Criteria.where(ACTIVE).is(true),policyTypeCriteria);
		Query query = new Query(criteria);		
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());

		List<User> userList = paracloudMongoTemplate.find(query, User.class);
		
		if (!CollectionUtils.isEmpty(userList)) {
			// When several users share the name, only the first returned document is used.
			User user = userList.get(0);
			if (user != null) {
				// Stays "" for an unrecognized type, so the helper then searches for a policy with
				// an empty name.
				String policyName = "";
				if(OfficeBackupPolicy.TYPE.ODB.toString().equalsIgnoreCase(policyType)){
					policyName = user.getOneDrivePolicyName();
				}else if(OfficeBackupPolicy.TYPE.EXCHANGE.toString().equalsIgnoreCase(policyType)){
					policyName = user.getExchangePolicyName();
				}else if(OfficeBackupPolicy.TYPE.SHAREPOINT.toString().equalsIgnoreCase(policyType)){
					policyName = user.getSpPolicyName();
				}
				oneDriveBackupPolicy = getOdbPolicyByName(cloudId,policyName,policyType);
			}else {
				logger.debug("..........user not found1....."+userName);
			}
		}else {
			logger.debug("..........user not found....."+userName);
		}
		return oneDriveBackupPolicy;
	}
	
	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForPolicyName(int cloudId, String policyName,String policyType) {
		OfficeBackupPolicy oneDriveBackupPolicy = null ;
		logger.debug(policyName+"...getOfficeBackupPolicyForPolicyName...."+policyType);
		oneDriveBackupPolicy = getOdbPolicyByName(cloudId,policyName,policyType);
		return oneDriveBackupPolicy;
	}
	
	@Override
	public List<User> getAllSitesForOfficeBackupPolicy(int cloudId, String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("active").is(true),Criteria.where("site").is(true),Criteria.where("spPolicyName").is(policyName));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		return paracloudMongoTemplate.find(query, User.class);
	}
	
	
	@Override
	public User getUserSite(int cloudId, String siteName) {
		User user = null ;
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("site").is(true), Criteria.where(USER_NAME).is(siteName));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		
		List<User> list= paracloudMongoTemplate.find(query, User.class,"SITE_DISCOVERY");
		if (!CollectionUtils.isEmpty(list)) {
			user = list.get(0);
		}
		return user ;
	}

	@Override
	public List<User> getAllBlockedUsers(int cloudId) {
		Criteria criteria = Criteria.where(ACTIVE).is(false);
		Query query = new Query(criteria);
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).find(query, User.class);
	}
	
	@Override
	public List<User> getExistingSites(int cloudId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("site").is(true));				
		Query query = new Query(criteria);
		query.with(new Sort(Sort.Direction.ASC, "userName"));
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return paracloudMongoTemplate.find(query, User.class,"SITE_DISCOVERY");
		
	}
	
	
	@Override
	public void createSite(int cloudId, User site) {
		blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).save(site,"SITE_DISCOVERY");

	}
	@Override
	public SharePointProperties getSPProperties(int cloudId) {
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return paracloudMongoTemplate.findOne(new Query(), SharePointProperties.class);
	}

	@Override
	public List<User> getActiveSPSites(int cloudId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where(ACTIVE).is(true),Criteria.where("site").is(true));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		return paracloudMongoTemplate.find(query, User.class);
	}
	
	@Override
	public List<User> getAllSPSites(int cloudId) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("site").is(true));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		return paracloudMongoTemplate.find(query, User.class);
	}
	@Override
	public List<User> getAllReadOnlyAdminsForPolicyName(int cloudId, List<String> policyNames) {
		Criteria criteria = new Criteria();
		Criteria policyCriteria = new Criteria();
		policyCriteria.orOperator(Criteria.where("odbPoliciesAdmin").in(policyNames),
				Criteria.where("backupPoliciesAdmin").in(policyNames));
		criteria.andOperator(Criteria.where("readOnlyAdmin").is(true), policyCriteria,
				criteria.orOperator(Criteria.where(DELETED).is(false), Criteria.where(DELETED).exists(false)));
		Query query = new Query(criteria);
		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		paracloudMongoTemplate.setReadPreference(ReadPreference.secondaryPreferred());
		return paracloudMongoTemplate.find(query, User.class);

	}
}
