/*
 * Describes a device by its UUID, with a user name, type, destination collection, delta token and
 * blocked and deleted flags. Setters exist only for the UUID, user name, type and destination
 * collection. The delta token and both flags can be read but not set here, and the type can be set
 * but not read.
 */
package com.parablu.pcbd.domain;

public class Device {

	private String deviceUUID;
	private String userName;
	private String deviceType;
	private String destCollection;
	private String deltaToken;
	private boolean blocked;
	private boolean deleted;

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

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isDeleted() {
		return deleted;
	}

}
