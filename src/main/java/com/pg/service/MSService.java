/*
 * Declares the service contract for backing up users' drives and mail. Most methods take an
 * integer cloud id. A few key only on an email or device UUID: the pause and defer flags, the
 * current batch lookup, and the users-without-backup pair. Event hub records can be saved, listed
 * by cloud or device UUID, status-updated and deleted through an ObjectId. Both delta-processing
 * methods take an old and a new OfficeBackupPolicy side by side, along with a User, a Cloud, a
 * device type and a size figure.
 */
package com.pg.service;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.parablu.pcbd.domain.UsersWOBackup;

import java.util.List;

import org.bson.types.ObjectId;

public interface MSService {

	public Cloud getCloud(int cloudId);
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId);
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String officeBkpPolicyName);
	/**
	 * The drive variant takes an isPolicyDeleted flag and an expected storage limit, while the
	 * mail variant takes force-full-backup and paused flags with an expected backup size.
	 */
	public void processDeltaChangesForUserDrive(User user,Cloud cloud,OfficeBackupPolicy oldPolicy,OfficeBackupPolicy newPolicy,boolean isPolicyDeleted,String deviceType,long expectedStorageLimit);
	public List<EventHub> getStartBackupEventHubList(int cloudId);
	public void deleteActionBasedOnBackupBatchStatus(int cloudId,String userName, String deviceUUID);	
	public Device getODDeviceForUserName(int cloudId, String userName);
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName);
	public void updateEventHubOdStatus(int cloudId,ObjectId eventHubId);
	/**
	 * Pause and defer state is keyed by email and device UUID with no cloud id, so none of these
	 * four flag methods is scoped per cloud by its signature.
	 */
	public boolean isPrevBkpPaused(String odEmailId,String deviceUUID);
	public void updatePauseBkp(String email,String deviceUUID);
	public User getUserInfo(int cloudId, String userEmailId);
	public long getThreadSize(int cloudId,String parablouuid);
	public void saveOfficeBackupPolicy(int cloudId,OfficeBackupPolicy officeBackupPolicy);
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId,String odEmailId);
	public List<ODBBackupBatch> getCurrentBatch(String odEmailId,String parablouuid,String actionType);
	public void processDeltaChangesForUserMail(User user,Cloud cloud,OfficeBackupPolicy oldPolicy,OfficeBackupPolicy newPolicy,boolean forceFullBackup,boolean isPaused,String deviceType,long expectedBackupSize);
	/**
	 * Returns an ObjectId, the type that updateEventHubOdStatus and deleteEventHub take as an
	 * event hub id.
	 */
	public ObjectId saveEventHubAction(int cloudId,EventHub eventHub);
	public void saveStatisticToDatabase(int cloudId,AuditHistory auditHistory);
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId,String userName,String deviceType);
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId,String userName,String deviceType);
	public Device getMailDeviceForUserName(int cloudId, String userName);
	public RestoreEvents getRestoreEventsByUUID(int cloudId,String uuid) ;
	public boolean isPrevBkpDeferred(String odEmailId,String parablouuid); 
	public void updateDeferredBkp(String email,String deviceUUID);
	public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId,String parablouuid) ;
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) ;
	public void removeOldEventHub(int cloudId);
	public void deleteEventHub(int cloudId, ObjectId eventhubId);
	
   public List<String> getAllUsersNotBackedup(int cloudId,String odbUrl,String spPolicy);
	
	/**
	 * This save and the delete below take only a UsersWOBackup record and no cloud id.
	 */
	public void saveUserBeforeBackup(UsersWOBackup usersWOBackup);
	
	public void deleteUserAfterBackup(UsersWOBackup usersWOBackup);
	
	/**
	 * Overload of the cloud-only policy listing above that also takes an odbURLParam string.
	 */
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId,
			String odbURLParam);
	
}
