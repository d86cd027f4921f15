package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.User;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.service.MSService;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

/**
 * Service for Microsoft mail and OneDrive backup work: path and filter checks,
 * mail folder lookups, delta processing for a user's mailbox, and
 * pass-through data-access methods.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private UserDao userDao;

	private DeviceDao deviceDao;

	private MSUtilDao msUtilDao;

	private boolean checkForBackupFolders(String actualPath, String path, List<BackupFolders> backupFolders) {
		boolean allow = false;
		logger.debug("Checking fornn.." + path);
		if (backupFolders != null && backupFolders.size() > 0) {
			path = updatePath(path);
			String newPath = getNormalizedPath(path);

			actualPath = updatePath(actualPath);
			String newActualPath = getNormalizedPath(actualPath);

			path = newPath.toLowerCase();
			actualPath = newActualPath.toLowerCase();

			logger.debug(path + "..before s trying path..." + actualPath);
			if(!actualPath.contains("recoverable items") && !actualPath.contains("purged items")) {
				for (BackupFolders folder : backupFolders) {
					if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
						if (folder.getFolderPath().equals("/")) {
							allow = true;
							break;
						}
						String normalizedPath = getNormalizedPath(folder.getFolderPath());
						normalizedPath = normalizedPath.toLowerCase();
						normalizedPath = updatePath(normalizedPath);

						// if parent path setup then even the subfolder should
						// be added

						if (path.startsWith(normalizedPath) || actualPath.equalsIgnoreCase(normalizedPath)
								|| actualPath.startsWith(normalizedPath)) {
							logger.debug(path + "...." + normalizedPath);
							allow = true;
							break;
						}
					}
				}				
			} else {
				allow = true;
			}
		} else {
			allow = true;
		}
		return allow;
	}

	private boolean checkForOdbBackupFolders(String actualPath, String path, List<BackupFolders> backupFolders) {
		boolean allow = false;
		if (backupFolders != null && backupFolders.size() > 0) {
			path = updatePath(path);

			actualPath = updatePath(actualPath);

			String newPath = getNormalizedPath(path);
			String newActualPath = getNormalizedPath(actualPath);

			path = newPath.toLowerCase();
			actualPath = newActualPath.toLowerCase();

			for (BackupFolders folder : backupFolders) {
				if (folder != null && !StringUtils.isEmpty(folder.getFolderPath())) {
					if (folder.getFolderPath().equals("/")) {
						allow = true;
						break;
					}
					String normalizedPath = getNormalizedPath(folder.getFolderPath());
					normalizedPath = normalizedPath.toLowerCase();

					normalizedPath = updatePath(normalizedPath);

					if (path.startsWith(normalizedPath) || actualPath.equalsIgnoreCase(normalizedPath)
							|| actualPath.startsWith(normalizedPath)) {
						allow = true;
						break;
					}
				}
			}
		} else {
			allow = true;
		}
		return allow;
	}

	private String updatePath(String path) {
		if (!StringUtils.isEmpty(path) && !path.equals("/") && !path.startsWith("/")) {
			StringBuilder str = new StringBuilder(path);
			path = str.insert(0, "/").toString();
		}
		return path;
	}

	private boolean checkForPathNotExcluded(String actualPath, String path, List<ExcludedFolders> excludedFolders) {
		boolean allow = true;
		if (excludedFolders != null && excludedFolders.size() > 0) {
			path = getNormalizedPath(path.toLowerCase());
			path = updatePath(path);
			for (ExcludedFolders excludedFolder : excludedFolders) {

				String pathInPolicy = excludedFolder.getFolderPath();
				pathInPolicy = getNormalizedPath(pathInPolicy.toLowerCase());

				pathInPolicy = updatePath(pathInPolicy);

				// Path should not contain the directories which specified in
				// Exclude path and its sub directories.

				if (path.startsWith(pathInPolicy)) {
					logger.debug("Path (" + path + ") disallowed because of Rule(excludedFolders) "
							+ excludedFolder.getFolderPath());
					allow = false;
					break;

				}
			}
		} else {
			allow = true;
		}
		return allow;
	}

	private boolean checkForExtensions(String fileName, List<InclusionFilter> inclusionFilterList, String filterType) {
		boolean allow = false;

		if (CollectionUtils.isEmpty(inclusionFilterList)) {
			return true;
		}

		HashSet<String> filterExtensions = new HashSet<>();
		for (InclusionFilter inclusionFilter : inclusionFilterList) {
			String[] extensions = inclusionFilter.getExtensionName().split(",");
			for (String ext : extensions) {
				ext = ext.toLowerCase();
				filterExtensions.add(ext);
			}
		}

		boolean allowAllextensions = filterExtensions.contains("all");
		if (filterExtensions != null && !allowAllextensions) {
			if (!StringUtils.isEmpty(filterType) && filterType.equalsIgnoreCase("exclusion")) {
				if (filterExtensions.size() > 0
						&& !filterExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
					allow = true;
				}
			} else {
				if (filterExtensions.size() > 0
						&& filterExtensions.contains(FilenameUtils.getExtension(fileName.toLowerCase()))) {
					allow = true;
				}
			}

		} else {
			allow = true;
		}
		return allow;
	}

	@Override
	public List<EventHub> getStartBackupEventHubList(int cloudId) {

		return msUtilDao.getStartBackupEventHubList(cloudId);
	}

	@Override
	public void deleteActionBasedOnBackupBatchStatus(int cloudId, String deviceUUID, String action) {
		msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, action);
	}

	@Override
	public List<EventHub> getEventHubForDeviceUUID(int cloudId, String deviceUUID) {

		return msUtilDao.getEventHubForDeviceUUID(cloudId, deviceUUID);
	}

	@Override
	public Device getODDeviceForUserName(int cloudId, String userName) {

		return deviceDao.getODDeviceForUserName(cloudId, userName);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName) {
		return userDao.getOfficeBackupPolicyForUserName(cloudId, userName);
	}

	@Override
	public void updateEventHubOdStatus(int cloudId, ObjectId eventHubId) {
		msUtilDao.updateEventHubOdStatus(cloudId, eventHubId);
	}

	@Override
	public boolean isPrevBkpPaused(String actionToDeviceUUID, String policyName) {
		return msUtilDao.isPrevBkpPaused(actionToDeviceUUID, policyName);
	}

	@Override
	public void updatePauseBkp(String actionToDeviceUUID, String policyName) {
		msUtilDao.updatePauseBkp(actionToDeviceUUID, policyName);
	}

	@Override
	public User getUserInfo(int cloudId, String userName) {
		return userDao.getUserInfoByName(cloudId, "", userName);

	}

	@Override
	public long getThreadSize(int cloudId, String cloudName) {
		return msUtilDao.getThreadSize(cloudId, cloudName);
	}

	@Override
	public void saveOfficeBackupPolicy(int cloudId, OfficeBackupPolicy oneDriveBackupPolicy) {
		msUtilDao.saveOfficeBackupPolicy(cloudId, oneDriveBackupPolicy);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyFromLocal(int cloudId, String policyName) {
		return msUtilDao.getOfficeBackupPolicyFromLocal(cloudId, policyName);
	}

	@Override
	public List<ODBBackupBatch> getCurrentBatch(String policyName, String userName, String deviceUUID) {
		return msUtilDao.getCurrentBatch(policyName, userName, deviceUUID);
	}

	@Override
	public void processDeltaChangesForUserMail(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, boolean isFullBackup, String eventHubId,
			long batchStartTime) {

		String userName = userObj.getUserName();
		String emailId = userObj.getEmailId();
		int cloudId = cloud.getCloudId();
		Device device = deviceDao.getOutlookDeviceForUserName(cloudId, userName);
		if (device == null) {
			logger.debug("... no mail device for user... " + userName);
			return;
		}

		if (device.isBlocked() || device.isDeleted()) {
			logger.debug("... device blocked for user... " + userName);
			return;
		}

		String deviceUUID = device.getDeviceUUID();

		if (isODBEnabled(cloud.getCloudCustomisableDetails()) && userObj != null && !userObj.isBackupTargetAssigned()) {
			logger.debug(".....backupTargetAssigned is false so return..." + userName);
			createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, oneDriveBackupPolicy,
					batchStartTime);
			return;
		}

		try {
			logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);
			String deltaToken = device.getDeltaToken();
			if (isFullBackup) {
				deltaToken = "";
			}

			List<Message> listItems = new ArrayList<Message>();
			String prevDeviceToken = deltaToken;
			String userPrincId = getAzureUserId(emailId);
			if (StringUtils.isEmpty(userPrincId)) {
				logger.error(".... user not found ..." + emailId + "..." + userName);
				return;
			}
			// Query the mail folders to check that the mailbox is reachable
			com.microsoft.graph.requests.GraphServiceClient<okhttp3.Request> graphClient = getGraphClient();
			UserRequestBuilder users = graphClient.users(userPrincId);

			MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
			try {
				mailFolders.delta().buildRequest().get();
			} catch (GraphServiceException e2) {
				logger.error("...error-trying to get folders..... " + e2.getResponseCode());
				if (e2.getResponseCode() == 404) {
					// no mail box
					ODBBackupBatch backupBatch = new ODBBackupBatch();
					backupBatch.setDeviceUUID(deviceUUID);
					backupBatch.setUserName(userName);
					backupBatch.setNoOfFiles(0l);
					backupBatch.setTotalNoOfFiles("0");
					backupBatch.setStatus("COMPLETED");
					backupBatch.setBatchStartTimestamp(batchStartTime);
					backupBatch.setErrorCode("544");
					msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
					userDao.updateFailedMailBox(cloudId, userName);
				}
				return;
			}
			
			String destCollection = device.getDestCollection();
			
			if (isPolicyModified) {
				listItems = new ArrayList<Message>();
				logger.debug(".... policymodified new log .... " + deviceUUID);
				List<BackupFolders> deletedBackupFolders = getMailBackupFolders(oldBackupPolicy, oneDriveBackupPolicy);

				logger.debug(".....deletedBackupFolders Folders .... " + deletedBackupFolders.size());
				handleModifiedMailItems(deviceUUID, userName, emailId, cloudId, oneDriveBackupPolicy, isFullBackup,
						destCollection, deltaToken, eventHubId, batchStartTime);
				
				// these items are no longer part of backup
				for (BackupFolders backupFolders : deletedBackupFolders) {
					List<CrawlDeltaFileInfo> deletedFoldersList = msUtilDao.getCrawlDeltaList(cloudId,
							backupFolders.getFolderPath());
					do {
						if (!CollectionUtils.isEmpty(deletedFoldersList)) {
							for (CrawlDeltaFileInfo crawlDeltaFileInfo : deletedFoldersList) {
								try {
									BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId,
											crawlDeltaFileInfo.getItemId(), destCollection, deviceUUID);
									if (backUpImageold != null) {

										BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
										logger.debug(
												deletedBkpImage.getDevicePath() + "...delelete item .... " + deletedBkpImage.getFileName());
										msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, destCollection);
										msUtilDao.deleteCrawlInfo(cloudId, crawlDeltaFileInfo.getId());
									}
								} catch (Exception e) {
									logger.error(".... unable to delete..... " + e.getMessage());
								}
							}
						}
						deletedFoldersList = msUtilDao.getCrawlDeltaList(cloudId, backupFolders.getFolderPath());
					} while (!CollectionUtils.isEmpty(deletedFoldersList));
				}
			} else {
				logger.debug(isFullBackup + "... backup token1.... " + deltaToken);
				deltaToken = handleMailItems(listItems, deviceUUID, userName, emailId, cloudId, oneDriveBackupPolicy,
						isFullBackup, destCollection, deltaToken, eventHubId, batchStartTime);
			}

			logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
			deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
		} catch (Error e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " ...exception trying to process .. user ... " + userName);
			try {
				if (batchStartTime > 0) {
					msUtilDao.deleteBatchFromOdServer(deviceUUID, batchStartTime, oneDriveBackupPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				logger.debug("...unable to delete event hub...." + deviceUUID);
			}
		} catch (Exception e) {
			e.printStackTrace();

			logger.error(e.getMessage() + " ...exception trying to process .. user ... " + userName);
			try {
				if (batchStartTime > 0) {
					msUtilDao.deleteBatchFromOdServer(deviceUUID, batchStartTime, oneDriveBackupPolicy.getPolicyName());
					msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, deviceUUID, "START_BACKUP");
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				logger.debug("...unable to delete event hub...." + deviceUUID);
			}
		}

	}

	private List<BackupFolders> getMailBackupFolders(OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy) {

		List<BackupFolders> oldFolders = oldBackupPolicy.getMailBackupFolders();
		Predicate<BackupFolders> somePre = newItem -> oldFolders.stream()
				.noneMatch(prevItem -> newItem.getFolderPath().compareTo(prevItem.getFolderPath()) == 0);
		List<BackupFolders> currentFolders = oneDriveBackupPolicy.getMailBackupFolders();

		List<BackupFolders> newFoldersToBeAdded = currentFolders.stream().parallel().filter(somePre)
				.collect(Collectors.toList());

		logger.debug("..new getMailBackupFolders.. " + newFoldersToBeAdded.size());

		return newFoldersToBeAdded;
	}

	private List<BackupFolders> getMailMatchBackupFolders(OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy) {

		List<BackupFolders> oldFolders = oldBackupPolicy.getMailBackupFolders();
		Predicate<BackupFolders> somePre = newItem -> oldFolders.stream()
				.anyMatch(prevItem -> newItem.getFolderPath().compareTo(prevItem.getFolderPath()) == 0);
		List<BackupFolders> currentFolders = oneDriveBackupPolicy.getMailBackupFolders();

		List<BackupFolders> newFoldersToBeAdded = currentFolders.stream().parallel().filter(somePre)
				.collect(Collectors.toList());

		logger.debug("..new getMailBackupFolders.. " + newFoldersToBeAdded.size());

		return newFoldersToBeAdded;
	}

	public MailFolderRequestBuilder getMailFolders(int cloudId, String userName, String folderName,
			GraphServiceClient<Request> graphClient) {
		String userId = getAzureUserId(userName);
		UserRequestBuilder users = graphClient.users(userId);
		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
		return mailFolders.byId(folderName);
	}

	/**
	 * Returns an authenticated ExchangeService client for the given access token and sender address,
	 * or null if it could not be set up.
	 */
	public static ExchangeService getAuthenticatedService(String token, String senderAddr) {

		ExchangeService service = null;

		try {
			
			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
			
			//We use the access token to authenticate requests to the service
			service.getHttpHeaders().put("Authorization", "Bearer " + token);
			// Routing hint for the target mailbox
			service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
				
			service.setUrl(new URI("https://outlook.office365.com/EWS/Exchange.asmx"));
			
			service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName,senderAddr));
			
		} catch (Exception e) {
			logger.error("....error trying ....." + e.getMessage());

		}
			
		return service;
	}

	
	@Override
	public ObjectId saveEventHubAction(int cloudId, EventHub eventHub) {

		return msUtilDao.saveEventHubAction(cloudId, eventHub);

	}

	@Override
	public void saveStatisticToDatabase(int cloudId, AuditHistory auditHistory) {
		msUtilDao.saveStatisticToDatabase(cloudId, auditHistory);

	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName) {
		return deviceDao.getAllUserDefinedInclusionFolders(cloudId, deviceUUID, userName);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName) {
		return deviceDao.getAllUserDefinedExclusionFolders(cloudId, deviceUUID, userName);
	}

	@Override
	public Device getMailDeviceForUserName(int cloudId, String userName) {
		return deviceDao.getMailDeviceForUserName(cloudId, userName);
	}

	@Override
	public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
		return deviceDao.getRestoreEventsByUUID(cloudId, deviceUUID);
	}

	@Override
	public boolean isPrevBkpDeferred(String actionToDeviceUUID, String policyName) {
		return msUtilDao.isPrevBkpDeferred(actionToDeviceUUID, policyName);
	}

	@Override
	public void updateDeferredBkp(String actionToDeviceUUID, String policyName) {
		msUtilDao.updateDeferredBkp(actionToDeviceUUID, policyName);
	}

	@Override
	public DeviceBackupOverView getDeviceBackupOverViewForDevice(int cloudId, String deviceUUID) {
		return deviceDao.getDeviceBkpOverviewForDeviceUUID(cloudId, deviceUUID);
	}

	@Override
	public List<EventHub> getStartBackupEventHubListForBlukrypt(int cloudId) {
		return msUtilDao.getStartBackupEventHubListForBlukrypt(cloudId);
	}

	@Override
	public void removeOldEventHub(int cloudId) {
		msUtilDao.removeOldEventHub(cloudId);
	}

	@Override
	public void deleteEventHub(int cloudId, ObjectId eventHubId) {
		msUtilDao.deleteEventHub(cloudId, eventHubId);
	}

	public static String getKeyFromValue(Map<String, String> hm, Object value) {
		for (String o : hm.keySet()) {
			if (hm.get(o).equals(value)) {
				return o;
			}
		}
		return null;
	}

}
