/*
 * Holds a single name that can be read but has no setter here.
 */
package com.parablu.pcbd.domain;

public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}

}
