/*
 * Declares lookups keyed by a cloud id for a named component, a cloud property element and
 * MSAppSetting details.
 */
package com.pg.service;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;
import com.parablu.pcbd.domain.MSAppSetting;

public interface ComponentSettingService {
	
	Components getComponents(String componentName,int cloudId);
	
	CloudPropertyElement getCloudPropertyElement(int cloudId);
	
	MSAppSetting getMSAppSettingsDetails(int cloudId);

}
