/*
 * Loads component settings at startup and copies them into the static setters of PCHelperConstant,
 * which is the shared state that other code reads afterwards. It reads componentName from
 * privacygateway.properties on the classpath and looks up that component's property map through
 * ComponentSettingService. It then fetches the cloud property element and the MS app settings
 * through the same service. The service must be injected through setComponentSettingService before
 * initiateComponentProperty is called. Any exception stops the copying at that point, and values
 * already written to PCHelperConstant stay in place.
 */
package com.pg.listener;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;
import com.parablu.pcbd.domain.MSAppSetting;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.ComponentSettingService;

import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class InitiateSettings {
	
	private static Logger logger = LogManager.getLogger(InitiateSettings.class);

	/**
	 * @return the componentSettingService
	 */
	public ComponentSettingService getComponentSettingService() {
		return componentSettingService;
	}

	/**
	 * @param componentSettingService the componentSettingService to set
	 */
	public void setComponentSettingService(ComponentSettingService componentSettingService) {
		this.componentSettingService = componentSettingService;
	}

	/**
	 * Injected through the setter above; if it is still null, the call to getComponents throws a
	 * NullPointerException, which the catch block logs before anything is copied.
	 */
	private ComponentSettingService componentSettingService;

	/**
	 * initiateComponentProperty loads the component properties
	 */
	public void initiateComponentProperty() {	
		// Public entry point, so callers do not depend on how or where the settings are loaded.
		initiatePropertiesFromDB();		
	}


	/**
	 * initiates the component properties from db
	 * 
	 * */
	private void initiatePropertiesFromDB() {
		logger.debug("Inside InitiateSettings");
		
		Properties props = null;
		
		try {
			// The properties file is read again on each call; if it is missing, loadProperties
			// throws an IOException, which the catch block logs.
			Resource resource = new ClassPathResource("privacygateway.properties");
			props = PropertiesLoaderUtils.loadProperties(resource);
			
			// If componentName is absent, getProperty passes null on to the lookup; if the lookup
			// returns null, the logging line below throws and the catch block ends the load.
			Components components = componentSettingService.getComponents(props.getProperty("componentName"), 1);
			logger.debug("getting components properties from db of"+components.getComponentName());
			
			// Every block below checks containsKey first, so a key missing from this map leaves
			// the matching PCHelperConstant value as it was; a null map throws at the first check,
			// after the cloud and MS values have already been applied.
			Map<String, String> componentProperties = components.getComponentsProperties();
		
			CloudPropertyElement cloudPropertyElement = componentSettingService.getCloudPropertyElement(1);
			
			// A null result means no stored element exists, so a default one is built in memory
			// and used only for the copying below; this method does not save it through the
			// service.
			if(cloudPropertyElement == null){				
				logger.debug("cloud property element is null at the first time so setting default values");
				cloudPropertyElement = new CloudPropertyElement();
				setDefaultValuesToCloudPropertyElement(cloudPropertyElement);				
				logger.debug("Cloud property element vlaue adfsurl>>"+cloudPropertyElement.getAdfsUrl());				
			}
			
			MSAppSetting msAppSetting = componentSettingService.getMSAppSettingsDetails(1);
			// Without an MS app settings record, the Microsoft client id, secret, tenant and URL
			// in PCHelperConstant are left untouched.
			if(msAppSetting!=null){
				PCHelperConstant.setMSClientId(msAppSetting.getClientId());
				PCHelperConstant.setMSClientSecret(msAppSetting.getClientSecretKey());
				PCHelperConstant.setMSTenantId(msAppSetting.getTenantId());
				PCHelperConstant.setMSSharePointUrl(msAppSetting.getClientTokenURL());
			}
		
			//set cloudPropertyElement data to constant
			PCHelperConstant.setBrevityLogging(cloudPropertyElement.isBrevityLogging());
			// These cloud values are applied unconditionally, coming either from the stored
			// element or from the defaults set above.
			PCHelperConstant.setGlobalCheckForLocalStorage(cloudPropertyElement.isGlobalCheckForLocalStorage());
		
			PCHelperConstant.setPropertyFileValueParacloudMountPoint(cloudPropertyElement
					.getMntParacloudPath());
			// The boolean is stored as text, for example false becomes "false".
			PCHelperConstant.setPropertyFileValueSslAuthEnabled(String.valueOf(cloudPropertyElement.getSslAuthEnabled()));

			logger.debug("Paracloud path----"+PCHelperConstant.getPropertyFileValueParacloudMountPoint());

			// The muxed flag is not among the defaults set below, so on first run it takes
			// whatever value a new CloudPropertyElement holds.
			PCHelperConstant.setMuxedEnabled(cloudPropertyElement.isMuxedEnabled());
			
			// Map keys are case-sensitive and must match exactly. Values are handed over as raw
			// strings, and any parsing is left to the PCHelperConstant setters.
			if(componentProperties.containsKey("encryptionEnabled")){
				PCHelperConstant.setPropertyFileValueEncryptionEnabled(componentProperties.get("encryptionEnabled"));
			}

			if(componentProperties.containsKey("ftpHost")){
				PCHelperConstant.setSyncFtpHostProperty(componentProperties.get("ftpHost"));
			}

			if(componentProperties.containsKey("syncUploadPath")){
				PCHelperConstant.setPropertyFileValueSyncUploadPath(componentProperties.get("syncUploadPath"));
			}

			if(componentProperties.containsKey("syncFtpEnabled")){
				PCHelperConstant.setPropertyFileValueSyncFtpEnabled(componentProperties.get("syncFtpEnabled"));
			}

			if(componentProperties.containsKey("localStorageEnabled")){
				PCHelperConstant.setPropertyFileValueLocalStorageEnabled(componentProperties.get("localStorageEnabled"));
			}

			if(componentProperties.containsKey("ftpUser")){
				PCHelperConstant.setSyncFtpUserProperty(componentProperties.get("ftpUser"));
			}		

			if(componentProperties.containsKey("ftpPwd")){
				PCHelperConstant.setSyncFtpPwdProperty(componentProperties.get("ftpPwd"));
			}

			if(componentProperties.containsKey("odbFrequencyCallValue")){
				PCHelperConstant.setODBCallFrequency(componentProperties.get("odbFrequencyCallValue"));
			}

			if(componentProperties.containsKey("queryLimit")){
				PCHelperConstant.setQueryLimit(componentProperties.get("queryLimit"));
			}						

			if(componentProperties.containsKey("proxyPassword")){
				PCHelperConstant.setProxyPassword(componentProperties.get("proxyPassword"));
			}

			if(componentProperties.containsKey("paracloudUrl")){
				PCHelperConstant.setPropertyFileValueParacloudUrl(componentProperties.get("paracloudUrl"));
			}

			if(componentProperties.containsKey("gatewayName")){
				PCHelperConstant.setPropertyFileValueGatewayname(componentProperties.get("gatewayName"));
			}		    

			if(componentProperties.containsKey("odbUserAgentVal")){
				PCHelperConstant.setODBDecorationValue(componentProperties.get("odbUserAgentVal"));
			}

			if(componentProperties.containsKey("odbRetryFolderVal")){
				PCHelperConstant.setRetryOdbFolderValue(componentProperties.get("odbRetryFolderVal"));
			}

			if(componentProperties.containsKey("bkpColQueryRequired")){
				PCHelperConstant.setBackupCollectionQueryRequired(componentProperties.get("bkpColQueryRequired"));
			}

			if(componentProperties.containsKey("chunkColQueryRequired")){
				PCHelperConstant.setChunkCollectionQueryRequired(componentProperties.get("chunkColQueryRequired"));
			}

			if(componentProperties.containsKey("chunkTotalBuckets")){
				PCHelperConstant.setChunkTotalBuckets(componentProperties.get("chunkTotalBuckets"));
			}

			if(componentProperties.containsKey("updateGatewayWhenChunkNotFound")){
				PCHelperConstant.setPropertyFileValueUpdatepgnameWhenChunkNotFoundMultipgenv(componentProperties.get("updateGatewayWhenChunkNotFound"));
			}

			if(componentProperties.containsKey("deleteBkpTblWhenChnkNotFound")){ 	
				PCHelperConstant.setPropertyFileValueDeleteBkptblWhenChunksNotFound(componentProperties.get("deleteBkpTblWhenChnkNotFound"));
			}

			// Sets the job thread limit, which the debug line at the end of the try block reports
			// back.
			if(componentProperties.containsKey("noOfJobThreads")){
				PCHelperConstant.setJobThreadLimit(componentProperties.get("noOfJobThreads"));
			}		

			if(componentProperties.containsKey("chunkUpdateMaxRetry")){
				PCHelperConstant.setMaxRetryForChunkUpdate(componentProperties.get("chunkUpdateMaxRetry"));
			}		    

			if(componentProperties.containsKey("proxyHost")){
				PCHelperConstant.setProxyHost(componentProperties.get("proxyHost"));
			}				

			if(componentProperties.containsKey("proxyPort")){
				PCHelperConstant.setProxyPort(componentProperties.get("proxyPort"));
			}		    

			if(componentProperties.containsKey("proxyUserName")){
				PCHelperConstant.setProxyUserName(componentProperties.get("proxyUserName"));
			}			

			// The overload limit and the inactivity period below are copied independently, so a
			// record can supply one without the other.
			if(componentProperties.containsKey("pgOverloadLimit")){
				 PCHelperConstant.setPGOverloadLimit(componentProperties.get("pgOverloadLimit"));
			}
			
			if(componentProperties.containsKey("pgOverLoadInactivityPeriod")){
				PCHelperConstant.setPGOverLoadInactivityPeriod( componentProperties.get("pgOverLoadInactivityPeriod"));
			}
			
			if(componentProperties.containsKey("resoreQueryLimit")){
				PCHelperConstant.setRestoreQueryLimit( componentProperties.get("resoreQueryLimit"));
			}
			
			if(componentProperties.containsKey("stopJobsEnabled")){
				PCHelperConstant.setJobsStopEnabled(componentProperties.get("stopJobsEnabled"));
			}			
			
			if(componentProperties.containsKey("noOfThreads")){
				PCHelperConstant.setThreadLimit(componentProperties.get("noOfThreads"));
			}	
			
			// The raw value is logged before it is stored, so the log shows the input even if the
			// setter rejects it.
			if(componentProperties.containsKey("ODBDownloadPriorityTimeStamp")){
				logger.debug(".... ODBDownloadPriorityTimeStamp... "+componentProperties.get("ODBDownloadPriorityTimeStamp"));
				PCHelperConstant.setODBDownloadPriorityTimeStamp(componentProperties.get("ODBDownloadPriorityTimeStamp"));
			}			
			if(componentProperties.containsKey("moveFileFromBkpToLocalInterval")){
				logger.debug(".... MOVE_FILES_FROM_BKP_TO_LOCAL_INTERVAL... "+componentProperties.get("moveFileFromBkpToLocalInterval"));
				PCHelperConstant.setMoveFilesFromBkpToLocalInterval(componentProperties.get("moveFileFromBkpToLocalInterval"));
			}			
			// Runs only when every step above succeeded, so its absence from the log marks an
			// aborted load.
			logger.debug("Job Thread Limit"+PCHelperConstant.getJobThreadLimit());
		}catch(Exception e){
			// The exception is logged, not rethrown, so startup continues with whatever settings
			// were applied before the failure.
			logger.error("  ********************EXCEPTION while trying to load "+e);
		}
	}	
	
	/**
	 * Fills a fresh element with the first-run values: mount path "/mnt/", SSL authentication off,
	 * brevity logging on, and the global local-storage check off.
	 */
	private void setDefaultValuesToCloudPropertyElement(CloudPropertyElement cloudPropertyElement) {
		
		cloudPropertyElement.setMntParacloudPath("/mnt/");
		cloudPropertyElement.setSslAuthEnabled(false);
		cloudPropertyElement.setBrevityLogging(true);
		cloudPropertyElement.setGlobalCheckForLocalStorage(false);
		
	}
}
