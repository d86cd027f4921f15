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

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public void setLastBkpStatus(String lastBkpStatus) {
		this.lastBkpStatus = lastBkpStatus;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

}
