/*
 * Reads all Cloud documents from the collection Cloud maps to, with no filter; the MongoTemplate
 * setter must run before getAllClouds is called.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.Cloud;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;

public class CloudDaoImpl implements CloudDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<Cloud> getAllClouds() {
		return mongoTemplate.findAll(Cloud.class);
	}
}
