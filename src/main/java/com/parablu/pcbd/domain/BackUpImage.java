/*
 * Record for one backed-up item, holding fields for files, folders, mails, tasks and contacts in a
 * single shape; fields that do not apply to an item stay null, false or 0. Records are stored in
 * whatever collection a caller names and are read and changed by MSUtilDaoImpl. One item can have
 * several records: markNotPresent sets present to false on the live ones and inserts the deleted
 * revision beside them, and the item-id lookups return only records with present set to true.
 */
package com.parablu.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;

public class BackUpImage {

	/**
	 * Left null on a new image, it receives a generated id when inserted.
	 */
	private ObjectId id;
	/**
	 * Most queries also match this field, keeping one device's images apart from another's in a
	 * shared collection.
	 */
	private String deviceUUID;
	private String userName;
	/**
	 * Parent path of the item; together with fileName it identifies a folder or a mail, and the
	 * path deletes match it and everything under it.
	 */
	private String devicePath;
	private String fileName;
	/**
	 * Key for the item-id lookups, for retiring a deleted file and for removing every record of an
	 * item.
	 */
	private String odItemId;
	/**
	 * The folder lookups require this to be true.
	 */
	private boolean folder;
	/**
	 * True on the live revision; markNotPresent sets it to false on older ones, and the item-id
	 * lookups skip records where it is false.
	 */
	private boolean present;
	/**
	 * deleteMailsForPath removes only records with this set, leaving other kinds under the same
	 * path.
	 */
	private boolean mail;
	private boolean baseBackup;
	private String status;
	/**
	 * A primitive, so an unset size reads as 0 rather than null.
	 */
	private long size;
	private String md5Checksum;
	private String fSPath;
	/**
	 * Its accessors are getfSPath and setfSPath, with a lowercase f after get and set.
	 */
	private long lastServerModifiedTime;
	/**
	 * Server and client modification times are kept as separate longs, both 0 until set.
	 */
	private long lastClientModifiedTime;
	private String gatewayName;
	private String subject;
	private String from;
	private String bodyContent;
	/**
	 * Each recipient field is one string, not a list.
	 */
	private String bccRecipients;
	private String ccRecipients;
	private String toRecipients;
	private boolean hasAttachments;
	private String ewsId;
	/**
	 * Task dates and the reminder time are held as strings, so this class does no date parsing or
	 * ordering.
	 */
	private String taskSubject;
	private String taskStartDate;
	private String taskReminderTime;
	private String taskDueDate;
	/**
	 * Contact phone and address parts are each a separate string.
	 */
	private String contactMobile;
	private String contactAddrStreet;
	private String contactAddrCity;
	private String contactAddrState;
	private String contactAddrCountry;
	private String contactAddrPostalCode;
	/**
	 * Null until set; the setter keeps the list object it is given rather than a copy.
	 */
	private List<String> chunkFiles;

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

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOdItemId() {
		return odItemId;
	}

	public void setOdItemId(String odItemId) {
		this.odItemId = odItemId;
	}

	public boolean isFolder() {
		return folder;
	}

	public void setFolder(boolean folder) {
		this.folder = folder;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public boolean isMail() {
		return mail;
	}

	public void setMail(boolean mail) {
		this.mail = mail;
	}

	public boolean isBaseBackup() {
		return baseBackup;
	}

	public void setBaseBackup(boolean baseBackup) {
		this.baseBackup = baseBackup;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public long getLastClientModifiedTime() {
		return lastClientModifiedTime;
	}

	public void setLastClientModifiedTime(long lastClientModifiedTime) {
		this.lastClientModifiedTime = lastClientModifiedTime;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBodyContent() {
		return bodyContent;
	}

	public void setBodyContent(String bodyContent) {
		this.bodyContent = bodyContent;
	}

	public String getBccRecipients() {
		return bccRecipients;
	}

	public void setBccRecipients(String bccRecipients) {
		this.bccRecipients = bccRecipients;
	}

	public String getCcRecipients() {
		return ccRecipients;
	}

	public void setCcRecipients(String ccRecipients) {
		this.ccRecipients = ccRecipients;
	}

	public String getToRecipients() {
		return toRecipients;
	}

	public void setToRecipients(String toRecipients) {
		this.toRecipients = toRecipients;
	}

	public boolean isHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public String getEwsId() {
		return ewsId;
	}

	public void setEwsId(String ewsId) {
		this.ewsId = ewsId;
	}

	public String getTaskSubject() {
		return taskSubject;
	}

	public void setTaskSubject(String taskSubject) {
		this.taskSubject = taskSubject;
	}

	public String getTaskStartDate() {
		return taskStartDate;
	}

	public void setTaskStartDate(String taskStartDate) {
		this.taskStartDate = taskStartDate;
	}

	public String getTaskReminderTime() {
		return taskReminderTime;
	}

	public void setTaskReminderTime(String taskReminderTime) {
		this.taskReminderTime = taskReminderTime;
	}

	public String getTaskDueDate() {
		return taskDueDate;
	}

	public void setTaskDueDate(String taskDueDate) {
		this.taskDueDate = taskDueDate;
	}

	public String getContactMobile() {
		return contactMobile;
	}

	public void setContactMobile(String contactMobile) {
		this.contactMobile = contactMobile;
	}

	public String getContactAddrStreet() {
		return contactAddrStreet;
	}

	public void setContactAddrStreet(String contactAddrStreet) {
		this.contactAddrStreet = contactAddrStreet;
	}

	public String getContactAddrCity() {
		return contactAddrCity;
	}

	public void setContactAddrCity(String contactAddrCity) {
		this.contactAddrCity = contactAddrCity;
	}

	public String getContactAddrState() {
		return contactAddrState;
	}

	public void setContactAddrState(String contactAddrState) {
		this.contactAddrState = contactAddrState;
	}

	public String getContactAddrCountry() {
		return contactAddrCountry;
	}

	public void setContactAddrCountry(String contactAddrCountry) {
		this.contactAddrCountry = contactAddrCountry;
	}

	public String getContactAddrPostalCode() {
		return contactAddrPostalCode;
	}

	public void setContactAddrPostalCode(String contactAddrPostalCode) {
		this.contactAddrPostalCode = contactAddrPostalCode;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

}
