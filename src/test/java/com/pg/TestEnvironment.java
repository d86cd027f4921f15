/*
 * Builds the shared test setup lazily. context() starts an in-memory MongoDB, loads the seed
 * files, attaches a log capture to the MSDownloadJob logger, and then creates the Spring context.
 * msService() and mongo() read beans from that context, so calling either one triggers the whole
 * start. msData() separately launches the process from stubs/ms on port 443, once per run.
 * addUser, runJob and startJob seed users and drive the job's per-user upload step.
 */
package com.pg;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.User;
import com.pg.service.MSService;
import com.pg.timer.MSDownloadJob;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.bson.Document;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * One program context for all tests: an in-process MongoDB on a free port filled from the seed files
 * in stubs/mongo/seed, then the real Spring context.
 */
public final class TestEnvironment {

	/**
	 * Holds each formatted message logged by MSDownloadJob. It is copy-on-write because job
	 * threads append to it while test threads read it.
	 */
	static final List<String> JOB_LOG = new CopyOnWriteArrayList<>();
	private static ClassPathXmlApplicationContext context;
	private static Path msData;

	private TestEnvironment() {
	}

	/**
	 * Synchronized together with the null check, so concurrent callers build only one context.
	 * Later calls return the same instance.
	 */
	static synchronized ClassPathXmlApplicationContext context() throws Exception {
		if (context == null) {
			MongoServer server = new MongoServer(new MemoryBackend());
			// bind() with no arguments picks a free port, which then goes into the URI.
			InetSocketAddress address = server.bind();
			String uri = "mongodb://localhost:" + address.getPort() + "/parablu";
			try (MongoClient client = MongoClients.create(uri)) {
				// A file named x.json fills collection x. The file's JSON array is wrapped as
				// field d so that Document.parse can read it, and the whole list is inserted in
				// one call.
				for (File seed : new File("stubs/mongo/seed").listFiles()) {
					String json = new String(Files.readAllBytes(seed.toPath()), "UTF-8");
					client.getDatabase("parablu").getCollection(seed.getName().replace(".json", ""))
							.insertMany(Document.parse("{\"d\": " + json + "}").getList("d", Document.class));
				}
			}
			// The appender is attached before the context is created, so messages from the job's
			// first run are captured too.
			AbstractAppender capture = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
				@Override
				public void append(LogEvent event) {
					JOB_LOG.add(event.getMessage().getFormattedMessage());
				}
			};
			capture.start();
			((Logger) LogManager.getLogger("com.pg.timer.MSDownloadJob")).addAppender(capture);
			// Publishes the in-memory server's URI as the mongoUri system property before the
			// context starts.
			System.setProperty("mongoUri", uri);
			context = new ClassPathXmlApplicationContext("applicationContext.xml");
		}
		return context;
	}

	/**
	 * The data folder of the Microsoft stand-in (stubs/ms), started on 127.0.0.1:443 for this test run.
	 */
	static synchronized Path msData() throws Exception {
		if (msData == null) {
			msData = Files.createTempDirectory("msdata");
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			// Runs the single source file with the current JVM's java launcher, giving it the temp
			// folder and port. Its output and errors go to target/ms-stub.log.
			Process stub = new ProcessBuilder(java, "stubs/ms/MsCloudStub.java", msData.toString(), "443")
					.redirectErrorStream(true).redirectOutput(new File("target/ms-stub.log")).start();
			// Ends the launched process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			// Polls every 200 ms for up to 60 s until port 443 accepts connections. After the
			// timeout the method returns anyway.
			long end = System.currentTimeMillis() + 60_000;
			while (!portOpen() && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
		}
		return msData;
	}

	private static boolean portOpen() {
		try (Socket socket = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A user of the given policy with a OneDrive and a mail device, whose backup images go to "images-" + name.
	 */
	static User addUser(String name, String policyName) throws Exception {
		User user = new User();
		user.setUserName(name);
		user.setEmailId(name + "@contoso.example");
		user.setOdbPolicyName(policyName);
		user.setActive(true);
		user.setOnedriveBkpEnabled(true);
		user.setBackupTargetAssigned(true);
		mongo().insert(user);
		// Each user gets two devices. For user alice these are alice-ONEDRIVE and alice-OUTLOOK,
		// and both write to images-alice.
		for (String deviceType : new String[] { "ONEDRIVE", "OUTLOOK" }) {
			Device device = new Device();
			device.setDeviceUUID(name + "-" + deviceType);
			device.setUserName(name);
			device.setDeviceType(deviceType);
			device.setDestCollection("images-" + name);
			mongo().insert(device);
		}
		return user;
	}

	/**
	 * Runs users through MSDownloadJob as its upload step does, and waits until all are done.
	 */
	static void runJob(User... users) throws Exception {
		// The job is created with new rather than taken from the context, so the service is the
		// only thing set on it.
		MSDownloadJob job = new MSDownloadJob();
		job.setMsService(msService());
		// Waits at most three minutes. The boolean result is not checked, so the caller continues
		// after the timeout either way.
		startJob(job, users).awaitTermination(3, TimeUnit.MINUTES);
	}

	/**
	 * Starts users through the given job's upload step; the returned executor ends once they are done.
	 */
	static ExecutorService startJob(MSDownloadJob job, User... users) throws Exception {
		ExecutorService executor = Executors.newFixedThreadPool(2);
		CompletionService<String> pool = new ExecutorCompletionService<>(executor);
		// The users are copied into a modifiable list before its iterator is handed over, together
		// with cloud 1 and the current time.
		job.checkThreadStatusAndStartUploadForUser(msService().getCloud(1), executor, pool,
				new ArrayList<>(Arrays.asList(users)).listIterator(), System.currentTimeMillis());
		pool.submit(() -> { }, "");
		return executor;
	}

	static MSService msService() throws Exception {
		return context().getBean(MSService.class);
	}

	static MongoTemplate mongo() throws Exception {
		return context().getBean(MongoTemplate.class);
	}
}
