package com.pg.service.impl;

import com.google.gson.JsonElement;
import com.microsoft.graph.models.Deleted;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequest;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	private MSUtilDao msUtilDao;

	private int handleItemsForOd(List<DriveItem> currentPage, String deviceUUID, String userName, int cloudId,
			OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String driveID, String deltaToken,
			boolean firstTimeCheckForFolders, boolean firstCrawl) {
		int file = 0;
		int folder = 0;
		int noOfFiles = 0;
		int totalSizeToUpload = 0;
		List<DriveItem> folders = new ArrayList<>();
		Map<String, String> folderMap = new HashMap<String, String>();
		for (DriveItem driveItem : currentPage) {
			Deleted deleted = driveItem.deleted;
			if (deleted != null) {
				continue;
			}
			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			}
			if (driveItem.folder != null) {
				String basePath = "";
				String itemName = driveItem.name;
				if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
						&& !driveItem.name.equalsIgnoreCase("root")) {
					String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
					basePath = parentPath;
					String newPath = parentPath + "/" + driveItem.name;
					String folderPathVal = "Files" + newPath;
					folder = folder + 1;
					folderMap.put(folderPathVal, driveItem.id);
				}
				if(!isFullBackup) {
					boolean allow = handleFolderElement(basePath, basePath, oneDriveBackupPolicy, deviceUUID, userName,
							cloudId);
					allow = false;
					BackUpImage backUpImage = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id,
							deviceDestCollection, deviceUUID);
					if (backUpImage != null) {
						logger.debug("...already folder exists ..." + backUpImage.getFileName());
						allow = false;
					} else {
						logger.debug("...folder not exists so add ..." + driveItem.id);
					}
					if (allow) {
						logger.debug("... folder allowed.... " + basePath + "..." + allow);
					}
				}
			}
		}
		int i = 0;
		logger.debug("......folders.... "+folders.size());
		if(firstTimeCheckForFolders) {
			List<DriveItem> listItems = getModifiedFolderFiles(cloudId, deviceDestCollection, folders, deviceUUID, driveID,
					deltaToken);
			currentPage.addAll(listItems);
		}
		logger.debug("... files to process... "+currentPage.size());
			i=0;
			boolean isLinkPolicyEnabled = false;
			if(oneDriveBackupPolicy!=null && oneDriveBackupPolicy.isCreateLinkEnabled() && oneDriveBackupPolicy.getThreshholdLimit()>0) {
				isLinkPolicyEnabled = true;
			}
			for (DriveItem driveItem : currentPage) {
				i = i+1;
				boolean isFile = false;
				if (driveItem.file != null) {
					isFile= true;
				}
				boolean isFolder = false;
				if (driveItem.folder != null) {
					isFolder = true;
				}
				String basePath = "";
				boolean isPresent = true;
				String itemName = driveItem.name;
				logger.debug(driveItem.name + "..filetoProcess..." + driveItem.id);
				Deleted deleted = driveItem.deleted;
				logger.debug("....status...." + firstCrawl);
				if (deleted != null && firstCrawl) {
					logger.debug("....deletedstatus...." + firstCrawl);
					try {
						BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id,
								deviceDestCollection, deviceUUID);
							if(backUpImageold!=null) {
								if(!isLinkPolicyEnabled) {
									logger.debug("....handle deleted files case......" + driveItem.id);
									BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
									msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
								}
							}
					} catch (Exception e) {
						logger.error(".. error trying to save deleted bkp image...." + e.getMessage());
					}
					continue;
				}
				if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
					logger.debug("...rooot vaal so skip...");
					continue;
				}
				if (driveItem.folder != null) {
					continue;
				}
				else if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
						&& !driveItem.name.equalsIgnoreCase("root")) {
					logger.debug(".." +"folder.." + driveItem.name + "...." + driveItem.folder.childCount);
					String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
					basePath = parentPath;
					String newPath = parentPath + "/" + driveItem.name;
					logger.debug(parentPath + "..... folder to be added .... " + newPath);
					folder = folder + 1;
				} else if (driveItem.file != null) {
					file = file + 1;
					String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
					basePath = parentPath;
				}
				if (StringUtils.isEmpty(basePath)) {
					basePath = "";
				}
				if (!StringUtils.isEmpty(itemName)) {
					boolean isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy,
							deviceUUID, userName, cloudId, isMail);
					if (itemName.endsWith(".url") && driveItem.lastModifiedBy != null
							&& driveItem.lastModifiedBy.application != null
							&& driveItem.lastModifiedBy.application.displayName != null
							&& driveItem.lastModifiedBy.application.displayName.contains("Parablu Inc")) {
						continue;
					}
					if (itemName.endsWith(".url") && driveItem.lastModifiedBy != null
							&& driveItem.lastModifiedBy.user != null) {
						logger.debug(driveItem.lastModifiedBy.user.displayName + "....url file...." + itemName + "...");
					}
					if (isFileAllowed) {
						DriveFileInfo driveFileInfo = new DriveFileInfo();
						driveFileInfo.setDeviceUUID(deviceUUID);
						String folderPath = "Files" + basePath;
						driveFileInfo.setItemPath(folderPath);
						driveFileInfo.setItemName(itemName);
						driveFileInfo.setItemId(driveItem.id);
						driveFileInfo.setFolder(isFolder);
						driveFileInfo.setFilePresent(isPresent);
						driveFileInfo.setOperation("FILE");
						driveFileInfo.setBackupBatchId(batchId);
						driveFileInfo.setFullBackup(isFullBackup);
						if (driveItem.lastModifiedDateTime != null) {
							Date lastModifiedDateTime = Date.from(driveItem.lastModifiedDateTime.toInstant());
							driveFileInfo.setO365LastModifiedTime(lastModifiedDateTime.getTime());
						} else {
							Date createdDateTime = Date.from(driveItem.createdDateTime.toInstant());
							driveFileInfo.setO365LastModifiedTime(createdDateTime.getTime());
						}

						String folderItemId = "";
						if (folderMap.get(folderPath) != null) {
							folderItemId = folderMap.get(folderPath);
						}

						driveFileInfo.setParentItemId(folderItemId);

						driveFileInfo.setUserName(userName);
						driveFileInfo.setSize(driveItem.size);
						totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();
						CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
						BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
						boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo, crawlDeltaFileInfo);
						msUtilDao.updateEventHubTime(cloudId, eventHubId);
						if (itemSaved) {
							noOfFiles += 1;
						}
					}
				}
			}
		
		folderMap.forEach((path, itemId) -> {
			FolderFileInfo folderFileInfo = new FolderFileInfo();
			folderFileInfo.setItemId(itemId);
			folderFileInfo.setItemPath(path);
			folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
			msUtilDao.saveFolderItem(folderFileInfo);
		});
		logger.debug(folder + ".....folder + file......." + file);
		logger.debug(".....nooffiles....." + noOfFiles);
		return noOfFiles;
	}

	/**
	 * Extracts the token value after the last '=' of a delta link.
	 */
	private static String getDeltaToken(String url1) {
		url1 = url1.substring(url1.lastIndexOf('=') + 1);
		url1 = url1.replace("'", "");
		url1 = url1.replace(")", "");
		return url1;
	}

	/**
	 * Recursively collects the child folders of the given mail folder and records their paths by folder id.
	 */
	private static void addChildFolders(MailFolderCollectionRequestBuilder mailFolders, List<MailFolder> sublistItems,
			Map<String, String> folderPathMap, MailFolder fol) {
		MailFolderCollectionPage mailFolderPage = mailFolders.byId(fol.id).childFolders().buildRequest().get();
		boolean isNextPageExists = false;
		List<MailFolder> mailCurrentPage = null;
		List<MailFolder> listFolderItems = new ArrayList<>();

		do {
			mailCurrentPage = mailFolderPage.getCurrentPage();
			listFolderItems.addAll(mailCurrentPage);
			if (mailFolderPage.getNextPage() != null) {
				mailFolderPage = mailFolderPage.getNextPage().buildRequest().get();
				if (listFolderItems.size() > 0) {
					isNextPageExists = true;
				} else {
					isNextPageExists = false;
				}
			} else {
				isNextPageExists = false;
			}
		} while (isNextPageExists);

		String parentPathValue = folderPathMap.get(fol.id);
		if (StringUtils.isEmpty(parentPathValue)) {
			String pathValue = fol.displayName;
			if (!StringUtils.isEmpty(parentPathValue)) {
				pathValue = parentPathValue + "/" + fol.displayName;
			}
			folderPathMap.put(fol.id, pathValue);
		}
		listFolderItems.forEach(chfol -> {
			String parentPath = folderPathMap.get(chfol.parentFolderId);
			String path = getPath(fol, chfol, parentPath);
			folderPathMap.put(chfol.id, path);
			if (chfol.childFolderCount > 0) {
				addChildFolders(mailFolders, sublistItems, folderPathMap, chfol);
				sublistItems.addAll(listFolderItems);
			}
		});
		sublistItems.addAll(listFolderItems);
	}

	private static String getPath(MailFolder fol, MailFolder chfol, String parentPath) {
		String path = fol.displayName + "/" + chfol.displayName;
		if (!StringUtils.isEmpty(parentPath)) {
			path = parentPath + "/" + chfol.displayName;
		}
		return path;
	}

	private static void getItemsToBeAdded(List<DriveItem> newDriveItems, List<DriveItem> prevDriveItems) {
		List<DriveItem> newItemsToBeAdded = new ArrayList<DriveItem>();
		for (DriveItem item : newDriveItems) {
			boolean itemFound = false;
			String itemPath = "";
			if (item.parentReference != null)
				itemPath = StringUtils.substringAfterLast(item.parentReference.path, "root:");
			logger.debug("..item.. " + item.name);
			for (DriveItem previtem : prevDriveItems) {
				logger.debug("..previtem.. " + previtem.name);
				String prevItemPath = "";
				if (previtem.parentReference != null)
					prevItemPath = StringUtils.substringAfterLast(previtem.parentReference.path, "root:");
				if (previtem.name != null && item.name.equalsIgnoreCase(previtem.name)
						&& itemPath.equalsIgnoreCase(prevItemPath)) {
					itemFound = true;
					break;
				}
			}
			if (!itemFound) {
				newItemsToBeAdded.add(item);
			}
		}
	}

	private static boolean isContainExactWord(String fullString, String partWord) {

		String pattern = "\\b" + partWord + "\\b";

		Pattern p = Pattern.compile(pattern);

		Matcher m = p.matcher(fullString);
		return m.find();
	}

	/**
	 * Removes the backed-up mails and folder entries of mail folders that no longer exist.
	 */
	private void removeDeletedFolderFiles(int cloudId, String userName, String deviceUUID,
			Map<String, String> folderPathMap, String deviceDestCollection,
			MailFolderCollectionRequestBuilder mailFolders, Map<String, String> inplaceFolderPathMap) {
		Set<String> delFolderMap = getDeletedFolderList(userName, folderPathMap);
		logger.debug("..folder delete size..." + delFolderMap.size());
		Map<String, String> deleteFolderPathMap = new HashMap<>();
		Set<String> finalDelFolderMap = new HashSet<>();
		for (String deleteFolder : delFolderMap) {
			if ("Deletions".equalsIgnoreCase(deleteFolder)) {
				continue;
			}
			logger.debug("...folder to delete...." + deleteFolder);
			String key = getKeyFromValue(folderPathMap, deleteFolder);
			logger.debug(deleteFolder + ".......folderdelete...." + key);
			if (!StringUtils.isEmpty(key)) {
				MailFolder mailFolderVal = mailFolders.byId(key).buildRequest().get();
				if (mailFolderVal != null) {
					JsonElement jsonElement = mailFolderVal.additionalDataManager().get("@removed");
					boolean isDeleted = false;
					if (jsonElement != null) {
						isDeleted = true;
					}
					logger.debug(deleteFolder + "..is folder deleted..." + isDeleted);
					if (isDeleted) {
						deleteFolderPathMap.put(key, deleteFolder);
						finalDelFolderMap.add(deleteFolder);
					}
				}
				logger.debug("......valdelete...." + mailFolderVal);
			} else {
				logger.debug("....else dleete folder ..." + deleteFolder);
				if (inplaceFolderPathMap != null && inplaceFolderPathMap.size() > 0) {
					List<String> list = new ArrayList<>(inplaceFolderPathMap.keySet());
					if (!list.contains(deleteFolder)) {
						logger.debug(deleteFolder + "..is folder deleted key null...");
						deleteFolderPathMap.put(key, deleteFolder);
						finalDelFolderMap.add(deleteFolder);
					}
				} else {
					logger.debug(deleteFolder + "..is folder deleted key null...");
					deleteFolderPathMap.put(key, deleteFolder);
					finalDelFolderMap.add(deleteFolder);
				}
			}
		}
		String parentpath;
		String child;
		if (!CollectionUtils.isEmpty(finalDelFolderMap)) {
			for (String newPathVal : finalDelFolderMap) {
				if (StringUtils.isEmpty(newPathVal)) {
					continue;
				}
				parentpath = newPathVal;
				child = "";
				try {
					parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
					child = newPathVal.substring(newPathVal.lastIndexOf('/'));
					child = child.replaceFirst("/", "");
				} catch (Exception e) {
					logger.error("...try checking path..." + parentpath);
				}
				logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);
				if (!StringUtils.isEmpty(newPathVal) && newPathVal.startsWith("In-Place Archive")) {
					continue;
				}
				BackUpImage deletedBkpImage = msUtilDao.getBackupImageFolder(cloudId, parentpath, child,
						deviceDestCollection, deviceUUID);
				if (deletedBkpImage != null && deletedBkpImage.isFolder()) {
					if (!deletedBkpImage.isPresent()) {
						continue;
					}
				}
				logger.debug("...start of delete files for path..." + newPathVal + "....devicuuid..." + deviceUUID);
				msUtilDao.deleteMailsForPath(cloudId, newPathVal, deviceUUID, deviceDestCollection);
				logger.debug("...end of delete files for path..." + newPathVal + "....devicuuid..." + deviceUUID);
				try {
					try {
						parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
						child = newPathVal.substring(newPathVal.lastIndexOf('/'));
						child = child.replaceFirst("/", "");
					} catch (Exception e) {
						logger.error("...try checking path..." + parentpath);
					}
					logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);
					if (deletedBkpImage != null && deletedBkpImage.isFolder()) {
						BackUpImage deletedBkpImageFold = convertToBkpImage(deletedBkpImage.getDeviceUUID(),
								deletedBkpImage);
						msUtilDao.saveDeletedBackupImageForMail(cloudId, deletedBkpImageFold, deviceDestCollection);
						msUtilDao.deletedeltPathForUser(deletedBkpImageFold.getDevicePath() + "/"
								+ deletedBkpImageFold.getFileName(), userName);
					}
				} catch (Exception e) {
					e.printStackTrace();
					logger.debug("...unable to delete folder..." + newPathVal);
				}
			}
		}
	}

	/**
	 * Recursively adds the paths and ids of all subfolders below the given folder.
	 */
	private static void findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath,
			Map<String, String> folderPathMap) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
			for (Folder subFolder : foundFolders) {
				String path = parentPath + "/" + subFolder.getDisplayName();
				System.out.println(path + ".....folder...." + subFolder.getDisplayName());
				folderPathMap.put(path, subFolder.getId().getUniqueId());
				findAllSubFolders(service, subFolder.getId(), path, folderPathMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Map<String, String> getInPlaceArchiveFolders(ExchangeService service, String emailId) {
		Map<String, String> folderPathMapLatest = new HashMap<>();
		System.out.println("...user..." + emailId);
		List<String> inplaceFolderPaths = new ArrayList<String>();
		try {
			Mailbox userMailbox = new Mailbox(emailId);
			FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);
			Map<String, String> folderPathMap = new HashMap<String, String>();
			FindFoldersResults inPlaceFolders = null;
			inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
			LinkedList<String> inputIdsList = new LinkedList<>();
			for (Folder folder : inPlaceFolders.getFolders()) {
				if (!StringUtils.isEmpty(folder.getDisplayName())) {
					if (!"PersonMetadata".equalsIgnoreCase(folder.getDisplayName())
							&& !"Tasks".equalsIgnoreCase(folder.getDisplayName())
							&& !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {
						inputIdsList.add(folder.getId().getUniqueId());
						folderPathMap.put(folder.getDisplayName(), folder.getId().getUniqueId());
						logger.debug("foldersunderInplace..." + folder.getDisplayName());
						findAllSubFolders(service, folder.getId(), folder.getDisplayName(), folderPathMap);
					}
				}
			}
			for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
				String path = "In-Place Archive" + "/" + entry.getKey();
				folderPathMapLatest.put(path, entry.getValue());
				inplaceFolderPaths.add(path);
				logger.debug("...inplacefolders..." + path + "...." + entry.getValue());
			}

		} catch (Exception e) {
			System.out.println("....error trying to get inplace archive folders ...." + e.getMessage());
		}
		return folderPathMapLatest;
	}

}
