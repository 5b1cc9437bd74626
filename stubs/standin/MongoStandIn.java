package standin;

import com.mongodb.ConnectionString;
import com.pg.helper.constant.PCHelperConstant;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for MongoDB: mongo-java-server with its in-memory backend, bound on
 * the host and port that the settings' mongoUri names. No authentication, no
 * replica sets; the data is lost when it stops.
 */
public class MongoStandIn {

	public static void main(String[] args) throws InterruptedException {
		ConnectionString connectionString = new ConnectionString(PCHelperConstant.getMongoUri());
		String[] hostAndPort = connectionString.getHosts().get(0).split(":");
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(hostAndPort[0], hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : 27017);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
		Thread.currentThread().join();
	}

}
