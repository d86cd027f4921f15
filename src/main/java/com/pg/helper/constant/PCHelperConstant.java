/*
 * Holds configuration for the whole process as static fields behind a private constructor, so
 * every caller shares a single copy. Setters only assign, with no locking and no volatile fields;
 * a thread started after the values are written is guaranteed to see them. Most values are kept
 * exactly as the strings passed in. Three setters parse their text into int and throw if it is not
 * a number.
 */
package com.pg.helper.constant;

/**
 * Settings of this component, loaded from the database at start (InitiateSettings, MSInitiateSettings).
 * Values come in as text; the thread limits and the proxy port are kept as numbers.
 */
public class PCHelperConstant {

	/**
	 * Single constant CREATED, so name() and toString() both return that text.
	 */
	public enum EVENTHUB_ACTION_STATUS {
		CREATED
	}

	/**
	 * START_BACKUP is the same action text that BookkeepingTest saves on an event hub.
	 * getStartBackupEventHubList returns that hub and leaves out hubs with other actions such as
	 * RESTORE.
	 */
	public enum EVENTHUB_ACTION {
		START_BACKUP
	}

	/**
	 * Single constant DELETED; the tests expect this text as the status of a revision whose item
	 * was removed.
	 */
	public enum REVISION_STATUS {
		DELETED
	}

	/**
	 * String-valued settings are stored unparsed, so surrounding spaces or letter case are kept
	 * exactly as they arrived.
	 */
	private static String backupCollectionQueryRequired;
	/**
	 * Boolean settings start as false until their setter runs.
	 */
	private static boolean brevityLogging;
	private static String chunkCollectionQueryRequired;
	private static String chunkTotalBuckets;
	private static String componentName;
	private static boolean globalCheckForLocalStorage;
	/**
	 * Stays 0 until setJobThreadLimit succeeds, so a read made before the settings are loaded gets
	 * 0.
	 */
	private static int jobThreadLimit;
	private static String jobsStopEnabled;
	private static String msClientId;
	private static String msClientSecret;
	private static String msSharePointUrl;
	private static String msTenantId;
	private static String maxRetryForChunkUpdate;
	private static String moveFilesFromBkpToLocalInterval;
	private static boolean muxedEnabled;
	private static String odbCallFrequency;
	private static String odbDecorationValue;
	private static String odbDownloadPriorityTimeStamp;
	private static String pgOverLoadInactivityPeriod;
	private static String pgOverloadLimit;
	private static String propertyFileValueDeleteBkptblWhenChunksNotFound;
	private static String propertyFileValueEncryptionEnabled;
	private static String propertyFileValueGatewayname;
	private static String propertyFileValueLocalStorageEnabled;
	private static String propertyFileValueParacloudMountPoint;
	private static String propertyFileValueParacloudUrl;
	private static String propertyFileValueSslAuthEnabled;
	private static String propertyFileValueSyncFtpEnabled;
	private static String propertyFileValueSyncUploadPath;
	private static String propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	private static String proxyHost;
	private static String proxyPassword;
	/**
	 * Stays 0 until setProxyPort succeeds.
	 */
	private static int proxyPort;
	private static String proxyUserName;
	private static String queryLimit;
	private static String restoreQueryLimit;
	private static String retryOdbFolderValue;
	private static String syncFtpHostProperty;
	private static String syncFtpPwdProperty;
	private static String syncFtpUserProperty;
	/**
	 * Stays 0 until setThreadLimit succeeds.
	 */
	private static int threadLimit;

	/**
	 * Private, so the class is reached only through its static members and no instance ever
	 * exists.
	 */
	private PCHelperConstant() {
	}

	public static void setBackupCollectionQueryRequired(String backupCollectionQueryRequired) {
		PCHelperConstant.backupCollectionQueryRequired = backupCollectionQueryRequired;
	}

	public static void setBrevityLogging(boolean brevityLogging) {
		PCHelperConstant.brevityLogging = brevityLogging;
	}

	public static void setChunkCollectionQueryRequired(String chunkCollectionQueryRequired) {
		PCHelperConstant.chunkCollectionQueryRequired = chunkCollectionQueryRequired;
	}

