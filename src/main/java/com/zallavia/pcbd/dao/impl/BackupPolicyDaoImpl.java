/*
 * Stores and queries backup policies, office backup policies and a per-cloud OPWS record in
 * MongoDB. Each method first gets a MongoTemplate for the given cloudId from the injected factory
 * utility, so the setter must run before any DAO call. BackupPolicy and OfficeBackupPolicy use
 * their mapped collections, while OPWS uses a collection named from cloudName. Lookups return null
 * or an empty list when nothing matches.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.BackupPolicyDao;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.OPWS;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.pg.factory.BlukryptMongoFactoryUtils;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

public class BackupPolicyDaoImpl implements BackupPolicyDao {
	
	/**
	 * Source of the per-cloud MongoTemplate; it stays null until setBlukryptMongoFactoryUtils is
	 * called, and every DAO method dereferences it.
	 */
	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;
	
	
	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	@Override
	public void saveBackupPolicy(int cloudId, String cloudName, BackupPolicy backupPolicy) {
	
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// save inserts the policy when it has no id and replaces the stored document with the same
		// id otherwise.
		mongoTemplate.save(backupPolicy);
	}

	@Override
	public BackupPolicy getBackupPolicy(int cloudId, String cloudName,
			String policyName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// findOne returns the first document whose policyName matches, or null; if several share a
		// name, the query does not fix which one comes back.
		return mongoTemplate.findOne(new Query(criteria), BackupPolicy.class);
	}

	@Override
	public List<BackupPolicy> getAllBackupPolicies(int cloudId,
			String cloudName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findAll(BackupPolicy.class);
	}
	
	@Override
	public Boolean getBackupPolicy(int cloudId, String cloudName,
			String policyName, long lastModifiedTime) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("policyName").is(policyName),
				Criteria.where("lastModifiedTimestamp").is(lastModifiedTime));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// True only when a policy matches both the name and the exact lastModifiedTimestamp, so a
		// policy whose timestamp has changed since the caller read it yields false.
		BackupPolicy backupPolicy = mongoTemplate.findOne(new Query(criteria),
				BackupPolicy.class);
		if (backupPolicy != null)
			return true;
		else
			return false;
	}

	@Override
	public List<BackupPolicy> getBackupPolicyForFilterName(int cloudId,
			String cloudName, ObjectId id) {
		Criteria criteria = new Criteria();
		// The $id path matches the referenced id inside a DBRef stored in inclusionFilter,
		// returning every policy that points at the given filter.
		criteria.andOperator(Criteria.where("inclusionFilter.$id").is(id));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackupPolicy> policyList = mongoTemplate.find(new Query(criteria),
				BackupPolicy.class);
		return policyList;
	}

	@Override
	public void saveOPWS(int cloudId, String cloudName, OPWS opws) {
		// The collection name is built per cloud and upper-cased, e.g. cloudName "east" gives
		// "OPWS_EAST".
		String tableName = "opws_" + cloudName;
		tableName = tableName.toUpperCase();
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		if (!mongoTemplate.collectionExists(tableName)) {
			mongoTemplate.createCollection(tableName);
		}
		List<OPWS> list = mongoTemplate.findAll(OPWS.class, tableName);
		// When the collection already holds any document, only threadSize is copied over; the
		// empty query lets updateFirst change whichever document it reaches first, so the other
		// fields of opws are not stored and no second document is added.
		if (!CollectionUtils.isEmpty(list)) {
			Query query = new Query();
			Update update = new Update();
			update.set("threadSize", opws.getThreadSize());
			mongoTemplate.updateFirst(query, update, OPWS.class, tableName);
		} else
			mongoTemplate.insert(opws, tableName);
	}

	@Override
	public List<BackupPolicy> getAllLegalHoldBackupPolicies(int cloudId,
			String cloudName) {
		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("legalHoldEnabled").is(true));
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		List<BackupPolicy> policyList = mongoTemplate.find(new Query(criteria),
				BackupPolicy.class);
		return policyList;
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicy(int cloudId,
			String policyName,String policyType) {
		Criteria policyTypeCriteria=new Criteria();
		// policyType is compared case-insensitively with each TYPE constant's string form and
		// mapped to the fixed value stored in policyType; an unrecognised or null type leaves an
		// empty Criteria, so only the name constrains the query.
		if(OfficeBackupPolicy.TYPE.ODB.toString().equalsIgnoreCase(policyType)){
			policyTypeCriteria=Criteria.where("policyType").is("ODB");
		}else if(OfficeBackupPolicy.TYPE.EXCHANGE.toString().equalsIgnoreCase(policyType)){
			policyTypeCriteria=Criteria.where("policyType").is("Exchange");
		}else if(OfficeBackupPolicy.TYPE.SHAREPOINT.toString().equalsIgnoreCase(policyType)){
			policyTypeCriteria=Criteria.where("policyType").is("Sharepoint");
		}
		Criteria nameCriteria = new Criteria();
		nameCriteria.andOperator(Criteria.where("policyName").is(policyName),policyTypeCriteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(new Query(nameCriteria), OfficeBackupPolicy.class);
	}
	
	
}
