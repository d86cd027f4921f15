package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class CrawlDeltaFileInfo {

	private ObjectId id;
	private String deviceUUID;
	private String userName;
	private String userMailId;
	private String graphUserId;
	private String itemId;
	private String itemName;
	private String itemPath;
	private String parentItemId;
	private String backupBatchId;
	private String operation;
	private Long size;
	private long o365LastModifiedTime;
	private boolean folder;
	private boolean filePresent;
	private boolean fullBackup;
	private boolean mail;
	private boolean inPlaceArchive;
	private boolean contact;
	private boolean tasks;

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

	public String getUserMailId() {
		return userMailId;
	}

	public void setUserMailId(String userMailId) {
		this.userMailId = userMailId;
	}

	public String getGraphUserId() {
		return graphUserId;
	}

	public void setGraphUserId(String graphUserId) {
		this.graphUserId = graphUserId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemPath() {
		return itemPath;
	}

	public void setItemPath(String itemPath) {
		this.itemPath = itemPath;
	}

	public String getParentItemId() {
		return parentItemId;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public String getBackupBatchId() {
		return backupBatchId;
	}

	public void setBackupBatchId(String backupBatchId) {
		this.backupBatchId = backupBatchId;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isFilePresent() {
		return filePresent;
	}

	public void setFilePresent(boolean filePresent) {
		this.filePresent = filePresent;
	}

	public boolean isFullBackup() {
		return fullBackup;
	}

	public void setFullBackup(boolean fullBackup) {
		this.fullBackup = fullBackup;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public boolean isInPlaceArchive() {
		return inPlaceArchive;
	}

	public void setInPlaceArchive(boolean inPlaceArchive) {
		this.inPlaceArchive = inPlaceArchive;
	}

	public boolean isContact() {
		return contact;
	}

	public void setContact(boolean contact) {
		this.contact = contact;
	}

	public boolean isTasks() {
		return tasks;
	}

	public void setTasks(boolean tasks) {
		this.tasks = tasks;
	}

}
