/*
 * Maps one document of the USER MongoDB collection to a Java bean through Spring Data annotations;
 * apart from toString, every method just reads or writes one field. The record mixes credential
 * and login fields, role flags, per-feature enable flags, policy names, migration state, storage
 * paths and one linked UserSyncOverView document. Setters are independent of each other, so paired
 * values such as userName and userNameLowerCase stay consistent only if callers update both.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * Every User save and query targets the USER collection, and fields declared in AdAttributes are
 * mapped into the same document.
 */
@Document(collection = "USER")
public class User extends AdAttributes implements Serializable {

	/**
	 * Kept fixed so serialized User instances stay readable; changing it makes older serialized
	 * data fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The document _id; null before the first insert, after which a generated ObjectId is written
	 * back here.
	 */
	@Id
	@Field
	private ObjectId userId;

	@Field
	@Indexed
	private String userName;

	@Field
	private String displayName;

	@Field
	private String emailId;

	/**
	 * The class does not transform this value, so whatever string a caller sets is exactly what is
	 * stored and returned.
	 */
	@Field
	private String passwdHash;

	@Field
	private String lastModifiedTimestamp;

	@Field
	private String securityRecoveryKey;

	/**
	 * Indexed so filters on active status can use an index; as a primitive it reads back as false
	 * from documents that lack the field.
	 */
	@Field
	@Indexed
	private boolean active;

	/**
	 * admin, readOnlyAdmin, delegatedAdmin and superAdmin are independent booleans; nothing here
	 * stops more than one being true, so code that checks roles must decide how combinations are
	 * treated.
	 */
	@Field
	private boolean admin;

	@Field
	private boolean guest;

	@Field
	private boolean firstLogin;

	@Field
	private boolean syncEnabled;

	@Field
	private boolean backupEnabled;

	@Field
	private boolean shareEnabled;

	@Field
	private boolean onedriveBkpEnabled;

	@Field
	private boolean exchangeBkpEnabled;

	@Field
	private boolean serverBackupEnabled;

	/**
	 * Times here come in two forms: createdTimestamp, lastModifiedTimestamp and lastLoggedInTime
	 * are Strings that compare by characters in database queries, while policyModifiedTime,
	 * syncPolicyModifiedTime and consentGivenTime are longs that default to 0 when absent.
	 */
	@Field
	private String createdTimestamp;

	@Field
	// admin name who migrated the user
	private String migratedBy;

	@Field
	private String policyName;
	
	@Field
	private String syncPolicyName;
	
	@Field
	private String oneDrivePolicyName;

	@Field
	private boolean readOnlyAdmin;

	@Field
	private boolean deleted;

	@Field
	private String lastLoggedInTime;

	/**
	 * Initialised to true, so a new User is local until set otherwise, and because mapping only
	 * overwrites fields present in the document, a stored USER document without localUser also
	 * loads as true.
	 */
	@Field
	private boolean localUser = true;

	@Field
	private String odbLoginId;

	@Field
	private String aadLoginId;

	@Field
	private long policyModifiedTime;

	/**
	 * Stored as a DBRef to a document in UserSyncOverView's own collection and fetched with a
	 * separate query when the User is loaded; saving a User does not save the referenced object,
	 * so it must already have an id and be saved on its own.
	 */
	@DBRef
	private UserSyncOverView userSyncOverView;

	@Field
	private long syncPolicyModifiedTime;
	
	/**
	 * The three policy lists are null when the document lacks them, and their getters hand back
	 * the stored list itself, so changes made through a returned list alter this User and are
	 * persisted on its next save.
	 */
	@Field
	private List<String> backupPoliciesAdmin;
	
	@Field
	private List<String> syncPoliciesAdmin;

	@Field
	private List<String> odbPoliciesAdmin;

	/**
	 * Because the field name starts with is, the stored key is isSuspended while the bean property
	 * seen through isSuspended() and setSuspended is suspended; the same split applies to
	 * isNewOdbUser.
	 */
	@Field
	private boolean isSuspended;

	@Field
	private String destOdbLoginId;

	@Field
	private String migrationStatus;

	@Field
	private String migratedFolderName;

	@Field
	private boolean isNewOdbUser;

	@Field
	private boolean failedMailBox;

