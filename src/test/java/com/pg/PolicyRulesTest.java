/*
 * Checks which paths, file names and sizes MSServiceImpl.handleElement accepts under
 * OfficeBackupPolicy objects built in memory. The class setup stores an extra inclusion folder,
 * /Music, for device rules-device and user rules. Each test builds a policy with policy() and asks
 * allowed(), which passes that same device and user. The tests expect folder and extension matches
 * to ignore case and to respect path-segment boundaries, an excluded folder to cut off its whole
 * subtree, and the size limit to be counted in megabytes.
 */
package com.pg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.service.impl.MSServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OneDrive policy rules of handleElement: folders, exclusions, extensions and size.
 */
public class PolicyRulesTest {

	/**
	 * Set once in setUp and shared by every test.
	 */
	private static MSServiceImpl msService;

	@BeforeClass
	public static void setUp() throws Exception {
		// The first call starts the shared Spring context and seeds the in-memory database.
		msService = (MSServiceImpl) TestEnvironment.msService();
		// This stored inclusion row lets /Music pass even though no policy lists it. It is
		// inserted once per class run and is never removed.
		UserDefinedFolders userFolder = new UserDefinedFolders();
		userFolder.setDeviceUUID("rules-device");
		userFolder.setUserName("rules");
		userFolder.setFolderType("INCLUSION");
		userFolder.setFolderPath("/Music");
		TestEnvironment.mongo().insert(userFolder);
	}

	/**
	 * Every policy built here excludes /Documents/Private. maxFileSize is passed as text,
	 * filterType may be null, and a null extensions argument leaves the inclusion filter unset.
	 */
	private static OfficeBackupPolicy policy(String maxFileSize, String filterType, String extensions, String... folders) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		List<BackupFolders> backupFolders = new ArrayList<>();
		for (String path : folders) {
			BackupFolders folder = new BackupFolders();
			folder.setFolderPath(path);
			backupFolders.add(folder);
		}
		policy.setOdBackupFolders(backupFolders);
		ExcludedFolders excluded = new ExcludedFolders();
		excluded.setFolderPath("/Documents/Private");
		policy.setOdExcludedFolders(new ArrayList<>(List.of(excluded)));
		if (extensions != null) {
			InclusionFilter filter = new InclusionFilter();
			// The whole list goes in as one comma-separated string, such as "pdf,DOCX".
			filter.setExtensionName(extensions);
			policy.setOdInclusionFilter(List.of(filter));
		}
		policy.setOdFilterType(filterType);
		policy.setOdMaxFileSize(maxFileSize);
		return policy;
	}

	private static boolean allowed(OfficeBackupPolicy policy, String path, String name, long size) {
		// The device and user match the folder row from setUp. The final false is the case that
		// sizeLimit sets against true.
		return msService.handleElement(path, name, size, policy, "rules-device", "rules", 1, false);
	}

	@Test
	public void foldersAndExclusions() {
		// With /Documents as the only folder, /documents/Reports passes because case is ignored.
		// /DocumentsOld fails because a match must end at a segment boundary, and the empty root
		// path fails.
		OfficeBackupPolicy policy = policy("-1", null, null, "/Documents");
		assertTrue(allowed(policy, "/Documents", "a.txt", 1));
		assertTrue(allowed(policy, "/documents/Reports", "a.txt", 1));
		assertFalse(allowed(policy, "/DocumentsOld", "a.txt", 1));
		assertFalse(allowed(policy, "", "root.txt", 1));
		assertTrue("the device's own folder counts", allowed(policy, "/Music", "a.mp3", 1));
		assertFalse(allowed(policy, "/Documents/Private", "a.txt", 1));
		assertFalse(allowed(policy, "/Documents/Private/Deeper", "a.txt", 1));
		// /Documents/PrivateNot passes, so the exclusion also matches whole segments rather than a
		// raw prefix.
		assertTrue(allowed(policy, "/Documents/PrivateNot", "a.txt", 1));
		assertTrue(allowed(policy("-1", null, null, "/"), "/Anything", "a.txt", 1));
	}

	@Test
	public void extensionLists() {
		// Case is ignored in both directions: "DOCX" admits a.docx, and below "tmp" rejects a.TMP.
		OfficeBackupPolicy inclusion = policy("-1", "inclusion", "pdf,DOCX", "/");
		assertTrue(allowed(inclusion, "/Docs", "a.pdf", 1));
		assertTrue(allowed(inclusion, "/Docs", "a.docx", 1));
		assertFalse(allowed(inclusion, "/Docs", "a.txt", 1));
		OfficeBackupPolicy exclusion = policy("-1", "exclusion", "tmp", "/");
		assertFalse(allowed(exclusion, "/Docs", "a.TMP", 1));
		assertTrue(allowed(exclusion, "/Docs", "a.txt", 1));
		// An inclusion list of just "all" admits any extension.
		assertTrue(allowed(policy("-1", "inclusion", "all", "/"), "/Docs", "a.txt", 1));
	}

	@Test
	public void sizeLimit() {
		// With a limit of "1", exactly 1048576 bytes passes and 1048577 fails, so the limit is in
		// megabytes and is inclusive.
		long oneMb = 1024 * 1024;
		assertTrue("-1 is unlimited", allowed(policy("-1", null, null, "/"), "/Docs", "big.iso", 500 * oneMb));
		assertFalse("0 skips every file", allowed(policy("0", null, null, "/"), "/Docs", "small.txt", 1));
		assertTrue(allowed(policy("1", null, null, "/"), "/Docs", "a.bin", oneMb));
		assertFalse(allowed(policy("1", null, null, "/"), "/Docs", "a.bin", oneMb + 1));
		// With the final flag set to true, the same one-megabyte policy admits oneMb + 1 bytes.
		assertTrue("mails have no size limit",
				msService.handleElement("/Docs", "m", oneMb + 1, policy("1", null, null, "/"), "rules-device", "rules", 1, true));
	}
}
