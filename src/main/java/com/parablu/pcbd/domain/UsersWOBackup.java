/*
 * Carries a user name with a policy name and a product type, each a string with both a getter and
 * a setter.
 */
package com.parablu.pcbd.domain;

public class UsersWOBackup {

	private String userName;
	private String policyName;
	private String productType;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

}
