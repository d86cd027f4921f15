/*
 * Records an action under an ObjectId: what was done, by whom, its status, the user name and
 * device UUID it targeted, an odStatus string and two long timestamps. Five fields are write-only
 * here: actionBy, actionStatus, both targets and timestamp have setters but no getters. Of the two
 * timestamps, only lastModifiedTimestamp can be read back.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class EventHub {

	private ObjectId id;
	private String action;
	private String actionBy;
	private String actionStatus;
	private String actionToUserName;
	private String actionToDeviceUUID;
	private String odStatus;
	private long timestamp;
	private long lastModifiedTimestamp;

	/**
	 * odStatus is a plain String, so nothing in this class ties its value to these two constants.
	 */
	public enum ODSTATUS {
		STARTED, COMPLETED
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

}
