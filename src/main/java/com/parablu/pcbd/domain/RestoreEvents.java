/*
 * Pairs a device UUID, which has a setter, with a suspendBackup flag that can only be read here.
 */
package com.parablu.pcbd.domain;

public class RestoreEvents {

	private String deviceUUID;
	private boolean suspendBackup;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public boolean isSuspendBackup() {
		return suspendBackup;
	}

}
