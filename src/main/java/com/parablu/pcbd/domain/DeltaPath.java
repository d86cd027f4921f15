/*
 * Groups a user name, a path and a delta link; only the user name has a setter, the other two only
 * getters.
 */
package com.parablu.pcbd.domain;

public class DeltaPath {

	private String userName;
	private String path;
	private String deltaLink;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPath() {
		return path;
	}

	public String getDeltaLink() {
		return deltaLink;
	}

}
