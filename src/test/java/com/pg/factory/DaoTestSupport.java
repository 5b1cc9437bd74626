package com.pg.factory;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts the MongoDB stand-in (mongo-java-server, in memory) once on a free
 * port, hands the DAOs a BlukryptMongoFactoryUtils on it as the example does,
 * and empties every database before each test.
 */
public abstract class DaoTestSupport {

	protected static final int CLOUD_ID = 1;

	protected static final String CLOUD_NAME = "testcloud";

	protected static final String MONGO_URI;

	protected static final BlukryptMongoFactoryUtils BLUKRYPT_MONGO_FACTORY_UTILS;

	private static final MongoClient MONGO_CLIENT;

	static {
		MongoServer server = new MongoServer(new MemoryBackend());
		// bind() with no address takes a free port, so the URI exists only after this call and
		// everything built below must follow it.
		InetSocketAddress address = server.bind();
		MONGO_URI = "mongodb://127.0.0.1:" + address.getPort();
		BLUKRYPT_MONGO_FACTORY_UTILS = new BlukryptMongoFactoryUtils(MONGO_URI);
		// A separate client on the same server, used for dropping databases and for extra
		// templates.
		MONGO_CLIENT = MongoClients.create(MONGO_URI);
	}

	@Before
	public void dropDatabases() {
		for (String databaseName : MONGO_CLIENT.listDatabaseNames()) {
			MONGO_CLIENT.getDatabase(databaseName).drop();
		}
	}

	/** The tenant template that the DAOs use, for setting up and checking data. */
	protected static MongoTemplate paracloud() {
		return BLUKRYPT_MONGO_FACTORY_UTILS.getParacloudMongoTemplate(CLOUD_ID);
	}

	/** A template on another database, as the caller hands in through the DAOs' setters. */
	protected static MongoTemplate template(String databaseName) {
		return new MongoTemplate(MONGO_CLIENT, databaseName);
	}

}
