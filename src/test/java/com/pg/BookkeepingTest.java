/*
 * Exercises MSService's event hub, pause, deferral and waiting-user records through
 * TestEnvironment's service using cloud id 1. The first test follows a START_BACKUP hub: it is in
 * the start-backup list, moves into the Blukrypt list after an od-status update, and is then
 * deleted. The second test checks that the pause and defer flags are kept per device and policy
 * pair, and that a user saved twice before backup is listed only once.
 */
package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.service.MSService;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.Test;

/**
 * The backup bookkeeping MSService offers the other components.
 */
public class BookkeepingTest {

	/**
	 * Compares hubs by ObjectId, so the assertions do not depend on how EventHub defines equality.
	 */
	private static List<ObjectId> ids(List<EventHub> eventHubs) {
		return eventHubs.stream().map(EventHub::getId).collect(Collectors.toList());
	}

	/**
	 * Every hub is saved with od status STARTED. The first test expects this to keep the hub out
	 * of the Blukrypt list until updateEventHubOdStatus runs.
	 */
	private static ObjectId save(MSService msService, String deviceUUID, String action) {
		EventHub eventHub = new EventHub();
		eventHub.setAction(action);
		eventHub.setActionToDeviceUUID(deviceUUID);
		eventHub.setOdStatus(EventHub.ODSTATUS.STARTED.toString());
		return msService.saveEventHubAction(1, eventHub);
	}

	@Test
	public void eventHubGoesFromCrawlToUploaderAndAway() throws Exception {
		MSService msService = TestEnvironment.msService();
		ObjectId started = save(msService, "hub-device", "START_BACKUP");
		ObjectId other = save(msService, "hub-device", "RESTORE");

		assertTrue(ids(msService.getStartBackupEventHubList(1)).contains(started));
		// A RESTORE hub must not be counted among start-backup hubs even though it belongs to the
		// same device.
		assertTrue(!ids(msService.getStartBackupEventHubList(1)).contains(other));
		assertTrue(!ids(msService.getStartBackupEventHubListForBlukrypt(1)).contains(started));
		assertEquals(2, msService.getEventHubForDeviceUUID(1, "hub-device").size());

		msService.updateEventHubOdStatus(1, started);
		assertTrue(ids(msService.getStartBackupEventHubListForBlukrypt(1)).contains(started));

		msService.deleteEventHub(1, started);
		assertEquals(ids(msService.getEventHubForDeviceUUID(1, "hub-device")), List.of(other));
		// Removes the remaining RESTORE hub by device and action text instead of by id.
		msService.deleteActionBasedOnBackupBatchStatus(1, "hub-device", "RESTORE");
		assertTrue(msService.getEventHubForDeviceUUID(1, "hub-device").isEmpty());
	}

	@Test
	public void pauseAndDeferFlagsAndUsersWithoutBackup() throws Exception {
		MSService msService = TestEnvironment.msService();
		assertFalse(msService.isPrevBkpPaused("flag-device", "flag-policy"));
		msService.updatePauseBkp("flag-device", "flag-policy");
		assertTrue(msService.isPrevBkpPaused("flag-device", "flag-policy"));
		// The pause flag is tied to the policy, so the same device under another policy is still
		// unpaused.
		assertFalse(msService.isPrevBkpPaused("flag-device", "other-policy"));
		assertFalse(msService.isPrevBkpDeferred("flag-device", "flag-policy"));
		msService.updateDeferredBkp("flag-device", "flag-policy");
		assertTrue(msService.isPrevBkpDeferred("flag-device", "flag-policy"));

		UsersWOBackup user = new UsersWOBackup();
		user.setUserName("waiting");
		user.setPolicyName("flag-policy");
		user.setProductType("onedrive");
		msService.saveUserBeforeBackup(user);
		// The second save of the same user must not create a second entry; the list below expects
		// exactly one name.
		msService.saveUserBeforeBackup(user);
		assertEquals(List.of("waiting"), msService.getAllUsersNotBackedup(1, "flag-policy", "onedrive"));
		// Waiting users are filtered by product type as well as policy.
		assertTrue(msService.getAllUsersNotBackedup(1, "flag-policy", "outlook").isEmpty());
		msService.deleteUserAfterBackup(user);
		assertTrue(msService.getAllUsersNotBackedup(1, "flag-policy", "onedrive").isEmpty());
	}
}
