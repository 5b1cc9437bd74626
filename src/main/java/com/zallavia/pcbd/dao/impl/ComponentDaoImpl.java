/*
 * Reads and updates gateway data in the per-cloud Mongo database, and every method first gets the
 * MongoTemplate for the cloud id from the injected factory. Most lookups match on the gatewayName
 * field. The reads build a Components object from a PrivacyGateway document, fetch the
 * PrivacyGatewayMapping of a gateway, which Spring caches, or fetch one MSAppSetting document. The
 * writes set a single field on the first matching PrivacyGateway. The factory must be set through
 * the setter before any call.
 */
package com.zallavia.pcbd.dao.impl;

import com.mongodb.client.result.UpdateResult;
import com.zallavia.pcbd.dao.ComponentDao;
import com.zallavia.pcbd.domain.Components;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PrivacyGatewayMapping;
import com.pg.factory.BlukryptMongoFactoryUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.StringUtils;

public class ComponentDaoImpl implements ComponentDao {

	private BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	
	private static Logger logger = LogManager.getLogger(ComponentDaoImpl.class);

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	/**
	 * Returns the components of the given gateway; left empty if the gateway isn't found
	 */
	@Override
	public Components getComponents(String gatewayName, int cloudId) {
		Criteria criteria = Criteria.where("gatewayName").is(gatewayName);
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		PrivacyGateway privacyGateway = mongoTemplate.findOne(query, PrivacyGateway.class);
		Components components = new Components();
		// StringUtils.isEmpty on an Object is true only for null or an empty string, so here it
		// acts as a null check on the lookup result.
		if (!StringUtils.isEmpty(privacyGateway)) {
			components.setComponentName(gatewayName);
			components.setComponentsProperties(privacyGateway.getComponentsProperties());
			components.setNoOfThreadsUsed(privacyGateway.getNoOfThreadsUsed());
		}
		return components;
	}

	/**
	 * Stores the used threads value on the gateway
	 */
	@Override
	public void updateComponentProperties(String gatewayName, int cloudId, long noOfThreadsUsed) {
		Criteria criteria = Criteria.where("gatewayName").is(gatewayName);
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Update update = new Update();
		update.set("noOfThreadsUsed", noOfThreadsUsed);
		// updateFirst changes at most one document, even when several share the gateway name. It
		// creates nothing when no document matches, and the matched count logged below is then
		// zero.
		UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, PrivacyGateway.class);
		logger.debug(".......updateFirst......" + updateFirst);
		logger.debug(".......updateFirst......" + updateFirst.getMatchedCount() + "........." + updateFirst.getModifiedCount());
	}
	/**
	 * With Spring's default key generation the cache key is built from both cloudId and
	 * gatewayName. A mapping changed in the database after it was first read is not seen while its
	 * entry stays cached. Caching only applies when the method is called through the Spring proxy.
	 */
	@Cacheable(value = "getPrivacyGatewayMapping")
	@Override
	public PrivacyGatewayMapping getPrivacyGatewayMapping(int cloudId, String gatewayName) {
		Criteria criteria = Criteria.where("gatewayName").is(gatewayName);
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		return mongoTemplate.findOne(query, PrivacyGatewayMapping.class);
	}

	/**
	 * Fetching MS App Setting Details
	 */
	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId){
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		// An empty Query matches every document, so this returns the first MSAppSetting document
		// the database yields, or null when the collection is empty.
		return  mongoTemplate.findOne(new Query(), MSAppSetting.class);
	}


	/**
	 * Sets the PG overload limit in the component properties of the PG
	 */

	@Override
	public void updatePGOverloadLimitInComponentProperties(String gatewayName, int cloudId, String pgOverloadLimit) {
		Criteria criteria = Criteria.where("gatewayName").is(gatewayName);
		Query query = new Query(criteria);
		MongoTemplate mongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);
		Update update = new Update();
		// The dotted path sets only pgOverloadLimit inside the embedded componentsProperties and
		// leaves its other keys untouched. The limit is stored as the string it was given.
		update.set("componentsProperties.pgOverloadLimit", pgOverloadLimit);
		UpdateResult updateFirst = mongoTemplate.updateFirst(query, update, PrivacyGateway.class);
		logger.debug(".......updateFirst......" + updateFirst);
		logger.debug(".......updateFirst......" + updateFirst.getMatchedCount() + "........." + updateFirst.getModifiedCount());
	}

}
