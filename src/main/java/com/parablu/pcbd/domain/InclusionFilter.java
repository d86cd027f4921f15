/*
 * Holds one extension string; the tests store a comma-separated list such as tmp,bak in it.
 */
package com.parablu.pcbd.domain;

public class InclusionFilter {

	private String extensionName;

	public String getExtensionName() {
		return extensionName;
	}

	public void setExtensionName(String extensionName) {
		this.extensionName = extensionName;
	}

}
