/*
 * Answers device queries against MongoDB through one MongoTemplate that must be set before any
 * call. Device records are found by user name plus a deviceType string, folder rules by device
 * UUID, user name and a folderType string, and overview and restore records by device UUID alone.
 * The cloudId parameter takes no part in any query here.
 */
package com.parablu.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.UserDefinedFolders;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Update;

/**
 * A user has a OneDrive device (deviceType ONEDRIVE) and a mail device (deviceType OUTLOOK).
 */
public class DeviceDaoImpl implements DeviceDao {

	/**
	 * Stored deviceType values are matched exactly, so a record with any other spelling or case is
	 * not found.
	 */
	private static final String ONEDRIVE = "ONEDRIVE";
	private static final String OUTLOOK = "OUTLOOK";

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public Device getODDeviceForUserName(int cloudId, String userName) {
		return getDevice(userName, ONEDRIVE);
	}

	@Override
	public Device getOutlookDeviceForUserName(int cloudId, String userName) {
		return getDevice(userName, OUTLOOK);
	}

	@Override
	public Device getMailDeviceForUserName(int cloudId, String userName) {
		// Runs the same OUTLOOK lookup as getOutlookDeviceForUserName, so both methods return the
		// same record.
		return getDevice(userName, OUTLOOK);
	}

	/**
	 * findOne gives the first match or null, and with no sort, which record comes first among
	 * several of one type is up to MongoDB's natural order.
	 */
	private Device getDevice(String userName, String deviceType) {
		return mongoTemplate.findOne(query(where("userName").is(userName).and("deviceType").is(deviceType)), Device.class);
	}

	@Override
	public void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken) {
		// Only the first device with this UUID is changed, and both token fields are written in
		// one single-document update.
		mongoTemplate.updateFirst(query(where("deviceUUID").is(deviceUUID)),
				Update.update("deltaToken", deltaToken).set("prevDeltaToken", prevDeltaToken), Device.class);
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName) {
		return getUserDefinedFolders(deviceUUID, userName, "INCLUSION");
	}

	@Override
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName) {
		return getUserDefinedFolders(deviceUUID, userName, "EXCLUSION");
	}

	private List<UserDefinedFolders> getUserDefinedFolders(String deviceUUID, String userName, String folderType) {
		return mongoTemplate.find(query(where("deviceUUID").is(deviceUUID).and("userName").is(userName)
				.and("folderType").is(folderType)), UserDefinedFolders.class);
	}

	@Override
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), DeviceBackupOverView.class);
	}

	@Override
	public RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID) {
		return mongoTemplate.findOne(query(where("deviceUUID").is(deviceUUID)), RestoreEvents.class);
	}
}
