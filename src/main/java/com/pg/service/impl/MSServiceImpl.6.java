package com.pg.service.impl;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.DeltaPath;
import com.pg.domain.DriveFileInfo;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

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

	private Set<String> getDeletedFolderList(String userName, Map<String, String> folderPathMap) {
		Set<String> delFolderMap = new HashSet<String>();
		// get all folders for user
		List<DeltaPath> list = msUtilDao.getAllDeltaLinkUser(userName);
		Set<String> newFolderMap = new HashSet<>();
		for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
			newFolderMap.add(entry.getKey());
		}
		if (!CollectionUtils.isEmpty(list)) {
			for (DeltaPath deltaPath : list) {
				if (!newFolderMap.contains(deltaPath.getPath())) {
					delFolderMap.add(deltaPath.getPath());
				}
			}
		}
		return delFolderMap;

	}

	private int findContacts1(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles,  String batchId,
			com.microsoft.graph.models.User userFound, final String deviceDestCollection, String eventHubId) {
		List<String> contactsList = crawlContacts(cloudId, userFound.id, userName, isFullBackup);
		List<CrawlDeltaFileInfo> oldList = msUtilDao.getExistingContactsList(cloudId, userName);
		List<DriveFileInfo> driveList = new ArrayList<>();
		List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<>();
		List<String> existingIds = new ArrayList<String>(); 
		for (String contact : contactsList) {
			boolean alreadyExists = oldList.stream().anyMatch(item -> contact.equals(item.getItemId()));
			if(alreadyExists) {
				existingIds.add(contact);
			}
			logger.debug("... contact details ... " + contact);
			DriveFileInfo driveFileInfo = new DriveFileInfo();
			driveFileInfo.setDeviceUUID(deviceUUID);
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setItemPath("Contacts");
			driveFileInfo.setItemId(contact);
			driveFileInfo.setUserName(userName);
			driveFileInfo.setContact(true);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setGraphUserId(userFound.id);
			CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
			BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
			driveList.add(driveFileInfo);
			crawldriveList.add(crawlDeltaFileInfo);
			noOfFiles++;

		}
		
		if(!CollectionUtils.isEmpty(oldList)) {
			for (CrawlDeltaFileInfo crawlDeltaFileInfo : oldList) {
				try {
					boolean alreadyExists = existingIds.stream().anyMatch(item -> crawlDeltaFileInfo.getItemId().equals(item));
					// contacts found again are re-added above, so their old records are replaced
					if(alreadyExists) {
						msUtilDao.deleteBackupImageForItemId(cloudId, crawlDeltaFileInfo.getItemId(), deviceDestCollection);
						msUtilDao.deleteCrawlInfo(cloudId, crawlDeltaFileInfo.getId());
					}
				} catch (Exception e) {
					logger.error("... unable to delete tasks ..."+e.getMessage());
				}
			}
		}
		

		msUtilDao.saveBulkDriveItem(cloudId, driveList, crawldriveList);
		msUtilDao.updateEventHubTime(cloudId, eventHubId);
		return noOfFiles;

	}
	

	private int findTasks1(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles, String batchId,
			com.microsoft.graph.models.User userFound, String deviceDestCollection, String eventHubId) {
		List<String> contactsList = crawlTasks(cloudId, userFound.id, userName, isFullBackup);
		List<DriveFileInfo> driveList = new ArrayList<>();
		List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<>();
		List<CrawlDeltaFileInfo> oldList = msUtilDao.getExistingTasksList(cloudId, userName);
		logger.debug("....existingids list ...");
		if(!CollectionUtils.isEmpty(oldList)) {
			logger.debug("....existingids list size..."+oldList.size());
		}

		List<String> existingIds = new ArrayList<String>(); 
		for (String contact : contactsList) {
			boolean alreadyExists = oldList.stream().anyMatch(item -> contact.equals(item.getItemId()));
			
			if(alreadyExists) {
				existingIds.add(contact);
				continue;
			}
			logger.debug(alreadyExists+"... task details1 ... " + contact);
			DriveFileInfo driveFileInfo = new DriveFileInfo();
			driveFileInfo.setDeviceUUID(deviceUUID);
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setItemPath("Tasks");
			driveFileInfo.setItemId(contact);
			driveFileInfo.setUserName(userName);
			driveFileInfo.setTasks(true);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setGraphUserId(userFound.id);
			CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
			BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
			driveList.add(driveFileInfo);
			crawldriveList.add(crawlDeltaFileInfo);
			noOfFiles++;

		}
		
		if(!CollectionUtils.isEmpty(oldList)) {
			for (CrawlDeltaFileInfo crawlDeltaFileInfo : oldList) {
				try {
					boolean alreadyExists = existingIds.stream().anyMatch(item -> crawlDeltaFileInfo.getItemId().equals(item));
					if(alreadyExists) {
						continue;
					}
					BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, crawlDeltaFileInfo.getItemId(), deviceDestCollection, deviceUUID);
					if (backUpImageold != null) {
						BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
						// moved deleted backup tasks to deleted items
						msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
						msUtilDao.deleteCrawlInfo(cloudId, crawlDeltaFileInfo.getId());
					}
				} catch (Exception e) {
					logger.error("... unable to delete tasks ..."+e.getMessage());
				}
			}
		}
		

		msUtilDao.saveBulkDriveItem(cloudId, driveList, crawldriveList);
		msUtilDao.updateEventHubTime(cloudId, eventHubId);
		return noOfFiles;

	}
	private static List<Folder> findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath,
			List<Folder> archivelistFolderItems, Map<String, String> folderPathMap) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
			for (Folder subFolder : foundFolders) {
				String path = "In-Place Archive/" + parentPath + "/" + subFolder.getDisplayName();
				logger.debug("...before replacepath..." + path);
				path = path.replaceAll("In-Place Archive/", "");
				for (int i = 0; i < 15; i++) {
					if (path.startsWith("/")) {
						path = path.replaceFirst("/", "");
					}
				}
				logger.debug("...after replacepath..." + path);
				path = "In-Place Archive/" + path;
				logger.debug(path + ".....folder...." + subFolder.getDisplayName());
				archivelistFolderItems.add(subFolder);
				folderPathMap.put(subFolder.getId().getUniqueId(), path);
				findAllSubFolders(service, subFolder.getId(), path, archivelistFolderItems, folderPathMap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return archivelistFolderItems;
	}

	private int handleEWSInPlaceMailArchive(String userName, String emailId, int cloudId,
			UserRequestBuilder users, List<Folder> archivelistFolderItems, int noOfFiles, String deviceUUID, String batchId, String userFoundId, 
			String eventHubId, String deviceDestCollection) {
		logger.debug("....handleEWSInPlaceMailArchive....." + emailId);
		List<DriveFileInfo> driveList = new ArrayList<>();
		List<CrawlDeltaFileInfo> crawldriveList = new ArrayList<>();
		String token = getEWSToken(cloudId);
		ExchangeService service = getAuthenticatedService(token, emailId);
		Mailbox userMailbox = new Mailbox(emailId);

		logger.debug(userName + "...user maillate ...." + userMailbox);
		// search from archive root folder
		FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);
		FindFoldersResults inPlaceFolders = null;
		
		Map<String, Folder> allFolderIds = new HashMap<String, Folder>();
		Map<String, String> folderPathMap = new HashMap<>();
		try {
			logger.debug("....before service findfolders....." + userMailbox);
			boolean isInPlaceEnabled = true;
			try {
				inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
			} catch (ServiceResponseException exception) {
				Thread.sleep(15000);
				token = getEWSToken(cloudId);
				service = getAuthenticatedService(token, emailId);
				inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
				isInPlaceEnabled = false;
	
			}
			
			if(!isInPlaceEnabled) {
				logger.error(".....inplace archive disabled ");
				return 0;
			}
			
			logger.debug(".....parent archive ... " + folderId.getUniqueId());

		
			// iterate subfolder
			LinkedList<String> inputIdsList = new LinkedList<String>();
			for (Folder folder : inPlaceFolders.getFolders()) {
				// skip unnamed, person metadata, tasks and calendar folders
				if (!StringUtils.isEmpty(folder.getDisplayName()) && 
						!"PersonMetadata".equalsIgnoreCase(folder.getDisplayName()) && 
						!"Tasks".equalsIgnoreCase(folder.getDisplayName()) && !"Calendar".equalsIgnoreCase(folder.getDisplayName())) {
					inputIdsList.add(folder.getId().getUniqueId());
					archivelistFolderItems.add(folder);
					folderPathMap.put(folder.getId().getUniqueId(), "In-Place Archive/" + folder.getDisplayName());				
					// list of folders
					findAllSubFolders(service, folder.getId(), folder.getDisplayName(), archivelistFolderItems, folderPathMap);
				}
	
			}
			logger.debug("......inplace after ... " + archivelistFolderItems.size());
			Set<String> idSet = new HashSet<>();
			int ijj = 0;
			for (Folder folder : archivelistFolderItems) {
				String folPath = folderPathMap.get(folder.getId().getUniqueId());
				logger.debug("...iteratingfoldpath..." + ijj + "..." + folPath);
				ijj++;
				idSet.add(folder.getId().getUniqueId());
			}
	
			int ifol = 0;
			int ifolderFiles = 0;
			for (String folderUniqueId : idSet) {
				ifol++;
				ifolderFiles = 0;
				boolean hasMoreItems = false;
				String folPath = folderPathMap.get(folderUniqueId);
				logger.debug(ifol+"/"+archivelistFolderItems.size()+".... startfolder .... " + folPath);
				String syncState = "";
				syncState = msUtilDao.getDeltaLinkForPathAndUser(folPath, userName);
				Iterator<ItemChange> iterator = null;
	
				logger.debug(folPath + ".....delta-token....." + syncState);
				do {
					token = getEWSToken(cloudId);
					service = getAuthenticatedService(token, emailId);
					ChangeCollection<ItemChange> syncFolderItems = null;
					try {
						syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
								PropertySet.FirstClassProperties, null, 400, SyncFolderItemsScope.NormalItems, syncState);
					} catch (Exception e) {
						e.printStackTrace();
						logger.error("...error parsing token for folder retry after 15 sec  "+folPath);
						try {
							Thread.sleep(45000);
							token = getEWSToken(cloudId);
							service = getAuthenticatedService(token, emailId);
							syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
									PropertySet.FirstClassProperties, null, 510, SyncFolderItemsScope.NormalItems, syncState);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}		
					
					if(syncFolderItems == null) {
						do {
						try {
							logger.debug("...wait for 90 sec....");
							Thread.sleep(90000);
							token = getEWSToken(cloudId);
							service = getAuthenticatedService(token, emailId);
							syncFolderItems = service.syncFolderItems(new FolderId(folderUniqueId),
									PropertySet.FirstClassProperties, null, 510, SyncFolderItemsScope.NormalItems, syncState);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						}while(syncFolderItems == null);
					}
					syncState = syncFolderItems.getSyncState();
					// next state
					logger.debug(folPath + "......inplace after ... " + noOfFiles);
					iterator = syncFolderItems.iterator();
					hasMoreItems = iterator.hasNext();
	
					int i = 0;
					while (iterator.hasNext()) {
	
						ItemChange next = iterator.next();
						Item item = next.getItem();
						if (item == null) {
							// item is deleted
							String deletedItemId = next.getItemId().getUniqueId();
							logger.error("...item is deleted....." + deletedItemId);
							// get backup image for item Id
							BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, deletedItemId, deviceDestCollection, deviceUUID);
							if (backUpImageold != null) {
								BackUpImage deletedBkpImage = convertToBkpImage(deviceUUID, backUpImageold);
								// move the deleted item's backup image to deleted items
								msUtilDao.saveDeletedBackupImage(cloudId, deletedBkpImage, deviceDestCollection);
							}
							continue;
						}
						logger.debug(item.getSubject() + "....item state...." + ifol+"/"+archivelistFolderItems.size());
						DriveFileInfo driveFileInfo = new DriveFileInfo();
						driveFileInfo.setDeviceUUID(deviceUUID);
						driveFileInfo.setBackupBatchId(batchId);
						driveFileInfo.setItemPath(folPath);
						driveFileInfo.setItemId(item.getId().getUniqueId());
						driveFileInfo.setUserName(userName);
						driveFileInfo.setUserMailId(emailId);
						driveFileInfo.setInPlaceArchive(true);
						driveFileInfo.setOperation("FILE");
						driveFileInfo.setGraphUserId(userFoundId);
						driveList.add(driveFileInfo);
						ifolderFiles++;
						CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
						BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
						crawldriveList.add(crawlDeltaFileInfo);
						noOfFiles++;
						i++;
	
					}
					logger.debug(noOfFiles + "....files processed...." + i);
	
					if (service != null) {
						service.close();
					}
	
					// save sync token for user
					msUtilDao.updateDeltaForPathAndUser(folPath, userName, syncState);
					logger.debug(".... before bulk save ...." + noOfFiles);
					msUtilDao.saveBulkDriveItem(cloudId, driveList, crawldriveList);
					msUtilDao.updateEventHubTime(cloudId, eventHubId);
					
					
					logger.debug(folPath + ".... after bulk save ...." + ifolderFiles);
					driveList = new ArrayList<>();
					crawldriveList = new ArrayList<>();
				} while (hasMoreItems);
	
				logger.debug(folPath + "........folderfilesews...." + ifolderFiles);
			}
	
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("....error trying to get inplace archive folders ...." + e.getMessage());
		}
		return noOfFiles;
	}

	
}
