/*
 * Holds a token type and an access token; only the access token can be read.
 */
package com.pg.element;

public class PciAuthorizationTokenElement {

	private String tokenType;
	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}

}
