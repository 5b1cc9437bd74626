package com.pg.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.mongodb.client.MongoClient;
import com.pg.helper.constant.PCHelperConstant;

/**
 * Hands out the per-cloud (tenant) MongoTemplate. The MongoClient is taken
 * from a commons-pool2 pool built on {@link MongoClientFactory}; one template
 * is created per cloud id, on the database named by the settings plus the id,
 * and kept.
 */
public class BlukryptMongoFactoryUtils {

	private static Logger logger = LogManager.getLogger(BlukryptMongoFactoryUtils.class);

	private final GenericObjectPool<MongoClient> mongoClientPool;

	private final Map<Integer, MongoTemplate> paracloudMongoTemplates = new ConcurrentHashMap<Integer, MongoTemplate>();

	private MongoClient mongoClient;

	public BlukryptMongoFactoryUtils(String mongoUri) {
		mongoClientPool = new GenericObjectPool<MongoClient>(MongoClientFactory.create(mongoUri));
	}

	public MongoTemplate getParacloudMongoTemplate(int cloudId) {
		return paracloudMongoTemplates.computeIfAbsent(cloudId, id -> {
			String databaseName = PCHelperConstant.getParacloudDatabaseName() + id;
			logger.debug("creating mongo template for database " + databaseName);
			return new MongoTemplate(getMongoClient(), databaseName);
		});
	}

	private synchronized MongoClient getMongoClient() {
		if (mongoClient == null) {
			try {
				mongoClient = mongoClientPool.borrowObject();
			} catch (Exception e) {
				throw new IllegalStateException("could not get a mongo client", e);
			}
		}
		return mongoClient;
	}

}
