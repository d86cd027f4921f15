/*
 * Records a folder path of a given type for a user and a device, keyed by a MongoDB ObjectId. All
 * five fields have setters. folderType alone has no getter, so it can be written but not read
 * through this class.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class UserDefinedFolders {

	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private String folderType;
	private String folderPath;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setFolderType(String folderType) {
		this.folderType = folderType;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

}
