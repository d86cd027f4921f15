/*
 * Contract for the crawl's stored state: backup policies and a local copy of each, backup batches
 * and the per-item records queued under them, backup images in a collection named per call, mail
 * folder delta links, event hub actions with their status and age, pause and defer flags, and
 * users still awaiting backup. Ids returned by one method, such as a batch id or an event hub id,
 * are passed into later ones.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;

import java.util.List;

import org.bson.types.ObjectId;

public interface MSUtilDao {

	List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId);

	List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String productType);

	void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy);

	OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName);

	long getThreadSize(int cloudId, String cloudName);

	String getEWSToken(int cloudId);

	/**
	 * Returns the new batch's id as a hex string, the same string getTotalFilesCountByBatchId and
	 * getTotalSizeByBatchId take.
	 */
	String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime);

	void updateBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime);

	List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID);

	void deleteBatchFromOdServer(ObjectId batchId, String policyName);

	void deleteBatchFromOdServer(String deviceUUID, long batchStartTime, String policyName);

	long getTotalFilesCountByBatchId(String batchId);

	long getTotalSizeByBatchId(String batchId);

	/**
	 * Returns false and stores nothing when an item with the same item id is already queued in the
	 * same batch.
	 */
	boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo, CrawlDeltaFileInfo crawlDeltaFileInfo);

	void saveBulkDriveItem(int cloudId, List<DriveFileInfo> driveList, List<CrawlDeltaFileInfo> crawlList);

	void saveFolderItem(FolderFileInfo folderFileInfo);

	List<CrawlDeltaFileInfo> getCrawlDeltaList(int cloudId, String folderPath, String deviceUUID);

	List<CrawlDeltaFileInfo> getExistingContactsList(int cloudId, String userName);

	List<CrawlDeltaFileInfo> getExistingTasksList(int cloudId, String userName);

	void deleteCrawlInfo(int cloudId, ObjectId crawlInfoId);

	/**
	 * Finds only the revision still marked present for that item on that device.
	 */
	BackUpImage getBackupImageForItemId(int cloudId, String itemId, String destCollection, String deviceUUID);

	BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId, String destCollection);

	BackUpImage getBackupImageFolder(int cloudId, String parentPath, String folderName, String destCollection, String deviceUUID);

	/**
	 * Marks earlier present revisions as gone and stores the passed image beside them; the mail
	 * variant matches by path and file name instead of item id.
	 */
	void saveDeletedBackupImage(int cloudId, BackUpImage backUpImage, String destCollection);

	void saveDeletedBackupImageForMail(int cloudId, BackUpImage backUpImage, String destCollection);

	void deleteBackupImageForItemId(int cloudId, String itemId, String destCollection);

	void deleteAllFilesUnderFolder(int cloudId, String folderPath, String deviceUUID, String destCollection);

	void deleteMailsForPath(int cloudId, String folderPath, String deviceUUID, String destCollection);

	String getDeltaLinkForPathAndUser(String path, String userName);

	void updateDeltaForPathAndUser(String path, String userName, String deltaLink);

	List<DeltaPath> getAllDeltaLinkUser(String userName);

	void deletedeltPathForUser(String path, String userName);

	ObjectId saveEventHubAction(int cloudId, EventHub eventHub);

	List<EventHub> getStartBackupEventHubList(int cloudId);

	List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId);

	List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID);

	void updateEventHubOdStatus(int cloudId, ObjectId eventHubId);

	void updateEventHubTime(int cloudId, String eventHubId);

	void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action);

	void deleteEventHub(int cloudId, ObjectId eventHubId);

	/**
	 * Drops event hub records last modified more than a day ago, so an action that must live
	 * longer needs its timestamp refreshed by updateEventHubTime or updateEventHubOdStatus.
	 */
	void removeOldEventHub(int cloudId);

	/**
	 * Paused and deferred are two flags on one record per device and policy; setting one leaves
	 * the other as it was.
	 */
	boolean isPrevBkpPaused(String deviceUUID, String policyName);

	void updatePauseBkp(String deviceUUID, String policyName);

	boolean isPrevBkpDeferred(String deviceUUID, String policyName);

	void updateDeferredBkp(String deviceUUID, String policyName);

	void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory);

	List<String> getAllUsersNotBackedup(int cloudId, String policyName, String productType);

	/**
	 * A user saved here and not yet removed by deleteUserAfterBackup is listed by
	 * getAllUsersNotBackedup.
	 */
	void saveUserBeforeBackup(UsersWOBackup usersWOBackup);

	void deleteUserAfterBackup(UsersWOBackup usersWOBackup);
}
