/*
 * Holds a device UUID with its first backup end time, last backup status and reason, all as
 * strings; only the UUID has a setter.
 */
package com.parablu.pcbd.domain;

public class DeviceBackupOverView {

	private String deviceUUID;
	private String firstBkpEndTime;
	private String lastBkpStatus;
	private String reason;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public String getReason() {
		return reason;
	}

}