	/**
	 * Explicitly false, which equals the primitive default, so unlike localUser it gives no
	 * different value for documents lacking the field.
	 */
	@Field
	private boolean backupTargetAssigned = false;
	
	/**
	 * Numeric code kept apart from the String errorCode further down; an unset value reads as 0.
	 */
	@Field
	private int backupTargetErrorCode;

	@Field
	private String gdParentFolderId;

	@Field
	private boolean softBlockEnabled;

	@Field
	private String userPrinicipalName;

	@Field
	private String azureUniqueId;
	
	@Field
	private String odbDriveid;
	
	@Field
	private String googleSecretKey; 
	
	@Field
	private String autoExpireType; 

	@Field
	private long noOfDaysForAutoBlock;

	@Field
	private String syncAccessType; 

	@Field
	private String consentGiven; 

	@Field 
	private long consentGivenTime;	
	
	@Field
	private boolean delegatedAdmin;

	@Field
	private String syncDestinationCollection;	

	@Field
	private String siteId;	

	@Field
	@Indexed
	private boolean site;

	@Field
	private String spPolicyName;

	@Field
	private String exchangePolicyName;
	
	@Field
	private boolean superAdmin;
	
	@Field
	private String errorCode;
	
	@Field
	private String cloudBkpStoragePath;
	
	@Field
	private String cloudSyncStoragePath;
	
	/**
	 * Indexed separate copy of the user name; setUserName does not update it, so any code that
	 * changes userName must also set this field or lookups by it will see a stale value.
	 */
	@Field
    @Indexed
    private String userNameLowerCase;
    
	
    public boolean isSuperAdmin() {
    	return superAdmin;
    }

    public void setSuperAdmin(boolean superAdmin) {
    	this.superAdmin = superAdmin;
    }
    
    public String getSpPolicyName() {
    	return spPolicyName;
    }

    public void setSpPolicyName(String spPolicyName) {
    	this.spPolicyName = spPolicyName;
    }
    
    public String getExchangePolicyName() {
    	return exchangePolicyName;
    }

    public void setExchangePolicyName(String exchangePolicyName) {
    	this.exchangePolicyName = exchangePolicyName;
    }
    
	public boolean isSite() {
		return site;
	}

