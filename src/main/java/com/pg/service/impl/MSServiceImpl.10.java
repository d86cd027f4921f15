package com.pg.service.impl;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.parablu.pcbd.dao.MSUtilDao;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.UsersWOBackup;
import com.pg.service.MSService;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class MSServiceImpl extends BaseUploadService implements MSService {
	private static Logger logger = LogManager.getLogger(MSServiceImpl.class);

	private MSUtilDao msUtilDao;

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
