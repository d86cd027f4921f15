/*
 * Backs up a user's OneDrive files and Outlook mailbox through Microsoft Graph, and the in-place
 * mail archive through Exchange Web Services, by crawling change feeds and saving each item the
 * backup policy allows as a drive record and a crawl record through MSUtilDao.
 * processDeltaChangesForUserDrive and processDeltaChangesForUserMail are the entry points. Each
 * finds the user's device and skips blocked or deleted ones, opens a batch marked STARTED, crawls
 * the changes, marks the batch COMPLETED with its counts and stores a token on the device. Mail
 * also keeps a delta link per folder path, and the archive a sync state per path, both through the
 * same DAO. Policy decisions go through handleElement, handleMailElement and handleFolderElement,
 * which combine the policy's and the device's user-defined folders with extension and size rules.
 * DAOs are injected through setters, getGraphClient builds a fresh Graph client on every call, and
 * the remaining public methods pass straight through to the DAOs.
 */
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
import com.google.gson.JsonElement;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.Deleted;
import com.microsoft.graph.models.DriveItemDeltaParameterSet;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.options.HeaderOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemDeltaCollectionPage;
import com.microsoft.graph.requests.DriveItemDeltaCollectionRequestBuilder;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.microsoft.graph.requests.MailFolderCollectionPage;
import com.microsoft.graph.requests.MailFolderCollectionRequest;
import com.microsoft.graph.requests.MailFolderCollectionRequestBuilder;
import com.microsoft.graph.requests.MailFolderDeltaCollectionPage;
import com.microsoft.graph.requests.MailFolderRequestBuilder;
import com.microsoft.graph.requests.MessageDeltaCollectionPage;
import com.microsoft.graph.requests.UserRequestBuilder;
import com.parablu.pcbd.domain.AuditHistory;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BackupFolders;
import com.parablu.pcbd.domain.CrawlDeltaFileInfo;
import com.parablu.pcbd.domain.DeltaPath;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.EventHub;
import com.parablu.pcbd.domain.ExcludedFolders;
import com.parablu.pcbd.domain.FolderFileInfo;
import com.parablu.pcbd.domain.InclusionFilter;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.UserDefinedFolders;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.domain.DriveFileInfo;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.beans.BeanUtils;

/**
 * Service for Microsoft mail and OneDrive backup work: path and filter checks,
 * mail folder lookups, delta processing for a user's mailbox, and
 * pass-through data-access methods.
 */
@Service
public class MSServiceImpl extends BaseUploadService implements MSService {

    private static Logger logger = LogManager.getLogger(MSServiceImpl.class);
    /**
     * Prefix of OneDrive item paths and folder-map keys: a file whose parent reference path is
     * /drive/root:/Docs gets the item path Files/Docs.
     */
    private static final String BASE_FOLDER = "Files";
    private static final String RESOURCE = "https://outlook.office365.com";
    /**
     * Graph service root, stripped from a next-page URL when a folder-delta page has no delta
     * link; only the text after the last '=' is used afterwards, through getDeltaToken.
     */
    private static final String SERVICE_ROOT = "https://graph.microsoft.com";
    /**
     * Prefix of in-place archive folder paths, so the archive's Inbox is stored as In-Place
     * Archive/Inbox; removeDeletedFolderFiles skips paths that start with it.
     */
    private static final String IN_PLACE_ARCHIVE = "In-Place Archive/";
    private static long expiryTimeMs;
    private static final long REFRESH_BEFORE_EXPIRY_MS = Duration.ofMinutes(5L).toMillis();
    private static final String AUTHORITY = "https://login.microsoftonline.com/";
    /**
     * Exchange Web Services endpoint that getAuthenticatedService sets on each service it builds.
     */
    private static final String EWS_URL = "https://outlook.office365.com/EWS/Exchange.asmx";

