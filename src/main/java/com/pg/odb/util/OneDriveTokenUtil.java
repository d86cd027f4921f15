/*
 * Provides one shared instance that holds a PciAuthorizationTokensDao and fetches OneDrive backup
 * access tokens from it by cloud id, along with an update-called flag read and written through its
 * accessors.
 */
package com.pg.odb.util;

import com.parablu.pcbd.dao.PciAuthorizationTokensDao;
import com.pg.element.PciAuthorizationTokenElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OneDriveTokenUtil {

	private static final int MAX_FILE_COUNT = 4000;
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to obtain it.
	 */
	private static OneDriveTokenUtil singleton = new OneDriveTokenUtil();
	private static Logger logger = LogManager
			.getLogger(OneDriveTokenUtil.class);
	/**
	 * Plain field with no synchronization; in this class its value is changed only through
	 * setUpdateCalled.
	 */
	private boolean isUpdateCalled = false;
	
	private PciAuthorizationTokensDao pciAuthorizationTokensDao;
	
	public boolean isUpdateCalled() {
		return isUpdateCalled;
	}

	public void setUpdateCalled(boolean isUpdateCalled) {
		this.isUpdateCalled = isUpdateCalled;
	}

	private OneDriveTokenUtil(){
		
	}
	public void setPciAuthorizationTokensDao(PciAuthorizationTokensDao pciAuthorizationTokensDao){
		this.pciAuthorizationTokensDao=pciAuthorizationTokensDao;
	}

	public static OneDriveTokenUtil getInstance() {
		return singleton;
	}
	
	synchronized private void updateOdbCount(boolean isSync, String userName,
			int count, String emailId,
			PciAuthorizationTokenElement pciTokenElement, String deviceUUID,
			String actualUserName) {

	
	}
	
	/**
	 * Delegates straight to the DAO, so setPciAuthorizationTokensDao must have been called on the
	 * singleton first.
	 */
	public String getAccessTokenForODBBackup(int cloudId){
		return pciAuthorizationTokensDao.getAccessTokenForODBBackup(cloudId);
	
	}
}
