/*
 * Implements the crawl data contract on one MongoTemplate, which must be set before any call; the
 * cloudId parameters take no part in any query. Most methods build a query from equality criteria
 * and run one find, update, upsert or remove. A few combine steps: saveDriveItem checks for a
 * duplicate before two inserts, markNotPresent retires live backup images before inserting the
 * deleted one, and getTotalSizeByBatchId sums sizes in memory. Backup images live in whatever
 * collection the caller names, while local policy copies and backup flags use fixed collection
 * names.
 */
package com.parablu.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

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
import com.pg.element.PciAuthorizationTokenElement;
import com.pg.helper.constant.PCHelperConstant;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * MongoDB data of the crawl: policies and their local copy, batches, items to back up and crawl records,
 * backup images (in the collection a device's destCollection names), mail folder delta links, event hubs.
 */
public class MSUtilDaoImpl implements MSUtilDao {

	/**
	 * Local policy copies are written and read only through this named collection, apart from the
	 * default mapping that getAllOfficeBackupPolicies reads.
	 */
	private static final String LOCAL_POLICY_COLLECTION = "officeBackupPolicyLocal";
	/**
	 * One document per device UUID and policy name holds both the paused and deferred flags.
	 */
	private static final String BACKUP_FLAGS_COLLECTION = "backupFlags";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000; the long literal keeps the
	 * product in long arithmetic.
	 */
	private static final long EVENT_HUB_MAX_AGE = 24L * 60 * 60 * 1000;

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId) {
		return mongoTemplate.findAll(OfficeBackupPolicy.class);
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String productType) {
		// If productTypes is stored as an array, MongoDB matches a policy whose array contains
		// productType.
		return mongoTemplate.find(query(where("productTypes").is(productType)), OfficeBackupPolicy.class);
	}

	@Override
	public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy officeBackupPolicy) {
		// Removing by policy name before inserting leaves one local copy per name; if the insert
		// then fails, no copy for that name remains.
		mongoTemplate.remove(query(where("policyName").is(officeBackupPolicy.getPolicyName())), LOCAL_POLICY_COLLECTION);
		mongoTemplate.insert(officeBackupPolicy, LOCAL_POLICY_COLLECTION);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
		return mongoTemplate.findOne(query(where("policyName").is(policyName)), OfficeBackupPolicy.class,
				LOCAL_POLICY_COLLECTION);
	}

	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		// Reads the raw document so threadSize works whatever numeric type it was stored as: an
		// Integer 8 gives 8, while a missing cloud, a missing field or a non-numeric value such as
		// the string "8" gives 0.
		Document cloud = mongoTemplate.findOne(query(where("cloudName").is(cloudName)), Document.class, "cloud");
		Object threadSize = cloud == null ? null : cloud.get("threadSize");
		return threadSize instanceof Number ? ((Number) threadSize).longValue() : 0;
	}

	@Override
	public String getEWSToken(int cloudId) {
		// Looks in the collection PciAuthorizationTokenElement maps to and returns null when no
		// EWS token record exists.
		PciAuthorizationTokenElement token = mongoTemplate.findOne(query(where("tokenType").is("EWS")),
				PciAuthorizationTokenElement.class);
		return token == null ? null : token.getAccessToken();
	}

	@Override
	public String saveBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime) {
		backupBatch.setPolicyName(policyName);
		backupBatch.setBatchStartTimestamp(batchStartTime);
		// insert sets the generated id on backupBatch, which the return line then reads.
		mongoTemplate.insert(backupBatch);
		return backupBatch.getId().toHexString();
	}

	@Override
	public void updateBatchDetails(int cloudId, ODBBackupBatch backupBatch, String policyName, long batchStartTime) {
		backupBatch.setPolicyName(policyName);
		backupBatch.setBatchStartTimestamp(batchStartTime);
		// save replaces the document with the same id, or inserts it when the batch has none, so
		// the whole object is written, not just the two fields set above.
		mongoTemplate.save(backupBatch);
	}

	@Override
	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID) {
		return mongoTemplate.find(query(where("policyName").is(policyName).and("userName").is(userName)
				.and("deviceUUID").is(deviceUUID)), ODBBackupBatch.class);
	}

	@Override
	public void deleteBatchFromOdServer(ObjectId batchId, String policyName) {
		mongoTemplate.remove(query(where("_id").is(batchId).and("policyName").is(policyName)), ODBBackupBatch.class);
	}

	@Override
	public void deleteBatchFromOdServer(String deviceUUID, long batchStartTime, String policyName) {
		mongoTemplate.remove(query(where("deviceUUID").is(deviceUUID).and("batchStartTimestamp").is(batchStartTime)
				.and("policyName").is(policyName)), ODBBackupBatch.class);
	}

	@Override
	public long getTotalFilesCountByBatchId(String batchId) {
		return mongoTemplate.count(query(where("backupBatchId").is(batchId)), DriveFileInfo.class);
	}

	@Override
	public long getTotalSizeByBatchId(String batchId) {
		// Loads every item of the batch into memory and adds the non-null sizes: sizes 100, null
		// and 50 give 150, and a batch with no items gives 0.
		return mongoTemplate.find(query(where("backupBatchId").is(batchId)), DriveFileInfo.class).stream()
				.map(DriveFileInfo::getSize).filter(Objects::nonNull).mapToLong(Long::longValue).sum();
	}

	@Override
	public boolean saveDriveItem(int cloudId, DriveFileInfo driveFileInfo, CrawlDeltaFileInfo crawlDeltaFileInfo) {
		// The duplicate key is item id plus batch id, so the same item may be queued again under a
		// different batch; on a duplicate neither record is written.
		if (mongoTemplate.exists(query(where("itemId").is(driveFileInfo.getItemId())
				.and("backupBatchId").is(driveFileInfo.getBackupBatchId())), DriveFileInfo.class)) {
			return false;
		}
		mongoTemplate.insert(driveFileInfo);
		// The crawl record is inserted only after the drive item succeeds; if this second insert
		// fails, the drive item stays stored alone.
		mongoTemplate.insert(crawlDeltaFileInfo);
		return true;
	}

	@Override
	public void saveBulkDriveItem(int cloudId, List<DriveFileInfo> driveList, List<CrawlDeltaFileInfo> crawlList) {
		// Null or empty lists are skipped, and unlike saveDriveItem no duplicate check is made.
		if (!CollectionUtils.isEmpty(driveList)) {
			mongoTemplate.insert(driveList, DriveFileInfo.class);
		}
		if (!CollectionUtils.isEmpty(crawlList)) {
			mongoTemplate.insert(crawlList, CrawlDeltaFileInfo.class);
		}
	}

	@Override
	public void saveFolderItem(FolderFileInfo folderFileInfo) {
		// Keyed by device UUID and item path: an existing record only gets its itemId replaced,
		// and a new one is built from the two key fields plus itemId, so no other field of
		// folderFileInfo is written.
		mongoTemplate.upsert(query(where("deviceUUID").is(folderFileInfo.getDeviceUUID())
				.and("itemPath").is(folderFileInfo.getItemPath())),
				Update.update("itemId", folderFileInfo.getItemId()), FolderFileInfo.class);
	}

	@Override
	public List<CrawlDeltaFileInfo> getCrawlDeltaList(int cloudId, String folderPath, String deviceUUID) {
		// Strips one leading slash, so "/Inbox" and "Inbox" both match a stored itemPath "Inbox"
		// and anything under "Inbox/", limited to this device's mail records.
		String path = folderPath.startsWith("/") ? folderPath.substring(1) : folderPath;
		return mongoTemplate.find(query(pathCriteria("itemPath", path).and("mail").is(true).and("deviceUUID").is(deviceUUID)),
				CrawlDeltaFileInfo.class);
	}

	@Override
	public List<CrawlDeltaFileInfo> getExistingContactsList(int cloudId, String userName) {
		return mongoTemplate.find(query(where("userName").is(userName).and("contact").is(true)), CrawlDeltaFileInfo.class);
	}

	@Override
	public List<CrawlDeltaFileInfo> getExistingTasksList(int cloudId, String userName) {
		return mongoTemplate.find(query(where("userName").is(userName).and("tasks").is(true)), CrawlDeltaFileInfo.class);
	}

	@Override
	public void deleteCrawlInfo(int cloudId, ObjectId crawlInfoId) {
		mongoTemplate.remove(query(where("_id").is(crawlInfoId)), CrawlDeltaFileInfo.class);
	}

	@Override
	public BackUpImage getBackupImageForItemId(int cloudId, String itemId, String destCollection, String deviceUUID) {
		// Only the revision still flagged present is returned; revisions retired by markNotPresent
		// are skipped.
		return mongoTemplate.findOne(query(where("odItemId").is(itemId).and("deviceUUID").is(deviceUUID)
				.and("present").is(true)), BackUpImage.class, destCollection);
	}

	@Override
	public BackUpImage getBackupImageFolderForItemIdForModified(int cloudId, String itemId, String destCollection) {
		// There is no device filter here, so a present folder with this item id from any device
		// can be returned.
		return mongoTemplate.findOne(query(where("odItemId").is(itemId).and("folder").is(true).and("present").is(true)),
				BackUpImage.class, destCollection);
	}

	@Override
	public BackUpImage getBackupImageFolder(int cloudId, String parentPath, String folderName, String destCollection,
			String deviceUUID) {
		// Unlike the item-id lookups, this one does not require present to be true.
		return mongoTemplate.findOne(query(where("devicePath").is(parentPath).and("fileName").is(folderName)
				.and("deviceUUID").is(deviceUUID).and("folder").is(true)), BackUpImage.class, destCollection);
	}

	@Override
	public void saveDeletedBackupImage(int cloudId, BackUpImage backUpImage, String destCollection) {
		markNotPresent(where("odItemId").is(backUpImage.getOdItemId()), backUpImage, destCollection);
	}

	@Override
	public void saveDeletedBackupImageForMail(int cloudId, BackUpImage backUpImage, String destCollection) {
		markNotPresent(where("devicePath").is(backUpImage.getDevicePath()).and("fileName").is(backUpImage.getFileName()),
				backUpImage, destCollection);
	}

	// the live revision is no longer present; the deleted revision is kept beside it
	private void markNotPresent(Criteria criteria, BackUpImage deletedImage, String destCollection) {
		// Retiring first matters: if the insert ran first, this update would also flip the newly
		// inserted image to not present whenever its own present flag is true.
		mongoTemplate.updateMulti(query(criteria.and("deviceUUID").is(deletedImage.getDeviceUUID()).and("present").is(true)),
				Update.update("present", false), destCollection);
		mongoTemplate.insert(deletedImage, destCollection);
	}

	@Override
	public void deleteBackupImageForItemId(int cloudId, String itemId, String destCollection) {
		// Removes every record with this item id in the collection, for all devices and revisions,
		// present or not.
		mongoTemplate.remove(query(where("odItemId").is(itemId)), destCollection);
	}

	@Override
	public void deleteAllFilesUnderFolder(int cloudId, String folderPath, String deviceUUID, String destCollection) {
		// The path is used as given, without the leading-slash stripping done in
		// getCrawlDeltaList.
		mongoTemplate.remove(query(pathCriteria("devicePath", folderPath).and("deviceUUID").is(deviceUUID)), destCollection);
	}

	@Override
	public void deleteMailsForPath(int cloudId, String folderPath, String deviceUUID, String destCollection) {
		// Same path match as above but limited to mail records, so non-mail records under the path
		// stay.
		mongoTemplate.remove(query(pathCriteria("devicePath", folderPath).and("deviceUUID").is(deviceUUID)
				.and("mail").is(true)), destCollection);
	}

	// the path itself or any path below it
	private static Criteria pathCriteria(String field, String path) {
		// The path is quoted so characters like '.' are literal and the match is anchored at both
		// ends: for "Inbox" it matches "Inbox" and "Inbox/Sub" but not "InboxOld".
		return where(field).regex("^" + Pattern.quote(path) + "(/.*)?$");
	}

	@Override
	public String getDeltaLinkForPathAndUser(String path, String userName) {
		DeltaPath deltaPath = mongoTemplate.findOne(deltaPathQuery(path, userName), DeltaPath.class);
		// Returns an empty string instead of null when there is no record or the record holds no
		// link.
		return deltaPath == null || deltaPath.getDeltaLink() == null ? "" : deltaPath.getDeltaLink();
	}

	@Override
	public void updateDeltaForPathAndUser(String path, String userName, String deltaLink) {
		// The upsert keeps one record per path and user: the first call creates it and later calls
		// overwrite deltaLink.
		mongoTemplate.upsert(deltaPathQuery(path, userName), Update.update("deltaLink", deltaLink), DeltaPath.class);
	}

	@Override
	public List<DeltaPath> getAllDeltaLinkUser(String userName) {
		return mongoTemplate.find(query(where("userName").is(userName)), DeltaPath.class);
	}

	@Override
	public void deletedeltPathForUser(String path, String userName) {
		mongoTemplate.remove(deltaPathQuery(path, userName), DeltaPath.class);
	}

	private static Query deltaPathQuery(String path, String userName) {
		return query(where("path").is(path).and("userName").is(userName));
	}

	@Override
	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {
		// Both timestamps get the same instant, so a new action's age for removeOldEventHub counts
		// from its creation.
		long now = System.currentTimeMillis();
		eventHub.setTimestamp(now);
		eventHub.setLastModifiedTimestamp(now);
		mongoTemplate.insert(eventHub);
		// insert sets the generated id on eventHub before it is returned.
		return eventHub.getId();
	}

	@Override
	public List<EventHub> getStartBackupEventHubList(int cloudId) {
		return mongoTemplate.find(query(startBackup()), EventHub.class);
	}

	@Override
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
		// Same start-backup filter as above, narrowed to actions whose odStatus is COMPLETED, the
		// value updateEventHubOdStatus writes.
		return mongoTemplate.find(query(startBackup().and("odStatus").is(EventHub.ODSTATUS.COMPLETED.toString())),
				EventHub.class);
	}

	private static Criteria startBackup() {
		return where("action").is(PCHelperConstant.EVENTHUB_ACTION.START_BACKUP.toString());
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.find(query(where("actionToDeviceUUID").is(deviceUUID)), EventHub.class);
	}

	@Override
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		// Also refreshes lastModifiedTimestamp, which keeps the action from being removed by
		// removeOldEventHub for another day.
		mongoTemplate.updateFirst(query(where("_id").is(eventHubId)), Update.update("odStatus",
				EventHub.ODSTATUS.COMPLETED.toString()).set("lastModifiedTimestamp", System.currentTimeMillis()),
				EventHub.class);
	}

	@Override
	public void updateEventHubTime(int cloudId, String eventHubId) {
		// An id string that is not a valid ObjectId is ignored rather than passed to the ObjectId
		// constructor, which would throw.
		if (ObjectId.isValid(eventHubId)) {
			mongoTemplate.updateFirst(query(where("_id").is(new ObjectId(eventHubId))),
					Update.update("lastModifiedTimestamp", System.currentTimeMillis()), EventHub.class);
		}
	}

	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
		// Removes every action of this kind for the device, not just one.
		mongoTemplate.remove(query(where("actionToDeviceUUID").is(deviceUUID).and("action").is(action)), EventHub.class);
	}

	@Override
	public void deleteEventHub(int cloudId, ObjectId eventHubId) {
		mongoTemplate.remove(query(where("_id").is(eventHubId)), EventHub.class);
	}

	@Override
	public void removeOldEventHub(int cloudId) {
		// The cutoff is now minus 86,400,000 ms: at now = 100,000,000 it removes actions last
		// modified before 13,600,000.
		mongoTemplate.remove(query(where("lastModifiedTimestamp").lt(System.currentTimeMillis() - EVENT_HUB_MAX_AGE)),
				EventHub.class);
	}

	@Override
	public boolean isPrevBkpPaused(String deviceUUID, String policyName) {
		// True only if the flag record exists and paused is true; a record holding just deferred
		// gives false.
		return mongoTemplate.exists(flagQuery(deviceUUID, policyName).addCriteria(where("paused").is(true)),
				BACKUP_FLAGS_COLLECTION);
	}

	@Override
	public void updatePauseBkp(String deviceUUID, String policyName) {
		// Upsert on the shared flag record, so an existing deferred flag is kept.
		mongoTemplate.upsert(flagQuery(deviceUUID, policyName), Update.update("paused", true), BACKUP_FLAGS_COLLECTION);
	}

	@Override
	public boolean isPrevBkpDeferred(String deviceUUID, String policyName) {
		return mongoTemplate.exists(flagQuery(deviceUUID, policyName).addCriteria(where("deferred").is(true)),
				BACKUP_FLAGS_COLLECTION);
	}

	@Override
	public void updateDeferredBkp(String deviceUUID, String policyName) {
		mongoTemplate.upsert(flagQuery(deviceUUID, policyName), Update.update("deferred", true), BACKUP_FLAGS_COLLECTION);
	}

	private static Query flagQuery(String deviceUUID, String policyName) {
		return query(where("deviceUUID").is(deviceUUID).and("policyName").is(policyName));
	}

	@Override
	public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
		mongoTemplate.insert(auditHistory);
	}

	@Override
	public List<String> getAllUsersNotBackedup(int cloudId, String policyName, String productType) {
		// Returns only user names, one per stored record for this policy and product type.
		return mongoTemplate.find(query(where("policyName").is(policyName).and("productType").is(productType)),
				UsersWOBackup.class).stream().map(UsersWOBackup::getUserName).collect(Collectors.toList());
	}

	@Override
	public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
		// Upserting on all three key fields means repeated calls for the same user, policy and
		// product leave a single record.
		mongoTemplate.upsert(usersWOBackupQuery(usersWOBackup), Update.update("userName", usersWOBackup.getUserName()),
				UsersWOBackup.class);
	}

	@Override
	public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
		mongoTemplate.remove(usersWOBackupQuery(usersWOBackup), UsersWOBackup.class);
	}

	private static Query usersWOBackupQuery(UsersWOBackup usersWOBackup) {
		// The same three-field key is used to save and to delete, so a delete removes a record
		// only when its policy and product type match too.
		return query(where("userName").is(usersWOBackup.getUserName()).and("policyName").is(usersWOBackup.getPolicyName())
				.and("productType").is(usersWOBackup.getProductType()));
	}
}
