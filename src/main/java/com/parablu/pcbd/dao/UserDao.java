/*
 * Contract for finding users by policy, name or email, finding a user's backup policy, and
 * flagging a user's mailbox as failed.
 */
package com.parablu.pcbd.dao;

import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.User;

import java.util.List;

public interface UserDao {

	List<User> getAllUsersForOfficeBackupPolicy(int cloudId, String policyName);

	OfficeBackupPolicy getOfficeBackupPolicyForUserName(int cloudId, String userName);

	User getUserDetailsForEmail(int cloudId, String emailId);

	User getUserInfoByName(int cloudId, String emailId, String userName);

	void updateFailedMailBox(int cloudId, String userName);
}
