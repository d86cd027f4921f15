// Stand-in for the MongoDB server, not a real one: mongo-java-server (in memory) on localhost:27017,
// database "parablu", filled from seed/<collection>.json (a JSON array of documents) beside this file.
// Run: java -cp <dependency classpath> stubs/mongo/MongoStub.java [seedDir] [port]
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.io.File;
import java.nio.file.Files;
import org.bson.Document;

public class MongoStub {

	public static void main(String[] args) throws Exception {
		File seedDir = new File(args.length > 0 ? args[0] : "stubs/mongo/seed");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", port);
		try (MongoClient client = MongoClients.create("mongodb://localhost:" + port)) {
			MongoDatabase db = client.getDatabase("parablu");
			for (File seed : seedDir.listFiles((dir, name) -> name.endsWith(".json"))) {
				String json = new String(Files.readAllBytes(seed.toPath()), "UTF-8");
				String collection = seed.getName().replace(".json", "");
				db.getCollection(collection).insertMany(Document.parse("{\"d\": " + json + "}").getList("d", Document.class));
				System.out.println("seeded " + collection);
			}
		}
		System.out.println("MongoDB stand-in on localhost:" + port);
		Thread.currentThread().join();
	}
}
