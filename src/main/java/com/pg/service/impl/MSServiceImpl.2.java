package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.service.MSService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

  private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

  private DeviceDao deviceDao;

  private static Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
    Drive drive =
        graphClient.users(userId).drive().buildRequest().get();
    return drive;
  }

  private String findFiles(String deviceUUID, String deltaToken, List<DriveItem> listItems,
      String userName, String emailId, Cloud cloud) {
    
    String deltaLink = ""; 

    DriveItemDeltaCollectionPage deltaPage = null;

    logger.debug("... before drive..." + deviceUUID);
    DriveRequestBuilder drives = null;
    int cloudId = cloud.getCloudId();
    String driveId = getDriveIdForUser(cloud, emailId);
    if (!StringUtils.isEmpty(driveId) && ("404").equals(driveId)) {
      return "";
    }
    drives = getDrive(cloudId, driveId);
    logger.debug(driveId + "... after drive..." + drives);

    try {

      if (!StringUtils.isEmpty(deltaToken)) {
        DriveItemDeltaParameterSet itemDeltaParamSet = new DriveItemDeltaParameterSet();
        itemDeltaParamSet.token = deltaToken;
        deltaPage = (DriveItemDeltaCollectionPage) drives.root()
            .delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
            .buildRequest().get();
      } else {
        deltaPage =
            (DriveItemDeltaCollectionPage) drives.root().delta().buildRequest().get();
      }
    } catch (Error e) {
      logger.error(
          driveId + " ... unable to get drive so pause for 1 min ... " + userName);
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e1) {
      }
      logger.debug("... retry for drive..." + drives);
      drives = getDrive(cloudId, driveId);
      if (!StringUtils.isEmpty(deltaToken)) {
        DriveItemDeltaParameterSet itemDeltaParamSet = new DriveItemDeltaParameterSet();
        itemDeltaParamSet.token = deltaToken;
        deltaPage = (DriveItemDeltaCollectionPage) drives.root()
            .delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
            .buildRequest().get();
      } else {
        deltaPage =
            (DriveItemDeltaCollectionPage) drives.root().delta().buildRequest().get();
      }
    } catch (GraphServiceException e) {
      if (e.getResponseCode() == 401) {
        logger.error(" ...inside GraphServiceException and 401 case... ");
      } else {
        logger.error(e.getResponseCode()
            + " ...inside GraphServiceException unable to get drive so pause for 1 min ... "
            + userName + "...devuuid.." + deviceUUID);
        if (e.getResponseCode() == 403) {
          logger.debug("403...check for permisiion for user ..." + userName);
          return deltaToken;
        } else {
          try {
            Thread.sleep(60000);
          } catch (InterruptedException e1) {
          }
        }
  
      }
     
      logger.debug(deviceUUID + "... retry for drive..." + drives);
      drives = getDrive(cloudId, driveId);
      if (!StringUtils.isEmpty(deltaToken)) {
        DriveItemDeltaParameterSet itemDeltaParamSet = new DriveItemDeltaParameterSet();
        itemDeltaParamSet.token = deltaToken;
        deltaPage = (DriveItemDeltaCollectionPage) drives.root()
            .delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
            .buildRequest().get();
      } else {
        deltaPage =
            (DriveItemDeltaCollectionPage) drives.root().delta().buildRequest().get();
      }
    } catch (Exception e) {
      logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... "
          + userName);
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e1) {
      }

      logger.debug("... retry for drive..." + drives);
      drives = getDrive(cloudId, driveId);
      if (!StringUtils.isEmpty(deltaToken)) {
        DriveItemDeltaParameterSet itemDeltaParamSet = new DriveItemDeltaParameterSet();
        itemDeltaParamSet.token = deltaToken;
        deltaPage = (DriveItemDeltaCollectionPage) drives.root()
            .delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
            .buildRequest().get();
      } else {
        deltaPage =
            (DriveItemDeltaCollectionPage) drives.root().delta().buildRequest().get();
      }
    }
    logger.debug("... after deltapage..." + deltaPage);
    boolean isNextPageExists = false;
    List<DriveItem> currentPage = null;

    List<Option> requestOptions = new ArrayList<>();

    int i = 0;

    do {
      try {
        currentPage = deltaPage.getCurrentPage();
        logger.debug("... after currentpage...");
        listItems.addAll(currentPage);

        logger.debug(i + "... itempage size... " + currentPage.size());

        deltaLink = deltaPage.deltaLink();

        DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
        if (null == deltaLink) {
          logger.error("... delta link is null... " +nextPage.getRequestUrl());
          String serviceRoot = " https://graph.microsoft.com";
          String requestUrl = deltaPage.getNextPage().getRequestUrl();
          deltaLink  = requestUrl.replaceFirst( serviceRoot, "");
        }

        deltaToken = getDeltaToken(deltaLink);

        requestOptions = new LinkedList<Option>();
        requestOptions.add(new QueryOption("token", deltaToken));

        deltaPage =(DriveItemDeltaCollectionPage) drives.root().delta().buildRequest(requestOptions).get();

        logger.debug("... after currentpage deltaToken...");
        i++;
        if (currentPage.size() <= 0 
        		|| nextPage == null
        		) {
          return deltaToken;
        }
        isNextPageExists = true;
      }
      catch(GraphServiceException e) {
        logger.error("... error response codecheck .... " + e.getResponseCode());
        if(e.getResponseCode() == 429 || e.getResponseCode() == 401) {
          logger.debug(".... retry .. after 2 mins.. ");
          try {
            Thread.sleep(120000);
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
       }
      }catch (Exception ee) {
        ee.printStackTrace();
        logger.error("... unable to catch exception during crawl logging in... " +ee.getMessage());
      }
    } while (isNextPageExists);
    return deltaToken;
  }

  private String findOdFiles(String deviceUUID,
                                      String deltaToken,
                                         String userName,
                                         OfficeBackupPolicy oneDriveBackupPolicy,
                                         boolean isFullBackup,
                                         String deviceDestCollection,
                                         boolean isMail,
                                         ODBBackupBatch backupBatch,
                                         String batchId,
                                         String eventHubId, String emailId, Cloud cloud,
                                         boolean firstCrawl) {

    logger.debug("... before drive..." + deviceUUID);

    try {
    deltaToken = getODFiles(deviceUUID,
        deltaToken,
        userName,
        oneDriveBackupPolicy,
        isFullBackup,
        deviceDestCollection,
        backupBatch,
        batchId,
        eventHubId,
        emailId, cloud, firstCrawl);
    } catch(GraphServiceException ee) {
      logger.error("...response code ....wait 2 mins.." + ee.getResponseCode());
      try {
        Thread.sleep(120000);
      } catch (InterruptedException e) {
      }
      logger.debug(" graph service exception found so retry ..... ");
      deltaToken = getODFiles(deviceUUID,
              deltaToken,
              userName,
              oneDriveBackupPolicy,
              isFullBackup,
              deviceDestCollection,
              backupBatch,
              batchId,
              eventHubId,
              emailId, cloud, firstCrawl);
    } catch(Exception ee) {
      logger.debug(" od files exception found so retry ..... ");
      deltaToken = getODFiles(deviceUUID,
              deltaToken,
              userName,
              oneDriveBackupPolicy,
              isFullBackup,
              deviceDestCollection,
              backupBatch,
              batchId,
              eventHubId,
              emailId, cloud, firstCrawl);
    }
    return deltaToken;
  }

  private String getODFiles(String deviceUUID, String deltaToken, String userName, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud, boolean firstCrawl) {

    LinkedList<Option> requestOptions = null;
    String deltaLink = "";

    DriveItemDeltaCollectionPage deltaPage = null;
    String driveId = getDriveIdForUser(cloud, emailId);
    if (!StringUtils.isEmpty(driveId) && ("404").equals(driveId)) {
      return "";
    }
   
    logger.debug(driveId + "... after drive...");
    int cloudId = cloud.getCloudId();
    try {
        if (!StringUtils.isEmpty(deltaToken)) {
          logger.debug("...inside delta...." + deltaToken);
          requestOptions = new LinkedList<Option>();
          requestOptions.add(new QueryOption("token", deltaToken));
          deltaPage =
              (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions).get();
        } else {
          logger.debug("...empty delta...." + deltaToken);
          deltaPage = (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest().get();
          logger.debug("...after empty delta...." + deltaToken);
        }
    } catch (Error e) {
      logger.error(deviceUUID + " ... unable to get drive so pause for 1 min ... "
          + userName + "..." + driveId);
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e1) {
      }
      logger.debug("... retry for drive...");
      if (!StringUtils.isEmpty(deltaToken)) {
        requestOptions = new LinkedList<Option>();
        requestOptions.add(new QueryOption("token", deltaToken));
        deltaPage =
            (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                .get();
      } else {
        deltaPage =
            (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest().get();
      }
    }  catch (GraphServiceException e) {
      logger.debug("...graph response code...." + e.getResponseCode());
      if (e.getResponseCode() == 401) {
        logger.error(" ...inside GraphServiceException and 401 case... ");
      } else if (e.getResponseCode() == 429) {
        logger.error(" ...inside GraphServiceException and 429 case... ");
        try {
          Thread.sleep(60000);
        } catch (InterruptedException e1) {
        }
        boolean success = true;
        do {
          try {
            if (!StringUtils.isEmpty(deltaToken)) {
              requestOptions = new LinkedList<Option>();
              requestOptions.add(new QueryOption("token", deltaToken));
              deltaPage =
                  (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                      .get();
            } else {
              deltaPage =
                  (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest().get();
            }
            success = false;
          } catch (GraphServiceException ew) {
            if (e.getResponseCode() == 429) {
              success = true;
            }
          }
        } while (success);
      } else {
        logger.error(e.getResponseCode()
            + " ...inside GraphServiceException unable to get drive so pause for 1 min ... "
            + userName + "...devuuid.." + deviceUUID);
        if (e.getResponseCode() == 403) {
          logger.debug("403...check for permisiion for user ..." + userName);
        
          return deltaToken;
        } else if(e.getResponseCode() == 410) {
          logger.debug("...token is out of sync .. so empty delta....");
          deltaToken = "";
          isFullBackup = true;
        }
      }
      logger.debug(driveId + "... retry for drive...");
      if (!StringUtils.isEmpty(deltaToken)) {
        requestOptions = new LinkedList<Option>();
        requestOptions.add(new QueryOption("token", deltaToken));
        deltaPage =
            (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                .get();
      } else {
        deltaPage =
            (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest().get();
      }
    }catch (Exception e) {
      logger.error(e.getMessage() + " ...inside Exception unable to get drive so pause for 1 min ... "
          + userName);
      try {
        Thread.sleep(60000);
      } catch (InterruptedException e1) {
      }
      logger.debug("... retry for drive...");
      if (!StringUtils.isEmpty(deltaToken)) {
        requestOptions = new LinkedList<Option>();
        requestOptions.add(new QueryOption("token", deltaToken));
        deltaPage =
            (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                .get();
      } else {
        deltaPage =
            (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest().get();
      }
    }
    logger.debug("... after deltapage..." + deltaPage);
    boolean isNextPageExists = false;
    List<DriveItem> currentPage = null;

    int i = 0;
    int totalFiles = 0;
    int driveCheck = 0;
    boolean firstTimeCheckForFolders = true;
    int sameFilesCheck = 0;
    String prevDeviceToken = "";
    do {
      currentPage = deltaPage.getCurrentPage();
      logger.debug("... after currentpage..." + sameFilesCheck);

      List<DriveItem> newList = new ArrayList<>();
      newList.addAll(currentPage);
      int noOfFiles = 0;
      if(sameFilesCheck <= 4) {
        noOfFiles = handleItemsForOd(newList, deviceUUID, userName, cloudId, oneDriveBackupPolicy, isFullBackup, deviceDestCollection,
                false, backupBatch, batchId, eventHubId, driveId, deltaToken, firstTimeCheckForFolders,firstCrawl);
      }

      if(noOfFiles == 0)
        sameFilesCheck++;
      firstTimeCheckForFolders = false;

      logger.debug(i + "... itempage size... " + currentPage.size());

      totalFiles = totalFiles + noOfFiles;

      logger.debug(noOfFiles + "...total files processedd...." + totalFiles);

      deltaLink = deltaPage.deltaLink();

      DriveItemDeltaCollectionRequestBuilder nextPage = deltaPage.getNextPage();
      logger.debug(sameFilesCheck + "....before deltalink.... " + deltaLink);
      if (null == deltaLink) {
        logger.error("... delta link is null... " +nextPage.getRequestUrl());
        String serviceRoot = " https://graph.microsoft.com";
        String requestUrl = deltaPage.getNextPage().getRequestUrl();
        deltaLink  = requestUrl.replaceFirst( serviceRoot, "");
      }
      logger.debug("....after deltalink.... " + deltaLink);
      deltaToken = getDeltaToken(deltaLink);
      logger.debug("...token...val..." + deltaToken);

      requestOptions = new LinkedList<Option>();
      requestOptions.add(new QueryOption("token", deltaToken));

      if (++driveCheck == 500) {
        logger.debug("...retry drive after 500 checks ...." + driveCheck);
        driveCheck = 0;
        }
      try {
        deltaPage =
            (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions).get();
      }catch(GraphServiceException e) {
        logger.debug("...graph response code...." + e.getResponseCode());
        logger.error(e.getResponseCode()
            + " ...inside GraphServiceException unable to get drive so pause for 1 min ... " + userName
            + "...devuuid.." + deviceUUID);
        if(e.getResponseCode() == 429) {
          boolean success = true;
          do {
            try {
              if (!StringUtils.isEmpty(deltaToken)) {
                requestOptions = new LinkedList<Option>();
                requestOptions.add(new QueryOption("token", deltaToken));
                deltaPage =
                    (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                        .get();
              } else {
                deltaPage =
                    (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest().get();
              }
              success = false;
            } catch (GraphServiceException ew) {
              if (e.getResponseCode() == 429) {
                success = true;
              }
            }
          } while (success);
        }
        if(e.getResponseCode() == 410) {
          logger.debug("...token is out of sync .. so empty delta....");
          deltaToken = "";
          isFullBackup = true;
          if (!StringUtils.isEmpty(deltaToken)) {
            requestOptions = new LinkedList<Option>();
            requestOptions.add(new QueryOption("token", deltaToken));
            deltaPage =
                (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                    .get();
          } else {
            deltaPage =
                (DriveItemDeltaCollectionPage) getGraphClient().drives(driveId).root().delta().buildRequest().get();
          }
        } else {
          String delta = null;
          logger.error("....check this case...." + e.getResponseCode());
          if(delta.equalsIgnoreCase("UNKKNOWNEXCEPTION")) {
            logger.debug("...check for null....");
          }
        }
      }
      logger.debug(
          sameFilesCheck + "... after currentpage deltaToken..." + noOfFiles + "...." + "current..." + currentPage.size()
      );


      i++;
      if (currentPage.size() > 0
              && nextPage != null
              ) {
        isNextPageExists = true;
        deviceDao.updateDeviceDeltaToken(cloudId, deviceUUID, deltaToken, prevDeviceToken);
        prevDeviceToken = deltaToken;
      }
      else {
        isNextPageExists = false;
        if(sameFilesCheck > 4) {
          sameFilesCheck = 0;
          isNextPageExists = true;
          logger.debug("....tryinglast....");
        }
      }
    } while (isNextPageExists);
    return deltaToken;
  }

  private List<String> crawlContacts(int cloudId, String userId, String userName, boolean isFullBackup) {
    List<String> list = new ArrayList<>();
    return list;
  }
  
  private List<String> crawlTasks(int cloudId, String userId, String userName, boolean isFullBackup) {
    List<String> list = new ArrayList<>();
    return list;
  }
  
  private HttpResponse getContacts(String accessToken, String downloadurl) throws IOException, ClientProtocolException {
    HttpClient client = HttpClientBuilder.create().build();
    HttpGet httpGet = new HttpGet(downloadurl);
    httpGet.addHeader("Accept","application/json"); 
    httpGet.addHeader("Authorization","Bearer "+accessToken); 
    httpGet.addHeader("Prefer","odata.maxpagesize=20");
    HttpResponse response = client.execute(httpGet);
   return response;
  }
  
  private boolean isFullBkpStarted(Cloud cloud, Device device, String userName) {

    boolean fullBkpStarted = false;
    List<EventHub> list = getEventHubForDeviceUUID(cloud.getCloudId(), device.getDeviceUUID());
    if (!CollectionUtils.isEmpty(list)) {
      for (EventHub eventHub : list) {
        if (eventHub != null) {
          if ("FULL_BACKUP".equalsIgnoreCase(eventHub.getAction())) {
            fullBkpStarted = true;
            break;
          }
        }
      }

    }
    return fullBkpStarted;
  }
}
