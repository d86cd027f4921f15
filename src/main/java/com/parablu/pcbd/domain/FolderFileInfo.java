/*
 * Links an item id and an item path to a device UUID, with a getter and a setter for each of the
 * three strings.
 */
package com.parablu.pcbd.domain;

public class FolderFileInfo {

	private String deviceUUID;
	private String itemId;
	private String itemPath;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemPath() {
		return itemPath;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}

}
