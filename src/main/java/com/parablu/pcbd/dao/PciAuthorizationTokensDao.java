/*
 * Declares one lookup that returns an access token string for a cloud id.
 */
package com.parablu.pcbd.dao;

public interface PciAuthorizationTokensDao {

	String getAccessTokenForODBBackup(int cloudId);
}
