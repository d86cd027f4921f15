/*
 * Checks that the shared context exposes the expected settings and the stored ODB access token. It
 * also checks that MemoryStore entries expire or can be deleted. Finally it checks that the
 * scheduled job logs its start and then stops on an inactive licence before touching the seeded
 * users.
 */
package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.odb.util.OneDriveTokenUtil;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;

public class StartTest {

	@Test
	public void settingsComeFromTheDatabase() throws Exception {
		TestEnvironment.context();
		assertEquals("PG-MS", PCHelperConstant.getComponentName());
		assertEquals(4, PCHelperConstant.getThreadLimit());
		assertEquals(2, PCHelperConstant.getJobThreadLimit());
		assertEquals("stub-client-id", PCHelperConstant.getMSClientId());
		assertEquals("contoso.example", PCHelperConstant.getMSTenantId());
	}

	@Test
	public void tokenUtilGivesTheStoredAccessToken() throws Exception {
		TestEnvironment.context();
		assertEquals("stub-odb-token", OneDriveTokenUtil.getInstance().getAccessTokenForODBBackup(1));
	}

	@Test
	public void memoryStoreForgetsExpiredAndDeletedKeys() throws Exception {
		// The test treats the second argument as a lifetime in milliseconds. The 100 entry is gone
		// after a 200 ms sleep, while the 90000 entry survives. MemoryStore needs no context.
		MemoryStore.add("SCH_short", 100);
		MemoryStore.add("SCH_long", 90000);
		assertNotNull(MemoryStore.get("SCH_short"));
		Thread.sleep(200);
		assertNull(MemoryStore.get("SCH_short"));
		assertNotNull(MemoryStore.get("SCH_long"));
		MemoryStore.delete("SCH_long");
		assertNull(MemoryStore.get("SCH_long"));
	}

	@Test
	public void scheduledJobStopsAtTheInactiveLicence() throws Exception {
		TestEnvironment.context();
		// The job runs on its own schedule, so this polls the captured log every 200 ms for up to
		// 20 s. If the message never arrives, the asserts below fail.
		long end = System.currentTimeMillis() + 20_000;
		while (!TestEnvironment.JOB_LOG.contains("....license inactive no crawl....") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(TestEnvironment.JOB_LOG.contains("....msDownload job started..."));
		assertTrue(TestEnvironment.JOB_LOG.contains("....license inactive no crawl...."));
		// No batches or events for alice or bob shows the job stopped before processing any user.
		Query seededUsers = query(where("userName").in("alice", "bob"));
		assertEquals(0, TestEnvironment.mongo().count(seededUsers, ODBBackupBatch.class));
		assertEquals(0, TestEnvironment.mongo().count(query(where("actionToUserName").in("alice", "bob")), EventHub.class));
	}
}
