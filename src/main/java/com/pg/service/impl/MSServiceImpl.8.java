package com.pg.service.impl;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
	
	private DeviceDao deviceDao;

	private MSUtilDao msUtilDao;

	private List<DriveItem> getModifiedFolderFiles(int cloudId, String deviceDestCollection,
			List<DriveItem> folders, String deviceUUID,String driveId, String deltaToken) {
		
		List<DriveItem> listItems = new ArrayList<DriveItem>();
		
		logger.debug("....iterating getModifiedFolderFiles......");
		
		for (DriveItem item : folders) {
			
			try {
				
				BackUpImage backUpImageold = msUtilDao.getBackupImageFolderForItemIdForModified(cloudId,
						item.id, deviceDestCollection);
				
			
				logger.debug(item.name + ".... folder idbaa ss .... " + item.id+"....."+backUpImageold);
				if (backUpImageold != null) {
					
					String newPathVal = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
					logger.debug(".... bkp image latest.... " + backUpImageold.getFileName() + "..."
							+ backUpImageold.getDevicePath());

					boolean isPathChanged = false;
					String parentPath = StringUtils.substringAfterLast(item.parentReference.path, "root:");
					logger.debug("... parentpath ... " + parentPath);

					if (StringUtils.isEmpty(parentPath)) {
						parentPath = "Files/";
					} else {
						parentPath = "Files" + parentPath + "/";
					}

					String newPath =parentPath+ item.name;

					isPathChanged = newPathVal.equals(newPath) ? false : true;
					logger.debug(isPathChanged+"...."+ newPathVal + ".... isPathChanged..." + newPath+"....."+item.name);
					if (isPathChanged) {
						
						
						boolean isNextPageExists = false;
				        DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(item.id);
				        
				        List<Option> requestOptions = new ArrayList<Option>();
				        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
				        if(!StringUtils.isEmpty(deltaToken)) {
				        	requestOptions.add(new QueryOption("token", deltaToken));
				        }
				        
				        
				        DriveItemCollectionPage iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
				        
				        do {
				        	logger.debug(item.name+"... before getting items...." + listItems.size());
				        	
						    List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
						    
						    listItems.addAll(currentPage);
						    logger.debug(item.name+"... after getting items1...." +item.id+"..."+ listItems.size());
						    
						    DriveItemCollectionRequestBuilder nextPage =  iDriveItemCollectionPage.getNextPage();
						    
						    if(currentPage.size() > 0 && nextPage !=null) {
						    	isNextPageExists =true;
						    	iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage().buildRequest(requestOptions).get();
						    }else {
						    	isNextPageExists =false;
						    }
						    
						  } while(isNextPageExists == true);
				        
				        logger.debug("...files under folder..." + item.name +"...."+ listItems.size());
				        
				        List<DriveItem> foldlistItems = new ArrayList<DriveItem>();
				        
				        foldlistItems = getSubfolderItems(cloudId, driveId, item, foldlistItems,deltaToken);
				        
				        if(!CollectionUtils.isEmpty(foldlistItems)) {
				        	
				        	for(DriveItem driItem: foldlistItems) {
				        		
						        isNextPageExists = false;
						        
						        items = getGraphClient().drives(driveId).items(driItem.id);
						        
						        iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
						        
						        do {
						        	logger.debug("... before getting subfolder items...." + listItems.size());
						        	
								    List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
								    
								    listItems.addAll(currentPage);
								    logger.debug(listItems.size()+"... after getting subdfolder items1...." + driItem.id+"..."+driItem.name);
								    
								    DriveItemCollectionRequestBuilder nextPage =  iDriveItemCollectionPage.getNextPage();
								    
								    if(currentPage.size() > 0 && nextPage !=null) {
								    	isNextPageExists =true;
								    	iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage().buildRequest(requestOptions).get();
								    }else {
								    	isNextPageExists =false;
								    }
								    
								  } while(isNextPageExists == true);
				        	}
    	        }
		        
		        logger.debug("...files after subfolder..." + item.name +"...."+ listItems.size());
				        
				        msUtilDao.deleteAllFilesUnderFolder(cloudId, newPathVal, deviceUUID, deviceDestCollection);
					} else {
						logger.debug("... no children foor path");
					}
				} else {
					logger.debug(".... no images...." + item.name);
					
			        boolean isNextPageExists = false;
			        DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(item.id);
			        
			        List<Option> requestOptions = new ArrayList<Option>();
			        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
			        if(!StringUtils.isEmpty(deltaToken)) {
			        	requestOptions.add(new QueryOption("token", deltaToken));
			        }
			        
			        
			        DriveItemCollectionPage iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
			        
			        do {
			        	logger.debug(item.name+"... before getting items...." + listItems.size());
			        	
					    List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
					    
					    listItems.addAll(currentPage);
					    logger.debug(item.name+"... after getting items1...." +item.id +"..."+listItems.size());
					    
					    DriveItemCollectionRequestBuilder nextPage =  iDriveItemCollectionPage.getNextPage();
					    
					    if(currentPage.size() > 0 && nextPage !=null) {
					    	isNextPageExists =true;
					    	iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage().buildRequest(requestOptions).get();
					    }else {
					    	isNextPageExists =false;
					    }
					    
					  } while(isNextPageExists == true);
			        
			        logger.debug("...files under folder..." + item.name +"...."+ listItems.size());
		        
			        List<DriveItem> foldlistItems = new ArrayList<DriveItem>();
			        
			        foldlistItems = getSubfolderItems(cloudId, driveId, item, foldlistItems,deltaToken);
			        
			        if(!CollectionUtils.isEmpty(foldlistItems)) {
			        	
			        	for(DriveItem driItem: foldlistItems) {
			        		
					        isNextPageExists = false;
					        
					        items = getGraphClient().drives(driveId).items(driItem.id);
					        
					        iDriveItemCollectionPage = items.children().buildRequest(requestOptions).get();
					        
					        do {
					        	logger.debug("... before getting subfolder items...." + listItems.size());
					        	
							    List<DriveItem> currentPage = iDriveItemCollectionPage.getCurrentPage();
							    
							    listItems.addAll(currentPage);
							    logger.debug(listItems.size()+"... after getting subdfolder items1...." + driItem.id+"..."+driItem.name);
							    
							    DriveItemCollectionRequestBuilder nextPage =  iDriveItemCollectionPage.getNextPage();
							    
							    if(currentPage.size() > 0 && nextPage !=null) {
							    	isNextPageExists =true;
							    	iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage().buildRequest(requestOptions).get();
							    }else {
							    	isNextPageExists =false;
							    }
							    
							  } while(isNextPageExists == true);
			        	}
	        }
			        
			        logger.debug("...files after subfolder..." + item.name +"...."+ listItems.size());
				}
			} catch (java.lang.Error e) {
				logger.error("... ERRORR...... "+ e.getMessage());
			} catch (ClientException gg) {
				logger.error("... ERRORR...... "+ gg.getMessage());
			} catch (RuntimeException gg) {
				logger.error("... ERRORR...... "+ gg.getMessage());
			} 
			catch (Exception ee) {
				logger.error("... ERRORR...... "+ ee.getMessage());
			}
		}
		return listItems;
	}

	private List<DriveItem> getSubfolderItems(int cloudId, String driveId, DriveItem item, List<DriveItem> foldlistItems,String deltaToken) {
        
		boolean isNextPageExists = false;
		DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(item.id);
        
        List<Option> requestOptions = new ArrayList<Option>();
        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
        if(!StringUtils.isEmpty(deltaToken)) {
        	requestOptions.add(new QueryOption("token", deltaToken));
        }
        
        
		DriveItemCollectionPage foldertemCollectionPage = items.children().buildRequest(requestOptions).filter("Folder ne null").get();

		if (foldertemCollectionPage != null) {
        do {
        	logger.debug(item.name+"... before getting folders...." + foldlistItems.size());
        	
		    List<DriveItem> currentPage = foldertemCollectionPage.getCurrentPage();
		    
		    foldlistItems.addAll(currentPage);
		    
		    if (!CollectionUtils.isEmpty(currentPage)) {
		    	
		    	for (DriveItem driveItem : currentPage) {
		    		
		    		foldlistItems = getSubfolderItems(cloudId, driveId,driveItem,foldlistItems,deltaToken);
		    	}
		    }
		    
		    logger.debug(foldlistItems.size()+"... after getting folders...." + item.id+"..."+item.name);
		    
		    DriveItemCollectionRequestBuilder nextPage =  foldertemCollectionPage.getNextPage();
		    
		    
		    if(currentPage.size() > 0 && nextPage !=null) {
		    	isNextPageExists =true;
		    	foldertemCollectionPage = foldertemCollectionPage.getNextPage().buildRequest(requestOptions).get();
		    }else {
		    	isNextPageExists =false;
		    }
		    
		    
		  } while(isNextPageExists == true);
		}
		return foldlistItems;
	}
	
	private BackUpImage convertToBkpImage(String deviceUUID, BackUpImage backUpImageold) {
		
		BackUpImage backUpImageDeleted = new BackUpImage();

		BeanUtils.copyProperties(backUpImageold, backUpImageDeleted);
		backUpImageDeleted.setId(null);

		long timeMilliSec = System.currentTimeMillis();
		backUpImageDeleted.setDevicePath(backUpImageold.getDevicePath());

		String fileName = backUpImageold.getFileName();
		backUpImageDeleted.setFileName(fileName);
		
		backUpImageDeleted.setDeviceUUID(deviceUUID);
		backUpImageDeleted.setLastServerModifiedTime(timeMilliSec);
		backUpImageDeleted.setFolder(backUpImageold.isFolder());

		backUpImageDeleted.setMd5Checksum(backUpImageold.getMd5Checksum());
		backUpImageDeleted.setPresent(false);
		backUpImageDeleted.setfSPath(backUpImageold.getfSPath());
		backUpImageDeleted.setUserName(backUpImageold.getUserName());
		backUpImageDeleted.setStatus(PCHelperConstant.REVISION_STATUS.DELETED.toString());
		backUpImageDeleted.setLastClientModifiedTime(backUpImageold.getLastClientModifiedTime());
		backUpImageDeleted.setBaseBackup(false);
		backUpImageDeleted.setSize(backUpImageold.getSize());
		
		backUpImageDeleted.setOdItemId(backUpImageold.getOdItemId());
		backUpImageDeleted.setGatewayName(backUpImageold.getGatewayName());
		backUpImageDeleted.setSubject(backUpImageold.getSubject());
		backUpImageDeleted.setFrom(backUpImageold.getFrom());
		backUpImageDeleted.setBodyContent(backUpImageold.getBodyContent());
		backUpImageDeleted.setBccRecipients(backUpImageold.getBccRecipients());
		backUpImageDeleted.setCcRecipients(backUpImageold.getCcRecipients());
		backUpImageDeleted.setToRecipients(backUpImageold.getToRecipients());
		backUpImageDeleted.setHasAttachments(backUpImageold.isHasAttachments());
		backUpImageDeleted.setTaskSubject(backUpImageold.getTaskSubject());
		backUpImageDeleted.setTaskStartDate(backUpImageold.getTaskStartDate());
		backUpImageDeleted.setTaskReminderTime(backUpImageold.getTaskReminderTime());
		backUpImageDeleted.setTaskDueDate(backUpImageold.getTaskDueDate());
		backUpImageDeleted.setContactMobile(backUpImageold.getContactMobile());
		backUpImageDeleted.setContactAddrStreet(backUpImageold.getContactAddrStreet());
		backUpImageDeleted.setContactAddrCity(backUpImageold.getContactAddrCity());
		backUpImageDeleted.setContactAddrState(backUpImageold.getContactAddrState());
		backUpImageDeleted.setContactAddrCountry(backUpImageold.getContactAddrCountry());
		backUpImageDeleted.setContactAddrPostalCode(backUpImageold.getContactAddrPostalCode());
		backUpImageDeleted.setChunkFiles(backUpImageold.getChunkFiles());
		
		boolean isMail=false;
		if(backUpImageold.isMail()) {
			isMail=true;
			backUpImageDeleted.setEwsId(backUpImageold.getEwsId());
		}
		
		backUpImageDeleted.setMail(isMail);
		return backUpImageDeleted;
	}

	public boolean handleElement(String path, String fileName, Long fileSize,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID, String userName, int cloudId, boolean isMail) {
		boolean allow = false;
		path=path.toLowerCase();
		fileName=fileName.toLowerCase();
		
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getOdBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<BackupFolders>();
		} 
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);
		allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);
		if (!allow) {
			return allow;
		}

		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getOdExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<ExcludedFolders>();
			
		} 

		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
		allow = checkForPathNotExcluded(path, path, excludedFolders);
		if (!allow) {
			logger.error("... file not under excluded path..." + path);
			return allow;
		}

		// Inclusion Extensions check
		allow = checkForExtensions(fileName, 
				oneDriveBackupPolicy.getOdInclusionFilter(), oneDriveBackupPolicy.getOdFilterType());
		if (!allow) {
			logger.error("... file not allowed becoz of extension..." + fileName);
			return allow;
		}
		
		if (!isMail) {
			boolean skipFileBasedonSize = checkFileSize(fileSize, Long.parseLong(oneDriveBackupPolicy.getOdMaxFileSize()));
			if (skipFileBasedonSize) {
				logger.error(".. file size is bigger for onedrive..." + fileSize + "....."
						+ oneDriveBackupPolicy.getOdMaxFileSize());
				return false;
			}
		}

		return allow;
	}
	
	public boolean handleMailElement(String actualPath, String path,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID,String userName,
			int cloudId) {
		boolean allow = false;
		
		path=path.toLowerCase();
		
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getMailBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<BackupFolders>();
		}  else {
			inclusionbackupFolders.stream().forEach(fol -> {});
		}
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);
		
		allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders);
		if (!allow) {
			logger.error("... file not under backup folder path..." + path);
			return allow;

		}

		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getMailExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<ExcludedFolders>();
			
		} 
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
		allow = checkForPathNotExcluded(actualPath, actualPath, excludedFolders);
		if (!allow) {
			logger.error("... file not under excluded path..." + path);
			return allow;
		}

		return allow;
	}
	
	public boolean handleFolderElement(String actualPath, String path, OfficeBackupPolicy oneDriveBackupPolicy,
			String deviceUUID,String userName, int cloudId) {
		
		boolean allow = false;
		path=path.toLowerCase();

		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getOdBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<BackupFolders>();
		} 
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);
		allow = checkForBackupFolders(actualPath, path, inclusionbackupFolders);
		if (!allow) {
			return allow;

		}

		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getOdExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<ExcludedFolders>();
			
		} 
		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
		allow = checkForPathNotExcluded(actualPath, path, excludedFolders);
		if (!allow) {
			return allow;
		}

		return allow;
	}
	
	

	private void addDeviceLevelExclusion(String deviceUUID,String userName, int cloudId,
			List<ExcludedFolders> excludedFolders) {
		List<UserDefinedFolders> userDeviceExcludedFoldersList = deviceDao.getAllUserDefinedExclusionFolders(cloudId, deviceUUID, userName);
		if (!CollectionUtils.isEmpty(userDeviceExcludedFoldersList)) {
			for (UserDefinedFolders userDefinedFolders : userDeviceExcludedFoldersList) {
				ExcludedFolders backupFolderElement = new ExcludedFolders();
				backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
				excludedFolders.add(backupFolderElement);
			}
		}
	}
	
	private void addDeviceLevelInclusion(String deviceUUID, String userName, int cloudId, 
			List<BackupFolders> inclusionbackupFolders) {
		
		List<UserDefinedFolders> userDefinedFoldersList =
				deviceDao.getAllUserDefinedInclusionFolders(cloudId, deviceUUID, userName);
		if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
			for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
				BackupFolders backupFolderElement = new BackupFolders();
				backupFolderElement.setFolderPath((userDefinedFolders.getFolderPath()));
				inclusionbackupFolders.add(backupFolderElement);
			}
		}
	}

	private static boolean checkFileSize(Long fileSize, long allowedSize) {
		/*
		 * -1 means unlimited, so all files are allowed; 0 skips every file
		 * 
		 * any other number is the limit in MB
		 */

		boolean isFileTobeSkipped = true;
		if ((allowedSize == 0) || (allowedSize == -1)) {
			if (allowedSize == -1) {
				isFileTobeSkipped = false;
			}
		} else {
			long fileSizeinBytes = (fileSize);

			// convert to MB
			float fileSizeinMb = (float) (fileSizeinBytes / (1024 * 1024.0f));

			if (fileSizeinMb <= allowedSize) {
				isFileTobeSkipped = false;
			}
		}

		return isFileTobeSkipped;
	}

	private static String getNormalizedPath(String path) {
		String newPath = path;
		if (!path.endsWith("/")) {
			newPath = newPath + "/";
		}
		return newPath;
	}
	
}
