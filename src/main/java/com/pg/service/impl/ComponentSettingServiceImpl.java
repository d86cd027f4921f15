/*
 * Reads component, cloud-property and Microsoft app settings from MongoDB. Every lookup goes
 * through the MongoTemplate, which setMongoTemplate must supply before any call.
 */
package com.pg.service.impl;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Components;
import com.parablu.pcbd.domain.MSAppSetting;
import com.pg.service.ComponentSettingService;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

public class ComponentSettingServiceImpl implements ComponentSettingService {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public Components getComponents(String componentName, int cloudId) {
		// The query matches on componentName alone and cloudId plays no part. findOne returns one
		// matching document, or null when none match.
		return mongoTemplate.findOne(query(where("componentName").is(componentName)), Components.class);
	}

	@Override
	public CloudPropertyElement getCloudPropertyElement(int cloudId) {
		// An empty Query matches every document, so findOne gives any one CloudPropertyElement
		// whatever cloudId is, or null if there are none.
		return mongoTemplate.findOne(new Query(), CloudPropertyElement.class);
	}

	@Override
	public MSAppSetting getMSAppSettingsDetails(int cloudId) {
		// Same whole-collection lookup as above, reading the msAppSetting collection.
		return mongoTemplate.findOne(new Query(), MSAppSetting.class);
	}
}
