/*
 * Declares the persistence contract for users, their policies, failed logins and SharePoint sites,
 * with most queries scoped by customer id and often by domain name. Several list queries come in
 * overloads that add an int skip for paging or take explicit id lists. SharePoint sites are read
 * and created as User objects, so site and user records share one type. User ids appear both as
 * String lists and as BSON ObjectId lists, depending on the method.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

import java.util.List;

import org.bson.types.ObjectId;

public interface UserDao {
	/**
	 * Returns a User rather than void, as updateUser does, so callers can use the returned object
	 * after the write.
	 */
	public User saveUser(int customerId, String domainName,User user);
	public List<User> getAllUsers(int customerId, String domainName);
	/**
	 * The extra int skip is an offset into the same query the two-argument overload runs, and it
	 * allows page-by-page reads.
	 */
	List<User> getAllUsers(int customerId, String domainName, int skip);
	public User getUserInfo(int customerId, String domainName,String userId);
	public User getUserInfoByName(int customerId, String domainName,String userName);
	public User updateUser(int customerId, String domainName, User user);
	public void deleteUser(int customerId, String domainName,User user);
	/**
	 * Selects users by String ids, while getAllDeletedUsersById and the two-argument getAllUsers
	 * overload take ObjectId lists.
	 */
	public void deleteUsers(int customerId, String domainName,List<String>userIdList);
	
	/**
	 * Differs from the ObjectId-list overload by its extra domain argument. The two can coexist
	 * because they have different parameter counts, since generic types are erased.
	 */
	public List<User> getAllUsers(int customerId, String domainName, List<String> userIdList);
	
	public long countOfPresentUsers(int customerId,String domainName);
	
	/**
	 * Adds an active flag to the two-argument count, filtering on that flag instead of counting
	 * all users.
	 */
	public long countOfPresentUsers(int customerId,String domainName, boolean active);
	
	public long countOfPresentSyncUsers(int customerId, String domainName, boolean syncUsers);
	
	public long countOfPresentBackupUsers(int customerId, String domainName, boolean backupUsers);
	/**
	 * These two take a cloud name in the slot where most methods take a domain name.
	 */
	public List<User> getAllAdmins(int customerId, String cloudName);
	public List<User> getAllShareEnabledActiveUsers(int customerId, String cloudName);
	public void saveFailedLogin(int customerId, String domainName, FailedLogin failedLogin);
	 public List<User> searchUsers(int customerId, List<String> searchTerms);
	public List<User> getUsersNotConnectedToDevice(int customerId, List<ObjectId> existingUserIDList);
	public void updateUserPolicy(int customerId,String policyName, ObjectId userId);
	/**
	 * Paged form of the overload above, using the same skip convention as getAllUsers.
	 */
	public List<User> getUsersNotConnectedToDevice(int customerId,List<ObjectId> existingUserIDList, int skip);
	public List<User> getAllDeletedUsersById(int customerId,String domainName,List<ObjectId> userIds);
	public List<User> getAllActiveUsers(int customerId);
	
	public List<User> getAllUsers(int customerId, List<ObjectId> userIds);
	
	public boolean checkIfEmailAlreadyExists(int customerId, String emailId);
	List<User> getAllUsersForNames(int customerId, List<String> userNames);
	User getUserByName(int customerId, String userName);
	User getAdminUserWithServerBackupEnabled(int customerId);
	List<User> searchUsersByEmail(int customerId, List<String> searchTerms);
	User getUserDetailsForEmail(int customerId, String email);
	/**
	 * The isSync flag tells the implementation which storage path is being set for the named user.
	 */
	public void updateUserStoragePath(int customerId,String userName, String storagePath,boolean isSync);
	/**
	 * Takes only a customer id. It is separate from the getAllUsers overloads despite the similar
	 * name.
	 */
	List<User> getAllUser(int customerId);
	List<User> getAllReadOnlyAdminsForPolicyName(int customerId,List<String> policyNames);
	public String getSyncPolicyNameByUserName(int customerId, String userName);
	
	public List<User> getAllUsersForPolicy(int customerId, String policyName);
	public List<User> getAllUsersForOfficeBackupPolicy(int customerId, String policyName, String productType);
	public BackupPolicy getBackupPolicyByPolicyName(int customerId, String policyName);
	public SyncPolicy getSyncPolicyByPolicyName(int customerId, String policyName);
	public void updateFailedMailBox(int customerId,String userName);
	/**
	 * Both policy lookups need a policy type String. One finds the policy through a user name, the
	 * other directly by policy name.
	 */
	public OfficeBackupPolicy getOfficeBackupPolicyForUserName(int customerId,String userName, String policyType);
	public OfficeBackupPolicy getOfficeBackupPolicyForPolicyName(int customerId, String policyName,String policyType);
	/**
	 * Returns sites as User objects, as do getUserSite, getExistingSites, createSite and the
	 * SharePoint site lists below.
	 */
	List<User> getAllSitesForOfficeBackupPolicy(int customerId, String policyName);
	
	public User getUserSite(int customerId, String siteName);
	public List<User> getAllBlockedUsers(int customerId);
	public List<User> getExistingSites(int customerId);
	public void createSite(int customerId,User site);
	List<User> getActiveSPSites(int customerId);
	/**
	 * Takes no site or domain argument, so it returns one SharePointProperties object per customer
	 * id.
	 */
	public SharePointProperties getSPProperties(int customerId);
	List<User> getAllSPSites(int customerId);
}
