package com.pg.service.impl;

import com.azure.core.http.ProxyOptions;
import com.azure.core.util.HttpClientOptions;
import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.httpcore.HttpClients;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.UserCollectionPage;
import com.parablu.pcbd.dao.CloudDao;
import com.parablu.pcbd.dao.DeviceDao;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.parablu.pcbd.dao.UserDao;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.ODBBackupBatch;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.MSService;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
    private static final String BASE_FOLDER = "Files";
    private static final String RESOURCE = "https://outlook.office365.com";
    private static final String SERVICE_ROOT = "https://graph.microsoft.com";
    private static final String IN_PLACE_ARCHIVE = "In-Place Archive/";
    private static long expiryTimeMs;
    private static final long REFRESH_BEFORE_EXPIRY_MS = Duration.ofMinutes(5L).toMillis();
    private static final String AUTHORITY = "https://login.microsoftonline.com/";
    private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";

    GraphServiceClient<Request> graphServiceClient;
    private UserDao userDao;
    private DeviceDao deviceDao;
    private CloudDao cloudDao;
    private PciAuthorizationTokensDao pciAuthorizationTokensDao;
    private MSUtilDao msUtilDao;

    public GraphServiceClient<Request> getGraphServiceClient() {
        return graphServiceClient;
    }

    public void setGraphServiceClient(GraphServiceClient<Request> graphServiceClient) {
        this.graphServiceClient = graphServiceClient;
    }

    public void setCloudDao(CloudDao cloudDao) {
        this.cloudDao = cloudDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setDeviceDao(DeviceDao deviceDao) {
        this.deviceDao = deviceDao;
    }

    public void setPciAuthorizationTokensDao(PciAuthorizationTokensDao pciAuthorizationTokensDao) {
        this.pciAuthorizationTokensDao = pciAuthorizationTokensDao;
    }

    public void setMsUtilDao(MSUtilDao msUtilDao) {
        this.msUtilDao = msUtilDao;
    }

    @Override
    public Cloud getCloud(int cloudId) {
        Cloud cloud = cloudDao.getAllClouds().stream().findFirst().orElse(null);
        return cloud;
    }

    @Override
    public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId) {
        return msUtilDao.getAllOfficeBackupPolicies(cloudId);
    }

    @Override
    public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName) {
        return userDao.getAllUsersForOfficeBackupPolicy(cloudId, policyName);
    }

    private boolean isODBEnabled(List<CloudCustomisableDetails> licenseDetails) {
        boolean isODBEnabled = false;
        for (CloudCustomisableDetails license : licenseDetails) {
            if (license != null && "ODB Enabled".equalsIgnoreCase(license.getName())) {
                isODBEnabled = true;
                break;
            }
        }
        return isODBEnabled;
    }

    @Override
    public void processDeltaChangesForUserDrive(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, String eventHubId, long batchStartTime) {
        String userName = userObj.getUserName();
        int cloudId = cloud.getCloudId();
        Device device = deviceDao.getODDeviceForUserName(cloudId, userName);
        if (device == null) {
            logger.debug("... no onedrive device for user... " + userName);
            return;
        }
        if (device.isBlocked() || device.isDeleted()) {
            logger.debug("... device blocked for user... " + userName);
            return;
        }

        boolean isFullBackup = isFullBkpStarted(cloud, device, userName);

        if (isODBEnabled(cloud.getCloudCustomisableDetails())
                && userObj != null && !userObj.isBackupTargetAssigned()) {
            logger.debug(".....backupTargetAssigned is false so return..." + userName);
            createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, oneDriveBackupPolicy, batchStartTime);
            return;
        }

        String deltaToken;
        String batchId = "";
        String devUniqueId = device.getDeviceUUID();
        try {
            logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);
            deltaToken = device.getDeltaToken();
            if (StringUtils.isEmpty(device.getDeltaToken())) {
                isFullBackup = true;
            }

            if (isFullBackup) {
                deltaToken = "";
                isPolicyModified = false;
            }
            List<DriveItem> listItems = new ArrayList<>();
            String prevDeviceToken = deltaToken;

            if (isPolicyModified) {
                listItems = new ArrayList<>();
                logger.debug(".... policymodified new log .... " + devUniqueId);
                deltaToken = findFiles(devUniqueId, "", listItems, userName, userObj.getEmailId(), cloud);
                logger.debug(listItems.size() + ".... policymodified before current policy .... " + devUniqueId);
                List<DriveItem> currentPolicyItems = getAllFilesForPolicy(listItems, devUniqueId, userName, cloudId, oneDriveBackupPolicy, device.getDestCollection(), false);
                logger.debug(listItems.size() + ".... policymodified before prevPolicyItems policy .... " + devUniqueId);
                List<DriveItem> prevPolicyItems = getAllFilesForPolicy(listItems, devUniqueId, userName, cloudId, oldBackupPolicy, device.getDestCollection(), false);
                logger.debug("......currentpolicyItemsyu ... " + currentPolicyItems.size());
                logger.debug("......prevPolicyItemsyu ... " + prevPolicyItems.size());
                List<DriveItem> newItems = new ArrayList<>(currentPolicyItems);
                List<DriveItem> itemsToBeDeleted = new ArrayList<>(prevPolicyItems);

                logger.debug("...sleep removed..." + newItems.size());

                logger.debug("..before getting new items...");
                List<DriveItem> finalNewITems = getDiffItems(newItems, prevPolicyItems);
                logger.debug("..after getting new items..." + finalNewITems.size());
                List<DriveItem> finalDeleteITems = getDiffItems(itemsToBeDeleted, currentPolicyItems);
                logger.debug("......itemsToBeDeleted ... " + finalDeleteITems.size());

                logger.debug("......finalNewITems ... " + finalNewITems.size());
                if (finalNewITems.size() == 0) {
                    List<DriveItem> listItems1 = new ArrayList<>();
                    findFiles(devUniqueId, prevDeviceToken, listItems1, userName, userObj.getEmailId(), cloud);
                    List<DriveItem> finalprevDiffNewITems = getDiffItems(listItems1, prevPolicyItems);
                    logger.debug("......listItems1 ... " + listItems1.size());
                    logger.debug("...finalprevDiffNewITems11..." + finalprevDiffNewITems.size());
                    List<DriveItem> finalprevDiffNewITems2 = getDiffItems(prevPolicyItems, listItems1);
                    logger.debug("...finalprevDiffNewITems2..." + finalprevDiffNewITems2.size());
                    List<DriveItem> finalNewITemsprev = getDiffItems(newItems, finalprevDiffNewITems2);
                    logger.debug("...items to be addedfromprev ... " + finalNewITemsprev.size());
                    finalNewITems.addAll(finalNewITemsprev);
                    logger.debug("......finalNewITems after comparing ... " + finalNewITems.size());

                }
                if (CollectionUtils.isEmpty(finalDeleteITems) && CollectionUtils.isEmpty(finalNewITems)) {
                    logger.debug(prevDeviceToken + "....checkingzero files case ... " + deltaToken);
                    deltaToken = findFiles(devUniqueId, prevDeviceToken, finalNewITems, userName, userObj.getEmailId(), cloud);
                }
                batchId = handleModifiedPolicyItems(finalNewITems, finalDeleteITems, devUniqueId, userName,
                        cloudId, oneDriveBackupPolicy, device.getDestCollection(), eventHubId, batchStartTime);
            } else {
                logger.debug("... backup token.... " + deltaToken);
                ODBBackupBatch backupBatch = new ODBBackupBatch();
                backupBatch.setDeviceUUID(devUniqueId);
                backupBatch.setUserName(userName);
                backupBatch.setNoOfFiles(0L);
                backupBatch.setStatus("STARTED");
                batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
                String retryToken = deltaToken;
                boolean firstCrawl = true;
                deltaToken = findOdFiles(devUniqueId, deltaToken, userName, oneDriveBackupPolicy, isFullBackup, device.getDestCollection(),
                        false, backupBatch, batchId, eventHubId, userObj.getEmailId(), cloud, firstCrawl);
                firstCrawl = false;
                long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
                if (totalNoOfFiles == 0) {
                    logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
                    Thread.sleep(5000);
                    logger.debug("...retrt one more time after 5 sec because it is 0 files...");
                    deltaToken = retryToken;
                    deltaToken = findOdFiles(devUniqueId, deltaToken, userName, oneDriveBackupPolicy, isFullBackup, device.getDestCollection(),
                            false, backupBatch, batchId, eventHubId, userObj.getEmailId(), cloud, firstCrawl);
                    totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
                }
                long totalSizeToUpload = msUtilDao.getTotalSizeByBatchId(batchId);
                logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);
                backupBatch.setId(new ObjectId(batchId));
                backupBatch.setStatus("COMPLETED");
                backupBatch.setTotalSizeToUpload(totalSizeToUpload);
                backupBatch.setNoOfFiles(totalNoOfFiles);
                backupBatch.setTotalNoOfFiles("" + totalNoOfFiles);
                logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
                msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
            }
            logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
            deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
        } catch (Error e) {
            e.printStackTrace();
            logger.error(e.getMessage() + " ...error trying to process .. user ... " + userName);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(batchId + " ...exception trying to process .. user ... " + userName);
            try {
                if (!StringUtils.isEmpty(batchId)) {
                    msUtilDao.deleteBatchFromOdServer(new ObjectId(batchId), oneDriveBackupPolicy.getPolicyName());
                    msUtilDao.deleteActionBasedOnBackupBatchStatus(cloudId, devUniqueId, "START_BACKUP");
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                logger.debug("...unable to delete event hub...." + devUniqueId);
            }
        }
    }

    private void createBatchForTargetUnAssignedUser(int cloudId, String devUniqueId, String userName, OfficeBackupPolicy oneDriveBackupPolicy, long batchStartTime) {
        ODBBackupBatch backupBatch = new ODBBackupBatch();
        backupBatch.setDeviceUUID(devUniqueId);
        backupBatch.setUserName(userName);
        backupBatch.setNoOfFiles(0L);
        backupBatch.setTotalNoOfFiles("0");
        backupBatch.setStatus("COMPLETED");
        backupBatch.setErrorCode("543");
        backupBatch.setBatchStartTimestamp(batchStartTime);
        msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
    }

    // Items of the first list whose id does not occur in the second list
    private static List<DriveItem> getDiffItems(List<DriveItem> newDriveItems, List<DriveItem> prevDriveItems) {
        Predicate<DriveItem> somePre = newItem -> prevDriveItems.stream().noneMatch(prevItem -> newItem.id.compareTo(prevItem.id) == 0);
        List<DriveItem> newItemsToBeAdded = newDriveItems.stream().parallel().filter(somePre).collect(Collectors.toList());
        logger.debug("..itemnewlogic.. " + newItemsToBeAdded.size());
        return newItemsToBeAdded;
    }


    private DriveRequestBuilder getUserDrive(int cloudId, String devUniqueId) {
        DriveRequestBuilder drives = null;
        try {
            drives = getGraphClient().drives(devUniqueId);
        } catch (GraphServiceException ee) {
            logger.error(ee.getMessage() + "... error in getting drives ...." + devUniqueId + "...error code..." + ee.getResponseCode());
        } catch (Error ee) {
            logger.error(ee.getMessage() + "... error in getting drives ...." + devUniqueId);
        }
        return drives;
    }

    private GraphServiceClient<Request> getGraphClient() {

        String authorityHost = "https://login.microsoftonline.com";
        logger.debug("...helper constant with okhttpclient ...." + PCHelperConstant.getMSClientId());
        GraphServiceClient<Request> graphClient = null;
        if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
            logger.debug("....using proxy latest......");
            final InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort());
            logger.debug("....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost() + "..pwd..." + PCHelperConstant.getProxyPort());
            ProxyOptions proxyOptions = new ProxyOptions(ProxyOptions.Type.HTTP,
                    new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort()));

            HttpClientOptions clientOptions = new HttpClientOptions();
            clientOptions.setProxyOptions(proxyOptions);

            logger.debug("....using proxy latest before createDefault 2a with host latest");
            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(PCHelperConstant.getMSClientId())
                    .clientSecret(PCHelperConstant.getMSClientSecret())
                    .tenantId(PCHelperConstant.getMSTenantId())
                    .proxyOptions(proxyOptions)
                    .authorityHost(authorityHost)
                    .build();
            List<String> scopes = new ArrayList<>();
            scopes.add("https://graph.microsoft.com/.default");
            TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes, clientSecretCredential);
            OkHttpClient httpClient = null;
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
            logger.debug("....using proxy latest before createDefault 3a");
            httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().retryOnConnectionFailure(true).proxy(proxy).build();
            logger.debug("....using proxy latest before createDefault 4");
            graphClient = GraphServiceClient
                    .builder()
                    .authenticationProvider(tokenCredAuthProvider)
                    .httpClient(httpClient)
                    .buildClient();
            logger.debug("....using proxy latest before createDefault 5");
            return graphClient;
        } else {
            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(PCHelperConstant.getMSClientId())
                    .clientSecret(PCHelperConstant.getMSClientSecret())
                    .tenantId(PCHelperConstant.getMSTenantId())
                    .authorityHost(authorityHost)
                    .build();

            List<String> scopes = new ArrayList<>();
            scopes.add("https://graph.microsoft.com/.default");
            TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes, clientSecretCredential);
            OkHttpClient httpClient = HttpClients.createDefault(tokenCredAuthProvider).newBuilder().retryOnConnectionFailure(true).build();
            graphClient = GraphServiceClient
                    .builder()
                    .authenticationProvider(tokenCredAuthProvider)
                    .httpClient(httpClient)
                    .buildClient();
            return graphClient;
        }
    }

    private String getDriveIdForUser(Cloud cloud, String emailId) {
        Drive drive = null;
        try {
            String userId = getAzureUserId(emailId);
            logger.debug(userId + ".. get drive1 for user given name.... " + emailId);
            drive = getDrive(getGraphClient(), userId);
            if (drive == null) {
                return null;
            } else {
                logger.debug(emailId + "....drive id for user ... " + drive.id);
                return drive.id;
            }
        } catch (GraphServiceException e) {
            logger.error(" ... error trying to get token ..." + e.getResponseCode());
            if (e.getResponseCode() == 401) {
                logger.debug("..sleep for 90 sec...");
                try {
                    Thread.sleep(90000);
                    return getDriveIdForUser(cloud, emailId);
                } catch (InterruptedException e1) {
                    return null;
                }
            } else if (e.getResponseCode() == 404) {
                logger.error("... not able to access resource check right user token is mapped .... " + emailId);
                return "404";
            } else if (e.getResponseCode() == 429) {
                logger.error(" ...inside GraphServiceException and 429 case... ");
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e1) {
                }
                boolean success = true;
                do {
                    try {
                        String userId = getAzureUserId(emailId);
                        logger.debug(userId + ".. get drive1 for user given name.... " + emailId);
                        drive = getDrive(getGraphClient(), userId);
                        if (drive != null) {
                            logger.debug(emailId + "....drive id for user ... " + drive.id);
                            return drive.id;
                        } else {
                            success = false;
                        }
                    } catch (GraphServiceException ew) {
                        if (ew.getResponseCode() == 429) {
                            try {
                                Thread.sleep(120000);
                            } catch (InterruptedException e1) {
                            }
                            success = true;
                        } else {
                            success = false;
                        }
                    }
                } while (success);
                return null;
            }
            return null;
        } catch (Exception ee) {
            logger.error(".... exception......" + ee.getMessage());
            return null;
        }
    }

    private String getAzureUserId(String emailId) {
        List<Option> requestOptions = new ArrayList<>();
        // single quotes are doubled so the value stays an OData string literal
        requestOptions.add(new QueryOption(
                "$filter",
                "mail eq" + " '" + StringUtils.replace(emailId, "'", "''") + "'"
        ));
        UserCollectionPage iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
        String userId = "";
        for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
            logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
            userId = userObj.id;
        }
        if (StringUtils.isEmpty(userId)) {
            requestOptions = new ArrayList<>();
            requestOptions.add(new QueryOption(
                    "$filter",
                    "userPrincipalName eq" + " '" + StringUtils.replace(emailId, "'", "''") + "'"
            ));
            iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
            for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                userId = userObj.id;
            }
        }
        if (StringUtils.isEmpty(userId)) {
            User user = userDao.getUserDetailsForEmail(1, emailId);
            if (user != null) {
                requestOptions = new ArrayList<>();
                requestOptions.add(new QueryOption(
                        "$filter",
                        "userPrincipalName eq" + " '" + StringUtils.replace(user.getUserName(), "'", "''") + "'"
                ));
                iUserCollectionPage = getGraphClient().users().buildRequest(requestOptions).top(1).get();
                for (com.microsoft.graph.models.User userObj : iUserCollectionPage.getCurrentPage()) {
                    logger.debug(userObj.userPrincipalName + "... vals..." + userObj.givenName);
                    userId = userObj.id;
                }
            }
        }
        return userId;
    }


}
