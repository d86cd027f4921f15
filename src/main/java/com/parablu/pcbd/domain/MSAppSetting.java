/*
 * Maps documents of the MongoDB collection msAppSetting, named by Spring Data's @Document, to a
 * client id, client secret key, tenant id and token URL, all of them read-only here.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "msAppSetting")
public class MSAppSetting {

	private String clientId;
	private String clientSecretKey;
	private String tenantId;
	private String clientTokenURL;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getClientTokenURL() {
		return clientTokenURL;
	}

}
