/*
 * Drives processDeltaChangesForUserMail over mailboxes written as .eml files under
 * TestEnvironment's data folder. It then reads the resulting ODBBackupBatch, item, DeltaPath and
 * BackUpImage documents from MongoDB. Helpers build a policy from folder paths, Outlook filters
 * and the archive flag, write mails, run one pass, and fetch the newest batch with its items
 * sorted by path. The tests cover a first run and a follow-up run, from, to and subject filters, a
 * user with no mailbox, the in-place archive, and a changed policy.
 */
package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.DriveFileInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The mail backup run, processDeltaChangesForUserMail through the real context against the Microsoft stand-in.
 */
public class MailBackupTest {

	/**
	 * Shared by all tests. Each test uses its own user names, so their documents do not collide.
	 */
	private static MongoTemplate mongo;

	@BeforeClass
	public static void setUp() throws Exception {
		mongo = TestEnvironment.mongo();
	}

	/**
	 * The name is always mail-policy, which is the policy every test passes to addUser. The
	 * filters may be null.
	 */
	private static OfficeBackupPolicy policy(Map<String, String> filters, boolean inPlaceArchive, String... folders) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName("mail-policy");
		List<BackupFolders> backupFolders = new ArrayList<>();
		for (String path : folders) {
			BackupFolders folder = new BackupFolders();
			folder.setFolderPath(path);
			backupFolders.add(folder);
		}
		policy.setMailBackupFolders(backupFolders);
		policy.setOutlookFilters(filters);
		policy.setInPlaceMailArchiveEnabled(inPlaceArchive);
		return policy;
	}

	private static Path mailbox(String name) throws Exception {
		return TestEnvironment.msData().resolve(name + "@contoso.example");
	}

	/**
	 * Writes a minimal message: From, To and Subject headers, a blank line, then a body, as UTF-8.
	 * Parent folders are created first so nested mail folders exist.
	 */
	private static void mail(Path file, String from, String to, String subject) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, ("From: " + from + "\nTo: " + to + "\nSubject: " + subject + "\n\nbody\n").getBytes("UTF-8"));
	}

	/**
	 * The fifth argument compares references, not contents. It is true only when a separate old
	 * policy object is passed. The filter test builds two equal but separate policies, so it is
	 * true there too.
	 */
	private static void run(User user, OfficeBackupPolicy policy, OfficeBackupPolicy oldPolicy) throws Exception {
		TestEnvironment.msService().processDeltaChangesForUserMail(user, TestEnvironment.msService().getCloud(1), policy,
				oldPolicy, oldPolicy != policy, false, "", System.currentTimeMillis());
	}

	/**
	 * Sorts by _id, whose ObjectIds grow with creation, so the last element is the newest batch.
	 * It throws if the user has no batch.
	 */
	private static ODBBackupBatch lastBatch(String name) {
		List<ODBBackupBatch> batches = mongo.find(query(where("userName").is(name)).with(Sort.by("_id")), ODBBackupBatch.class);
		return batches.get(batches.size() - 1);
	}

	/**
	 * Items are matched by the batch id in hex form and sorted by itemPath, so index positions in
	 * the tests follow path order.
	 */
	private static List<DriveFileInfo> items(ODBBackupBatch batch) {
		return mongo.find(query(where("backupBatchId").is(batch.getId().toHexString())).with(Sort.by("itemPath")),
				DriveFileInfo.class);
	}

	private static List<String> paths(ODBBackupBatch batch) {
		List<String> paths = new ArrayList<>();
		items(batch).forEach(item -> paths.add(item.getItemPath()));
		return paths;
	}

	/**
	 * Inserts a present mail revision for the item into the images-<name> collection under device
	 * <name>-OUTLOOK, so later runs find an earlier upload of that item.
	 */
	private static void image(String name, DriveFileInfo item) {
		BackUpImage image = new BackUpImage();
		image.setDeviceUUID(name + "-OUTLOOK");
		image.setOdItemId(item.getItemId());
		image.setDevicePath(item.getItemPath());
		image.setMail(true);
		image.setPresent(true);
		mongo.insert(image, "images-" + name);
	}

	@Test
	public void firstRunThenNewAndDeletedMails() throws Exception {
		User user = TestEnvironment.addUser("mail-first", "mail-policy");
		Path box = mailbox("mail-first");
		mail(box.resolve("mail/Inbox/1.eml"), "boss@contoso.example", "mail-first@contoso.example", "Quarterly plan");
		mail(box.resolve("mail/Inbox/2.eml"), "news@shop.example", "mail-first@contoso.example", "Weekly newsletter");
		mail(box.resolve("mail/Inbox/Projects/3.eml"), "boss@contoso.example", "mail-first@contoso.example", "Kick-off");
		mail(box.resolve("mail/Sent Items/4.eml"), "mail-first@contoso.example", "boss@contoso.example", "Re: plan");
		mail(box.resolve("mail/Drafts/5.eml"), "mail-first@contoso.example", "boss@contoso.example", "Draft");
		// Only Inbox and Sent Items are in the policy, and mails whose subject contains newsletter
		// are filtered out.
		OfficeBackupPolicy policy = policy(Map.of("subject", "newsletter"), false, "Inbox", "Sent Items");

		run(user, policy, policy);

		ODBBackupBatch first = lastBatch("mail-first");
		assertEquals("COMPLETED", first.getStatus());
		// Trace: Inbox keeps 1.eml after the filter drops 2.eml, Inbox/Projects keeps 3.eml and
		// Sent Items keeps 4.eml, which gives three items. Drafts is outside the policy.
		assertEquals(List.of("Inbox", "Inbox/Projects", "Sent Items"), paths(first));
		assertEquals(3, first.getNoOfFiles());
		assertTrue(items(first).stream().allMatch(DriveFileInfo::isMail));
		for (String path : new String[] { "Inbox", "Inbox/Projects", "Sent Items" }) {
			// Every folder that was backed up must leave a DeltaPath record for its user; Drafts
			// must leave none.
			assertTrue(path, mongo.exists(query(where("userName").is("mail-first").and("path").is(path)), DeltaPath.class));
		}
		assertFalse(mongo.exists(query(where("userName").is("mail-first").and("path").is("Drafts")), DeltaPath.class));

		// In path order, index 2 is the Sent Items item and index 1 is the Inbox/Projects item.
		DriveFileInfo sent = items(first).get(2);
		image("mail-first", sent);
		image("mail-first", items(first).get(1));
		// Between runs one Inbox mail is added, the sent mail is deleted and the whole Projects
		// folder is removed.
		mail(box.resolve("mail/Inbox/6.eml"), "boss@contoso.example", "mail-first@contoso.example", "Budget");
		Files.delete(box.resolve("mail/Sent Items/4.eml"));
		Files.delete(box.resolve("mail/Inbox/Projects/3.eml"));
		Files.delete(box.resolve("mail/Inbox/Projects"));

		run(user, policy, policy);

		ODBBackupBatch second = lastBatch("mail-first");
		// Only the new Budget mail in Inbox is collected, and it must get an item id different
		// from the first run's Inbox item.
		assertEquals(List.of("Inbox"), paths(second));
		assertFalse(items(second).get(0).getItemId().equals(items(first).get(0).getItemId()));
		List<BackUpImage> sentImages = mongo.find(query(where("odItemId").is(sent.getItemId())), BackUpImage.class,
				"images-mail-first");
		// The sent mail ends with two revisions: the inserted one and a DELETED one that is no
		// longer present.
		assertEquals(2, sentImages.size());
		assertTrue(sentImages.stream().anyMatch(image -> "DELETED".equals(image.getStatus()) && !image.isPresent()));
		assertFalse("mails of a deleted folder are removed",
				mongo.exists(query(where("devicePath").is("Inbox/Projects")), "images-mail-first"));
	}

	@Test
	public void fromToAndSubjectFilters() throws Exception {
		User user = TestEnvironment.addUser("mail-filter", "mail-policy");
		Path box = mailbox("mail-filter");
		mail(box.resolve("mail/Inbox/Boss/1.eml"), "boss@contoso.example", "team@contoso.example", "Quarterly plan");
		mail(box.resolve("mail/Inbox/News/2.eml"), "news@shop.example", "me@contoso.example", "Weekly newsletter");
		mail(box.resolve("mail/Inbox/Sale/3.eml"), "news@shop.example", "team@contoso.example", "Sale");

		String[][] cases = {
				{ "from", "*@shop.example", null, null, "Inbox/Boss" },
				{ "to", "team@", null, null, "Inbox/News" },
				{ "subject", "newsletter", null, null, "Inbox/Boss,Inbox/Sale" },
				{ "subject", "news", null, null, "Inbox/Boss,Inbox/News,Inbox/Sale" },
				{ "subject", "c:\\users,newsletter", null, null, "Inbox/Boss,Inbox/Sale" },
				{ "from", "shop.example", "to", "team@", "Inbox/Boss,Inbox/News" },
				{ "from", "shop.example", "subject", "sale", "Inbox/Boss,Inbox/News" },
		};
		for (String[] filter : cases) {
			Map<String, String> filters = filter[2] == null ? Map.of(filter[0], filter[1])
					: Map.of(filter[0], filter[1], filter[2], filter[3]);
			// Removes the user's DeltaPath records, so each case starts without folder state saved
			// by the previous case.
			mongo.remove(query(where("userName").is("mail-filter")), DeltaPath.class);
			run(user, policy(filters, false, "Inbox"), policy(filters, false, "Inbox"));
			assertEquals(filters.toString(), List.of(filter[4].split(",")), paths(lastBatch("mail-filter")));
		}
	}

	@Test
	public void userWithoutMailboxGetsError544() throws Exception {
		User user = TestEnvironment.addUser("mail-none", "mail-policy");
		// Only a drive folder exists, so this user has no mail data.
		Files.createDirectories(mailbox("mail-none").resolve("drive"));

		run(user, policy(null, false, "Inbox"), policy(null, false, "Inbox"));

		ODBBackupBatch batch = lastBatch("mail-none");
		// The run records the error code on the batch but still ends it as COMPLETED, and it flags
		// the user's mailbox as failed.
		assertEquals("544", batch.getErrorCode());
		assertEquals("COMPLETED", batch.getStatus());
		assertTrue(mongo.findOne(query(where("userName").is("mail-none")), User.class).isFailedMailBox());
	}

	@Test
	public void inPlaceArchiveIsCrawledOverEws() throws Exception {
		User user = TestEnvironment.addUser("mail-archive", "mail-policy");
		Path box = mailbox("mail-archive");
		mail(box.resolve("mail/Inbox/1.eml"), "boss@contoso.example", "mail-archive@contoso.example", "Hello");
		mail(box.resolve("archive/OldMail/a.eml"), "boss@contoso.example", "mail-archive@contoso.example", "Old");
		mail(box.resolve("archive/OldMail/2023/b.eml"), "boss@contoso.example", "mail-archive@contoso.example", "Older");
		OfficeBackupPolicy policy = policy(null, true, "Inbox");

		run(user, policy, policy);

		ODBBackupBatch first = lastBatch("mail-archive");
		// Archive folders appear under the In-Place Archive prefix and sort before Inbox. The
		// three items are a.eml, b.eml and 1.eml.
		assertEquals(List.of("In-Place Archive/OldMail", "In-Place Archive/OldMail/2023", "Inbox"), paths(first));
		assertEquals(3, first.getNoOfFiles());
		assertTrue(items(first).get(0).isInPlaceArchive());
		DeltaPath syncState = mongo.findOne(query(where("userName").is("mail-archive").and("path")
				.is("In-Place Archive/OldMail")), DeltaPath.class);
		// The archive folder must keep a non-empty delta link, so the next run can fetch only its
		// changes.
		assertFalse(syncState.getDeltaLink().isEmpty());

		mail(box.resolve("archive/OldMail/c.eml"), "boss@contoso.example", "mail-archive@contoso.example", "Newer");
		run(user, policy, policy);

		// After c.eml is added, only the archive folder that changed is collected again.
		assertEquals(List.of("In-Place Archive/OldMail"), paths(lastBatch("mail-archive")));
	}

	/**
	 * The limit of 120 seconds makes a hang in the changed-policy path fail the test instead of
	 * blocking the suite.
	 */
	@Test(timeout = 120_000)
	public void changedPolicyTakesTheModifiedPath() throws Exception {
		User user = TestEnvironment.addUser("mail-changed", "mail-policy");
		User other = TestEnvironment.addUser("mail-other", "mail-policy");
		for (String name : new String[] { "mail-changed", "mail-other" }) {
			mail(mailbox(name).resolve("mail/Inbox/1.eml"), "boss@contoso.example", name + "@contoso.example", "Hello");
			mail(mailbox(name).resolve("mail/Archive/3.eml"), "boss@contoso.example", name + "@contoso.example", "Old");
		}
		// 4.eml is another Archive mail for this user only.
		mail(mailbox("mail-changed").resolve("mail/Archive/4.eml"), "boss@contoso.example", "mail-changed@contoso.example",
				"Not uploaded yet");
		mail(mailbox("mail-changed").resolve("mail/Drafts/2.eml"), "mail-changed@contoso.example", "boss@contoso.example",
				"Draft");
		OfficeBackupPolicy oldPolicy = policy(null, false, "Inbox", "Archive");
		run(user, oldPolicy, oldPolicy);
		run(other, oldPolicy, oldPolicy);
		// Index 0 is the Archive item, since Archive sorts before Inbox.
		DriveFileInfo archived = items(lastBatch("mail-changed")).get(0);
		image("mail-changed", archived);

		OfficeBackupPolicy newPolicy = policy(null, false, "Inbox", "Drafts");
		// Archive is removed from the policy and Drafts is added, while Inbox stays unchanged.
		run(user, newPolicy, oldPolicy);

		// Only the newly added Drafts folder is collected; Inbox is not crawled again.
		assertEquals(List.of("Drafts"), paths(lastBatch("mail-changed")));
		List<BackUpImage> images = mongo.find(query(where("odItemId").is(archived.getItemId())), BackUpImage.class,
				"images-mail-changed");
		// The dropped folder's revision is marked DELETED, and no revision of it remains present.
		assertTrue(images.stream().anyMatch(image -> "DELETED".equals(image.getStatus())));
		assertTrue(images.stream().noneMatch(BackUpImage::isPresent));
		// The crawl record for Archive is removed for the changed user only; the other user on the
		// same policy keeps its record.
		assertFalse(mongo.exists(query(where("deviceUUID").is("mail-changed-OUTLOOK").and("itemPath").is("Archive")),
				CrawlDeltaFileInfo.class));
		assertTrue(mongo.exists(query(where("deviceUUID").is("mail-other-OUTLOOK").and("itemPath").is("Archive")),
				CrawlDeltaFileInfo.class));
	}
}
