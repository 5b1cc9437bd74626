/*
 * Reads and saves retry policies, ODB id lookup entries and ODB folder-to-user mappings in the
 * Mongo database chosen by a cloud id. Each method gets the MongoTemplate for that id from the
 * factory injected through the setter, so the factory must be set first. The lookups fall back
 * instead of failing. A blank policy name selects the policy stored with an empty name. A user
 * with no lookups gets the entries that name no user. An unknown folder yields an empty user name.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.RetryPolicyDao;
import com.zallavia.pcbd.domain.OdbFolderNameTODeviceUUIDMapping;
import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;
import com.pg.factory.BlukryptMongoFactoryUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class RetryPolicyDaoImpl implements RetryPolicyDao {

	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	@Override
	public RetryPolicyTable getRetryPolicy(int cloudId, String policyName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		RetryPolicyTable retryPolicyTable = null;
		// isNotEmpty is false for both null and "", so either value takes the else branch, which
		// matches a policy whose policyName is the empty string. findOne returns null when no
		// document matches.
		if (StringUtils.isNotEmpty(policyName)) {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("policyName").is(policyName));
			retryPolicyTable = mongoTemplate.findOne(new Query(criteria), RetryPolicyTable.class);
		} else {
			Criteria criteria = new Criteria();
			criteria.andOperator(Criteria.where("policyName").is(""));
			retryPolicyTable = mongoTemplate.findOne(new Query(criteria), RetryPolicyTable.class);
		}
		return retryPolicyTable;
	}

	@Override
	public void saveRetryPolicy(int cloudId, RetryPolicyTable retryPolicyTable) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// save inserts a new policy, or replaces the whole stored document when one with the same
		// id exists.
		mongoTemplate.save(retryPolicyTable);
	}

	@Override
	public List<OdbIdLookup> getOdbIdsForLookup(int cloudId, String userName) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		Criteria criteria = new Criteria();
		criteria.andOperator(Criteria.where("lookForUserName").is(userName));
		Query query = new Query(criteria);
		List<OdbIdLookup> policyList = mongoTemplate.find(query, OdbIdLookup.class);

		// Entries tied to this user take precedence. The method falls back only when the user has
		// none.
		if (policyList != null && policyList.size() > 0) {
			return policyList;
		}

		criteria = new Criteria();
		// exists(false) matches documents that lack the lookForUserName field entirely. It does
		// not match documents where that field is stored as null or as an empty string.
		criteria.andOperator(Criteria.where("lookForUserName").exists(false));
		query = new Query(criteria);
		policyList = mongoTemplate.find(query, OdbIdLookup.class);

		if (policyList != null && policyList.size() > 0) {
			return policyList;
		}

		// When neither query finds anything, an empty list is returned rather than null.
		return new ArrayList<>();
	}

	@Override
	public String getuserNameForOdbFoldernName(int cloudId, String odbFolderName) {
		// The name stays "" when no mapping matches, so an unknown folder gives an empty string. A
		// matched mapping returns its stored user name, which may itself be null.
		String userName = "";
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Criteria criteria = new Criteria();
		// The match is on the key OdbFolderName exactly as written, with a capital O.
		criteria.andOperator(Criteria.where("OdbFolderName").is(odbFolderName));
		OdbFolderNameTODeviceUUIDMapping dbFolderNameTODeviceUUIDMapping = mongoTemplate.findOne(new Query(criteria),
				OdbFolderNameTODeviceUUIDMapping.class);
		if (dbFolderNameTODeviceUUIDMapping != null)
			userName = dbFolderNameTODeviceUUIDMapping.getUserName();
		return userName;
	}

	@Override
	public void saveOdbIdLookup(int cloudId, OdbIdLookup odbIdLookup) {
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		mongoTemplate.save(odbIdLookup);
	}

}
