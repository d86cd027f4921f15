/*
 * Holds a user's name, email id and policy name, along with four flags: active, OneDrive backup
 * enabled, backup target assigned and failed mailbox. Every field has a getter and a setter except
 * failedMailBox, which can only be read.
 */
package com.parablu.pcbd.domain;

public class User {

	private String userName;
	private String emailId;
	/**
	 * A plain string; nothing in this class ties it to an OfficeBackupPolicy object or checks that
	 * such a policy exists.
	 */
	private String odbPolicyName;
	private boolean active;
	private boolean onedriveBkpEnabled;
	private boolean backupTargetAssigned;
	private boolean failedMailBox;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getOdbPolicyName() {
		return odbPolicyName;
	}

	public void setOdbPolicyName(String odbPolicyName) {
		this.odbPolicyName = odbPolicyName;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public void setBackupTargetAssigned(boolean backupTargetAssigned) {
		this.backupTargetAssigned = backupTargetAssigned;
	}

	public boolean isFailedMailBox() {
		return failedMailBox;
	}

}
