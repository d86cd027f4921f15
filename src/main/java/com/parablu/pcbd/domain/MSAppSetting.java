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

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecretKey() {
		return clientSecretKey;
	}

	public void setClientSecretKey(String clientSecretKey) {
		this.clientSecretKey = clientSecretKey;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getClientTokenURL() {
		return clientTokenURL;
	}

	public void setClientTokenURL(String clientTokenURL) {
		this.clientTokenURL = clientTokenURL;
	}

}
