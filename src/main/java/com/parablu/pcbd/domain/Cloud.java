package com.parablu.pcbd.domain;

import java.util.List;

public class Cloud {

	private int cloudId;
	private String cloudName;
	private String statusCode;
	private long validityPeriod;
	private int mailRecoverableItemsEnabled;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(long validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public int getMailRecoverableItemsEnabled() {
		return mailRecoverableItemsEnabled;
	}

	public void setMailRecoverableItemsEnabled(int mailRecoverableItemsEnabled) {
		this.mailRecoverableItemsEnabled = mailRecoverableItemsEnabled;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}

}