	public static void setChunkTotalBuckets(String chunkTotalBuckets) {
		PCHelperConstant.chunkTotalBuckets = chunkTotalBuckets;
	}

	/**
	 * Returns null until setComponentName has run.
	 */
	public static String getComponentName() {
		return componentName;
	}

	public static void setComponentName(String componentName) {
		PCHelperConstant.componentName = componentName;
	}

	public static void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		PCHelperConstant.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	/**
	 * Returns the parsed value; it is 0 if no setter call has succeeded.
	 */
	public static int getJobThreadLimit() {
		return jobThreadLimit;
	}

	/**
	 * Trims before parsing, so " 4 " becomes 4. Null throws NullPointerException, and text such as
	 * "4x" throws NumberFormatException; the earlier value stays in both cases.
	 */
	public static void setJobThreadLimit(String jobThreadLimit) {
		PCHelperConstant.jobThreadLimit = Integer.parseInt(jobThreadLimit.trim());
	}

	public static void setJobsStopEnabled(String jobsStopEnabled) {
		PCHelperConstant.jobsStopEnabled = jobsStopEnabled;
	}

	/**
	 * Returns null until setMSClientId has run; the same holds for the secret and tenant id
	 * getters.
	 */
	public static String getMSClientId() {
		return msClientId;
	}

	public static void setMSClientId(String msClientId) {
		PCHelperConstant.msClientId = msClientId;
	}

	public static String getMSClientSecret() {
		return msClientSecret;
	}

	public static void setMSClientSecret(String msClientSecret) {
		PCHelperConstant.msClientSecret = msClientSecret;
	}

	public static void setMSSharePointUrl(String msSharePointUrl) {
		PCHelperConstant.msSharePointUrl = msSharePointUrl;
	}

	/**
	 * The tenant id, client id and client secret are read and written separately, so a reader can
	 * see a mix of old and new values while they are being replaced.
	 */
	public static String getMSTenantId() {
		return msTenantId;
	}

	public static void setMSTenantId(String msTenantId) {
		PCHelperConstant.msTenantId = msTenantId;
	}

	public static void setMaxRetryForChunkUpdate(String maxRetryForChunkUpdate) {
		PCHelperConstant.maxRetryForChunkUpdate = maxRetryForChunkUpdate;
	}

	public static void setMoveFilesFromBkpToLocalInterval(String moveFilesFromBkpToLocalInterval) {
		PCHelperConstant.moveFilesFromBkpToLocalInterval = moveFilesFromBkpToLocalInterval;
	}

	public static void setMuxedEnabled(boolean muxedEnabled) {
		PCHelperConstant.muxedEnabled = muxedEnabled;
	}

	public static void setODBCallFrequency(String odbCallFrequency) {
		PCHelperConstant.odbCallFrequency = odbCallFrequency;
	}

	public static void setODBDecorationValue(String odbDecorationValue) {
		PCHelperConstant.odbDecorationValue = odbDecorationValue;
	}

	public static void setODBDownloadPriorityTimeStamp(String odbDownloadPriorityTimeStamp) {
		PCHelperConstant.odbDownloadPriorityTimeStamp = odbDownloadPriorityTimeStamp;
	}

	public static void setPGOverLoadInactivityPeriod(String pgOverLoadInactivityPeriod) {
		PCHelperConstant.pgOverLoadInactivityPeriod = pgOverLoadInactivityPeriod;
	}

	public static void setPGOverloadLimit(String pgOverloadLimit) {
		PCHelperConstant.pgOverloadLimit = pgOverloadLimit;
	}

	public static void setPropertyFileValueDeleteBkptblWhenChunksNotFound(String propertyFileValueDeleteBkptblWhenChunksNotFound) {
		PCHelperConstant.propertyFileValueDeleteBkptblWhenChunksNotFound = propertyFileValueDeleteBkptblWhenChunksNotFound;
	}

	public static void setPropertyFileValueEncryptionEnabled(String propertyFileValueEncryptionEnabled) {
		PCHelperConstant.propertyFileValueEncryptionEnabled = propertyFileValueEncryptionEnabled;
	}

	public static void setPropertyFileValueGatewayname(String propertyFileValueGatewayname) {
		PCHelperConstant.propertyFileValueGatewayname = propertyFileValueGatewayname;
	}

