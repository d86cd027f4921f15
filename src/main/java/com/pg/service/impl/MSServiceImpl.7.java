package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.MessageDeltaCollectionRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	private MSUtilDao msUtilDao;

	private void handleDeletedMails(String deviceUUID, String userName, String emailId, int cloudId,
			String deviceDestCollection, MailFolderCollectionRequestBuilder mailFolders, MailFolder fol) {
	    logger.debug("...handle deleted mails...");

	    logger.debug(fol.displayName + "..allowedpaths.. " + fol.totalItemCount);

	    MailFolderRequestBuilder byId = null;
	    String messagesDelta = msUtilDao.getDeltaLinkForPathAndUser(fol.displayName, userName);
	    messagesDelta = getDeltaToken(messagesDelta);
	    MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
	    final LinkedList<Option> requestOptions = new LinkedList<>();
	    requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
	    try {
	        byId = mailFolders.byId(fol.id);
	        if (StringUtils.isEmpty(messagesDelta)) {
	            iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
	                    .select("id,from,toRecipients,body,subject")
	                    .get();
	        } else {
	            logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);

	            iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
	                    .select("id,from,toRecipients,body,subject").get();
	        }
	    } catch (final GraphServiceException ee) {
	        // on an expired token, wait and retry the same request once
	        if (ee.getResponseCode() == 401) {
	            try {
	                Thread.sleep(120000);
	            } catch (final InterruptedException e) {
	            }
	            if (StringUtils.isEmpty(messagesDelta)) {
	                iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions)
	                        .select("id,from,toRecipients,body,subject")
	                        .get();
	            } else {
	                logger.debug("... old delta... ..." + messagesDelta);
	                iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
	                        .select("id,from,toRecipients,body,subject").get();
	            }

	        }
	        logger.error("...response code ..." + ee.getResponseCode());
	    }
	    boolean isNextPageExistsv = false;
	    int j = 0;
	    String messDeltaLink = "";
	    String nextRequestUrl = "";
	    List<Message> currentPage2 = null;
	    do {
	        if (iMessageDeltaCollectionPage != null) {
	            try {
	                currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();

	                if (currentPage2 != null) {
	                    logger.debug("....files for current page delete ..." + currentPage2.size());
	                } else {
	                    logger.debug("....files for current page ..nuull...");
	                }

	                for (Message deletedMessage : currentPage2) {
	                    try {

	                        logger.debug(".....delete file...." + deletedMessage.id);
	                        BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedMessage.id,
	                                deviceDestCollection, deviceUUID);
	                        if (backUpImageold != null) {
	                            BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
	                            msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
	                        }
	                    } catch (Exception e) {

	                        logger.error(".... unable to delete..... " + e.getMessage());

	                    }

	                }
	                messDeltaLink = iMessageDeltaCollectionPage.deltaLink();

	                // last page reached: remember the delta link for the next run
	                if (iMessageDeltaCollectionPage.getNextPage() == null) {
	                    msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);
	                    break;
	                }

	                iMessageDeltaCollectionPage = ((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage.getNextPage())
	                        .buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
	                if (iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils
	                        .isEmpty(((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage.getNextPage()).getRequestUrl())) {
	                    nextRequestUrl = ((MessageDeltaCollectionRequestBuilder) iMessageDeltaCollectionPage.getNextPage()).getRequestUrl();
	                }
	                j++;
	                if (currentPage2.size() <= 0) {
	                    if (messDeltaLink == null) {
	                        messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
	                    }
	                    msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);
	                    break;
	                }
	                isNextPageExistsv = true;
	            } catch (final GraphServiceException e) {
	                if (e.getResponseCode() == 401) {
	                    try {
	                        Thread.sleep(120000);
	                    } catch (final InterruptedException e1) {
	                    }
	                }

	                logger.debug("...token waited ..." + nextRequestUrl);

	                byId = getMailFolders(cloudId, userName, fol.id, getGraphClient());
	                if (StringUtils.isEmpty(nextRequestUrl)) {
	                    iMessageDeltaCollectionPage = byId.messages().delta()
	                            .buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
	                } else {
	                    logger.debug("... old delta1... ..." + messDeltaLink);

	                    iMessageDeltaCollectionPage = byId.messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta)
	                            .select("id,from,toRecipients,body,subject").get();
	                }
	                logger.debug("...token waited11 ..." + nextRequestUrl);
	            } catch (Exception eee) {
	                eee.printStackTrace();
	                logger.error("..broken.... " + eee.getMessage());
	            }
	        }

	    } while (isNextPageExistsv);

	}

	private int processMessageList(Set<String> messageSet, Set<String> deletedMessageSet, String deviceUUID, String userName,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String batchId,
			Map<String, String> folderMap, int i, String mailPath, String graphUserId, String deviceDestCollection,
			String eventHubId, boolean isNewDevice) {
		List<DriveFileInfo> driveList = new ArrayList<>();
		int noOfFiles = 0;
		List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<>();
		for (String msgId : messageSet) {
			i++;

			String basePath = "";

			boolean isPresent = true;

			BackUpImage backUpImageold = null;
			if (isNewDevice) {
				backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, deviceDestCollection, deviceUUID);
			}
			if (backUpImageold != null && !isFullBackup) {
				BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
				msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
			} else {

				DriveFileInfo driveFileInfo = new DriveFileInfo();
				driveFileInfo.setDeviceUUID(deviceUUID);
				String folderPath = "Files" + basePath;

				driveFileInfo.setItemPath(mailPath);
				driveFileInfo.setItemId(msgId);
				driveFileInfo.setFolder(false);

				driveFileInfo.setFilePresent(isPresent);

				driveFileInfo.setOperation("FILE");
				driveFileInfo.setBackupBatchId(batchId);
				driveFileInfo.setMail(true);
				driveFileInfo.setFullBackup(isFullBackup);
				driveFileInfo.setGraphUserId(graphUserId);

				String folderItemId = "";

				if (folderMap.get(folderPath) != null) {
					folderItemId = folderMap.get(folderPath);
				}
				driveFileInfo.setParentItemId(folderItemId);
				driveFileInfo.setUserName(userName);

				CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();

				BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
				driveList.add(driveFileInfo);
				crawldriveList.add(crawlDeltaFileInfo);
				noOfFiles++;
			}
		}
		logger.debug(noOfFiles + ".... before bulk save ...." + crawldriveList.size());
		msUtilDao.saveBulkDriveItem(cloudId, driveList, crawldriveList);
		msUtilDao.updateEventHubTime(cloudId, eventHubId);
		logger.debug(".... after bulk save ....");

		for (String msgId : deletedMessageSet) {
			logger.debug("..deleted message list .... " + msgId);
			BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, msgId, deviceDestCollection, deviceUUID);
			if (backUpImageold != null && !isFullBackup) {
				BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
				msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
			}

		}

		return noOfFiles;
	}

	private String handleModifiedPolicyItems(List<DriveItem> newItems, List<DriveItem> deletedItems, String deviceUUID,
			String userName, int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection, String eventHubId,
			long batchStartTime) {
		int file = 0;
		int folder = 0;
		int noOfFiles = 0;
		int totalSizeToUpload = 0;

		ODBBackupBatch backupBatch = new ODBBackupBatch();
		backupBatch.setDeviceUUID(deviceUUID);
		backupBatch.setUserName(userName);
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setStatus("STARTED");
		String batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);

		List<DriveFileInfo> driveList = new ArrayList<>();

		for (DriveItem deletedItem : deletedItems) {
			try {
				BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedItem.id, deviceDestCollection,
						deviceUUID);
				if (backUpImageold != null) {
					BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
					msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
				}
			} catch (Exception e) {

				logger.error(".... unable to delete..... " + e.getMessage());

			}
		}

		for (DriveItem driveItem : newItems) {

			logger.debug("...ssitems.val.. " + driveItem);

			boolean isFile = false;
			if (driveItem.file != null) {
				isFile = true;
			}
			boolean isFolder = false;
			if (driveItem.folder != null) {
				isFolder = true;
			}
			String basePath = "";

			boolean isPresent = true;

			String itemName = driveItem.name;
			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			} else if ((driveItem.folder != null)) {
				// folders are not saved as items
				continue;
			} else if (driveItem.folder != null && !StringUtils.isEmpty(itemName) && !driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("..folder.." + driveItem.name + "...." + driveItem.folder.childCount);
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;

				String newPath = parentPath + "/" + driveItem.name;

				logger.debug(parentPath + "..... folder to be added .... " + newPath);

				folder++;
			} else if (driveItem.file != null) {
				file++;
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
			}

			DriveFileInfo driveFileInfo = new DriveFileInfo();
			driveFileInfo.setDeviceUUID(deviceUUID);

			driveFileInfo.setItemPath("Files" + basePath);
			driveFileInfo.setItemName(itemName);
			driveFileInfo.setItemId(driveItem.id);
			driveFileInfo.setFolder(isFolder);
			driveFileInfo.setFilePresent(isPresent);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setFullBackup(false);

			if (driveItem.parentReference != null) {
				driveFileInfo.setParentItemId(driveItem.parentReference.id);
			}
			driveFileInfo.setUserName(userName);
			driveFileInfo.setSize(driveItem.size);
			totalSizeToUpload += driveItem.size.intValue();

			CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();

			BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);

			msUtilDao.saveDriveItem(cloudId, driveFileInfo, crawlDeltaFileInfo);
			msUtilDao.updateEventHubTime(cloudId, eventHubId);
			noOfFiles++;
		}

		backupBatch.setId(new ObjectId(batchId));
		backupBatch.setStatus("COMPLETED");
		backupBatch.setNoOfFiles(noOfFiles);
		backupBatch.setTotalSizeToUpload(totalSizeToUpload);
		backupBatch.setTotalNoOfFiles("" + noOfFiles);

		logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());

		msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
		logger.debug(folder + ".....folder + file......." + file);

		logger.debug(".....nooffiles....." + noOfFiles);
		return batchId;
	}

	private List<DriveItem> getAllFilesForPolicy(List<DriveItem> currentPage, String deviceUUID, String userName, int cloudId,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection, boolean isMail) {

		List<DriveItem> list = new ArrayList<>();
		int i = 0;
		for (DriveItem driveItem : currentPage) {

			String basePath = "";

			String itemName = driveItem.name;

			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			} else if ((driveItem.folder != null)) {
				// folders are not checked against the policy
				continue;
			} else if (driveItem.folder != null && !StringUtils.isEmpty(itemName) && !driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("..folder.." + driveItem.name + "...." + driveItem.folder.childCount);

				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;

				String newPath = parentPath + "/" + driveItem.name;

				logger.debug(parentPath + "..... folder to be added .... " + newPath);

			} else if (driveItem.file != null) {
				String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
				basePath = parentPath;
			}

			if (StringUtils.isEmpty(basePath)) {
				basePath = "";
			}
			boolean isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy, deviceUUID, userName,
					cloudId, isMail);

			i++;

			logger.debug("..processed files......" + i + "/" + currentPage.size());

			if (isFileAllowed) {

				list.add(driveItem);
			}
		}

		return list;
	}

	private List<Message> getAllMailForPolicy(List<Message> currentPage, String deviceUUID, String userName, int cloudId,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceDestCollection, Map<String, String> folderPathMap) {
		List<Message> list = new ArrayList<>();
		for (Message driveItem : currentPage) {

			logger.debug("...ssitems.val.. " + driveItem);

			if (!StringUtils.isEmpty(driveItem.subject) && driveItem.subject.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
			} else if (!StringUtils.isEmpty(driveItem.parentFolderId)) {

				String entryValue = folderPathMap.get(driveItem.parentFolderId);

				String parentPath = entryValue;
				String actualPath= parentPath;
				// the policy is checked against the top-level folder of the path
				if (entryValue.contains("/")) {
					String[] parentPatharr = entryValue.split("/");
					parentPath = parentPatharr[0];
				}

				boolean isFileAllowed = handleMailElement(actualPath, parentPath, oneDriveBackupPolicy, deviceUUID, userName,
						cloudId);
				if (!isFileAllowed) {
					logger.debug("...file cannot be allowed... ");
				} else {
					list.add(driveItem);
				}

			} else {
				list.add(driveItem);

			}

		}
		return list;
	}

}
