package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.MSUtilDao;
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

    private String handleModifiedMailItems(String deviceUUID, String userName, String emailId, int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, String deltaToken, String eventHubId, long batchStartTime) {
        int folder = 0;
        int noOfFiles = 0;
        ODBBackupBatch backupBatch = new ODBBackupBatch();
        backupBatch.setDeviceUUID(deviceUUID);
        backupBatch.setUserName(userName);
        backupBatch.setNoOfFiles(noOfFiles);
        backupBatch.setBatchStartTimestamp(batchStartTime);
        backupBatch.setStatus("STARTED");
        String batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
        List<Message> folders = new ArrayList<Message>();
        Map<String, String> folderMap = new HashMap<String, String>();

        DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
        boolean isNewDevice = false;
        if (deviceBackupOverView != null) {
            if (StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
                isNewDevice = true;
            }
        }
        int i = 0;
        logger.debug(userName + "......folders.... " + folders.size());
        i = 0;
        String userPrincId = getAzureUserId(emailId);
        if (StringUtils.isEmpty(userPrincId)) {
            logger.error(".... user not found ..." + userName);
            return "";
        }

        UserRequestBuilder users = getGraphClient().users(userPrincId);
        MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
        logger.debug(".. mail folders..." + userName);

        String deltaLink = "";
        MailFolderDeltaCollectionPage deltaPage = null;
        if (isFullBackup) {
            deltaToken = "";
        }
        deltaPage = mailFolders.delta().buildRequest().get();

        boolean isNextPageExists = false;
        List<MailFolder> mailcurrentPage = null;
        List<MailFolder> listFolderItems = new ArrayList<MailFolder>();
        List<Folder> archivelistFolderItems = new ArrayList<Folder>();
        do {
            mailcurrentPage = deltaPage.getCurrentPage();
            listFolderItems.addAll(mailcurrentPage);
            deltaLink = deltaPage.deltaLink();
            if (deltaLink == null) {
                deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst("https://graph.microsoft.com", "");
            }
            deltaToken = getDeltaToken(deltaLink);

            if (deltaPage.getNextPage() == null) {
                break;
            }
            deltaPage = deltaPage.getNextPage().buildRequest().get();
            i++;
            if (mailcurrentPage.size() <= 0)
                break;
            else
                isNextPageExists = true;

        } while (isNextPageExists);

        logger.debug(deltaToken + "...total folders.. " + listFolderItems.size());
        logger.debug(userName + "...userNameval....inplacearchive flag.... " + oneDriveBackupPolicy.isInPlaceMailArchiveEnabled());


        if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
            /*** Start of EWS - InPlaceArchive Backup ***/
            noOfFiles = handleEWSInPlaceMailArchive(userName, emailId, cloudId, users, archivelistFolderItems, noOfFiles, deviceUUID, batchId, userPrincId, eventHubId, deviceDestCollection);
        }

        /*** Start of Graph API - Mailbox Backup ***/
        List<MailFolder> sublistItems = new ArrayList<MailFolder>();
        Map<String, String> folderPathMap = new HashMap<String, String>();

        listFolderItems.forEach(fol1 -> {
            MailFolder folderval = mailFolders.byId(fol1.parentFolderId).buildRequest().get();
            if (folderval.displayName.equalsIgnoreCase("Top of Information Store")) {
                folderPathMap.put(fol1.id, fol1.displayName);
            }
            if (fol1.childFolderCount > 0) {/**** Getting Child folders from parent folder ****/
                addChildFolders(mailFolders, sublistItems, folderPathMap, fol1);
            }
        });
        /****** Recoverable Items ****/
        List<Cloud> cloudList = cloudDao.getAllClouds();
        Cloud cloud = cloudList.get(0);
        if (cloud.getMailRecoverableItemsEnabled() == 1) {
            MailFolder mailFolder = users.mailFolders("recoverableitemsdeletions").buildRequest().get();
            folderPathMap.put(mailFolder.id, "Recoverable Items");
            mailFolder = users.mailFolders("RecoverableItemsPurges").buildRequest().get();
            folderPathMap.put(mailFolder.id, "Purged Items");
        }
        deltaToken = "";
        Map<String, String> inplaceFolderPathMap = new HashMap<String, String>();
        if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
            String token = getEWSToken(cloudId);
            ExchangeService service = getAuthenticatedService(token, emailId);
            inplaceFolderPathMap = getInPlaceArchiveFolders(service, emailId);
        }
        /** remove deleted folders **/
        removeDeletedFolderFiles(cloudId, userName, deviceUUID, folderPathMap, deviceDestCollection, mailFolders, inplaceFolderPathMap);
        Map<String, String> deltaMap = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
            logger.debug(isFullBackup + "..." + entry.getValue() + "...all delta paths....." + entry.getValue());
            if (isFullBackup == false) {
                deltaToken = msUtilDao.getDeltaLinkForPathAndUser(entry.getValue(), userName);
            }
            logger.debug("...all paths....." + entry.getValue() + "...." + deltaToken);
            deltaMap.put(entry.getValue(), deltaToken);
        }
        int totalCount = 0;
        for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
            logger.debug(entry.getValue() + "..allowedpaths check.. ");

            MailFolder fol = mailFolders.byId(entry.getKey()).buildRequest().get();
            String parentPath = entry.getValue();
            String actualPath=parentPath;


            // The policy check uses the top-level folder name of the path
            if (entry.getValue().contains("/")) {
                String[] parentPatharr = entry.getValue().split("/");
                parentPath = parentPatharr[0];
            }
            boolean isFileAllowed = handleMailElement(actualPath,parentPath, oneDriveBackupPolicy, deviceUUID, userName,cloudId);
            logger.debug(entry.getValue() + "..." + isFileAllowed);
            if (isFileAllowed == false) {// It means , that the particular file cannot be allowed now
                logger.debug("...path cannot be allowed... " + fol.displayName);
                continue;
            }
            folderMap.put(fol.displayName, fol.id);
            logger.debug(fol.displayName + "..allowedpaths.. " + fol.totalItemCount);
            totalCount += fol.totalItemCount;
            logger.debug(".. fol id .. " + entry.getKey());
            MailFolderRequestBuilder byId = null;
            String messagesDelta = "";
            MessageDeltaCollectionPage iMessageDeltaCollectionPage = null;
            if (deltaMap.get(entry.getValue()) != null) {
                messagesDelta = deltaMap.get(entry.getValue());

                if (!StringUtils.isEmpty(messagesDelta) && messagesDelta.startsWith("https://graph.microsoft.com")) {
                    String serviceRoot1 = " https://graph.microsoft.com";
                    messagesDelta = messagesDelta.replaceFirst(serviceRoot1, "");
                }
                messagesDelta = getDeltaToken(messagesDelta);
            }
            LinkedList<Option> requestOptions = new LinkedList<>();
            requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
            try {
                byId = mailFolders.byId(entry.getKey());
                if (StringUtils.isEmpty(messagesDelta)) {
                    iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(entry.getKey()).
                            messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
                } else {
                    byId = null;
                    logger.debug(fol.displayName + "... old delta... ..." + messagesDelta);
                    iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(entry.getKey()).
                            messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
                }
            } catch (GraphServiceException ee) {
                if (ee.getResponseCode() == 401) {
                    try {
                        Thread.sleep(120000);
                    } catch (InterruptedException e) {
                    }
                    if (StringUtils.isEmpty(messagesDelta)) {
                        iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(entry.getKey()).
                                messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
                    } else {
                        logger.debug("... old delta... ..." + messagesDelta);
                        iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(entry.getKey()).
                                messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
                    }
                }
                logger.error("...response code ..." + ee.getResponseCode());
            } catch (com.microsoft.graph.core.ClientException ee) {
                logger.error(byId + "...com.microsoft.graph.core.ClientException wait for 20 sec and retry byid ..." + ee.getMessage());
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException e) {
                }
                if (StringUtils.isEmpty(messagesDelta)) {
                    iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(entry.getKey()).
                            messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
                } else {
                    logger.debug("... old delta... ..." + messagesDelta);

                    iMessageDeltaCollectionPage = getGraphClient().users(userPrincId).mailFolders(entry.getKey()).
                            messages().delta().buildRequest(requestOptions).deltaToken(messagesDelta).select("id,from,toRecipients,body,subject").get();
                }
            }

            Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();
            boolean isNextPageExistsv = false;
            int j = 0;
            String messDeltaLink = "";
            String nextRequestUrl = "";
            List<Message> currentPage2 =null;
            do {
            	try {
                currentPage2 = iMessageDeltaCollectionPage.getCurrentPage();
                if(currentPage2 !=null)
                logger.debug("....files for current page ..." + currentPage2.size());
                else
                    logger.debug("....files for current page ..nuull...");
                String path = fol.displayName;
                if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {
                    path = folderPathMap.get(fol.id);
                }
                Set<String> messageSet = new HashSet<>();
                Set<String> deletedMessageSet = new HashSet<>();
                for (Message message : currentPage2) {
                    boolean isFromAllowed = true, isToAllowed = true, isSubjectAllowed = true;
                    logger.debug(message.subject + "......message from.21.....");
                    String fromVal = "", toVal = "", subject = "";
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
                        logger.debug(fromVal + "......mailfilter..latest........." + toVal + "...." + subject);
                        if (!StringUtils.isEmpty(fromVal)) {
                            isFromAllowed = fromFilterCheck(message, fromVal);
                        }
                        if (!StringUtils.isEmpty(toVal)) {
                            isToAllowed = toFilterCheck(message, toVal);
                        }
                        if (!StringUtils.isEmpty(subject)) {
                            String[] subjectArr = subject.split(",");
                            List<String> subjList = new ArrayList<>();
                            subjList = Arrays.asList(subjectArr);
                            if (!CollectionUtils.isEmpty(subjList)) {
                                for (String subj : subjList) {
                                    logger.debug(message.subject + "....sub..." + subj);
                                    if (!StringUtils.isEmpty(message.subject) && isContainExactWord(message.subject.toLowerCase(), subj.toLowerCase())) {
                                        isSubjectAllowed = false;
                                    }
                                }
                            }
                        }
                    }
                    boolean isMailAllowed = true;
                    if (!StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(subject)) {
                        if (isFromAllowed == false) { //Mail Cannot be allowed
                            isMailAllowed = false;
                        }
                    }
                    if (!StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
                        if (isToAllowed == false) { //Mail Cannot be allowed
                            isMailAllowed = false;

                        }

                    }
                    if (!StringUtils.isEmpty(subject) && StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
                        if (isSubjectAllowed == false) { //Mail Cannot be allowed
                            isMailAllowed = false;
                        }
                    }
                    if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal)) {
                        if (isSubjectAllowed == false && isToAllowed == false && isFromAllowed == false) { //Mail Cannot be allowed
                            isMailAllowed = false;
                        } else {
                            isMailAllowed = true;
                        }
                    }
                    if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(toVal) && StringUtils.isEmpty(fromVal)) {
                        if (isSubjectAllowed == false && isToAllowed == false) { //Mail Cannot be allowed
                            isMailAllowed = false;
                        } else {
                            isMailAllowed = true;
                        }
                    }
                    if (!StringUtils.isEmpty(subject) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(toVal)) {
                        if (isSubjectAllowed == false && isFromAllowed == false) { //Mail Cannot be allowed
                            isMailAllowed = false;
                        } else {
                            isMailAllowed = true;
                        }
                    }
                    if (!StringUtils.isEmpty(toVal) && !StringUtils.isEmpty(fromVal) && StringUtils.isEmpty(subject)) {
                        logger.debug(message.subject + "...fromto condition...." + isToAllowed + ".." + isFromAllowed);
                        if (isToAllowed == false && isFromAllowed == false) { //Mail Cannot be allowed
                            isMailAllowed = false;
                        } else {
                            isMailAllowed = true;
                        }
                    }
                    if (!isMailAllowed) {
                        logger.debug(isFromAllowed + ".." + isToAllowed + ".." + isSubjectAllowed + "...subject.." + message.subject);
                        continue;
                    }
                    logger.debug(isFromAllowed + ".." + isToAllowed + ".." + isSubjectAllowed + "...subjectre.." + message.subject);
                    boolean isDeleted = false;
                    com.google.gson.JsonElement jsonElement = message.additionalDataManager().get("@removed");
                    if (jsonElement != null) {
                        isDeleted = true;
                    }
                    if (isDeleted) {
                        deletedMessageSet.add(message.id);
                    } else {
                        //Process the message set
                        messageSet.add(message.id);

                    }
                }
                int currentFiles = processMessageList(messageSet, deletedMessageSet, deviceUUID, userName, cloudId, oneDriveBackupPolicy, isFullBackup, batchId, folderMap, i, path, userPrincId     , deviceDestCollection, eventHubId, isNewDevice);
                noOfFiles = noOfFiles + currentFiles;
                messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
                if (iMessageDeltaCollectionPage.getNextPage() == null) {
                    msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
                    break;
                } else {
                    iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();

                    if (iMessageDeltaCollectionPage.getNextPage() !=null&& !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
                        nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
                    }
                }

                j++;

                if (currentPage2.size() <= 0) {
                    if (messDeltaLink == null) {
                        messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
                    }
                    msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
                    break;
                } else
                    isNextPageExistsv = true;
                logger.debug(fol.displayName + ".... " + j + "..." + noOfFiles + "/" + totalCount);

            	} catch (GraphServiceException e) {
                	if (e.getResponseCode() == 401) {
                            try {
                                Thread.sleep(120000);
                            } catch (InterruptedException e1) {
                            }
                        }
        			logger.debug("...token waited ..."+nextRequestUrl);

                	byId=getMailFolders(cloudId, userName, entry.getKey(), getGraphClient());
                	 if (StringUtils.isEmpty(nextRequestUrl)) {
                    iMessageDeltaCollectionPage =  byId.messages().delta().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
                	 }
                	 else
                	 {
                         byId = null;
                         logger.debug("... old delta1... ..." +messDeltaLink );
                	 }
        			logger.debug("...token waited11 ..."+nextRequestUrl);
                
            	}
                catch(Exception eee) {
                	logger.error("..broken.... "+eee.getMessage());
                    }

            } while (isNextPageExistsv);
        }


        /****** Recoverable Items ****/
        if (cloud.getMailRecoverableItemsEnabled() == 1) {
            MailFolder delfolder = users.mailFolders("recoverableitemsdeletions").buildRequest().get();
            handleDeletedMails(deviceUUID, userName, emailId, cloudId, deviceDestCollection, mailFolders, delfolder);
        }
        if (oneDriveBackupPolicy.isContactsEnabled()) {
        }
        if (oneDriveBackupPolicy.isTasksEnabled()) {
        }
        folderMap.forEach((path, itemId) -> {
            FolderFileInfo folderFileInfo = new FolderFileInfo();
            folderFileInfo.setItemId(itemId);
            folderFileInfo.setItemPath(path);
            folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
            msUtilDao.saveFolderItem(folderFileInfo);
        });
        backupBatch.setId(new ObjectId(batchId));
        backupBatch.setStatus("COMPLETED");
        backupBatch.setNoOfFiles(noOfFiles);
        backupBatch.setTotalNoOfFiles("" + noOfFiles);
        backupBatch.setBatchStartTimestamp(batchStartTime);
        logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
        msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
        logger.debug(folder + ".....folder + file......." + noOfFiles);
        logger.debug(".....nooffiles....." + noOfFiles);

        return deltaToken;

    }
}