	public static void setPropertyFileValueLocalStorageEnabled(String propertyFileValueLocalStorageEnabled) {
		PCHelperConstant.propertyFileValueLocalStorageEnabled = propertyFileValueLocalStorageEnabled;
	}

	/**
	 * Returns the mount point text as stored, with no trailing separator added or removed.
	 */
	public static String getPropertyFileValueParacloudMountPoint() {
		return propertyFileValueParacloudMountPoint;
	}

	public static void setPropertyFileValueParacloudMountPoint(String propertyFileValueParacloudMountPoint) {
		PCHelperConstant.propertyFileValueParacloudMountPoint = propertyFileValueParacloudMountPoint;
	}

	public static void setPropertyFileValueParacloudUrl(String propertyFileValueParacloudUrl) {
		PCHelperConstant.propertyFileValueParacloudUrl = propertyFileValueParacloudUrl;
	}

	public static void setPropertyFileValueSslAuthEnabled(String propertyFileValueSslAuthEnabled) {
		PCHelperConstant.propertyFileValueSslAuthEnabled = propertyFileValueSslAuthEnabled;
	}

	public static void setPropertyFileValueSyncFtpEnabled(String propertyFileValueSyncFtpEnabled) {
		PCHelperConstant.propertyFileValueSyncFtpEnabled = propertyFileValueSyncFtpEnabled;
	}

	public static void setPropertyFileValueSyncUploadPath(String propertyFileValueSyncUploadPath) {
		PCHelperConstant.propertyFileValueSyncUploadPath = propertyFileValueSyncUploadPath;
	}

	public static void setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(String propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv) {
		PCHelperConstant.propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv = propertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv;
	}

	public static String getProxyHost() {
		return proxyHost;
	}

	public static void setProxyHost(String proxyHost) {
		PCHelperConstant.proxyHost = proxyHost;
	}

	public static String getProxyPassword() {
		return proxyPassword;
	}

	public static void setProxyPassword(String proxyPassword) {
		PCHelperConstant.proxyPassword = proxyPassword;
	}

	/**
	 * Returns 0 until setProxyPort has parsed a value.
	 */
	public static int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Same parsing as setJobThreadLimit: " 8080 " becomes 8080. A failed parse throws and keeps
	 * the previous port.
	 */
	public static void setProxyPort(String proxyPort) {
		PCHelperConstant.proxyPort = Integer.parseInt(proxyPort.trim());
	}

	/**
	 * Returns null until set; the proxy host, port, user and password are separate fields with no
	 * shared update.
	 */
	public static String getProxyUserName() {
		return proxyUserName;
	}

	public static void setProxyUserName(String proxyUserName) {
		PCHelperConstant.proxyUserName = proxyUserName;
	}

	public static void setQueryLimit(String queryLimit) {
		PCHelperConstant.queryLimit = queryLimit;
	}

	public static void setRestoreQueryLimit(String restoreQueryLimit) {
		PCHelperConstant.restoreQueryLimit = restoreQueryLimit;
	}

	public static void setRetryOdbFolderValue(String retryOdbFolderValue) {
		PCHelperConstant.retryOdbFolderValue = retryOdbFolderValue;
	}

	public static void setSyncFtpHostProperty(String syncFtpHostProperty) {
		PCHelperConstant.syncFtpHostProperty = syncFtpHostProperty;
	}

	public static void setSyncFtpPwdProperty(String syncFtpPwdProperty) {
		PCHelperConstant.syncFtpPwdProperty = syncFtpPwdProperty;
	}

	public static void setSyncFtpUserProperty(String syncFtpUserProperty) {
		PCHelperConstant.syncFtpUserProperty = syncFtpUserProperty;
	}

	/**
	 * Returns 0 until setThreadLimit has parsed a value.
	 */
	public static int getThreadLimit() {
		return threadLimit;
	}

	/**
	 * Trims and parses, so "\t16" becomes 16. Null or non-numeric text throws, and threadLimit
	 * keeps its old value.
	 */
	public static void setThreadLimit(String threadLimit) {
		PCHelperConstant.threadLimit = Integer.parseInt(threadLimit.trim());
	}

}
