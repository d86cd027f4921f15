package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.pg.helper.constant.PCHelperConstant;

import org.junit.Test;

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
		assertEquals(0, TestEnvironment.mongo().count(new org.springframework.data.mongodb.core.query.Query(), EventHub.class));
		assertEquals(0, TestEnvironment.mongo().count(new org.springframework.data.mongodb.core.query.Query(), ODBBackupBatch.class));
	}
}
