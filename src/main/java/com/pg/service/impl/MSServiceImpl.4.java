package com.pg.service.impl;
import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.MessageDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.folder.Folder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private CloudDao cloudDao;

	private MSUtilDao msUtilDao;

	private String handleMailItems(List<Message> currentPage, String deviceUUID, String userName, String emailId,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
			String deltaToken, String eventHubId, long batchStartTime) {
		int folder = 0;
		int noOfFiles = 0;
		ODBBackupBatch backupBatch = new ODBBackupBatch();
		backupBatch.setDeviceUUID(deviceUUID);
		backupBatch.setUserName(userName);
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setStatus("STARTED");
		String batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(),
				batchStartTime);

		List<Message> folders = new ArrayList<Message>();

		Map<String, String> folderMap = new HashMap<String, String>();

		int i = 0;

		logger.debug(userName + "......folders.... " + folders.size());
		logger.debug("... files to process... " + currentPage.size());

		i = 0;

		DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
		boolean isNewDevice = false;
		if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
			isNewDevice = true;
		}
		String userPrincId = getAzureUserId(emailId);
		if (StringUtils.isEmpty(userPrincId)) {
			logger.error(".... user not found ..." + userName);
			return "";
		}
		
		// get all mail folder builder for specific user
		UserRequestBuilder users = getGraphClient().users(userPrincId);
		MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();

		logger.debug(mailFolders + ".. mail-folders..." + userName);

		String deltaLink = "";
		MailFolderDeltaCollectionPage deltaPage = null;
		if (isFullBackup) {
			deltaToken = "";
		}

		// delta call to handle all the folders
		try {
			deltaPage = mailFolders.delta().buildRequest().get();
		} catch (GraphServiceException e2) {
			logger.error("...error trying to get folders..... " + e2.getResponseCode());
			return "ACCESS_DENIED";
		}

		boolean isNextPageExists = false;
		// delta page handling
		List<MailFolder> mailcurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
		List<Folder> archivelistFolderItems = new ArrayList<Folder>();
		do {
			mailcurrentPage = deltaPage.getCurrentPage();
			listFolderItems.addAll(mailcurrentPage);

			deltaLink = deltaPage.deltaLink();
			if (deltaLink == null) {
				deltaLink = ((MailFolderDeltaCollectionRequestBuilder) deltaPage.getNextPage()).getRequestUrl()
						.replaceFirst("https://graph.microsoft.com", "");
			}

			deltaToken = getDeltaToken(deltaLink);

			if (deltaPage.getNextPage() == null) {
				break;
			} else {
				deltaPage = ((MailFolderDeltaCollectionRequestBuilder) deltaPage.getNextPage()).buildRequest().get();
			}
			i++;

			if (mailcurrentPage.size() > 0) {
				isNextPageExists = true;
			} else {
				break;
			}

		} while (isNextPageExists);

		logger.debug(deltaToken + "...total folders.. " + listFolderItems.size());
		logger.debug(userName + "...userNameval....inplacearchive flag.... "
				+ oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());

		List<MailFolder> sublistItems = new ArrayList<MailFolder>();
		Map<String, String> folderPathMap = new HashMap<String, String>();

		listFolderItems.forEach(fol1 -> {
			MailFolder folderval = mailFolders.byId(fol1.parentFolderId).buildRequest().get();
			if (folderval.displayName.equalsIgnoreCase("Top of Information Store")) {
				folderPathMap.put(fol1.id, fol1.displayName);
			}
			if (fol1.childFolderCount > 0) {
				addChildFolders(mailFolders, sublistItems, folderPathMap, fol1);
			}
		});

		deltaToken = "";

		List<Cloud> cloudList = cloudDao.getAllClouds();
		Cloud cloud = cloudList.get(0);

		if (cloud.getMailRecoverableItemsEnabled() == 1) {
			MailFolder mailFolder = users.mailFolders("recoverableitemsdeletions").buildRequest().get();

			folderPathMap.put(mailFolder.id, "Recoverable Items");

			mailFolder = users.mailFolders("RecoverableItemsPurges").buildRequest().get();
			folderPathMap.put(mailFolder.id, "Purged Items");
		}

		Map<String, String> inplaceFolderPathMap = new HashMap<String, String>();

		if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {

			String token = getEWSToken(cloudId);
			ExchangeService service = getAuthenticatedService(token, emailId);
			inplaceFolderPathMap = getInPlaceArchiveFolders(service, emailId);

		}

		Map<String, String> deltaMap = new HashMap<String, String>();

		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			if (!isFullBackup) {
				deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);
			}

			logger.debug("...all paths....." + entry.getValue() + "...." + deltaToken);
			deltaMap.put(entry.getValue(), deltaToken);
		}

		// removedeleted folders files
		removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, mailFolders,
				inplaceFolderPathMap);

		int totalCount = 0;

		int totalFolderCount = folderPathMap.size();
		int folderProcessed = 0;

		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			folderProcessed++;
			logger.debug(entry.getValue() + "..allowedpathslatest check.. ");

			String folderId = entry.getKey();

			MailFolder fol = null;
			try {
				fol = getGraphClient().users(userPrincId).mailFolders(folderId).buildRequest().get();
			} catch (ClientException ee) {

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {

				}
				fol = getGraphClient().users(userPrincId).mailFolders(folderId).buildRequest().get();

			}
			String parentPath = entry.getValue();
			String actualPath = entry.getValue();
			if (entry.getValue().contains("/")) {
				String[] parentPatharr = entry.getValue().split("/");
				parentPath = parentPatharr[0];
			}

			boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID,
					userName, cloudId);

			logger.debug(entry.getValue() + "..." + isFileAllowed);

			if (!isFileAllowed) {
				logger.debug("...path cannot be allowed... " + fol.displayName);
				continue;
			}

			// folder handling
			folderMap.put(fol.displayName, fol.id);
			totalCount += fol.totalItemCount;

			String messagesDelta = "";
			MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;

			if (deltaMap.get(entry.getValue()) != null) {
				messagesDelta = deltaMap.get(entry.getValue());
				messagesDelta = getDeltaToken(messagesDelta);
			}

			if (isFullBackup) {
				messagesDelta = "";
			}

			// hanlde files
			int j = 0;

			LinkedList<com.microsoft.graph.options.Option> requestOptions = new LinkedList<com.microsoft.graph.options.Option>();

			requestOptions.add(new com.microsoft.graph.options.HeaderOption("Prefer", "odata.maxpagesize=20"));

			try {
				if (StringUtils.isEmpty(messagesDelta)) {
					iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId).messages()
							.delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
				} else {
					iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId).messages()
							.delta().buildRequest(requestOptions).deltaToken(messagesDelta)
							.select("id,from,toRecipients,body,subject").get();
					logger.debug("... old delta... ..." + messagesDelta);
				}
			} catch (ClientException ee) {
				logger.debug(folderId + "...fol retry..." + fol.displayName + "..." + fol.id);

				if (!StringUtils.isEmpty(ee.getMessage())
						&& ee.getMessage().contains("SyncStateNotFound") | ee.getMessage().contains("SyncStateInvalid")) {
					messagesDelta = "";
				}

				boolean crawlCompleted = false;
				do {
					try {
						logger.error(userPrincId
								+ "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."
								+ ee.getMessage());

						logger.error(
								folderProcessed + "/" + totalFolderCount + "...foldersprocessed ..." + ee.getMessage());

						requestOptions = new LinkedList<com.microsoft.graph.options.Option>();

						requestOptions.add(new com.microsoft.graph.options.HeaderOption("Prefer", "odata.maxpagesize=10"));
						try {
							Thread.sleep(60000);
						} catch (InterruptedException e) {
						}

						if (StringUtils.isEmpty(messagesDelta)) {
							iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
									.messages().delta().buildRequest(requestOptions)
									.select("id,from,toRecipients,body,subject").get();
							crawlCompleted = true;
						} else {
							logger.debug("... old delta... ..." + messagesDelta);
							iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
									.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
									.select("id,from,toRecipients,body,subject").get();
							crawlCompleted = true;
						}
					} catch (ClientException eee) {
						crawlCompleted = false;
					}
				} while (!crawlCompleted);
			}
			logger.debug("....deltapage..." + iMessageDeltaCollectionPage);

			if (iMessageDeltaCollectionPage == null) {
				continue;
			}

			boolean isNextPageExistsv = false;
			// delta page handling

			String messDeltaLink = "";
			String nextRequestUrl = "";
			String prevRequestUrl = "";
			List<Message> currentPage2 = null;
			do {

				try {

					currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();

					if (currentPage2 != null) {
						logger.debug("....files for current page lat ..." + currentPage2.size());
					} else {
						logger.debug("....files for current page ..nuull...");
					}

					String path = fol.displayName;

					if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {

						path = folderPathMap.get(fol.id);
					}

					Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();

					Set<String> messageSet = new HashSet<String>();
					Set<String> deletedMessageSet = new HashSet<String>();

					for (Message message : currentPage2) {

						boolean isFromAllowed = true;
						boolean isToAllowed = true;
						boolean isSubjectAllowed = true;

						String fromVal = "";
						String toVal = "";
						String subject = "";

						if (mailFilterMap != null && mailFilterMap.size() > 0) {

							for (Map.Entry<String, String> filterEntry : mailFilterMap.entrySet()) {

								if ("from".equalsIgnoreCase(filterEntry.getKey())) {
									fromVal = filterEntry.getValue();
								}
								if ("to".equalsIgnoreCase(filterEntry.getKey())) {
									toVal = filterEntry.getValue();
								}
								if ("subject".equalsIgnoreCase(filterEntry.getKey())) {
									subject = filterEntry.getValue();
								}
							}
							if (!StringUtils.isEmpty(fromVal)) {
								isFromAllowed = fromFilterCheck(message, fromVal);
							}

							if (!StringUtils.isEmpty(toVal)) {
								isToAllowed = toFilterCheck(message, toVal);
							}

							if (!StringUtils.isEmpty(subject)) {

								String[] subjectArr = subject.split(",");
								List<String> subjList = new ArrayList<String>();
								subjList = Arrays.asList(subjectArr);

								if (!CollectionUtils.isEmpty(subjList)) {
									for (String subj : subjList) {
										logger.debug(message.subject + "....sub..." + subj);
										if (!StringUtils.isEmpty(message.subject) && isContainExactWord(
												message.subject.toLowerCase(), subj.toLowerCase())) {
											isSubjectAllowed = false;
										}
									}
								}

							}

						}

						boolean isMailAllowed = true;

						if (!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)
								&& !isFromAllowed) {
							isMailAllowed = false;
						}
						if (!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)
								&& !isToAllowed) {
							isMailAllowed = false;
						}
						if (!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)
								&& !isSubjectAllowed) {
							isMailAllowed = false;
						}

						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal)
								&& !StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}

						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal)
								&& StringUtils.isEmpty(fromVal)) {
							if (!isSubjectAllowed && !isToAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal)
								&& StringUtils.isEmpty(toVal)) {
							if (!isSubjectAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}
						if (!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)
								&& StringUtils.isEmpty(subject)) {
							logger.debug(
									message.subject + "...fromto condition...." + isToAllowed + ".." + isFromAllowed);
							if (!isToAllowed && !isFromAllowed) {
								isMailAllowed = false;
							} else {
								isMailAllowed = true;
							}
						}

						if (!isMailAllowed) {
							continue;
						}

						boolean mailAllow = true;

						if (oneDriveBackupPolicy.isCreateMailLinkEnabled()) {

							BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id,
									deviceDestCollection, deviceUUID);

							if (backUpImageold != null) {
								mailAllow = false;
							}

						}

						boolean isDeleted = false;

						JsonElement jsonElement = message.additionalDataManager().get("@removed");
						if (jsonElement != null) {
							isDeleted = true;
						}

						if (!mailAllow && !isDeleted) {
							continue;
						}

						if (isDeleted) {
							deletedMessageSet.add(message.id);
						} else {
							messageSet.add(message.id);
						}
					}

					logger.debug("....after iteraion..." + messageSet.size());

					int currentFiles = processMessageList(messageSet, deletedMessageSet, deviceUUID, userName, cloudId,
							oneDriveBackupPolicy, isFullBackup, batchId, folderMap, i, path, userPrincId,
							deviceDestCollection, eventHubId, isNewDevice);
					noOfFiles = noOfFiles + currentFiles;

					if (iMessageDeltaCollectionPage.getNextPage() == null) {
						messDeltaLink = iMessageDeltaCollectionPage.deltaLink();

						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);

						break;
					} else {
						messDeltaLink = ((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage
								.getNextPage()).getRequestUrl();

						nextRequestUrl = ((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage
								.getNextPage()).getRequestUrl();

						String deltaTokenval = getDeltaToken(nextRequestUrl);

								logger.debug(folderProcessed + "/" + totalFolderCount + "....before calling next page ..."
									+ noOfFiles + "..noofiles...." + deltaTokenval);

						if (StringUtils.isEmpty(deltaTokenval)) {
							logger.debug(".....NODELTA...." + messDeltaLink);
							logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............" + userName
									+ "............ " + j + "..." + noOfFiles + "/" + totalCount);
							break;
						}
						
						try {

						iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
								.messages().delta().buildRequest(requestOptions).deltaToken(deltaTokenval)
								.select("id,from,toRecipients,body,subject").get();

						} catch (ClientException ee) {
							ee.printStackTrace();

							boolean crawlCompleted = false;
							do {
								try {
									logger.error(userPrincId
											+ "...com.microsoft.graph.core.ClientException wait for 60 sec and retry byid so try for less mails 10 as option..."
											+ ee.getMessage());

									logger.error(folderProcessed + "/" + totalFolderCount
											+ "...foldersprocessed stacktrace ..." + noOfFiles + "......"
											+ ee.getMessage());

									requestOptions = new LinkedList<com.microsoft.graph.options.Option>();

									requestOptions.add(
											new com.microsoft.graph.options.HeaderOption("Prefer", "odata.maxpagesize=10"));
									try {
										Thread.sleep(60000);
									} catch (InterruptedException e) {
									}

									if (StringUtils.isEmpty(deltaTokenval)) {
										iMessageDeltaCollectionPage = getGraphClient().users(userPrincId)
												.mailFolders(folderId).messages().delta().buildRequest(requestOptions)
												.select("id,from,toRecipients,body,subject").get();
										crawlCompleted = true;
									} else {
										logger.debug("... old delta... ..." + messagesDelta);
										iMessageDeltaCollectionPage = getGraphClient().users(userPrincId)
												.mailFolders(folderId).messages().delta().buildRequest(requestOptions)
												.deltaToken(deltaTokenval).select("id,from,toRecipients,body,subject")
												.get();
										crawlCompleted = true;
									}
								} catch (GraphServiceException eee) {
									logger.error("...graph exception retry..." + eee.getResponseCode());
									crawlCompleted = false;
								} catch (ClientException eee) {
									logger.error("...Client  exception retry..." + eee.getMessage());
									crawlCompleted = false;
								}
							} while (!crawlCompleted);
						}

						logger.debug("....end of calling next page ...");

						if (iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage
								.getNextPage()).getRequestUrl())) {

							nextRequestUrl = ((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage
									.getNextPage()).getRequestUrl();
						}

						if (!StringUtils.isEmpty(nextRequestUrl)) {
							prevRequestUrl = nextRequestUrl;
						}
						j++;
					}

					if (currentPage2.size() > 0) {
						isNextPageExistsv = true;

					} else {
						if (messDeltaLink == null) {
							messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
						}
						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
						break;
					}

					logger.debug(fol.displayName + "...................$$CRAWLSTATUS$$............" + userName
							+ "............ " + j + "..." + noOfFiles + "/" + totalCount);

				} catch (GraphServiceException e) {

					if (e.getResponseCode() == 401) {

						// token issue handling
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}
					}

					logger.debug(e.getResponseCode() + "...token waited ..." + nextRequestUrl);

					if (StringUtils.isEmpty(nextRequestUrl)) {
						nextRequestUrl = prevRequestUrl;
					}

					logger.debug("....trying after 401...." + emailId + "..." + userName + "...." + folderId);

					if (StringUtils.isEmpty(nextRequestUrl)) {
						iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
								.messages().delta().buildRequest(requestOptions)
								.select("id,from,toRecipients,body,subject").get();

					} else {
						logger.debug("... old delta1... ..." + nextRequestUrl);
						String deltaTokenval = getDeltaToken(nextRequestUrl);
						iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
								.messages().delta().buildRequest(requestOptions).deltaToken(deltaTokenval)
								.select("id,from,toRecipients,body,subject").get();
					}
					logger.debug("...token waited11 ..." + nextRequestUrl);

				} catch (ClientException ee) {
					ee.printStackTrace();

					boolean isDeltaquerySucess = false;

					do {

						logger.debug(folderId + "....client exception eeeee wait for 5 sec... " + ee.getMessage());
						logger.debug(nextRequestUrl + "....nextRequestUrl eeeee prevRequestUrl... " + prevRequestUrl);
						logger.debug("....messDeltaLink... " + messDeltaLink);
						try {
							Thread.sleep(5000);

							if (StringUtils.isEmpty(nextRequestUrl)) {
								nextRequestUrl = prevRequestUrl;
							}

							if (StringUtils.isEmpty(nextRequestUrl)) {
								logger.debug("...no nextRequestUrl....");
								iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
										.messages().delta().buildRequest(requestOptions)
										.select("id,from,toRecipients,body,subject").get();

							} else {

								logger.debug("... old delta1..new. ...");
								String deltaTokenval = getDeltaToken(nextRequestUrl);

								iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(folderId)
										.messages().delta().buildRequest(requestOptions).deltaToken(deltaTokenval)
										.select("id,from,toRecipients,body,subject").get();
							}
							isDeltaquerySucess = true;
						} catch (Exception e) {
							isDeltaquerySucess = false;
						}
					} while (!isDeltaquerySucess);
					logger.debug("...token waited11 ..." + nextRequestUrl);

				} catch (Exception eee) {
					eee.printStackTrace();
					logger.error("..broken.... " + eee.getMessage());
					isNextPageExistsv = false;
				}
			} while (isNextPageExistsv);

		}

		folderMap.forEach((path, itemId) -> {
			logger.debug("path  : " + path + " itemId : " + itemId);
			FolderFileInfo folderFileInfo = new FolderFileInfo();
			folderFileInfo.setItemId(itemId);
			folderFileInfo.setItemPath(path);
			folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
			msUtilDao.saveFolderItem(folderFileInfo);
		});

		try {
			logger.debug(userName + "...userNameval....inplacearchive flag.... "
					+ oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());

			if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {

				noOfFiles = handleEWSInPlaceMailArchive(userName, emailId, cloudId, users, archivelistFolderItems,
						noOfFiles, deviceUUID, batchId, userPrincId, eventHubId, deviceDestCollection);

			}
		} catch (Exception e) {
			logger.error("... error trying to crawl inplacearchive ...." + e.getMessage());
		}

		backupBatch.setId(new ObjectId(batchId));
		backupBatch.setStatus("COMPLETED");
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setTotalNoOfFiles(noOfFiles + "");
		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..."
				+ backupBatch.getId().toString());
		msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
		logger.debug(folder + ".....folder + file......." + noOfFiles);
		logger.debug(".....nooffiles....." + noOfFiles);
		return deltaToken;
	}

	private boolean toFilterCheck(Message message, String toVal) {
		boolean isToAllowed = true;

		List<String> toList = new ArrayList<String>();

		List<Recipient> toRecipients = message.toRecipients;

		if (!CollectionUtils.isEmpty(toRecipients)) {

			String[] torecArr = toVal.split(",");

			if (torecArr != null) {
				toList = Arrays.asList(torecArr);
			}
			for (Recipient torec : toRecipients) {

				if (!CollectionUtils.isEmpty(toList)) {
					for (String to : toList) {
						to = to.replace("*", "");
						try {
							if (torec.emailAddress.address.contains(to)) {
								isToAllowed = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}

		}
		return isToAllowed;
	}

	private boolean fromFilterCheck(Message message, String fromVal) {
		boolean isFromAllowed = true;
		String[] fromValArr = fromVal.split(",");
		List<String> fromList = new ArrayList<String>();

		if (fromValArr != null) {
			fromList = Arrays.asList(fromValArr);
			if (!CollectionUtils.isEmpty(fromList)) {
				for (String from : fromList) {
					from = from.replace("*", "");
					try {
						if (message.from.emailAddress.address.contains(from)) {
							isFromAllowed = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return isFromAllowed;

	}
}
