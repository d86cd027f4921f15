package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.pg.helper.constant.PCHelperConstant;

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
	public void scheduledJobStopsAtTheInactiveLicence() throws Exception {
		TestEnvironment.context();
		long end = System.currentTimeMillis() + 20_000;
		while (!TestEnvironment.JOB_LOG.contains("....license inactive no crawl....") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(TestEnvironment.JOB_LOG.contains("....msDownload job started..."));
		assertTrue(TestEnvironment.JOB_LOG.contains("....license inactive no crawl...."));
		Query seededUsers = query(where("userName").in("alice", "bob"));
		assertEquals(0, TestEnvironment.mongo().count(seededUsers, ODBBackupBatch.class));
		assertEquals(0, TestEnvironment.mongo().count(query(where("actionToUserName").in("alice", "bob")), EventHub.class));
	}
}