    GraphServiceClient<Request> graphServiceClient;
    /**
     * The crawl methods use userDao, deviceDao, cloudDao and msUtilDao without null checks, so
     * these must be set through the setters below before a crawl runs.
     */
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
        return cloudDao.getAllClouds().stream().findFirst().orElse(null);
    }

    @Override
    public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId) {
        return msUtilDao.getAllOfficeBackupPolicies(cloudId);
    }

    @Override
    public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName) {
        return userDao.getAllUsersForOfficeBackupPolicy(cloudId, policyName);
    }

    /**
     * Scans the cloud's customisable details for an entry named ODB Enabled, compared without
     * case, stopping at the first hit. Null entries are skipped, but the list itself must not be
     * null. The result only decides whether the backup-target check in the two entry points
     * applies.
     */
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

    /**
     * Runs one OneDrive backup pass for a user. After a policy change it compares what the old and
     * new policies allow over a fresh full listing and records only the differences; otherwise it
     * crawls the drive from the stored token into a new batch. The token reached is then saved on
     * the device next to the token the pass started from. An Exception removes the batch and the
     * device's START_BACKUP action, an Error is only logged, and in both cases the device token is
     * not updated here.
     */
    @Override
    public void processDeltaChangesForUserDrive(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy, OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, String eventHubId, long batchStartTime) {
        String userName = userObj.getUserName();
        int cloudId = cloud.getCloudId();
        // A user without a OneDrive device is left alone: no batch is created and nothing is
        // recorded.
        Device device = deviceDao.getODDeviceForUserName(cloudId, userName);
        if (device == null) {
            logger.debug("... no onedrive device for user... " + userName);
            return;
        }
        // Blocked or deleted devices are skipped the same way, before any Graph call is made.
        if (device.isBlocked() || device.isDeleted()) {
            logger.debug("... device blocked for user... " + userName);
            return;
        }

        // A FULL_BACKUP action among the device's event hub entries forces a full crawl; an empty
        // stored token below does the same.
        boolean isFullBackup = isFullBkpStarted(cloud, device, userName);

        // With the ODB Enabled licence flag set, a user without an assigned backup target gets a
        // completed zero-file batch so the run is still recorded, and no crawl takes place.
        if (isODBEnabled(cloud.getCloudCustomisableDetails())
                && userObj != null && !userObj.isBackupTargetAssigned()) {
            logger.debug(".....backupTargetAssigned is false so return..." + userName);
            createBatchForTargetUnAssignedUser(cloudId, device.getDeviceUUID(), userName, oneDriveBackupPolicy, batchStartTime);
            return;
        }

        String deltaToken;
        // Stays empty until a batch exists; the Exception handler only deletes a batch when this
        // holds an id.
        String batchId = "";
        String devUniqueId = device.getDeviceUUID();
        try {
            logger.debug(isFullBackup + ".....policy is modified........." + isPolicyModified);
            deltaToken = device.getDeltaToken();
            // No stored token means the drive has no crawl to continue from, so the pass becomes a
            // full one.
            if (StringUtils.isEmpty(device.getDeltaToken())) {
                isFullBackup = true;
            }

            // A full backup starts from an empty token and ignores a policy change, so it always
            // takes the normal crawl branch below.
            if (isFullBackup) {
                deltaToken = "";
                isPolicyModified = false;
            }
            List<DriveItem> listItems = new ArrayList<>();
            // The starting token, reused to list recent changes in the policy branch and passed as
            // the previous token when the device is updated.
            String prevDeviceToken = deltaToken;

            // Policy branch: findFiles lists the whole drive from an empty token, and the token it
            // returns becomes the new device token. That listing is filtered under the new and
            // under the old policy, and the two results are compared by item id.
            if (isPolicyModified) {
                listItems = new ArrayList<>();
                logger.debug(".... policymodified new log .... " + devUniqueId);
                deltaToken = findFiles(devUniqueId, "", listItems, userName, userObj.getEmailId(), cloud);
                logger.debug(listItems.size() + ".... policymodified before current policy .... " + devUniqueId);
                // Both filters call handleElement for every listed item, so the listing is checked
                // twice and the device's user-defined folders are read from the DAO once per item
                // and check.
                List<DriveItem> currentPolicyItems = getAllFilesForPolicy(listItems, devUniqueId, userName, cloudId, oneDriveBackupPolicy, device.getDestCollection(), false);
                logger.debug(listItems.size() + ".... policymodified before prevPolicyItems policy .... " + devUniqueId);
                List<DriveItem> prevPolicyItems = getAllFilesForPolicy(listItems, devUniqueId, userName, cloudId, oldBackupPolicy, device.getDestCollection(), false);
                logger.debug("......currentpolicyItemsyu ... " + currentPolicyItems.size());
                logger.debug("......prevPolicyItemsyu ... " + prevPolicyItems.size());
                // Copies, so the difference steps below leave the filtered lists as they are.
                List<DriveItem> newItems = new ArrayList<>(currentPolicyItems);
                List<DriveItem> itemsToBeDeleted = new ArrayList<>(prevPolicyItems);

                logger.debug("...sleep removed..." + newItems.size());

                logger.debug("..before getting new items...");
                // Files allowed now but not before are added, and files allowed before but not now
                // are deleted. Example: current ids {a, b, c} and previous ids {b, c, d} give new
                // items {a} and items to delete {d}.
                List<DriveItem> finalNewITems = getDiffItems(newItems, prevPolicyItems);
                logger.debug("..after getting new items..." + finalNewITems.size());
                List<DriveItem> finalDeleteITems = getDiffItems(itemsToBeDeleted, currentPolicyItems);
                logger.debug("......itemsToBeDeleted ... " + finalDeleteITems.size());

                logger.debug("......finalNewITems ... " + finalNewITems.size());
                // When the change adds nothing, the changes since the old token are listed so
                // edited files that the new policy still covers are saved again. Example: current
                // {b, c}, previous {b, c, d}, changed since the old token {c}: previous items
                // outside the changes are {b, d}, and current items outside those leave {c} to
                // add.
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
                // If the change neither adds nor removes anything, the changes since the old token
                // are listed straight into the new-items list, and that crawl's token replaces the
                // one from the full listing; these items are passed on without another policy
                // check.
                if (CollectionUtils.isEmpty(finalDeleteITems) && CollectionUtils.isEmpty(finalNewITems)) {
                    logger.debug(prevDeviceToken + "....checkingzero files case ... " + deltaToken);
                    deltaToken = findFiles(devUniqueId, prevDeviceToken, finalNewITems, userName, userObj.getEmailId(), cloud);
                }
                // handleModifiedPolicyItems opens and closes its own batch and returns its id,
                // which the Exception handler needs for rollback.
                batchId = handleModifiedPolicyItems(finalNewITems, finalDeleteITems, devUniqueId, userName,
                        cloudId, oneDriveBackupPolicy, device.getDestCollection(), eventHubId, batchStartTime);
            } else {
                logger.debug("... backup token.... " + deltaToken);
                // Normal branch: the batch is saved as STARTED with no files before crawling,
                // because each record the crawl saves carries this batch id.
                ODBBackupBatch backupBatch = new ODBBackupBatch();
                backupBatch.setDeviceUUID(devUniqueId);
                backupBatch.setUserName(userName);
                backupBatch.setNoOfFiles(0L);
                backupBatch.setStatus("STARTED");
                batchId = msUtilDao.saveBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
                // The starting token, reused if the first crawl records nothing.
                String retryToken = deltaToken;
                // Only the first crawl turns deleted drive items into deleted backup images; the
                // retry passes false, so deletions seen again are not copied a second time.
                boolean firstCrawl = true;
                deltaToken = findOdFiles(devUniqueId, deltaToken, userName, oneDriveBackupPolicy, isFullBackup, device.getDestCollection(),
                        false, backupBatch, batchId, eventHubId, userObj.getEmailId(), cloud, firstCrawl);
                firstCrawl = false;
                // The file count is read back from the records stored under this batch rather than
                // taken from the crawl.
                long totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
                // A crawl that saved nothing is repeated once after 5 seconds from the same
                // starting token, and the second count is kept whatever it is.
                if (totalNoOfFiles == 0) {
                    logger.debug("...retrt one more time wait for 5 sec because it is 0 files...");
                    Thread.sleep(5000);
                    logger.debug("...retrt one more time after 5 sec because it is 0 files...");
                    deltaToken = retryToken;
                    deltaToken = findOdFiles(devUniqueId, deltaToken, userName, oneDriveBackupPolicy, isFullBackup, device.getDestCollection(),
                            false, backupBatch, batchId, eventHubId, userObj.getEmailId(), cloud, firstCrawl);
                    totalNoOfFiles = msUtilDao.getTotalFilesCountByBatchId(batchId);
                }
                // The size is summed from the batch's stored records, like the count.
                long totalSizeToUpload = msUtilDao.getTotalSizeByBatchId(batchId);
                logger.debug("...total files and size...." + totalNoOfFiles + "...size..." + totalSizeToUpload);
                // The batch object gets its id here, from the value saveBatchDetails returned,
                // before it is passed to updateBatchDetails as COMPLETED with the totals.
                backupBatch.setId(new ObjectId(batchId));
                backupBatch.setStatus("COMPLETED");
                backupBatch.setTotalSizeToUpload(totalSizeToUpload);
                backupBatch.setNoOfFiles(totalNoOfFiles);
                backupBatch.setTotalNoOfFiles("" + totalNoOfFiles);
                logger.debug(oneDriveBackupPolicy.getPolicyName() + "...update batch for completion..." + backupBatch.getId().toString());
                msUtilDao.updateBatchDetails(cloudId, backupBatch, oneDriveBackupPolicy.getPolicyName(), batchStartTime);
            }
            logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
            // Reached by both branches once the batch work succeeds; the device keeps the new
            // token and the starting token as its previous one. In the normal branch getODFiles
            // has already stored tokens page by page, so this call writes the final value.
            deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
        } catch (Error e) {
            // Errors are logged only: any batch stays as saved and the device token is not
            // updated.
            e.printStackTrace();
            logger.error(e.getMessage() + " ...error trying to process .. user ... " + userName);
        } catch (Exception e) {
            // On an Exception the batch saved so far is deleted along with the device's
            // START_BACKUP action; the device token keeps its last value, including any stored
            // page by page during the crawl.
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

    /**
     * Records a run for a user without a backup target: a batch saved directly as COMPLETED, with
     * zero files, the fixed error code 543 and the batch start time, and nothing crawled.
     */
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
        // Ids are compared exactly with compareTo, and each first-list item scans the whole second
        // list, so the cost grows with the product of both sizes. The parallel stream still
        // collects matches in the first list's order, and an item with a null id makes the
        // comparison throw.
        Predicate<DriveItem> notInPrevItems = newItem -> prevDriveItems.stream().noneMatch(prevItem -> newItem.id.compareTo(prevItem.id) == 0);
        List<DriveItem> newItemsToBeAdded = newDriveItems.stream().parallel().filter(notInPrevItems).collect(Collectors.toList());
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

    /**
     * Builds a new Graph client on every call: an Azure client-secret credential from the
     * configured client id, secret and tenant, asking for the .default scope of Microsoft Graph,
     * wrapped in a token auth provider and an OkHttp client that retries on connection failure.
     * When a proxy host and a non-zero port are configured, both the token requests and the Graph
     * calls go through that HTTP proxy.
     */
    private GraphServiceClient<Request> getGraphClient() {

        String authorityHost = "https://login.microsoftonline.com";
        logger.debug("...helper constant with okhttpclient ...." + PCHelperConstant.getMSClientId());
        GraphServiceClient<Request> graphClient = null;
        // The proxy branch needs both a non-empty host and a non-zero port; otherwise the direct
        // branch below is used.
        if (!StringUtils.isEmpty(PCHelperConstant.getProxyHost()) && PCHelperConstant.getProxyPort() != 0) {
            logger.debug("....using proxy latest......");
            final InetSocketAddress proxyInetAddress = new InetSocketAddress(PCHelperConstant.getProxyHost(), PCHelperConstant.getProxyPort());
            logger.debug("....using proxy latest before createDefault 1bb......" + PCHelperConstant.getProxyHost() + "..pwd..." + PCHelperConstant.getProxyPort());
            // Two proxy settings are needed: ProxyOptions routes the credential's token requests,
            // and the java.net.Proxy below routes the OkHttp client that carries the Graph calls.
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
            // The .default scope asks for the application permissions granted to the app
            // registration, which is how the client-credential flow requests Graph access.
            scopes.add("https://graph.microsoft.com/.default");
            TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes, clientSecretCredential);
            OkHttpClient httpClient = null;
            Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyInetAddress);
            logger.debug("....using proxy latest before createDefault 3a");
            // createDefault builds an OkHttp client with the auth provider's interceptor;
            // newBuilder keeps it and adds connection-failure retry and the proxy.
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

    /**
     * Resolves a user's OneDrive id from an email address: the Graph user id first, then the
     * user's drive. Returns the drive id, null when nothing is found or a call fails, or the text
     * 404 when Graph answers Not Found, which findFiles and getODFiles check to stop early.
     */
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
            // 401 Unauthorized: waits 90 seconds and calls itself again, so each further 401 adds
            // another wait and another nested call.
            if (e.getResponseCode() == 401) {
                logger.debug("..sleep for 90 sec...");
                try {
                    Thread.sleep(90000);
                    return getDriveIdForUser(cloud, emailId);
                } catch (InterruptedException e1) {
                    return null;
                }
            } else if (e.getResponseCode() == 404) {
                // 404 Not Found returns the literal text 404 instead of null, so callers can tell
                // a missing drive from other failures.
                logger.error("... not able to access resource check right user token is mapped .... " + emailId);
                return "404";
            } else if (e.getResponseCode() == 429) {
                // 429 Too Many Requests: waits two minutes, then loops; a found drive returns its
                // id, a null drive or a Graph error other than 429 ends with null, and each
                // further 429 waits two more minutes.
                logger.error(" ...inside GraphServiceException and 429 case... ");
                try {
                    Thread.sleep(120000);
                } catch (InterruptedException e1) {
                }
                boolean success = true;
                do {
                    // Exceptions other than GraphServiceException thrown in this loop arise inside
                    // a catch clause, so the catch for Exception below does not see them and they
                    // reach the caller.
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
            // Any other exception yields null.
            logger.error(".... exception......" + ee.getMessage());
            return null;
        }
    }

    /**
     * Finds a user's Graph object id for an address with up to three Graph queries, each limited
     * to one result: by mail, then by userPrincipalName, then by the name of the local user found
     * through userDao with cloud id 1. Returns an empty string when none matches, which callers
     * test with StringUtils.isEmpty.
     */
    private String getAzureUserId(String emailId) {
        List<Option> requestOptions = new ArrayList<>();
        // single quotes are doubled so the value stays an OData string literal
        requestOptions.add(new QueryOption(
                "$filter",
                "mail eq" + " '" + StringUtils.replace(emailId, "'", "''") + "'"
        ));
        // top(1) keeps the response to at most one user, so the loop below sets userId at most
        // once.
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
        // Last fallback: the local user record found by email supplies a user name, which is tried
        // as the principal name.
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





  /**
   * Fetches the drive resource of the given user; this is a network call, and a Graph error goes
   * to the caller, where getDriveIdForUser handles the status codes.
   */
  private static Drive getDrive(GraphServiceClient<Request> graphClient, String userId) {
    return graphClient.users(userId).drive().buildRequest().get();
  }

  /**
   * Lists every drive item changed since the given token, or the whole drive for an empty token,
   * into listItems and returns the token for the next crawl. Only the policy-change branch calls
   * it, and items are collected without policy checks. A 404 drive lookup returns an empty token
   * and a 403 returns the given token, both without listing anything.
   */
  private String findFiles(String deviceUUID, String deltaToken, List<DriveItem> listItems,
      String userName, String emailId, Cloud cloud) {
    
    String deltaLink = ""; 

    DriveItemDeltaCollectionPage deltaPage = null;

    logger.debug("... before drive..." + deviceUUID);
    DriveRequestBuilder drives = null;
    int cloudId = cloud.getCloudId();
    // The 404 text from getDriveIdForUser ends the listing with an empty token; once stored on the
    // device, that makes the next pass a full one.
    String driveId = getDriveIdForUser(cloud, emailId);
    if (!StringUtils.isEmpty(driveId) && ("404").equals(driveId)) {
      return "";
    }
    // Only builds a request builder for the drive id; the first page is requested at get() below.
    drives = getDrive(cloudId, driveId);
    logger.debug(driveId + "... after drive..." + drives);

    try {

      // A non-empty token asks only for changes since it; an empty one enumerates the whole drive
      // from its root.
      if (!StringUtils.isEmpty(deltaToken)) {
        DriveItemDeltaParameterSet itemDeltaParamSet = new DriveItemDeltaParameterSet();
        itemDeltaParamSet.token = deltaToken;
        // Here the token is passed as the delta function's token parameter, while the paging below
        // and getODFiles send it as a token query option.
        deltaPage = drives.root()
            .delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
            .buildRequest().get();
      } else {
        deltaPage =
            drives.root().delta().buildRequest().get();
      }
    } catch (Error e) {
      // An Error on the first page waits a minute and retries once; a second failure propagates to
      // the caller.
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
        deltaPage = drives.root()
            .delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
            .buildRequest().get();
      } else {
        deltaPage =
            drives.root().delta().buildRequest().get();
      }
    } catch (GraphServiceException e) {
      // 401 retries at once, 403 gives up and returns the given token so the stored one is kept,
      // and other codes wait a minute; then one retry is made.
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
        deltaPage = drives.root()
            .delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
            .buildRequest().get();
      } else {
        deltaPage =
            drives.root().delta().buildRequest().get();
      }
    } catch (Exception e) {
      // Any other exception waits a minute and retries once.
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
        deltaPage = drives.root()
            .delta(DriveItemDeltaParameterSet.newBuilder().withToken(deltaToken).build())
            .buildRequest().get();
      } else {
        deltaPage =
            drives.root().delta().buildRequest().get();
      }
    }
    logger.debug("... after deltapage..." + deltaPage);
    boolean isNextPageExists = false;
    List<DriveItem> currentPage = null;

    List<Option> requestOptions = new ArrayList<>();

    int i = 0;

    // Page loop: each page's items are appended, then the token for the next request is derived.
    // Only the last page carries a delta link; on earlier pages the next-page URL is used instead,
    // and getDeltaToken keeps only the text after its last '='.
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

        // The next page is requested by passing the derived token as a token query option on a new
        // delta request, not by following the next-page builder.
        deltaPage = drives.root().delta().buildRequest(requestOptions).get();

        logger.debug("... after currentpage deltaToken...");
        i++;
        // The loop ends on an empty page or when no next page exists, returning the token derived
        // from that page, which on the last page comes from its delta link.
        if (currentPage.size() <= 0 
        		|| nextPage == null
        		) {
          return deltaToken;
        }
        isNextPageExists = true;
      }
      catch(GraphServiceException e) {
        // A 429 or 401 waits two minutes. After any failure the loop repeats only if the flag is
        // already set; on the first page it is still false, so the method returns the token
        // reached so far.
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

  /**
   * Runs getODFiles again if it throws: after a GraphServiceException it waits two minutes first,
   * after any other exception it retries at once. The retry starts from the same token, because
   * the failed call never returned one, and an exception from the retry reaches
   * processDeltaChangesForUserDrive, which deletes the batch.
   */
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

  /**
   * Crawls a user's drive changes page by page and hands each page to handleItemsForOd, which
   * applies the policy and saves allowed files under the batch. After each page that has a
   * successor, the derived token is written to the device, so a pass stopped midway can resume
   * from the last finished page. Returns the final token, the given token after a 403 on the first
   * page, or an empty token when the drive lookup answered 404.
   */
  private String getODFiles(String deviceUUID, String deltaToken, String userName, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, ODBBackupBatch backupBatch, String batchId, String eventHubId, String emailId, Cloud cloud, boolean firstCrawl) {

    LinkedList<Option> requestOptions = null;
    String deltaLink = "";

    DriveItemDeltaCollectionPage deltaPage = null;
    // The 404 text ends the crawl with an empty token; stored on the device, that makes the next
    // pass a full backup.
    String driveId = getDriveIdForUser(cloud, emailId);
    if (!StringUtils.isEmpty(driveId) && ("404").equals(driveId)) {
      return "";
    }
   
    logger.debug(driveId + "... after drive...");
    int cloudId = cloud.getCloudId();
    try {
        // First page: changes since the token, or the whole drive when the token is empty.
        if (!StringUtils.isEmpty(deltaToken)) {
          logger.debug("...inside delta...." + deltaToken);
          requestOptions = new LinkedList<Option>();
          requestOptions.add(new QueryOption("token", deltaToken));
          // Each request gets its own Graph client from getGraphClient, addressed by drive id.
          deltaPage =
              getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions).get();
        } else {
          logger.debug("...empty delta...." + deltaToken);
          deltaPage = getGraphClient().drives(driveId).root().delta().buildRequest().get();
          logger.debug("...after empty delta...." + deltaToken);
        }
    } catch (Error e) {
      // An Error on the first page waits a minute and retries once; a second failure propagates to
      // findOdFiles.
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
            getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                .get();
      } else {
        deltaPage =
            getGraphClient().drives(driveId).root().delta().buildRequest().get();
      }
    }  catch (GraphServiceException e) {
      // First-page status handling: 401 goes straight to the shared retry, 429 waits a minute and
      // then retries without further waits until a request succeeds, 403 returns the given token,
      // and 410 Gone clears the token. Every case that does not return then runs the shared retry
      // below once more.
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
                  getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                      .get();
            } else {
              deltaPage =
                  getGraphClient().drives(driveId).root().delta().buildRequest().get();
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
          // From here saved items are flagged as full backup and handleItemsForOd skips its
          // already-backed-up folder check; only this method's copy of the flag changes, not the
          // caller's.
          isFullBackup = true;
        }
      }
      logger.debug(driveId + "... retry for drive...");
      if (!StringUtils.isEmpty(deltaToken)) {
        requestOptions = new LinkedList<Option>();
        requestOptions.add(new QueryOption("token", deltaToken));
        deltaPage =
            getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                .get();
      } else {
        deltaPage =
            getGraphClient().drives(driveId).root().delta().buildRequest().get();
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
            getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                .get();
      } else {
        deltaPage =
            getGraphClient().drives(driveId).root().delta().buildRequest().get();
      }
    }
    logger.debug("... after deltapage..." + deltaPage);
    boolean isNextPageExists = false;
    List<DriveItem> currentPage = null;

    // Loop state: sameFilesCheck counts pages that saved no file, driveCheck counts pages for
    // logging, and prevDeviceToken starts empty and then trails the token stored after each page.
    int i = 0;
    int totalFiles = 0;
    int driveCheck = 0;
    boolean firstTimeCheckForFolders = true;
    int sameFilesCheck = 0;
    String prevDeviceToken = "";
    do {
      // Each page is copied into a new list because handleItemsForOd appends moved-folder children
      // to the list it receives.
      currentPage = deltaPage.getCurrentPage();
      logger.debug("... after currentpage..." + sameFilesCheck);

      List<DriveItem> newList = new ArrayList<>();
      newList.addAll(currentPage);
      int noOfFiles = 0;
      // Pages reach handleItemsForOd only while at most four pages have saved nothing; after that,
      // pages are only read for their tokens. Example: if the first five pages save no file the
      // counter reaches 5, and from the sixth page on pages are only paged through.
      if(sameFilesCheck <= 4) {
        noOfFiles = handleItemsForOd(newList, deviceUUID, userName, cloudId, oneDriveBackupPolicy, isFullBackup, deviceDestCollection,
                false, backupBatch, batchId, eventHubId, driveId, deltaToken, firstTimeCheckForFolders,firstCrawl);
      }

      if(noOfFiles == 0)
        sameFilesCheck++;
      // Moved-folder children are gathered only while handling the first page.
      firstTimeCheckForFolders = false;

      logger.debug(i + "... itempage size... " + currentPage.size());

      totalFiles = totalFiles + noOfFiles;

      logger.debug(noOfFiles + "...total files processedd...." + totalFiles);

      // Same token derivation as in findFiles: the delta link on the last page, the next-page URL
      // before that, cut after its last '=' by getDeltaToken.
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

      // driveCheck wraps back to 0 every 500 pages and affects only the log.
      if (++driveCheck == 500) {
        logger.debug("...retry drive after 500 checks ...." + driveCheck);
        driveCheck = 0;
        }
      // The next page is fetched with the derived token as a query option; a 429 here retries
      // without waiting until a request succeeds, and a 410 restarts from an empty token as a full
      // backup.
      try {
        deltaPage =
            getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions).get();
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
                    getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                        .get();
              } else {
                deltaPage =
                    getGraphClient().drives(driveId).root().delta().buildRequest().get();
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
                getGraphClient().drives(driveId).root().delta().buildRequest(requestOptions)
                    .get();
          } else {
            deltaPage =
                getGraphClient().drives(driveId).root().delta().buildRequest().get();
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
      // A non-empty page with a successor continues the crawl and stores the derived token on the
      // device with the token stored before it, so a stopped crawl repeats at most the current
      // page.
      if (currentPage.size() > 0
              && nextPage != null
              ) {
        isNextPageExists = true;
        deviceDao.updateDeviceDeltaToken(cloudId, deviceUUID, deltaToken, prevDeviceToken);
        prevDeviceToken = deltaToken;
      }
      else {
        // At the end, if more than four pages saved nothing, the counter resets and one more round
        // runs on the page already fetched with the newest token; that page is processed because
        // the counter is back to 0, and the crawl ends after it unless it has a successor.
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
   return client.execute(httpGet);
  }
  
  /**
   * True when any event hub entry for the device has the action FULL_BACKUP, compared without
   * case; null entries are skipped, and a null or empty list gives false.
   */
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

	

	/**
	 * Handles one page of drive changes in two passes and returns how many file records were
	 * saved. The first pass maps each folder's Files-prefixed path to its id and, on incremental
	 * runs, queues folders that already have a backup image; on the first page those folders'
	 * children are appended through getModifiedFolderFiles. The second pass records deleted items
	 * as deleted backup images on a first crawl and saves each file the policy allows; finally
	 * each mapped folder is saved as a folder item.
	 */
	private int handleItemsForOd(List<DriveItem> currentPage, String deviceUUID, String userName, int cloudId,
			OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection, boolean isMail,
			ODBBackupBatch backupBatch, String batchId, String eventHubId, String driveID, String deltaToken,
			boolean firstTimeCheckForFolders, boolean firstCrawl) {
		// file and folder only feed the closing log line; folderMap holds this page's folder paths
		// and ids and is used for parent lookups and the final folder save.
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
			// Any item named root, in any letter case, is skipped in both passes, including a
			// user's own file or folder with that name.
			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			}
			// Folder path example: parent reference /drive/root:/Docs and name Reports give
			// /Docs/Reports from the text after root:, so the key is Files/Docs/Reports; a folder
			// directly under the root becomes Files/Reports.
			if (driveItem.folder != null) {
				String basePath = "";
				String itemName = driveItem.name;
				if (driveItem.folder != null && !StringUtils.isEmpty(itemName)
						&& !driveItem.name.equalsIgnoreCase("root")) {
					String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
					basePath = parentPath;
					String newPath = parentPath + "/" + driveItem.name;
					String folderPathVal = BASE_FOLDER + newPath;
					folder = folder + 1;
					folderMap.put(folderPathVal, driveItem.id);
				}
				// On incremental runs a folder that already has a backup image is queued, so
				// getModifiedFolderFiles can compare its stored path with the current one.
				if(!isFullBackup) {
					boolean allow = handleFolderElement(basePath, basePath, oneDriveBackupPolicy, deviceUUID, userName,
							cloudId);
					allow = false;
					BackUpImage backUpImage = msUtilDao.getBackupImageForItemId(cloudId, driveItem.id,
							deviceDestCollection, deviceUUID);
					if (backUpImage != null) {
						logger.debug("...already folder exists ..." + backUpImage.getFileName());
						allow = false;
						folders.add(driveItem);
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
		// Queued folders' children are appended to this page, so the second pass treats them like
		// other changed items; this only happens for the page marked as first.
		if(firstTimeCheckForFolders) {
			List<DriveItem> listItems = getModifiedFolderFiles(cloudId, deviceDestCollection, folders, deviceUUID, driveID,
					deltaToken);
			currentPage.addAll(listItems);
		}
		logger.debug("... files to process... "+currentPage.size());
			i=0;
			boolean isLinkPolicyEnabled = false;
			// With link creation enabled and a positive threshold, deleted drive items keep their
			// backup images as they are, without a deleted copy.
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
				// Deleted items are handled only on a first crawl: if the item id has a backup
				// image and links are off, a deleted copy is saved. The item is skipped afterwards
				// even when the lookup or save fails.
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
				// Folders were handled in the first pass and never become file records.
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
					// Files take their base path from the parent reference, the part after root:,
					// for example /Docs for /drive/root:/Docs.
					file = file + 1;
					String parentPath = StringUtils.substringAfterLast(driveItem.parentReference.path, "root:");
					basePath = parentPath;
				}
				if (StringUtils.isEmpty(basePath)) {
					basePath = "";
				}
				if (!StringUtils.isEmpty(itemName)) {
					// handleElement applies inclusion folders, exclusion folders, the extension
					// filter and the size limit, in that order.
					boolean isFileAllowed = handleElement(basePath, itemName, driveItem.size, oneDriveBackupPolicy,
							deviceUUID, userName, cloudId, isMail);
					// .url files whose last modifier is an application with a fixed vendor name in
					// its display name are left out of the backup.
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
						// The stored item path is Files plus the parent path, e.g. Files/Docs for
						// a file in /Docs, matching the folder-map keys of the first pass.
						String folderPath = BASE_FOLDER + basePath;
						driveFileInfo.setItemPath(folderPath);
						driveFileInfo.setItemName(itemName);
						driveFileInfo.setItemId(driveItem.id);
						// Each record here gets isFolder false, since folders never reach this
						// point.
						driveFileInfo.setFolder(isFolder);
						driveFileInfo.setFilePresent(isPresent);
						driveFileInfo.setOperation("FILE");
						driveFileInfo.setBackupBatchId(batchId);
						driveFileInfo.setFullBackup(isFullBackup);
						// Modification time is stored in epoch milliseconds, falling back to the
						// creation time when Graph gives no modification time.
						if (driveItem.lastModifiedDateTime != null) {
							Date lastModifiedDateTime = Date.from(driveItem.lastModifiedDateTime.toInstant());
							driveFileInfo.setO365LastModifiedTime(lastModifiedDateTime.getTime());
						} else {
							Date createdDateTime = Date.from(driveItem.createdDateTime.toInstant());
							driveFileInfo.setO365LastModifiedTime(createdDateTime.getTime());
						}

						String folderItemId = "";
						// The parent's id is found only when the parent folder itself appeared in
						// this page; otherwise it stays empty.
						if (folderMap.get(folderPath) != null) {
							folderItemId = folderMap.get(folderPath);
						}

						driveFileInfo.setParentItemId(folderItemId);

						driveFileInfo.setUserName(userName);
						driveFileInfo.setSize(driveItem.size);
						totalSizeToUpload = totalSizeToUpload + driveItem.size.intValue();
						CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();
						// BeanUtils copies the matching properties, so the crawl record mirrors
						// the drive record.
						BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);
						// Only records the DAO reports as saved are counted, while the event hub
						// time is refreshed after each allowed file either way.
						boolean itemSaved = msUtilDao.saveDriveItem(cloudId, driveFileInfo, crawlDeltaFileInfo);
						msUtilDao.updateEventHubTime(cloudId, eventHubId);
						if (itemSaved) {
							noOfFiles += 1;
						}
					}
				}
			}
		
		// Each mapped folder is stored with the batch's device id.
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
	private static String getDeltaToken(String deltaLink) {
		// Example: a link ending in delta(token='abc') gives 'abc') after the last '=', then abc
		// once quotes and closing brackets are removed; a link ending in ?token=xyz gives xyz.
		// Text without '=' is returned whole apart from those characters, and a null argument
		// throws.
		deltaLink = deltaLink.substring(deltaLink.lastIndexOf('=') + 1);
		deltaLink = deltaLink.replace("'", "");
		deltaLink = deltaLink.replace(")", "");
		return deltaLink;
	}

	/**
	 * Recursively collects the child folders of the given mail folder and records their paths by folder id.
	 */
	private static void addChildFolders(MailFolderCollectionRequestBuilder mailFolders, List<MailFolder> sublistItems,
			Map<String, String> folderPathMap, MailFolder fol) {
		// Fetches every page of the folder's child folders; paging stops when there is no next
		// page or when nothing has been collected yet.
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

		// A folder not yet in the path map is entered under its own display name, so its children
		// get a prefix.
		String parentPathValue = folderPathMap.get(fol.id);
		if (StringUtils.isEmpty(parentPathValue)) {
			String pathValue = fol.displayName;
			if (!StringUtils.isEmpty(parentPathValue)) {
				pathValue = parentPathValue + "/" + fol.displayName;
			}
			folderPathMap.put(fol.id, pathValue);
		}
		// Each child's path is its parent's mapped path plus its name, falling back to this
		// folder's name, and children that have subfolders recurse. Example: Inbox mapped as Inbox
		// with child Projects gives Inbox/Projects, and a child Archive of Projects then gives
		// Inbox/Projects/Archive.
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

	/**
	 * Joins the child's name to the known parent path, or to the given folder's display name when
	 * the parent is unmapped: parent path Inbox/Projects and child Archive give
	 * Inbox/Projects/Archive.
	 */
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

	/**
	 * Matches a whole word: the term is quoted so regex characters in it are literal, and \b
	 * requires a word boundary on both sides. Example: invoice matches your invoice is ready but
	 * not invoices due. Callers lower-case both strings first.
	 */
	private static boolean isContainExactWord(String fullString, String partWord) {

		String pattern = "\\b" + Pattern.quote(partWord) + "\\b";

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
		// getDeletedFolderList returns each stored delta-link path of the user that is not among
		// the keys of folderPathMap; each candidate is then checked before its mails are deleted.
		Set<String> delFolderMap = getDeletedFolderList(userName, folderPathMap);
		logger.debug("..folder delete size..." + delFolderMap.size());
		Map<String, String> deleteFolderPathMap = new HashMap<>();
		Set<String> finalDelFolderMap = new HashSet<>();
		for (String deleteFolder : delFolderMap) {
			// The Deletions path is never removed here.
			if ("Deletions".equalsIgnoreCase(deleteFolder)) {
				continue;
			}
			logger.debug("...folder to delete...." + deleteFolder);
			// A candidate that is still a value in the map resolves to its folder id, and that
			// folder is fetched to see whether Graph marks it removed; only then is it deleted.
			String key = getKeyFromValue(folderPathMap, deleteFolder);
			logger.debug(deleteFolder + ".......folderdelete...." + key);
			if (!StringUtils.isEmpty(key)) {
				// One Graph call per candidate that still has a folder id.
				MailFolder mailFolderVal = mailFolders.byId(key).buildRequest().get();
				if (mailFolderVal != null) {
					// An @removed entry in the folder's additional data is taken as the deletion
					// mark.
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
				// A candidate with no folder id is deleted, unless an in-place archive map was
				// given and contains that path.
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
					// Splits at the last '/': Inbox/Projects gives parent Inbox and child
					// Projects. A path without '/' makes substring throw, and the catch keeps the
					// whole path as parent with an empty child.
					parentpath = newPathVal.substring(0, newPathVal.lastIndexOf('/'));
					child = newPathVal.substring(newPathVal.lastIndexOf('/'));
					child = child.replaceFirst("/", "");
				} catch (Exception e) {
					logger.error("...try checking path..." + parentpath);
				}
				logger.debug("...deleting folderrep lates..." + parentpath + "...." + child);
				// Archive paths are left out of the deletion.
				if (!StringUtils.isEmpty(newPathVal) && newPathVal.startsWith("In-Place Archive")) {
					continue;
				}
				// The folder's own backup image is looked up by parent path and child name, e.g.
				// Inbox and Projects.
				BackUpImage deletedBkpImage = msUtilDao.getBackupImageFolder(cloudId, parentpath, child,
						deviceDestCollection, deviceUUID);
				// A folder image already marked not present has been handled before, so nothing
				// more is done for it.
				if (deletedBkpImage != null && deletedBkpImage.isFolder()) {
					if (!deletedBkpImage.isPresent()) {
						continue;
					}
				}
				logger.debug("...start of delete files for path..." + newPathVal + "....devicuuid..." + deviceUUID);
				// Backed-up mails under the path are deleted first; then the folder's image gets a
				// deleted copy and its stored delta path is removed.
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
						// The delta path removed is the image's device path and file name joined
						// by '/', e.g. Inbox/Projects.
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
		// Depth-first walk of an Exchange folder tree that maps each subfolder's slash-joined path
		// to its unique id. A FolderView of Integer.MAX_VALUE asks for all children in one call; a
		// failure is printed and abandons only that branch.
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

	/**
	 * Lists the in-place archive folders of a mailbox through EWS and returns a map from In-Place
	 * Archive/ plus each folder path to its unique id. Unnamed top-level folders and
	 * PersonMetadata, Tasks and Calendar are left out with their subtrees. A failure before the
	 * final copy is printed and yields an empty map.
	 */
	private static Map<String, String> getInPlaceArchiveFolders(ExchangeService service, String emailId) {
		Map<String, String> folderPathMapLatest = new HashMap<>();
		System.out.println("...user..." + emailId);
		List<String> inplaceFolderPaths = new ArrayList<String>();
		try {
			Mailbox userMailbox = new Mailbox(emailId);
			// The archive root is addressed as a well-known folder of the named mailbox.
			FolderId folderId = new FolderId(WellKnownFolderName.ArchiveMsgFolderRoot, userMailbox);
			Map<String, String> folderPathMap = new HashMap<String, String>();
			FindFoldersResults inPlaceFolders = service.findFolders(folderId, new FolderView(Integer.MAX_VALUE));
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
			// Keys gain the In-Place Archive/ prefix, so Inbox/Old becomes In-Place
			// Archive/Inbox/Old, the form compared against candidate paths in
			// removeDeletedFolderFiles.
			for (Map.Entry<String, String> entry : folderPathMap.entrySet()) {
				String path = IN_PLACE_ARCHIVE + entry.getKey();
				folderPathMapLatest.put(path, entry.getValue());
				inplaceFolderPaths.add(path);
				logger.debug("...inplacefolders..." + path + "...." + entry.getValue());
			}

		} catch (Exception e) {
			System.out.println("....error trying to get inplace archive folders ...." + e.getMessage());
		}
		return folderPathMapLatest;
	}





	/**
	 * Regular mail backup for one user. It saves a STARTED batch, lists all mail folders through a
	 * folder delta, maps them to paths, adds the recoverable-items folders when the cloud enables
	 * them and removes backed-up mails of deleted folders. Each allowed folder's message delta is
	 * then crawled from its stored per-path link, messages are filtered by the policy's from, to
	 * and subject rules and saved through processMessageList. The in-place archive follows when
	 * the policy enables it, and the batch is closed as COMPLETED with the total count.
	 */
	private String handleMailItems(List<Message> currentPage, String deviceUUID, String userName, String emailId,
			int cloudId, OfficeBackupPolicy oneDriveBackupPolicy, boolean isFullBackup, String deviceDestCollection,
			String deltaToken, String eventHubId, long batchStartTime) {
		int folder = 0;
		int noOfFiles = 0;
		// The batch starts as STARTED with zero files; its id tags each record saved in this pass.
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

		// A device whose overview has no first-backup end time counts as new; processMessageList
		// only looks for existing backup images in that case.
		DeviceBackupOverView deviceBackupOverView = getDeviceBackupOverViewForDevice(cloudId, deviceUUID);
		boolean isNewDevice = false;
		if (deviceBackupOverView != null && StringUtils.isEmpty(deviceBackupOverView.getFirstBkpEndTime())) {
			isNewDevice = true;
		}
		// An address Graph cannot resolve ends the method here with an empty result, after the
		// batch was already saved.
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
			// Any Graph error on the folder delta ends the method with the text ACCESS_DENIED,
			// before any folder is crawled.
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
		// Collects every folder-delta page, stopping at the last page or at an empty page; the
		// token derived here is cleared below.
		do {
			mailcurrentPage = deltaPage.getCurrentPage();
			listFolderItems.addAll(mailcurrentPage);

			deltaLink = deltaPage.deltaLink();
			if (deltaLink == null) {
				deltaLink = deltaPage.getNextPage().getRequestUrl()
						.replaceFirst(SERVICE_ROOT, "");
			}

			deltaToken = getDeltaToken(deltaLink);

			if (deltaPage.getNextPage() == null) {
				break;
			} else {
				deltaPage = deltaPage.getNextPage().buildRequest().get();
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

		// Each listed folder's parent is fetched, one call per folder: a folder whose parent is
		// named Top of Information Store is mapped to its display name, and folders with children
		// add their descendants through addChildFolders.
		listFolderItems.forEach(fol1 -> {
			MailFolder folderval = mailFolders.byId(fol1.parentFolderId).buildRequest().get();
			if (folderval.displayName.equalsIgnoreCase("Top of Information Store")) {
				folderPathMap.put(fol1.id, fol1.displayName);
			}
			if (fol1.childFolderCount > 0) {
				addChildFolders(mailFolders, sublistItems, folderPathMap, fol1);
			}
		});

		// From here deltaToken carries the stored per-folder links, not the folder-delta token.
		deltaToken = "";

		// The recoverable-items switch is read from the first cloud that getAllClouds returns, so
		// that list must not be empty.
		List<Cloud> cloudList = cloudDao.getAllClouds();
		Cloud cloud = cloudList.get(0);

		// When enabled, the deletions and purges folders are added under the fixed paths
		// Recoverable Items and Purged Items, which checkForBackupFolders allows without an
		// inclusion match.
		if (cloud.getMailRecoverableItemsEnabled() == 1) {
			MailFolder mailFolder = users.mailFolders("recoverableitemsdeletions").buildRequest().get();

			folderPathMap.put(mailFolder.id, "Recoverable Items");

			mailFolder = users.mailFolders("RecoverableItemsPurges").buildRequest().get();
			folderPathMap.put(mailFolder.id, "Purged Items");
		}

		Map<String, String> inplaceFolderPathMap = new HashMap<String, String>();

		// The archive folder map is only used to keep archive paths out of the deleted-folder
		// cleanup below.
		if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {

			String token = getEWSToken(cloudId);
			ExchangeService service = getAuthenticatedService(token, emailId);
			inplaceFolderPathMap = getInPlaceArchiveFolders(service, emailId);

		}

		Map<String, String> deltaMap = new HashMap<String, String>();

		// Per-path delta links: on incremental runs each path gets its stored link, while on a
		// full backup each path gets the empty string and its folder is crawled from scratch.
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
				// A ClientException while fetching the folder waits 5 seconds and tries once more;
				// a second failure propagates to processDeltaChangesForUserMail, which deletes the
				// batch.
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
			// The inclusion test looks at both the first segment and the full path, Inbox and
			// Inbox/Projects for Inbox/Projects, while the exclusion test looks at the full path
			// only.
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

			// A full backup ignores the stored link, which is already empty from the map.
			if (isFullBackup) {
				messagesDelta = "";
			}

			// hanlde files
			int j = 0;

			LinkedList<Option> requestOptions = new LinkedList<Option>();

			// Messages are requested twenty to a page through the Prefer header.
			requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));

			try {
				// Only id, sender, recipients, body and subject are selected, the fields the
				// filters below read.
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
				// | binds tighter than &&, so the test is a non-empty message naming either
				// sync-state error; such a message drops the stored token so the folder is crawled
				// from scratch. Requests are then retried every 60 seconds, ten messages to a
				// page, until one succeeds.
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

						requestOptions = new LinkedList<Option>();

						requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=10"));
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

			// A folder whose message delta could not be read is skipped.
			if (iMessageDeltaCollectionPage == null) {
				continue;
			}

			boolean isNextPageExistsv = false;
			// delta page handling

			String messDeltaLink = "";
			String nextRequestUrl = "";
			String prevRequestUrl = "";
			List<Message> currentMessages = null;
			do {

				try {

					currentMessages = iMessageDeltaCollectionPage.getCurrentPage();

					if (currentMessages != null) {
						logger.debug("....files for current page lat ..." + currentMessages.size());
					} else {
						logger.debug("....files for current page ..nuull...");
					}

					// The page's records use the folder's mapped path, or its display name when it
					// is unmapped.
					String path = fol.displayName;

					if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {

						path = folderPathMap.get(fol.id);
					}

					Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();

					Set<String> messageSet = new HashSet<String>();
					Set<String> deletedMessageSet = new HashSet<String>();

					for (Message message : currentMessages) {

						boolean isFromAllowed = true;
						boolean isToAllowed = true;
						boolean isSubjectAllowed = true;

						String fromVal = "";
						String toVal = "";
						String subject = "";

						// The policy's Outlook filters are read by key: from, to and subject, each
						// a comma-separated list of fragments.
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
							// Each check returns false when the mail matches: the sender address
							// contains a from fragment, a recipient address contains a to
							// fragment, or the subject contains a listed word.
							if (!StringUtils.isEmpty(fromVal)) {
								isFromAllowed = fromFilterCheck(message, fromVal);
							}

							if (!StringUtils.isEmpty(toVal)) {
								isToAllowed = toFilterCheck(message, toVal);
							}

							if (!StringUtils.isEmpty(subject)) {

								// Subject words are compared as whole words in lower case; any
								// matching word marks the mail.
								String[] subjectArr = subject.split(",");
								List<String> subjList = Arrays.asList(subjectArr);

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

						// The filters exclude: with one filter set, a mail matching it is skipped;
						// with two or three set, a mail is skipped only when it matches all of
						// them. Example: from @news with subject sale skips a mail whose sender
						// contains @news titled Big sale, but keeps one from the same sender
						// titled Hello.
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

						// With mail link creation enabled, a message that already has a backup
						// image is not saved again unless it was deleted.
						if (oneDriveBackupPolicy.isCreateMailLinkEnabled()) {

							BackUpImage backUpImageold = msUtilDao.getBackupImageForItemId(cloudId, message.id,
									deviceDestCollection, deviceUUID);

							if (backUpImageold != null) {
								mailAllow = false;
							}

						}

						boolean isDeleted = false;

						// Graph delta responses mark deleted messages with an @removed annotation;
						// those ids go to the deleted set.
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

					// Saves this page's kept ids and handles its deleted ids before the next page
					// is requested.
					int currentFiles = processMessageList(messageSet, deletedMessageSet, deviceUUID, userName, cloudId,
							oneDriveBackupPolicy, isFullBackup, batchId, folderMap, i, path, userPrincId,
							deviceDestCollection, eventHubId, isNewDevice);
					noOfFiles = noOfFiles + currentFiles;

					// The last page carries the delta link, which is stored for this folder path
					// and ends the folder.
					if (iMessageDeltaCollectionPage.getNextPage() == null) {
						messDeltaLink = iMessageDeltaCollectionPage.deltaLink();

						msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);

						break;
					} else {
						// Otherwise the next-page URL is kept; the text after its last '=' becomes
						// the delta token of the next request, and an empty value ends the folder
						// without storing a link.
						messDeltaLink = iMessageDeltaCollectionPage
								.getNextPage().getRequestUrl();

						nextRequestUrl = iMessageDeltaCollectionPage
								.getNextPage().getRequestUrl();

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
							// A failed next-page request is retried every 60 seconds with ten
							// messages to a page until it succeeds; later pages keep the smaller
							// size.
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

									requestOptions = new LinkedList<Option>();

									requestOptions.add(
											new HeaderOption("Prefer", "odata.maxpagesize=10"));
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

						// nextRequestUrl tracks the latest next-page URL and prevRequestUrl its
						// last non-empty value; the recovery handlers below resume from them.
						if (iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils.isEmpty(iMessageDeltaCollectionPage
								.getNextPage().getRequestUrl())) {

							nextRequestUrl = iMessageDeltaCollectionPage
									.getNextPage().getRequestUrl();
						}

						if (!StringUtils.isEmpty(nextRequestUrl)) {
							prevRequestUrl = nextRequestUrl;
						}
						j++;
					}

					// A non-empty page keeps the loop going, and an empty one stores a link for
					// the path and ends the folder. On this path messDeltaLink holds the next-page
					// URL set above, so that URL is what gets stored.
					if (currentMessages.size() > 0) {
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

					// 401: waits two minutes, then the page is requested again from the token in
					// the last next-page URL, or from the start of the folder when none was seen.
					if (e.getResponseCode() == 401) {

						// token issue handling
						try {
							Thread.sleep(120000);
						} catch (InterruptedException e1) {
						}
					}

					logger.debug(e.getResponseCode() + "...token waited ..." + nextRequestUrl);

					// Falls back to the last non-empty next-page URL when the latest one is empty.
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
					// A ClientException retries every 5 seconds, from the last next-page URL when
					// one is known, until a request succeeds.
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
					// Any other exception ends this folder, since the loop flag is cleared.
					eee.printStackTrace();
					logger.error("..broken.... " + eee.getMessage());
					isNextPageExistsv = false;
				}
			} while (isNextPageExistsv);

		}

		// Allowed folders are saved as folder items keyed by display name, with the batch's device
		// id.
		folderMap.forEach((path, itemId) -> {
			logger.debug("path  : " + path + " itemId : " + itemId);
			FolderFileInfo folderFileInfo = new FolderFileInfo();
			folderFileInfo.setItemId(itemId);
			folderFileInfo.setItemPath(path);
			folderFileInfo.setDeviceUUID(backupBatch.getDeviceUUID());
			msUtilDao.saveFolderItem(folderFileInfo);
		});

		// Archive items are crawled after the Graph folders; the running count is passed in and
		// the returned value replaces it, and a failure here is logged without stopping the batch
		// update.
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

		// The batch is closed with the count of mails and archive items saved.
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

	/**
	 * Returns false when the sender address contains any comma-separated fragment, after asterisks
	 * are removed; fragments are not trimmed, so a space after a comma stays part of the next
	 * fragment. A message without a sender address passes, since the resulting exception is
	 * caught.
	 */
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

    /**
     * Mail backup after a policy change. It follows handleMailItems but crawls the in-place
     * archive before the Graph folders, follows next-page builders directly, skips the
     * link-creation check, and, when the cloud enables recoverable items, afterwards saves deleted
     * copies of the backup images of messages in the deletions folder. A failed folder delta
     * propagates to the caller.
     */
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
        // No catch here: a failed folder delta reaches processDeltaChangesForUserMail, which
        // deletes the batch.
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
                deltaLink = deltaPage.getNextPage().getRequestUrl().replaceFirst(SERVICE_ROOT, "");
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


        // The archive is crawled first, into the list created just above.
        if (oneDriveBackupPolicy.isInPlaceMailArchiveEnabled()) {
            /*** Start of EWS - InPlaceArchive Backup ***/
            noOfFiles = handleEWSInPlaceMailArchive(userName, emailId, cloudId, users, archivelistFolderItems, noOfFiles, deviceUUID, batchId, userPrincId, eventHubId, deviceDestCollection);
        }

        /*** Start of Graph API - Mailbox Backup ***/
        List<MailFolder> sublistItems = new ArrayList<MailFolder>();
        Map<String, String> folderPathMap = new HashMap<String, String>();

        listFolderItems.forEach(fol1 -> {
            // Same top-level test as in handleMailItems: a folder whose parent is Top of
            // Information Store is mapped to its display name.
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

            // Each folder is fetched through the user's folder builder, one call per path.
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

                if (!StringUtils.isEmpty(messagesDelta) && messagesDelta.startsWith(SERVICE_ROOT)) {
                    String serviceRoot1 = " https://graph.microsoft.com";
                    messagesDelta = messagesDelta.replaceFirst(serviceRoot1, "");
                }
                // The stored link is reduced to its token by getDeltaToken.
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
                // A 401 waits two minutes and retries once; other status codes are only logged and
                // leave the page null, so the first page access below throws and the generic catch
                // ends the folder.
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
            } catch (ClientException ee) {
                // A ClientException waits 20 seconds and retries once; a second failure
                // propagates.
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

            // The policy's filters are read once per folder here.
            Map<String, String> mailFilterMap = oneDriveBackupPolicy.getOutlookFilters();
            boolean isNextPageExistsv = false;
            int j = 0;
            String messDeltaLink = "";
            String nextRequestUrl = "";
            List<Message> currentMessages =null;
            do {
            	try {
                currentMessages = iMessageDeltaCollectionPage.getCurrentPage();
                if(currentMessages !=null)
                logger.debug("....files for current page ..." + currentMessages.size());
                else
                    logger.debug("....files for current page ..nuull...");
                String path = fol.displayName;
                if (!StringUtils.isEmpty(folderPathMap.get(fol.id))) {
                    path = folderPathMap.get(fol.id);
                }
                Set<String> messageSet = new HashSet<>();
                Set<String> deletedMessageSet = new HashSet<>();
                for (Message message : currentMessages) {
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
                            List<String> subjList = Arrays.asList(subjectArr);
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
                    // Same exclusion rules as in handleMailItems: one filter set skips a match,
                    // and two or three set skip a mail only when it matches each of them.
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
                    JsonElement jsonElement = message.additionalDataManager().get("@removed");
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
                // Only the last page has a delta link; it is stored for the path when no next page
                // follows.
                messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
                if (iMessageDeltaCollectionPage.getNextPage() == null) {
                    msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
                    break;
                } else {
                    // The next page is requested through the page's own next-page builder, with
                    // the same header and field selection.
                    iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage().buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();

                    if (iMessageDeltaCollectionPage.getNextPage() !=null&& !StringUtils.isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
                        nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
                    }
                }

                j++;

                // An empty page stores the current delta link, or the link of the page just
                // fetched, and ends the folder.
                if (currentMessages.size() <= 0) {
                    if (messDeltaLink == null) {
                        messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
                    }
                    msUtilDao.updateDeltaForPathAndUser(entry.getValue(), userName, messDeltaLink);
                    break;
                } else
                    isNextPageExistsv = true;
                logger.debug(fol.displayName + ".... " + j + "..." + noOfFiles + "/" + totalCount);

            	} catch (GraphServiceException e) {
                	// A 401 waits two minutes; when no next-page URL was seen, the folder's
                	// message delta restarts from the beginning through a builder that
                	// getMailFolders resolves again.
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
            // With recoverable items enabled, messages in the deletions folder that have backup
            // images get deleted copies through handleDeletedMails.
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
        // The batch is closed with the count of mails and archive items saved by this pass.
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



	/**
	 * Returns each stored delta-link path of the user that is not among the map's keys;
	 * removeDeletedFolderFiles checks each candidate before deleting anything.
	 */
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

	private int findContacts(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles,  String batchId,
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
	

	private int findTasks(String deviceUUID, String userName, int cloudId, boolean isFullBackup, int noOfFiles, String batchId,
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
	/**
	 * Archive variant of the folder walk: each subfolder is added to the list, and its unique id
	 * is mapped to a path starting with In-Place Archive/. The parent path handed down already
	 * carries the prefix, so the prefix is stripped from the joined path and added back once.
	 * Example: parent In-Place Archive/Inbox/Old and child Sub join to In-Place Archive/In-Place
	 * Archive/Inbox/Old/Sub, which becomes In-Place Archive/Inbox/Old/Sub.
	 */
	private static List<Folder> findAllSubFolders(ExchangeService service, FolderId parentFolderId, String parentPath,
			List<Folder> archivelistFolderItems, Map<String, String> folderPathMap) {
		try {
			FindFoldersResults foundFolders = service.findFolders(parentFolderId, new FolderView(Integer.MAX_VALUE));
			for (Folder subFolder : foundFolders) {
				String path = IN_PLACE_ARCHIVE + parentPath + "/" + subFolder.getDisplayName();
				logger.debug("...before replacepath..." + path);
				path = path.replaceAll(IN_PLACE_ARCHIVE, "");
				// Up to fifteen leading slashes are removed, one per pass.
				for (int i = 0; i < 15; i++) {
					if (path.startsWith("/")) {
						path = path.replaceFirst("/", "");
					}
				}
				logger.debug("...after replacepath..." + path);
				path = IN_PLACE_ARCHIVE + path;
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

	/**
	 * Crawls a mailbox's in-place archive through EWS and returns the running file count.
	 * Top-level archive folders, except unnamed ones and PersonMetadata, Tasks and Calendar, and
	 * all their subfolders are mapped from unique id to path. Each folder is then synced from its
	 * stored sync state in batches: new or changed items are saved as archive records, deleted
	 * items get deleted backup images, and the new sync state is stored after every batch.
	 */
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
				// If listing the archive root throws ServiceResponseException, the listing is
				// retried after 15 seconds with a fresh token and the archive is then treated as
				// disabled, so the method returns 0.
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
					folderPathMap.put(folder.getId().getUniqueId(), IN_PLACE_ARCHIVE + folder.getDisplayName());				
					// list of folders
					findAllSubFolders(service, folder.getId(), folder.getDisplayName(), archivelistFolderItems, folderPathMap);
				}
	
			}
			logger.debug("......inplace after ... " + archivelistFolderItems.size());
			// Folders are deduplicated by unique id before syncing.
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
				// Sync state is kept per archive path with the same DAO calls as mail delta links;
				// a missing state syncs the folder from its start.
				String syncState = msUtilDao.getDeltaLinkForPathAndUser(folPath, userName);
				Iterator<ItemChange> iterator = null;
	
				logger.debug(folPath + ".....delta-token....." + syncState);
				do {
					// Each sync batch fetches a fresh token and builds a new service, which is
					// closed after the batch.
					token = getEWSToken(cloudId);
					service = getAuthenticatedService(token, emailId);
					ChangeCollection<ItemChange> syncFolderItems = null;
					try {
						// Asks for up to 400 changes with first-class properties; on failure it
						// waits 45 seconds and asks for up to 510, and if that fails too it
						// retries every 90 seconds until a result arrives.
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
					// The new sync state is read before the changes are processed and stored once
					// the batch is saved.
					syncState = syncFolderItems.getSyncState();
					// next state
					logger.debug(folPath + "......inplace after ... " + noOfFiles);
					iterator = syncFolderItems.iterator();
					// The loop over sync batches continues while a batch returned any change, so
					// it ends after the first empty batch.
					hasMoreItems = iterator.hasNext();
	
					int i = 0;
					while (iterator.hasNext()) {
	
						ItemChange next = iterator.next();
						Item item = next.getItem();
						// A change without an item is a deletion: if the item id has a backup
						// image, a deleted copy of it is saved.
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
						// Each changed item becomes a record flagged as in-place archive under the
						// folder's archive path, carrying the mailbox address and the Graph user
						// id.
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
					// Sync state, records and the event hub time are saved after every batch and
					// the lists reset, so work already synced is kept if a later batch fails.
					msUtilDao.saveBulkDriveItem(cloudId, driveList, crawldriveList);
					msUtilDao.updateEventHubTime(cloudId, eventHubId);
					
					
					logger.debug(folPath + ".... after bulk save ...." + ifolderFiles);
					driveList = new ArrayList<>();
					crawldriveList = new ArrayList<>();
				} while (hasMoreItems);
	
				logger.debug(folPath + "........folderfilesews...." + ifolderFiles);
			}
	
		} catch (Exception e) {
			// Any failure here ends the whole archive crawl and returns the count reached so far.
			e.printStackTrace();
			logger.error("....error trying to get inplace archive folders ...." + e.getMessage());
		}
		return noOfFiles;
	}

	


	/**
	 * Handles the recoverable deletions folder: reads its message delta from the link stored under
	 * the folder's display name and, for each message on each page, saves a deleted copy of its
	 * backup image when one exists. The final delta link is stored under the display name again.
	 */
	private void handleDeletedMails(String deviceUUID, String userName, String emailId, int cloudId,
			String deviceDestCollection, MailFolderCollectionRequestBuilder mailFolders, MailFolder fol) {
	    logger.debug("...handle deleted mails...");

	    logger.debug(fol.displayName + "..allowedpaths.. " + fol.totalItemCount);

	    MailFolderRequestBuilder byId = null;
	    String messagesDelta = msUtilDao.getDeltaLinkForPathAndUser(fol.displayName, userName);
	    // The stored link is reduced to its token; an empty one reads the folder from its start.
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
	        // Other status codes are logged and leave the page null, in which case the loop below
	        // does nothing.
	        logger.error("...response code ..." + ee.getResponseCode());
	    }
	    boolean isNextPageExistsv = false;
	    int j = 0;
	    String messDeltaLink = "";
	    String nextRequestUrl = "";
	    List<Message> currentMessages = null;
	    do {
	        // A null page makes the loop body a no-op, and since the flag is still false the loop
	        // ends.
	        if (iMessageDeltaCollectionPage != null) {
	            try {
	                currentMessages = iMessageDeltaCollectionPage.getCurrentPage();

	                if (currentMessages != null) {
	                    logger.debug("....files for current page delete ..." + currentMessages.size());
	                } else {
	                    logger.debug("....files for current page ..nuull...");
	                }

	                // Every message on the page is treated as deleted, whether or not it carries a
	                // removal mark; messages without a backup image are passed over.
	                for (Message deletedMessage : currentMessages) {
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

	                iMessageDeltaCollectionPage = iMessageDeltaCollectionPage.getNextPage()
	                        .buildRequest(requestOptions).select("id,from,toRecipients,body,subject").get();
	                if (iMessageDeltaCollectionPage.getNextPage() != null && !StringUtils
	                        .isEmpty(iMessageDeltaCollectionPage.getNextPage().getRequestUrl())) {
	                    nextRequestUrl = iMessageDeltaCollectionPage.getNextPage().getRequestUrl();
	                }
	                j++;
	                // An empty page stores the current delta link, or the new page's, and ends the
	                // crawl.
	                if (currentMessages.size() <= 0) {
	                    if (messDeltaLink == null) {
	                        messDeltaLink = iMessageDeltaCollectionPage.deltaLink();
	                    }
	                    msUtilDao.updateDeltaForPathAndUser(fol.displayName, userName, messDeltaLink);
	                    break;
	                }
	                isNextPageExistsv = true;
	            } catch (final GraphServiceException e) {
	                // A 401 waits two minutes; then the folder builder is resolved again and the
	                // delta restarts, from the beginning when no next-page URL was seen and from
	                // the originally stored token otherwise.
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

	/**
	 * Turns one page of message ids into pending backup records and returns how many were created.
	 * For a kept id, an existing backup image is only looked up on a device counted as new; if one
	 * is found on an incremental run, a deleted copy of it is saved instead of a record. New
	 * records are bulk-saved in one call with one event hub update, and deleted ids then get
	 * deleted copies of their images on incremental runs.
	 */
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
				String folderPath = BASE_FOLDER + basePath;

				// Mail records take the folder path, such as Inbox/Projects, as item path and are
				// flagged as mail with the Graph user id.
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
		// All records of the page go to the DAO in one bulk call.
		msUtilDao.saveBulkDriveItem(cloudId, driveList, crawldriveList);
		msUtilDao.updateEventHubTime(cloudId, eventHubId);
		logger.debug(".... after bulk save ....");

		// On a full backup deleted ids are not processed.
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

	/**
	 * Applies a policy change to the drive. Items the new policy drops get deleted copies of their
	 * backup images, and newly allowed files are saved one by one as drive and crawl records in a
	 * new batch, flagged as not full backups. The batch is closed with the count and summed size,
	 * and its id is returned.
	 */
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

		// A failed lookup or save for one removed item is logged and the others continue.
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
			// Root and folders are skipped, so only files are recorded.
			if (!StringUtils.isEmpty(driveItem.name) && driveItem.name.equalsIgnoreCase("root")) {
				logger.debug("...rooot vaal so skip...");
				continue;
			} else if (driveItem.folder != null) {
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

			driveFileInfo.setItemPath(BASE_FOLDER + basePath);
			driveFileInfo.setItemName(itemName);
			driveFileInfo.setItemId(driveItem.id);
			driveFileInfo.setFolder(isFolder);
			driveFileInfo.setFilePresent(isPresent);
			driveFileInfo.setOperation("FILE");
			driveFileInfo.setBackupBatchId(batchId);
			driveFileInfo.setFullBackup(false);

			if (driveItem.parentReference != null) {
				// The parent's id comes straight from the parent reference here, unlike the
				// page-local folder map in handleItemsForOd.
				driveFileInfo.setParentItemId(driveItem.parentReference.id);
			}
			driveFileInfo.setUserName(userName);
			driveFileInfo.setSize(driveItem.size);
			totalSizeToUpload += driveItem.size.intValue();

			CrawlDeltaFileInfo crawlDeltaFileInfo = new CrawlDeltaFileInfo();

			BeanUtils.copyProperties(driveFileInfo, crawlDeltaFileInfo);

			// Each file is saved on its own, with the event hub time refreshed after each.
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

	/**
	 * Keeps the items of a listing that handleElement allows under the given policy; folders and
	 * the root are left out. Items with neither a file nor a folder facet keep an empty base path
	 * and are checked as if they sat at the root.
	 */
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
			} else if (driveItem.folder != null) {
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


	


	/**
	 * For each queued folder, collects items to reprocess. If the folder's stored path differs
	 * from its current path, the children of the folder and of all its subfolders are collected
	 * and stored files under the old path are deleted, so handleItemsForOd saves the children
	 * again under the new path. A folder without a found image has its children collected the same
	 * way, without any deletion.
	 */
	private List<DriveItem> getModifiedFolderFiles(int cloudId, String deviceDestCollection,
			List<DriveItem> folders, String deviceUUID,String driveId, String deltaToken) {
		
		List<DriveItem> listItems = new ArrayList<DriveItem>();
		
		logger.debug("....iterating getModifiedFolderFiles......");
		
		for (DriveItem item : folders) {
			
			try {
				
				// This lookup differs from the one that queued the folder and may find no image.
				BackUpImage backUpImageold = msUtilDao.getBackupImageFolderForItemIdForModified(cloudId,
						item.id, deviceDestCollection);
				
			
				logger.debug(item.name + ".... folder idbaa ss .... " + item.id+"....."+backUpImageold);
				if (backUpImageold != null) {
					
					// Path example: stored device path Files/Docs and file name Old give
					// Files/Docs/Old; a folder named New with parent reference /drive/root:/Docs
					// now gives Files/Docs/New, so the path has changed. A folder under the root
					// compares against Files/ plus its name.
					String newPathVal = backUpImageold.getDevicePath() + "/" + backUpImageold.getFileName();
					logger.debug(".... bkp image latest.... " + backUpImageold.getFileName() + "..."
							+ backUpImageold.getDevicePath());

					boolean isPathChanged = false;
					String parentPath = StringUtils.substringAfterLast(item.parentReference.path, "root:");
					logger.debug("... parentpath ... " + parentPath);

					if (StringUtils.isEmpty(parentPath)) {
						parentPath = BASE_FOLDER + "/";
					} else {
						parentPath = BASE_FOLDER + parentPath + "/";
					}

					String newPath =parentPath+ item.name;

					isPathChanged = newPathVal.equals(newPath) ? false : true;
					logger.debug(isPathChanged+"...."+ newPathVal + ".... isPathChanged..." + newPath+"....."+item.name);
					if (isPathChanged) {
						
						
						boolean isNextPageExists = false;
				        DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(item.id);
				        
				        List<Option> requestOptions = new ArrayList<Option>();
				        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
				        // When a token is known it is also sent as a token query option on the
				        // children requests.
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
						    
						    // Children are paged twenty at a time until a page is empty or has no
						    // successor.
						    if(currentPage.size() > 0 && nextPage !=null) {
						    	isNextPageExists =true;
						    	iDriveItemCollectionPage = iDriveItemCollectionPage.getNextPage().buildRequest(requestOptions).get();
						    }else {
						    	isNextPageExists =false;
						    }
						    
						  } while(isNextPageExists == true);
				        
				        logger.debug("...files under folder..." + item.name +"...."+ listItems.size());
				        
				        List<DriveItem> foldlistItems = new ArrayList<DriveItem>();
				        
				        // getSubfolderItems gathers all descendant folders, whose children are
				        // listed the same way below.
				        foldlistItems = getSubfolderItems(cloudId, driveId, item, foldlistItems,deltaToken);
				        
				        if(!CollectionUtils.isEmpty(foldlistItems)) {
				        	
				        	for(DriveItem driItem: foldlistItems) {
				        		
						        isNextPageExists = false;
						        
						        // Children of each descendant folder are listed with the same
						        // options, token included.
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
				        
				        // Stored files under the old path are deleted after the new children are
				        // gathered.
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
			} catch (Error e) {
				// A failure for one folder is logged and the next folder is tried; items already
				// gathered are kept.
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

	/**
	 * Depth-first collection of all descendant folders: children are requested with a filter on
	 * the folder facet, each folder found is added and then searched itself, and the same list is
	 * passed down and returned. The recursion is as deep as the folder tree.
	 */
	private List<DriveItem> getSubfolderItems(int cloudId, String driveId, DriveItem item, List<DriveItem> foldlistItems,String deltaToken) {
        
		boolean isNextPageExists = false;
		DriveItemRequestBuilder items = getGraphClient().drives(driveId).items(item.id);
        
        List<Option> requestOptions = new ArrayList<Option>();
        requestOptions.add(new HeaderOption("Prefer", "odata.maxpagesize=20"));
        if(!StringUtils.isEmpty(deltaToken)) {
        	requestOptions.add(new QueryOption("token", deltaToken));
        }
        
        
		// The filter Folder ne null asks Graph for children that have a folder facet.
		DriveItemCollectionPage folderItemCollectionPage = items.children().buildRequest(requestOptions).filter("Folder ne null").get();

		if (folderItemCollectionPage != null) {
        do {
        	logger.debug(item.name+"... before getting folders...." + foldlistItems.size());
        	
		    List<DriveItem> currentPage = folderItemCollectionPage.getCurrentPage();
		    
		    foldlistItems.addAll(currentPage);
		    
		    if (!CollectionUtils.isEmpty(currentPage)) {
		    	
		    	for (DriveItem driveItem : currentPage) {
		    		
		    		foldlistItems = getSubfolderItems(cloudId, driveId,driveItem,foldlistItems,deltaToken);
		    	}
		    }
		    
		    logger.debug(foldlistItems.size()+"... after getting folders...." + item.id+"..."+item.name);
		    
		    DriveItemCollectionRequestBuilder nextPage =  folderItemCollectionPage.getNextPage();
		    
		    
		    if(currentPage.size() > 0 && nextPage !=null) {
		    	isNextPageExists =true;
		    	folderItemCollectionPage = folderItemCollectionPage.getNextPage().buildRequest(requestOptions).get();
		    }else {
		    	isNextPageExists =false;
		    }
		    
		    
		  } while(isNextPageExists == true);
		}
		return foldlistItems;
	}
	
	/**
	 * Builds the deleted twin of a backup image: every property is copied, the id is cleared so
	 * saving it adds a new record, and the copy is marked not present with status DELETED, base
	 * backup false and the given device id. The explicit setters repeat copied values; the mail
	 * flag and EWS id are carried only for mail images.
	 */
	private BackUpImage convertToBkpImage(String deviceUUID, BackUpImage backUpImageold) {
		
		BackUpImage backUpImageDeleted = new BackUpImage();

		BeanUtils.copyProperties(backUpImageold, backUpImageDeleted);
		backUpImageDeleted.setId(null);

		// Stamps the deletion as the server modification time, in epoch milliseconds.
		long timeMilliSec = System.currentTimeMillis();
		backUpImageDeleted.setDevicePath(backUpImageold.getDevicePath());

		backUpImageDeleted.setFileName(backUpImageold.getFileName());
		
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

	/**
	 * Decides whether a drive file is backed up: its lower-cased parent path must match an
	 * inclusion folder and lie under no exclusion folder, its extension must pass the filter, and
	 * unless isMail its size must be within the limit. The first failing check returns false.
	 */
	public boolean handleElement(String path, String fileName, Long fileSize,
			OfficeBackupPolicy oneDriveBackupPolicy, String deviceUUID, String userName, int cloudId, boolean isMail) {
		boolean allow = false;
		// Path and name are lower-cased before any check, so matching ignores case.
		path=path.toLowerCase();
		fileName=fileName.toLowerCase();
		
		List<BackupFolders> inclusionbackupFolders = oneDriveBackupPolicy.getOdBackupFolders();
		if (CollectionUtils.isEmpty(inclusionbackupFolders)) {
			inclusionbackupFolders = new ArrayList<BackupFolders>();
		} 
		// The device's user-defined inclusion folders are appended to the list the check reads.
		addDeviceLevelInclusion(deviceUUID, userName, cloudId, inclusionbackupFolders);
		// The parent path is passed as both paths, so matching is by prefix of the parent path;
		// /Docs/Reports is allowed by an inclusion folder /Docs.
		allow = checkForOdbBackupFolders(path, path, inclusionbackupFolders);
		if (!allow) {
			return allow;
		}

		List<ExcludedFolders> excludedFolders = oneDriveBackupPolicy.getOdExcludedFolders();
		if (CollectionUtils.isEmpty(excludedFolders)) {
			excludedFolders = new ArrayList<ExcludedFolders>();
			
		} 

		addDeviceLevelExclusion(deviceUUID, userName, cloudId, excludedFolders);
		// Exclusion is tested on the same lower-cased parent path, with the device's user-defined
		// exclusion folders appended.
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
			// The policy's maximum size is text parsed as a long; text that is not a number throws
			// NumberFormatException.
			boolean skipFileBasedonSize = checkFileSize(fileSize, Long.parseLong(oneDriveBackupPolicy.getOdMaxFileSize()));
			if (skipFileBasedonSize) {
				logger.error(".. file size is bigger for onedrive..." + fileSize + "....."
						+ oneDriveBackupPolicy.getOdMaxFileSize());
				return false;
			}
		}

		return allow;
	}
	
	/**
	 * Decides whether a mail folder is backed up: the inclusion test matches the lower-cased first
	 * segment or the full path against the policy's mail folders plus the device-level ones, and
	 * the exclusion test uses the full path. Both must pass.
	 */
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
	
	/**
	 * Folder counterpart of handleElement for drive folders: inclusion and exclusion tests against
	 * the policy's drive folders plus the device-level ones, without extension or size checks.
	 */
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
	
	

	/**
	 * Appends the device's user-defined exclusion folders to the given list as ExcludedFolders
	 * entries.
	 */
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
	
	/**
	 * Appends the device's user-defined inclusion folders to the given list as BackupFolders
	 * entries.
	 */
	private void addDeviceLevelInclusion(String deviceUUID, String userName, int cloudId, 
			List<BackupFolders> inclusionbackupFolders) {
		
		List<UserDefinedFolders> userDefinedFoldersList =
				deviceDao.getAllUserDefinedInclusionFolders(cloudId, deviceUUID, userName);
		if (!CollectionUtils.isEmpty(userDefinedFoldersList)) {
			for (UserDefinedFolders userDefinedFolders : userDefinedFoldersList) {
				BackupFolders backupFolderElement = new BackupFolders();
				backupFolderElement.setFolderPath(userDefinedFolders.getFolderPath());
				inclusionbackupFolders.add(backupFolderElement);
			}
		}
	}

	/**
	 * Example: a limit of 100 and a file of 157286400 bytes give 150.0 MB, over the limit, so the
	 * file is skipped; a file of 104857600 bytes is exactly 100.0 MB and is kept. Any other
	 * negative limit skips every file, and with a positive limit a null size fails on unboxing.
	 */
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
			// Bytes are divided by 1048576 in float, so fractional megabytes are compared against
			// the limit.
			long fileSizeinBytes = fileSize;

			// convert to MB
			float fileSizeinMb = fileSizeinBytes / (1024 * 1024.0f);

			if (fileSizeinMb <= allowedSize) {
				isFileTobeSkipped = false;
			}
		}

		return isFileTobeSkipped;
	}

	/**
	 * Adds a trailing slash so prefix tests compare whole segments: /docs/ is not a prefix of
	 * /documents/, whereas /docs would be.
	 */
	private static String getNormalizedPath(String path) {
		String newPath = path;
		if (!path.endsWith("/")) {
			newPath = newPath + "/";
		}
		return newPath;
	}
	





	/**
	 * Inclusion test for folder paths. A null or empty list allows everything, paths containing
	 * recoverable items or purged items are allowed outright, and an entry of / allows everything;
	 * otherwise an entry allows a path when the short path starts with it or the full path equals
	 * or starts with it. Example: short path inbox and entry Inbox both become /inbox/, so the
	 * path is allowed.
	 */
	private boolean checkForBackupFolders(String actualPath, String path, List<BackupFolders> backupFolders) {
		boolean allow = false;
		logger.debug("Checking fornn.." + path);
		if (backupFolders != null && backupFolders.size() > 0) {
			// Paths get a leading slash, then a trailing one, and are lower-cased before
			// comparison.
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
						// An entry of exactly / matches every path.
						if (folder.getFolderPath().equals("/")) {
							allow = true;
							break;
						}
						// Policy entries get a trailing slash, are lower-cased and get a leading
						// slash, the same form as the paths.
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

	/**
	 * Same inclusion test as checkForBackupFolders, without the recoverable-items rule. Example:
	 * parent path /Docs/Reports becomes /docs/reports/ and matches an entry docs, normalised to
	 * /docs/.
	 */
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

	/**
	 * Ensures a leading slash: docs/ becomes /docs/, while an empty string, / and paths already
	 * starting with / are returned unchanged.
	 */
	private String updatePath(String path) {
		if (!StringUtils.isEmpty(path) && !path.equals("/") && !path.startsWith("/")) {
			StringBuilder str = new StringBuilder(path);
			path = str.insert(0, "/").toString();
		}
		return path;
	}

	/**
	 * Exclusion test on the second argument only: the path is lower-cased and given trailing and
	 * leading slashes, and it is rejected when it starts with any excluded folder normalised the
	 * same way. Example: exclusion /Docs/Private rejects /docs/private/old/ but not
	 * /docs/privateer/.
	 */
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

	/**
	 * Extension filter: no filter entries, or an entry all, allows every file. With filter type
	 * exclusion a file passes when its extension is not listed; any other type, blank included,
	 * passes only listed extensions. Entries are split on commas and lower-cased but not trimmed,
	 * so pdf, doc yields pdf and ' doc'. Example: report.PDF has extension pdf and passes an
	 * inclusion list pdf,docx.
	 */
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

	/**
	 * Runs one mail backup pass for a user. After the device, backup-target, user and mailbox
	 * checks, a policy change runs handleModifiedMailItems and then retires the records of mail
	 * folders the new policy no longer includes; otherwise handleMailItems runs a regular pass and
	 * its result becomes the device token. On an Error or Exception, deleteBatchFromOdServer is
	 * called with the device, batch start time and policy name, and the START_BACKUP action is
	 * removed.
	 */
	@Override
	public void processDeltaChangesForUserMail(User userObj, Cloud cloud, OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy, boolean isPolicyModified, boolean isFullBackup, String eventHubId,
			long batchStartTime) {

		String userName = userObj.getUserName();
		String emailId = userObj.getEmailId();
		int cloudId = cloud.getCloudId();
		// Mail uses the user's Outlook device, separate from the OneDrive device.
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
			// A full backup clears the starting token; handleMailItems then also ignores the
			// stored per-folder links.
			if (isFullBackup) {
				deltaToken = "";
			}

			List<Message> listItems = new ArrayList<Message>();
			String prevDeviceToken = deltaToken;
			// An address Graph cannot resolve ends the pass before any batch is created.
			String userPrincId = getAzureUserId(emailId);
			if (StringUtils.isEmpty(userPrincId)) {
				logger.error(".... user not found ..." + emailId + "..." + userName);
				return;
			}
			// Query the mail folders to check that the mailbox is reachable
			GraphServiceClient<Request> graphClient = getGraphClient();
			UserRequestBuilder users = graphClient.users(userPrincId);

			MailFolderCollectionRequestBuilder mailFolders = users.mailFolders();
			try {
				// A folder-delta request checks that Graph can reach the mailbox; its result is
				// discarded.
				mailFolders.delta().buildRequest().get();
			} catch (GraphServiceException e2) {
				logger.error("...error-trying to get folders..... " + e2.getResponseCode());
				// 404 Not Found means no mailbox: a completed zero-file batch with error code 544
				// is recorded and the user is marked as having a failed mailbox. Any Graph error
				// ends the pass here.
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
				// The arguments go in old policy first, so inside getMailBackupFolders the old
				// policy's folders are filtered against the new ones and the result is the folders
				// the change removed. Example: old Inbox and Sent with new Inbox gives Sent.
				List<BackupFolders> deletedBackupFolders = getMailBackupFolders(oldBackupPolicy, oneDriveBackupPolicy);

				logger.debug(".....deletedBackupFolders Folders .... " + deletedBackupFolders.size());
				handleModifiedMailItems(deviceUUID, userName, emailId, cloudId, oneDriveBackupPolicy, isFullBackup,
						destCollection, deltaToken, eventHubId, batchStartTime);
				
				// these items are no longer part of backup
				for (BackupFolders backupFolders : deletedBackupFolders) {
					List<CrawlDeltaFileInfo> deletedFoldersList = msUtilDao.getCrawlDeltaList(cloudId,
							backupFolders.getFolderPath(), deviceUUID);
					// Records are fetched again after each round, and the loop runs until the DAO
					// finds none for the removed path; each record's backup image gets a deleted
					// copy and the record is deleted.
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
									}
									// The crawl record is deleted even when no backup image was
									// found for it.
									msUtilDao.deleteCrawlInfo(cloudId, crawlDeltaFileInfo.getId());
								} catch (Exception e) {
									logger.error(".... unable to delete..... " + e.getMessage());
								}
							}
						}
						deletedFoldersList = msUtilDao.getCrawlDeltaList(cloudId, backupFolders.getFolderPath(), deviceUUID);
					} while (!CollectionUtils.isEmpty(deletedFoldersList));
				}
			} else {
				logger.debug(isFullBackup + "... backup token1.... " + deltaToken);
				// The regular pass's return value is stored as the device token below.
				deltaToken = handleMailItems(listItems, deviceUUID, userName, emailId, cloudId, oneDriveBackupPolicy,
						isFullBackup, destCollection, deltaToken, eventHubId, batchStartTime);
			}

			logger.debug(listItems.size() + "...@@@@@@@@@@@@@@@@new delta token from deltapage...." + deltaToken);
			// Both branches end by storing the token; in the policy-change branch it is still the
			// starting token.
			deviceDao.updateDeviceDeltaToken(cloudId, device.getDeviceUUID(), deltaToken, prevDeviceToken);
		} catch (Error e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " ...exception trying to process .. user ... " + userName);
			try {
				// Rollback only runs when a batch start time was given, and it addresses batches
				// by device and start time, as no batch id is known at this level.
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

	/**
	 * Returns the mail backup folders of the first policy whose path differs, compared exactly
	 * with compareTo, from each mail folder of the second policy; both lists must be non-null.
	 */
	private List<BackupFolders> getMailBackupFolders(OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy) {

		List<BackupFolders> oldFolders = oldBackupPolicy.getMailBackupFolders();
		Predicate<BackupFolders> notInOldFolders = newItem -> oldFolders.stream()
				.noneMatch(prevItem -> newItem.getFolderPath().compareTo(prevItem.getFolderPath()) == 0);
		List<BackupFolders> currentFolders = oneDriveBackupPolicy.getMailBackupFolders();

		List<BackupFolders> newFoldersToBeAdded = currentFolders.stream().parallel().filter(notInOldFolders)
				.collect(Collectors.toList());

		logger.debug("..new getMailBackupFolders.. " + newFoldersToBeAdded.size());

		return newFoldersToBeAdded;
	}

	private List<BackupFolders> getMailMatchBackupFolders(OfficeBackupPolicy oneDriveBackupPolicy,
			OfficeBackupPolicy oldBackupPolicy) {

		List<BackupFolders> oldFolders = oldBackupPolicy.getMailBackupFolders();
		Predicate<BackupFolders> inOldFolders = newItem -> oldFolders.stream()
				.anyMatch(prevItem -> newItem.getFolderPath().compareTo(prevItem.getFolderPath()) == 0);
		List<BackupFolders> currentFolders = oneDriveBackupPolicy.getMailBackupFolders();

		List<BackupFolders> newFoldersToBeAdded = currentFolders.stream().parallel().filter(inOldFolders)
				.collect(Collectors.toList());

		logger.debug("..new getMailBackupFolders.. " + newFoldersToBeAdded.size());

		return newFoldersToBeAdded;
	}

	/**
	 * Resolves the Graph user id for the given name through getAzureUserId, which issues up to
	 * three user queries with its own clients, and returns the builder for one mail folder of that
	 * user by id from the client passed in.
	 */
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
			
			// The service uses the Exchange 2010 SP2 schema version.
			service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
			
			//We use the access token to authenticate requests to the service
			service.getHttpHeaders().put("Authorization", "Bearer " + token);
			// Routing hint for the target mailbox
			service.getHttpHeaders().put("X-AnchorMailbox", senderAddr);
				
			// All requests of the service go to the EWS_URL endpoint.
			service.setUrl(new URI(EWS_URL));
			
			// Impersonates the mailbox owner by principal name, so folder and item calls act on
			// that mailbox.
			service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName,senderAddr));
			
		} catch (Exception e) {
			// A failure after construction returns the service as far as it was configured; only a
			// failure in the constructor leaves null.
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

	/**
	 * Linear search for the first key whose value equals the given one; HashMap iteration order
	 * decides which key wins when values repeat, a null value in the map throws, and no match
	 * gives null.
	 */
	public static String getKeyFromValue(Map<String, String> hm, Object value) {
		for (String o : hm.keySet()) {
			if (hm.get(o).equals(value)) {
				return o;
			}
		}
		return null;
	}



	// Returns the Graph drive request builder for the given drive id, or null if it cannot be obtained.
	private DriveRequestBuilder getDrive(int cloudId, String deviceUUID) {
		DriveRequestBuilder drives = null;

		try {
			drives = getGraphClient().drives(deviceUUID);
		} catch (final GraphServiceException ee) {
			logger.error(ee.getMessage() + "... error in getting  getGraphClient().drives(driveId) ...."
					+ deviceUUID + "...error code..." + ee.getResponseCode());
		} catch (final Error ee) {
			logger.error(ee.getMessage() + "... error in getting drives ...." + deviceUUID);
		}
		return drives;
	}

	/**
	 * Fetches the EWS access token from the DAO; the archive crawl calls this again before each
	 * sync batch.
	 */
	public String getEWSToken(final int cloudId) {
		return msUtilDao.getEWSToken(cloudId);
	}

	@Override
	public List<String> getAllUsersNotBackedup(final int cloudId, final String policyName, 
			final String productType) {
		return msUtilDao.getAllUsersNotBackedup(cloudId, policyName, productType);
	}

	@Override
	public void deleteUserAfterBackup(UsersWOBackup usersWOBackup) {
		msUtilDao.deleteUserAfterBackup(usersWOBackup);
	}

	@Override
	public void saveUserBeforeBackup(UsersWOBackup usersWOBackup) {
		msUtilDao.saveUserBeforeBackup(usersWOBackup);
	}

	@Override
	public List<OfficeBackupPolicy> getAllOfficeBackupPolicies(int cloudId, String productType) {
		return msUtilDao.getAllOfficeBackupPolicies(cloudId, productType);
	}

}
