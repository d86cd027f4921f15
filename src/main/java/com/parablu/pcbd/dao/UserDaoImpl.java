/*
 * Queries users in MongoDB through a MongoTemplate set before use; cloudId never enters a query.
 * getOfficeBackupPolicyForUserName chains two lookups, first through getUserInfoByName and then by
 * the user's odbPolicyName, which links users to their policy.
 */
package com.parablu.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class UserDaoImpl implements UserDao {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	@Override
	public List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName) {
		return mongoTemplate.find(query(where("odbPolicyName").is(policyName)), User.class);
	}

	@Override
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName) {
		// An empty email skips the email criterion, so the user is found by name alone; a missing
		// user, or a policy name with no matching policy, gives null.
		User user = getUserInfoByName(cloudId, "", userName);
		if (user == null) {
			return null;
		}
		return mongoTemplate.findOne(query(where("policyName").is(user.getOdbPolicyName())), OfficeBackupPolicy.class);
	}

	@Override
	public User getUserDetailsForEmail(int cloudId, String emailId) {
		return mongoTemplate.findOne(query(where("emailId").is(emailId)), User.class);
	}

	@Override
	public User getUserInfoByName(int cloudId, String emailId, String userName) {
		Query query = query(where("userName").is(userName));
		// A null or empty emailId leaves the name as the only criterion; any other value must
		// match emailId as well.
		if (!StringUtils.isEmpty(emailId)) {
			query.addCriteria(where("emailId").is(emailId));
		}
		return mongoTemplate.findOne(query, User.class);
	}

	@Override
	public void updateFailedMailBox(int cloudId, String userName) {
		// Only the first user with this name is flagged.
		mongoTemplate.updateFirst(query(where("userName").is(userName)), Update.update("failedMailBox", true), User.class);
	}
}
