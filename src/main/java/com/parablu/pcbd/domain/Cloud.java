/*
 * Carries a cloud's numeric id, name, status code, validity period, an int named
 * mailRecoverableItemsEnabled and a list of CloudCustomisableDetails, all exposed through getters
 * only.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class Cloud {

	private int cloudId;
	private String cloudName;
	private String statusCode;
	private long validityPeriod;
	/**
	 * Kept as an int rather than a boolean, and this class gives no meaning to its values.
	 */
	private int mailRecoverableItemsEnabled;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public int getMailRecoverableItemsEnabled() {
		return mailRecoverableItemsEnabled;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

}
