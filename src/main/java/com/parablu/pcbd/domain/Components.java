/*
 * Holds a component's name together with a map of string properties; the map has a getter only, so
 * nothing in this class assigns it.
 */
package com.parablu.pcbd.domain;

import java.util.Map;

public class Components {

	private String componentName;
	private Map<String, String> componentsProperties;

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public Map<String, String> getComponentsProperties() {
		return componentsProperties;
	}

}
