/*
 * Reads the access token of the stored record whose tokenType is ODB, from the collection
 * PciAuthorizationTokenElement maps to, and returns null when none exists. The cloudId argument is
 * not used in the query, and the MongoTemplate setter must run first.
 */
package com.parablu.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.element.PciAuthorizationTokenElement;

import org.springframework.data.mongodb.core.MongoTemplate;

public class PciAuthorizationTokensDaoImpl implements PciAuthorizationTokensDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public String getAccessTokenForODBBackup(int cloudId) {
		PciAuthorizationTokenElement token = mongoTemplate.findOne(query(where("tokenType").is("ODB")),
				PciAuthorizationTokenElement.class);
		return token == null ? null : token.getAccessToken();
	}
}
