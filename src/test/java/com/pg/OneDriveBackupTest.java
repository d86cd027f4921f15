/*
 * Runs the OneDrive backup through TestEnvironment.runJob and MSDownloadJob over drives written
 * under the test data folder. It then checks batches, items, crawl records, event hubs and device
 * delta tokens in MongoDB. Helpers insert a policy with two folders, one excluded folder, an
 * extension exclusion and a size limit of 10. They also build a drive whose files each rule should
 * keep or drop, and copy what the upload side does after taking a finished run. The tests cover
 * changed files, a changed policy, a moved folder, two policies started together and a user with
 * no drive.
 */
package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.domain.DriveFileInfo;
import com.pg.timer.MSDownloadJob;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The OneDrive backup run through MSDownloadJob and the real context against the Microsoft stand-in.
 */
public class OneDriveBackupTest {

	/**
	 * Shared by all tests. Each test uses its own policy and user names, so their records stay
	 * apart.
	 */
	private static MongoTemplate mongo;

	@BeforeClass
	public static void setUp() throws Exception {
		mongo = TestEnvironment.mongo();
	}

	private static void policy(String name) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setProductTypes(List.of("onedrive"));
		// Starts at 1. The policy-change test raises it to 2 together with its edit.
		policy.setLastModifiedTimestamp(1);
		policy.setOdMsAppBluKrypt("PG-MS");
		List<BackupFolders> folders = new ArrayList<>();
		for (String path : new String[] { "/Documents", "/Pictures" }) {
			BackupFolders folder = new BackupFolders();
			folder.setFolderPath(path);
			folders.add(folder);
		}
		policy.setOdBackupFolders(folders);
		ExcludedFolders excluded = new ExcludedFolders();
		excluded.setFolderPath("/Documents/Private");
		policy.setOdExcludedFolders(List.of(excluded));
		InclusionFilter filter = new InclusionFilter();
		// One filter entry holds two comma-separated extensions. With filter type exclusion, the
		// test expects old.bak to be dropped.
		filter.setExtensionName("tmp,bak");
		policy.setOdInclusionFilter(List.of(filter));
		policy.setOdFilterType("exclusion");
		// big.iso is 11 × 1024 × 1024 bytes, and the first test expects it to be left out under
		// this limit of 10.
		policy.setOdMaxFileSize("10");
		mongo.insert(policy);
	}

	// a drive with files inside and outside the policy
	private static Path drive(String name) throws Exception {
		// Trace of the expected outcome: a.txt, Reports/q1.txt and p.jpg are kept. notes.txt is
		// outside the policy folders, Private/secret.txt is in an excluded folder, old.bak has an
		// excluded extension and big.iso is over the size limit, so all four are dropped.
		Path drive = TestEnvironment.msData().resolve(name + "@contoso.example").resolve("drive");
		write(drive.resolve("Documents/a.txt"), "alpha");
		write(drive.resolve("Documents/Reports/q1.txt"), "q1");
		write(drive.resolve("Pictures/p.jpg"), "jpg");
		write(drive.resolve("notes.txt"), "outside the policy's folders");
		write(drive.resolve("Documents/Private/secret.txt"), "excluded folder");
		write(drive.resolve("Documents/old.bak"), "excluded extension");
		// setLength makes the file 11 MiB long without writing its content.
		try (RandomAccessFile big = new RandomAccessFile(drive.resolve("Documents/big.iso").toFile(), "rw")) {
			big.setLength(11L * 1024 * 1024);
		}
		return drive;
	}

	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes("UTF-8"));
	}

	/**
	 * Asserts exactly one batch per user, so uploaderTakes must delete a finished batch before the
	 * next run or this helper fails.
	 */
	private static ODBBackupBatch batch(String userName) {
		List<ODBBackupBatch> batches = mongo.find(query(where("userName").is(userName)), ODBBackupBatch.class);
		assertEquals(1, batches.size());
		return batches.get(0);
	}

	/**
	 * Joins each item's path and name and keeps them in a sorted set, so comparisons ignore order
	 * and duplicates.
	 */
	private static Set<String> itemNames(ODBBackupBatch batch) {
		Set<String> names = new TreeSet<>();
		mongo.find(query(where("backupBatchId").is(batch.getId().toHexString())), DriveFileInfo.class)
				.forEach(item -> names.add(item.getItemPath() + "/" + item.getItemName()));
		return names;
	}

	// what the upload side does once it has taken a run
	private static void uploaderTakes(String userName) throws Exception {
		// Deletes the batch and every event hub of device <user>-ONEDRIVE, which leaves the user
		// free for another run.
		MSUtilDao msUtilDao = TestEnvironment.context().getBean(MSUtilDao.class);
		ODBBackupBatch batch = batch(userName);
		msUtilDao.deleteBatchFromOdServer(batch.getId(), batch.getPolicyName());
		for (EventHub eventHub : TestEnvironment.msService().getEventHubForDeviceUUID(1, userName + "-ONEDRIVE")) {
			TestEnvironment.msService().deleteEventHub(1, eventHub.getId());
		}
	}

	@Test
	public void firstRunThenChangedFiles() throws Exception {
		policy("od-policy");
		User user = TestEnvironment.addUser("od-first", "od-policy");
		Path drive = drive("od-first");

		TestEnvironment.runJob(user);

		ODBBackupBatch batch = batch("od-first");
		assertEquals("COMPLETED", batch.getStatus());
		assertEquals(Set.of("Files/Documents/a.txt", "Files/Documents/Reports/q1.txt", "Files/Pictures/p.jpg"),
				itemNames(batch));
		assertEquals(3, batch.getNoOfFiles());
		// 5 + 2 + 3 bytes come from the texts alpha, q1 and jpg.
		assertEquals(5 + 2 + 3, batch.getTotalSizeToUpload());
		assertEquals(3, mongo.count(query(where("userName").is("od-first")), CrawlDeltaFileInfo.class));
		// The Reports subfolder is recorded as a folder entry under its full path.
		assertTrue(mongo.exists(query(where("itemPath").is("Files/Documents/Reports")), FolderFileInfo.class));
		EventHub eventHub = TestEnvironment.msService().getEventHubForDeviceUUID(1, "od-first-ONEDRIVE").get(0);
		assertEquals("COMPLETED", eventHub.getOdStatus());
		Device device = TestEnvironment.msService().getODDeviceForUserName(1, "od-first");
		assertFalse(device.getDeltaToken().isEmpty());
		assertNotNull(TestEnvironment.msService().getOfficeBackupPolicyFromLocal(1, "od-policy"));

		TestEnvironment.runJob(user);
		// The run is repeated while the first batch has not been taken, and the batch id must stay
		// the same.
		assertEquals("a run is not started while the last one is held", batch.getId(), batch("od-first").getId());

		String pictureId = mongo.findOne(query(where("itemName").is("p.jpg").and("userName").is("od-first")),
				DriveFileInfo.class).getItemId();
		// Records p.jpg as uploaded, so its deletion can be matched to an existing revision.
		BackUpImage image = new BackUpImage();
		image.setDeviceUUID("od-first-ONEDRIVE");
		image.setOdItemId(pictureId);
		image.setDevicePath("Files/Pictures");
		image.setFileName("p.jpg");
		image.setPresent(true);
		mongo.insert(image, "images-od-first");
		uploaderTakes("od-first");
		write(drive.resolve("Documents/new.txt"), "new file");
		write(drive.resolve("Documents/a.txt"), "alpha changed");
		Files.delete(drive.resolve("Pictures/p.jpg"));

		TestEnvironment.runJob(user);

		ODBBackupBatch second = batch("od-first");
		// The new file and the changed file are collected; the deleted picture is not an item.
		assertEquals(Set.of("Files/Documents/a.txt", "Files/Documents/new.txt"), itemNames(second));
		assertEquals(2, second.getNoOfFiles());
		List<BackUpImage> images = mongo.find(query(where("odItemId").is(pictureId)), BackUpImage.class, "images-od-first");
		assertEquals(2, images.size());
		assertTrue(images.stream().noneMatch(BackUpImage::isPresent));
		assertTrue(images.stream().anyMatch(revision -> "DELETED".equals(revision.getStatus())));
		// The device's delta token must move on after the second run. The device was read before
		// that run, so it still holds the old token.
		assertFalse(device.getDeltaToken().equals(TestEnvironment.msService().getODDeviceForUserName(1, "od-first").getDeltaToken()));
	}

	@Test
	public void changedPolicyRecordsWhatItNowAllows() throws Exception {
		policy("od-changing");
		// The user is named od-policy but is attached to the policy od-changing.
		User user = TestEnvironment.addUser("od-policy", "od-changing");
		drive("od-policy");
		// A user-defined inclusion folder /Music is added to this user's own folders.
		UserDefinedFolders ownFolder = new UserDefinedFolders();
		ownFolder.setDeviceUUID("od-policy-ONEDRIVE");
		ownFolder.setUserName("od-policy");
		ownFolder.setFolderType("INCLUSION");
		ownFolder.setFolderPath("/Music");
		mongo.insert(ownFolder);
		TestEnvironment.runJob(user);
		uploaderTakes("od-policy");

		// Clears the excluded folders and raises the timestamp, so the next run works with the
		// edited policy.
		mongo.updateFirst(query(where("policyName").is("od-changing")),
				Update.update("odExcludedFolders", List.of()).set("lastModifiedTimestamp", 2L), OfficeBackupPolicy.class);
		TestEnvironment.runJob(user);

		// Only secret.txt, which the removed exclusion used to block, is collected.
		assertEquals(Set.of("Files/Documents/Private/secret.txt"), itemNames(batch("od-policy")));
		OfficeBackupPolicy local = TestEnvironment.msService().getOfficeBackupPolicyFromLocal(1, "od-changing");
		assertTrue(local.getOdExcludedFolders().isEmpty());
		// The local policy copy keeps the two policy folders, without the user's /Music.
		assertEquals("a user's own folder stays out of the policy's copy", 2, local.getOdBackupFolders().size());
	}

	@Test
	public void movedFolderIsCrawledAgain() throws Exception {
		policy("od-moving");
		User user = TestEnvironment.addUser("od-moved", "od-moving");
		Path drive = drive("od-moved");
		TestEnvironment.runJob(user);
		// the folder was uploaded under its old name
		BackUpImage folder = new BackUpImage();
		folder.setDeviceUUID("od-moved-ONEDRIVE");
		// Takes the Reports folder id from the crawl's folder record.
		folder.setOdItemId(mongo.findOne(query(where("itemPath").is("Files/Documents/Reports")
				.and("deviceUUID").is("od-moved-ONEDRIVE")), FolderFileInfo.class).getItemId());
		// The revision gives the folder the name Old reports under Documents, while the drive
		// calls it Reports.
		folder.setDevicePath("Files/Documents");
		folder.setFileName("Old reports");
		folder.setFolder(true);
		folder.setPresent(true);
		mongo.insert(folder, "images-od-moved");
		uploaderTakes("od-moved");
		write(drive.resolve("Documents/Reports/q2.txt"), "q2");

		TestEnvironment.runJob(user);

		// Both q1.txt and q2.txt are collected, so the whole renamed folder is crawled again and
		// not just the new file.
		assertEquals(Set.of("Files/Documents/Reports/q1.txt", "Files/Documents/Reports/q2.txt"), itemNames(batch("od-moved")));
	}

	@Test
	public void twoPoliciesStartedAtOnceBothRun() throws Exception {
		// One job instance is shared by both starts, so any state it keeps must allow two policies
		// at once.
		MSDownloadJob job = new MSDownloadJob();
		job.setMsService(TestEnvironment.msService());
		List<ExecutorService> runs = new ArrayList<>();
		for (String name : new String[] { "od-together-1", "od-together-2" }) {
			policy(name);
			drive(name);
			runs.add(TestEnvironment.startJob(job, TestEnvironment.addUser(name, name)));
		}
		for (ExecutorService run : runs) {
			// awaitTermination returns true only after the executor has been shut down and all its
			// work has finished within three minutes.
			assertTrue(run.awaitTermination(3, TimeUnit.MINUTES));
		}
		assertEquals("COMPLETED", batch("od-together-1").getStatus());
		assertEquals("COMPLETED", batch("od-together-2").getStatus());
	}

	@Test
	public void userWithoutDriveEndsWithAnEmptyBatch() throws Exception {
		policy("od-nodrive");
		User user = TestEnvironment.addUser("od-nodrive", "od-nodrive");
		// Only a mail folder exists, so the user has no drive.
		Files.createDirectories(TestEnvironment.msData().resolve("od-nodrive@contoso.example").resolve("mail/Inbox"));

		TestEnvironment.runJob(user);

		ODBBackupBatch batch = batch("od-nodrive");
		assertEquals("COMPLETED", batch.getStatus());
		// No files are counted and no item records are written, yet the batch still ends
		// COMPLETED.
		assertEquals(0, batch.getNoOfFiles());
		assertEquals(0, mongo.count(query(where("userName").is("od-nodrive")), DriveFileInfo.class));
	}
}