	public void setSite(boolean site) {
		this.site = site;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
	
	public String getSyncAccessType() {
		return syncAccessType;
	}

	public void setSyncAccessType(String syncAccessType) {
		this.syncAccessType = syncAccessType;
	}
	public String getAutoExpireType() {
		return autoExpireType;
	}

	public void setAutoExpireType(String autoExpireType) {
		this.autoExpireType = autoExpireType;
	}
	public long getNoOfDaysForAutoBlock() {
		return noOfDaysForAutoBlock;
	}

	public void setNoOfDaysForAutoBlock(long noOfDaysForAutoBlock) {
		this.noOfDaysForAutoBlock = noOfDaysForAutoBlock;
	}
	public String getUserPrinicipalName() {
		return userPrinicipalName;
	}

	public void setUserPrinicipalName(String userPrinicipalName) {
		this.userPrinicipalName = userPrinicipalName;
	}

	public String getAzureUniqueId() {
		return azureUniqueId;
	}

	public void setAzureUniqueId(String azureUniqueId) {
		this.azureUniqueId = azureUniqueId;
	}

	public boolean isSoftBlockEnabled() {
		return softBlockEnabled;
	}

	public void setSoftBlockEnabled(boolean softBlockEnabled) {
		this.softBlockEnabled = softBlockEnabled;
	}

	public String getGdParentFolderId() {
		return gdParentFolderId;
	}

	public void setGdParentFolderId(String gdParentFolderId) {
		this.gdParentFolderId = gdParentFolderId;
	}

	public boolean isFailedMailBox() {
		return failedMailBox;
	}

	public void setFailedMailBox(boolean failedMailBox) {
		this.failedMailBox = failedMailBox;
	}

	public String getMigratedFolderName() {
		return migratedFolderName;
	}

	public void setMigratedFolderName(String migratedFolderName) {
		this.migratedFolderName = migratedFolderName;
	}

	public String getMigrationStatus() {
		return migrationStatus;
	}

	public void setMigrationStatus(String migrationStatus) {
		this.migrationStatus = migrationStatus;
	}

	public String getDestOdbLoginId() {
		return destOdbLoginId;
	}

	public void setDestOdbLoginId(String destOdbLoginId) {
		this.destOdbLoginId = destOdbLoginId;
	}

	public String getOneDrivePolicyName() {
		return oneDrivePolicyName;
	}

	public void setOneDrivePolicyName(String oneDrivePolicyName) {
		this.oneDrivePolicyName = oneDrivePolicyName;
	}

	public boolean isOnedriveBkpEnabled() {
		return onedriveBkpEnabled;
	}

	public void setOnedriveBkpEnabled(boolean onedriveBkpEnabled) {
		this.onedriveBkpEnabled = onedriveBkpEnabled;
	}
	
	public String getCloudBkpStoragePath() {
		return cloudBkpStoragePath;
	}

	public void setCloudBkpStoragePath(String cloudBkpStoragePath) {
		this.cloudBkpStoragePath = cloudBkpStoragePath;
	}

	public String getCloudSyncStoragePath() {
		return cloudSyncStoragePath;
	}

	public void setCloudSyncStoragePath(String cloudSyncStoragePath) {
		this.cloudSyncStoragePath = cloudSyncStoragePath;
	}

	/**
	 * No field of this class uses this enum: migrationStatus is a plain String, so callers moving
	 * between them must convert enum names and stored text themselves.
	 */
	public enum MIGRATION_STATUS {
		IN_PROGRESS, COMPLETED;
	}

	public long getPolicyModifiedTime() {
		return policyModifiedTime;
	}

	public void setPolicyModifiedTime(long policyModifiedTime) {
		this.policyModifiedTime = policyModifiedTime;
	}

	public UserSyncOverView getUserSyncOverView() {
		return userSyncOverView;
	}

	public void setUserSyncOverView(UserSyncOverView userSyncOverView) {
		this.userSyncOverView = userSyncOverView;
	}

	public String getLastLoggedInTime() {
		return lastLoggedInTime;
	}

	public void setLastLoggedInTime(String lastLoggedInTime) {
		this.lastLoggedInTime = lastLoggedInTime;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public boolean isReadOnlyAdmin() {
		return readOnlyAdmin;
	}

	public void setReadOnlyAdmin(boolean readOnlyAdmin) {
		this.readOnlyAdmin = readOnlyAdmin;
	}

	public String getMigratedBy() {
		return migratedBy;
	}

	public void setMigratedBy(String migratedBy) {
		this.migratedBy = migratedBy;
	}

	public boolean isFirstLogin() {
		return firstLogin;
	}

	public void setFirstLogin(boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public String getSecurityRecoveryKey() {
		return securityRecoveryKey;
	}

	public void setSecurityRecoveryKey(String securityRecoveryKey) {
		this.securityRecoveryKey = securityRecoveryKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The parameter is named isActive but it sets the active field, which maps to the stored key
	 * active.
	 */
	public void setActive(boolean isActive) {
		this.active = isActive;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getPasswdHash() {
		return passwdHash;
	}

	public void setPasswdHash(String passwdHash) {
		this.passwdHash = passwdHash;
	}

	public String getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(String lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public ObjectId getUserId() {
		return userId;
	}

	/**
	 * Assigns the document _id; setting it before save makes the save write to the document with
	 * that id instead of inserting a new one.
	 */
	public void setUserId(ObjectId id) {
		this.userId = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isBackupEnabled() {
		return backupEnabled;
	}

	public void setBackupEnabled(boolean backupEnabled) {
		this.backupEnabled = backupEnabled;
	}

	public boolean isShareEnabled() {
		return shareEnabled;
	}

	public void setShareEnabled(boolean shareEnabled) {
		this.shareEnabled = shareEnabled;
	}

	public String getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(String createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	/**
	 * Prints only userId, userName, emailId and lastModifiedTimestamp; every other field,
	 * including passwdHash and inherited AdAttributes fields, is left out of any log output built
	 * from this string.
	 */
	@Override
	public String toString() {
		return "User [userId=" + userId + ", userName=" + userName + ", emailid= "
				+ emailId + ", lastmodifiedtime= " + lastModifiedTimestamp + "]";
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isServerBackupEnabled() {
		return serverBackupEnabled;
	}

	public void setServerBackupEnabled(boolean serverBackupEnabled) {
		this.serverBackupEnabled = serverBackupEnabled;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

	public void setSyncPolicyName(String syncPolicyName) {
		this.syncPolicyName = syncPolicyName;
	}

	public String getOdbLoginId() {
		return odbLoginId;
	}

	public void setOdbLoginId(String odbLoginId) {
		this.odbLoginId = odbLoginId;
	}

	public boolean isGuest() {
		return guest;
	}

	public void setGuest(boolean guest) {
		this.guest = guest;
	}

	public String getUserNameLowerCase() {
		return userNameLowerCase;
	}

	public void setUserNameLowerCase(String userNameLowerCase) {
		this.userNameLowerCase = userNameLowerCase;
	}

	public List<String> getBackupPoliciesAdmin() {
		return backupPoliciesAdmin;
	}

	public List<String> getSyncPoliciesAdmin() {
		return syncPoliciesAdmin;
	}

	public void setBackupPoliciesAdmin(List<String> backupPoliciesAdmin) {
		this.backupPoliciesAdmin = backupPoliciesAdmin;
	}

	public void setSyncPoliciesAdmin(List<String> syncPoliciesAdmin) {
		this.syncPoliciesAdmin = syncPoliciesAdmin;
	}

	public long getSyncPolicyModifiedTime() {
		return syncPolicyModifiedTime;
	}

	public void setSyncPolicyModifiedTime(long syncPolicyModifiedTime) {
		this.syncPolicyModifiedTime = syncPolicyModifiedTime;
	}

	public String getAadLoginId() {
		return aadLoginId;
	}

	public void setAadLoginId(String aadLoginId) {
		this.aadLoginId = aadLoginId;
	}

	public boolean isSuspended() {
		return isSuspended;
	}

	public void setSuspended(boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

	public boolean isNewOdbUser() {
		return isNewOdbUser;
	}

	public void setNewOdbUser(boolean isNewOdbUser) {
		this.isNewOdbUser = isNewOdbUser;
	}
	
	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public boolean isLocalUser() {
		return localUser;
	}

	public void setLocalUser(boolean localUser) {
		this.localUser = localUser;
	}

	public boolean isBackupTargetAssigned() {
		return backupTargetAssigned;
	}

	public void setBackupTargetAssigned(boolean backupTargetAssigned) {
		this.backupTargetAssigned = backupTargetAssigned;
	}

	public int getBackupTargetErrorCode() {
		return backupTargetErrorCode;
	}

	public void setBackupTargetErrorCode(int backupTargetErrorCode) {
		this.backupTargetErrorCode = backupTargetErrorCode;
	}

	public List<String> getOdbPoliciesAdmin() {
		return odbPoliciesAdmin;
	}

	public void setOdbPoliciesAdmin(List<String> odbPoliciesAdmin) {
		this.odbPoliciesAdmin = odbPoliciesAdmin;
	}

	public boolean isExchangeBkpEnabled() {
		return exchangeBkpEnabled;
	}

	public void setExchangeBkpEnabled(boolean exchangeBkpEnabled) {
		this.exchangeBkpEnabled = exchangeBkpEnabled;
	}

	public String getOdbDriveid() {
		return odbDriveid;
	}

	public void setOdbDriveid(String odbDriveid) {
		this.odbDriveid = odbDriveid;
	}

	public String getGoogleSecretKey() {
		return googleSecretKey;
	}

	public void setGoogleSecretKey(String googleSecretKey) {
		this.googleSecretKey = googleSecretKey;
	}

	public String getConsentGiven() {
		return consentGiven;
	}

	public void setConsentGiven(String consentGiven) {
		this.consentGiven = consentGiven;
	}

	/**
	 * A long with no unit fixed by this class; it is 0 until set, so 0 can also mean that no
	 * consent time was recorded.
	 */
	public long getConsentGivenTime() {
		return consentGivenTime;
	}

	public void setConsentGivenTime(long consentGivenTime) {
		this.consentGivenTime = consentGivenTime;
	}

	public boolean isDelegatedAdmin() {
		return delegatedAdmin;
	}

	public void setDelegatedAdmin(boolean delegatedAdmin) {
		this.delegatedAdmin = delegatedAdmin;
	}

	public String getSyncDestinationCollection() {
		return syncDestinationCollection;
	}

	public void setSyncDestinationCollection(String syncDestinationCollection) {
		this.syncDestinationCollection = syncDestinationCollection;
	}

}
