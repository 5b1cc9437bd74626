package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBRef;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.pg.helper.constant.PCHelperConstant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.FileRevision;

/**
 * Stand-in for the paracloud server, the main cloud's REST service that the
 * gateway asks for backup and sync file metadata and sends its size trends to.
 * A JDK HTTP server answering from and into one cloud database of the MongoDB
 * stand-in:
 * <ul>
 * <li>GET /paracloud/cloud/{cloud}/get/backupfile/ (headers userName,
 * backup-file-id): the BACKUP record with that id;</li>
 * <li>GET /paracloud/cloud/{cloud}/get/syncfile/ (headers userName,
 * sync-revision-id): the FileRevision record with that id;</li>
 * <li>PUT /paracloud/cloud/{cloud}/save/pginfo/ (header tableName, JSON body):
 * stores the body in the collection that tableName names.</li>
 * </ul>
 * A record found is answered as JSON with its fields, its id as backupId, its
 * devicePath as filePath and its md5Checksum as md5; an unknown id gets {}.
 */
public class ParacloudStandIn {

	private static final Pattern PATH = Pattern
			.compile("/paracloud/cloud/[^/]+/(get/backupfile|get/syncfile|save/pginfo)/?");

	private final HttpServer server;

	private final MongoClient mongoClient;

	private final MongoDatabase database;

	private final ObjectMapper objectMapper = new ObjectMapper();

	private ParacloudStandIn(HttpServer server, String mongoUri, String databaseName) {
		this.server = server;
		this.mongoClient = MongoClients.create(mongoUri);
		this.database = mongoClient.getDatabase(databaseName);
	}

	/** Starts it on 127.0.0.1 and the port given (0 for a free one). */
	public static ParacloudStandIn start(int port, String mongoUri, String databaseName) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		ParacloudStandIn standIn = new ParacloudStandIn(server, mongoUri, databaseName);
		server.createContext("/paracloud/cloud/", standIn::handle);
		server.start();
		return standIn;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		mongoClient.close();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
			String method = exchange.getRequestMethod();
			if (!matcher.matches()) {
				exchange.sendResponseHeaders(404, -1);
			} else if (matcher.group(1).equals("save/pginfo") && method.equals("PUT")) {
				String tableName = exchange.getRequestHeaders().getFirst("tableName");
				database.getCollection(tableName).insertOne(Document.parse(body(exchange.getRequestBody())));
				exchange.sendResponseHeaders(200, -1);
			} else if (matcher.group(1).equals("get/backupfile") && method.equals("GET")) {
				answer(exchange, record(collection(BackUpImage.class), exchange, "backup-file-id"));
			} else if (matcher.group(1).equals("get/syncfile") && method.equals("GET")) {
				answer(exchange, record(collection(FileRevision.class), exchange, "sync-revision-id"));
			} else {
				exchange.sendResponseHeaders(405, -1);
			}
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private static String collection(Class<?> domainClass) {
		return domainClass.getAnnotation(org.springframework.data.mongodb.core.mapping.Document.class).collection();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> record(String collectionName, HttpExchange exchange, String idHeader) {
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		String id = exchange.getRequestHeaders().getFirst(idHeader);
		if (id == null) {
			return answer;
		}
		Document record = database.getCollection(collectionName)
				.find(new Document("_id", ObjectId.isValid(id) ? new ObjectId(id) : id)).first();
		if (record != null) {
			answer.putAll((Map<String, Object>) plain(record));
			answer.put("backupId", answer.remove("_id"));
			answer.putIfAbsent("filePath", answer.get("devicePath"));
			answer.putIfAbsent("md5", answer.get("md5Checksum"));
		}
		return answer;
	}

	@SuppressWarnings("unchecked")
	private static Object plain(Object value) {
		Object plain = value;
		if (value instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			((Map<String, Object>) value).forEach((key, entry) -> map.put(key, plain(entry)));
			plain = map;
		} else if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			((List<Object>) value).forEach(entry -> list.add(plain(entry)));
			plain = list;
		} else if (value instanceof ObjectId) {
			plain = ((ObjectId) value).toHexString();
		} else if (value instanceof Date) {
			plain = ((Date) value).getTime();
		} else if (value instanceof DBRef) {
			plain = plain(((DBRef) value).getId());
		}
		return plain;
	}

	private void answer(HttpExchange exchange, Map<String, Object> answer) throws IOException {
		byte[] json = objectMapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, json.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(json);
		}
	}

	private static String body(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Binds on the port of the settings' paracloudUrl and answers from cloud 1's
	 * database (the cloud the gateway's DAOs use) on the settings' mongoUri.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = URI.create(PCHelperConstant.getPropertyFileValueForParacloudUrl()).getPort();
		ParacloudStandIn standIn = start(port, PCHelperConstant.getMongoUri(),
				PCHelperConstant.getParacloudDatabaseName() + 1);
		System.out.println("Paracloud stand-in listening on port " + standIn.getPort());
		Thread.currentThread().join();
	}

}
