/*
 * Contract for saving, reading, updating and deleting PciAuthorizationTokens and CloudStorageType
 * records per cloud. Most methods take both a cloud id and a cloud name, but the last three take
 * only the cloud id. Per-user calls find the user by ObjectId, except one lookup that uses the
 * user name.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;

import java.util.List;

import org.bson.types.ObjectId;

public interface PciAuthorizationTokensDao {

	void savePciAuthorizationTokens(int cloudId, String cloudName, PciAuthorizationTokens pciAuthorizationTokens);

	PciAuthorizationTokens getPciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId);

	void saveCloudStorageType(int cloudId, String cloudName, CloudStorageType cloudStorageType);

	CloudStorageType getCloudStorageTypeByName(int cloudId, String cloudName, String name);

	PciAuthorizationTokens getPciAuthorizationTokensForServiceAccount(int cloudId, String cloudName);

	List<PciAuthorizationTokens> getAllPciAuthorizationTokens(int cloudId, String cloudName);

	void deletePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId);

	/**
	 * Takes the two token strings directly, not a whole record.
	 */
	void updatePciAuthorizationTokensForUserId(int cloudId, String cloudName, ObjectId userId, String accessToken,
			String refreshToken);

	/**
	 * Unlike the other per-user lookups, this one takes no cloud name and finds the user by name.
	 */
	PciAuthorizationTokens getPciAuthorizationTokensForUserName(int cloudId, String userName);

	String getAccessTokenForODBBackup(int cloudId);

	MSGTokens getMSGTokens(int cloudId);
}
