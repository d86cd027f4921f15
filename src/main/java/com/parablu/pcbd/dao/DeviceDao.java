/*
 * Contract for per-device data: finding a user's device record by kind, reading its include and
 * exclude folder lists, backup overview and restore events, and storing its current and previous
 * delta tokens. Every method takes a cloud id alongside its other keys.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.DeviceBackupOverView;
import com.parablu.pcbd.domain.RestoreEvents;
import com.parablu.pcbd.domain.UserDefinedFolders;

import java.util.List;

public interface DeviceDao {

	Device getODDeviceForUserName(int cloudId, String userName);

	Device getOutlookDeviceForUserName(int cloudId, String userName);

	Device getMailDeviceForUserName(int cloudId, String userName);

	void updateDeviceDeltaToken(int cloudId, String deviceUUID, String deltaToken, String prevDeltaToken);

	List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int cloudId, String deviceUUID, String userName);

	List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int cloudId, String deviceUUID, String userName);

	DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int cloudId, String deviceUUID);

	RestoreEvents getRestoreEventsByUUID(int cloudId, String deviceUUID);
}
