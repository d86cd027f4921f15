/*
 * Bundles the settings of a named backup policy into two groups. The od-prefixed group covers
 * schedules, backup and excluded folders, inclusion filters, a filter type and a maximum file
 * size. The mail group covers backup and excluded folders, a map of Outlook filters, and flags for
 * mail links, in-place archive, contacts and tasks. Product types, a last-modified timestamp, a
 * link flag and a threshold limit sit beside these. productTypes has only a setter. odSchedules,
 * createLinkEnabled, threshholdLimit, mailExcludedFolders, createMailLinkEnabled, contactsEnabled
 * and tasksEnabled have only getters.
 */
package com.parablu.pcbd.domain;

import java.util.List;
import java.util.Map;

public class OfficeBackupPolicy {

	private String policyName;
	private List<String> productTypes;
	private long lastModifiedTimestamp;
	private String odMsAppBluKrypt;
	private List<Schedule> odSchedules;
	/**
	 * Each element is a BackupFolders, a folder path paired with an ObjectId. mailBackupFolders
	 * below uses the same element type.
	 */
	private List<BackupFolders> odBackupFolders;
	private List<ExcludedFolders> odExcludedFolders;
	private List<InclusionFilter> odInclusionFilter;
	private String odFilterType;
	/**
	 * Kept as a String, unlike threshholdLimit, which is a long. This class applies no parsing,
	 * unit or range check to either.
	 */
	private String odMaxFileSize;
	private boolean createLinkEnabled;
	private long threshholdLimit;
	private List<BackupFolders> mailBackupFolders;
	private List<ExcludedFolders> mailExcludedFolders;
	/**
	 * Keys and values are free strings, and this class puts no rule on which keys may appear or
	 * whether the map may be null.
	 */
	private Map<String, String> outlookFilters;
	private boolean createMailLinkEnabled;
	private boolean inPlaceMailArchiveEnabled;
	private boolean contactsEnabled;
	private boolean tasksEnabled;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public void setProductTypes(List<String> productTypes) {
		this.productTypes = productTypes;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getOdMsAppBluKrypt() {
		return odMsAppBluKrypt;
	}

	public void setOdMsAppBluKrypt(String odMsAppBluKrypt) {
		this.odMsAppBluKrypt = odMsAppBluKrypt;
	}

	public List<Schedule> getOdSchedules() {
		return odSchedules;
	}

	public List<BackupFolders> getOdBackupFolders() {
		return odBackupFolders;
	}

	public void setOdBackupFolders(List<BackupFolders> odBackupFolders) {
		this.odBackupFolders = odBackupFolders;
	}

	public List<ExcludedFolders> getOdExcludedFolders() {
		return odExcludedFolders;
	}

	public void setOdExcludedFolders(List<ExcludedFolders> odExcludedFolders) {
		this.odExcludedFolders = odExcludedFolders;
	}

	public List<InclusionFilter> getOdInclusionFilter() {
		return odInclusionFilter;
	}

	public void setOdInclusionFilter(List<InclusionFilter> odInclusionFilter) {
		this.odInclusionFilter = odInclusionFilter;
	}

	public String getOdFilterType() {
		return odFilterType;
	}

	public void setOdFilterType(String odFilterType) {
		this.odFilterType = odFilterType;
	}

	public String getOdMaxFileSize() {
		return odMaxFileSize;
	}

	public void setOdMaxFileSize(String odMaxFileSize) {
		this.odMaxFileSize = odMaxFileSize;
	}

	public boolean isCreateLinkEnabled() {
		return createLinkEnabled;
	}

	public long getThreshholdLimit() {
		return threshholdLimit;
	}

	public List<BackupFolders> getMailBackupFolders() {
		return mailBackupFolders;
	}

	public void setMailBackupFolders(List<BackupFolders> mailBackupFolders) {
		this.mailBackupFolders = mailBackupFolders;
	}

	public List<ExcludedFolders> getMailExcludedFolders() {
		return mailExcludedFolders;
	}

	public Map<String, String> getOutlookFilters() {
		return outlookFilters;
	}

	public void setOutlookFilters(Map<String, String> outlookFilters) {
		this.outlookFilters = outlookFilters;
	}

	public boolean isCreateMailLinkEnabled() {
		return createMailLinkEnabled;
	}

	public boolean isInPlaceMailArchiveEnabled() {
		return inPlaceMailArchiveEnabled;
	}

	public void setInPlaceMailArchiveEnabled(boolean inPlaceMailArchiveEnabled) {
		this.inPlaceMailArchiveEnabled = inPlaceMailArchiveEnabled;
	}

	public boolean isContactsEnabled() {
		return contactsEnabled;
	}

	public boolean isTasksEnabled() {
		return tasksEnabled;
	}

}
