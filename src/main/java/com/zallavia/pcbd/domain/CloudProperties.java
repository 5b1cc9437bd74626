/*
 * Holds one record of the MongoDB collection CLOUD_PROPERTIES as a plain mutable object with no
 * logic of its own. Spring Data maps the @Id member to the document's _id and each @Field member
 * to a key with the same name. Callers load an instance through Spring Data, read settings through
 * the getters and, to change one, call a setter and save the instance back. Each accessor reads or
 * writes exactly one field, so no call order is needed. Four fields have two setters that both
 * assign the same member.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * The collection name is fixed here, so every instance is read from and written to
 * CLOUD_PROPERTIES whatever the class is called. Nothing in this class limits that collection to a
 * single record.
 */
@Document(collection = "CLOUD_PROPERTIES")
public class CloudProperties {

	@Id
	@Field
	private ObjectId id;

	@Field
	private String blusyncDownloadPath;

	@Field
	private String mntParacloudPath;

	/**
	 * The path-like strings here and nearby are stored exactly as given. Nothing checks whether
	 * they exist or end with a separator, so code that appends file names to them has to handle
	 * both cases itself.
	 */
	@Field
	private String cloudScriptsFolder;

	@Field
	private String scriptsBinDir;

	@Field
	private String scriptsVideoThumbnail;

	@Field
	private String scriptsGeneralThumbnail;

	@Field
	private String cloudFileName;

	@Field
	private String cloudType;

	/**
	 * This field is separate from solrServerUrl further down. The two are stored and read
	 * independently, so changing one leaves the other as it was.
	 */
	@Field
	private String solrUrl;

	@Field
	private String supportMail;

	/**
	 * Primitive booleans and ints can never be null. A document missing the key loads as false or
	 * 0, and saving writes that default back, so after one round trip a missing key and an
	 * explicit false or 0 look the same.
	 */
	@Field
	private boolean sslAuthEnabled;

	@Field
	private boolean azureVM;

	@Field
	private boolean localAD;

	/**
	 * Any int is accepted here, including zero and negative values, because neither the field nor
	 * its setter applies a bound.
	 */
	@Field
	private int reportRows;

	@Field
	private boolean emailToAdminOnly;

	@Field
	private int maxCrawlHit;

	@Field
	private String defaultBkpPolicyName;

	@Field
	private String defaultSyncPolicyName;

	@Field
	private boolean mongoReadPreference;

	@Field
	private int writeConcernLimit;

	@Field
	private int ebmsWriteDelayLimit;

	/**
	 * The is prefix is part of the stored key, which is isCrawlEnabled. Two setters write this
	 * field, setIsCrawlEnabled and setCrawlEnabled, and getIsCrawlEnabled reads it.
	 */
	@Field
	private boolean isCrawlEnabled;

	@Field
	private int noOfMultiADConfig;

	@Field
	private String emailBkpGroupName;

	@Field
	private String emailSyncGroupName;

	@Field
	private String bkpGroupEmail;

	@Field
	private String syncGroupEmail;

	/**
	 * The stored key is isDomainCheckEnabled. It is written by both setIsDomainCheckEnabled and
	 * setDomainCheckEnabled, with identical effect.
	 */
	@Field
	private boolean isDomainCheckEnabled;

	@Field
	private boolean canAdminRestoreAll;

	@Field
	private int chunkUpdateMaxRetry;

	@Field
	private String clientMailName;

	@Field
	private String clientSupportMailName;

	/**
	 * The stored key is isShareFileNameEnabled. It is written by both setIsShareFileNameEnabled
	 * and setShareFileNameEnabled, and whichever one runs last decides the value.
	 */
	@Field
	private boolean isShareFileNameEnabled;

	@Field
	private String adfsUrl;

	@Field
	private String adGroupName;

	/**
	 * This is a plain int with no bound. A document without the key loads it as 0.
	 */
	@Field
	private int bulkEmailDelay;

	@Field
	private String mailTemplatePath;

	@Field
	private String defaultGuestBkpPolicyName;

	@Field
	private String defaultGuestSyncPolicyName;

	@Field
	private boolean deviceQueryCheckEnabled;

	@Field
	private int daysToWaitForNextBackup;

	@Field
	private boolean canUserChangePassword;

	@Field
	private boolean passwordChangeEnforce;

	@Field
	private boolean canAdminChangeUserPassword;

	@Field
	private String supportParacloudUrl;

	@Field
	private boolean showLatestBkpInfo;

	/**
	 * The stored key is isAdminDeleteBackupFile. getIsAdminDeleteBackupFile reads it, and it is
	 * written by setIsAdminDeleteBackupFile and setAdminDeleteBackupFile alike.
	 */
	@Field
	private boolean isAdminDeleteBackupFile;

	@Field
	private boolean hideStorageSizeInCloud;

	@Field
	private boolean hideCompressedSize;

	/**
	 * This field is independent of solrUrl above. Each has its own key and accessors, and nothing
	 * keeps the two in step.
	 */
	@Field
	private String solrServerUrl;

	@Field
	private String searchExclusionExtName;

	@Field
	private String dnsUserName;

	@Field
	private String dnsPassword;

	@Field
	private String adEmailConfig;

	@Field
	private String defaultO365PolicyName;

	@Field
	private String dbBackupPassword;

	@Field
	private boolean portalSSOEnable;

	/**
	 * This is a separate flag from portalSSOEnable above. Each is stored under its own key, so
	 * setting one does not change the other.
	 */
	@Field
	private boolean portalSSOutEnable;

	@Field
	private boolean enableRecaptcha;

	@Field
	private boolean userLeftOrgForShell;

	@Field
	private boolean searchEnabled;

	@Field
	private boolean winDeviceDisplayNameUpdate;

	@Field
	private boolean macDeviceDisplayNameUpdate;

	@Field
	private int daysToKeepAuditLog;

	/**
	 * This is a long, unlike the int settings, so it holds values above 2,147,483,647. For
	 * example, 3,000,000,000 is kept exactly, whereas in an int it would overflow to a negative
	 * number.
	 */
	@Field
	private long storageLimitInKb;

	@Field
	private String extensionsToPdfView;

	@Field
	private boolean eyeOption;

	/**
	 * This flag and the next are stored apart from totalCompletedBackups and
	 * totalActualStorageUtilized below. All four keep their own values, and none is derived from
	 * another.
	 */
	@Field
	private boolean flipTotalCompletedBackups;

	@Field
	private boolean flipTotalActualStorageUtilized;

	@Field
	private boolean googleAuthenticator;

	@Field
	private boolean totalCompletedBackups;

	@Field
	private boolean totalActualStorageUtilized;

	@Field
	private boolean complexPassword;

	@Field
	private boolean showBackupOverview;

	@Field
	private boolean showFailedBackupHistory;

	@Field
	private boolean showSystemsWithoutBackups;

	@Field
	private boolean showRestoreHistory;

	@Field
	private boolean showStorageUtilizationReport;

	@Field
	private boolean showDeviceHeartbeatReport;

	@Field
	private boolean showUserBackupSummary;

	@Field
	private boolean hideDashboard;

	@Field
	private boolean brevityLogging;

	/**
	 * This field is declared public, so code can assign it directly as well as through
	 * setGlobalCheckForLocalStorage. Both routes write the same member, and it is persisted the
	 * same way either way.
	 */
	@Field
	public boolean globalCheckForLocalStorage;

	/**
	 * This field and the next are held as Strings rather than numbers, so any numeric use needs
	 * parsing by the reader. An empty or non-numeric value passes through this class unchanged.
	 */
	@Field
	private String allowDaysAfterIdleToDelete;

	@Field
	private String allowDaysAfterCreatedToDelete;

	/**
	 * This is a free-form String. Nothing here restricts it to a fixed set of values.
	 */
	@Field
	private String oneDriveBackupType;

	@Field
	private int clamAvScanDelayInSec;

	@Field
	private String defaultOdbPolicyName;

	@Field
	private String defaultExchangePolicyName;

	@Field
	private String defaultSharepointPolicyName;

	/**
	 * This field is typed boolean, so it holds only true or false. Its accessors are the matching
	 * isNumOfChunksToCheckPgOverloadLimit and setNumOfChunksToCheckPgOverloadLimit.
	 */
	@Field
	private boolean numOfChunksToCheckPgOverloadLimit;

	@Field
	private boolean httpEnabled;

	@Field
	private int daysToDeleteLocalSyncFilesAndFolders;

	@Field
	private int daysToDeleteTmpChunk;

	@Field
	private int numOfHitsToDBForContentChunkCheck;

	@Field
	private boolean enablePointInTime;

	@Field
	private boolean showAccessCodeOnFirstLogin;

	@Field
	private int allowedLoginApiCallsPerMin;

	/**
	 * This is an unbounded int whose only accessors are getPgOverLoadLimitFreqCheck and
	 * setPgOverLoadLimitFreqCheck. A missing key loads as 0.
	 */
	@Field
	private int pgOverLoadLimitFreqCheck;
	
	@Field
	private boolean blobFuseEnabled;
	
	@Field
	private boolean migratedTenant;
	
	/**
	 * The name, including its capital E in SEnd, is also the stored key and the stem of both
	 * accessors. Renaming it would change all three.
	 */
	@Field
	private int numOfSecsToWaitBeforeSEndDummyContentToAgent;

	/**
	 * Returns whatever was loaded or last set, with no fallback when the value is 0.
	 */
	public int getPgOverLoadLimitFreqCheck() {
		return pgOverLoadLimitFreqCheck;
	}

	public void setPgOverLoadLimitFreqCheck(int pgOverLoadLimitFreqCheck) {
		this.pgOverLoadLimitFreqCheck = pgOverLoadLimitFreqCheck;
	}

	public boolean isHttpEnabled() {
		return httpEnabled;
	}

	public void setHttpEnabled(boolean httpEnabled) {
		this.httpEnabled = httpEnabled;
	}

	/**
	 * The is prefix follows from the boolean type, even though the stem of the name reads like a
	 * count.
	 */
	public boolean isNumOfChunksToCheckPgOverloadLimit() {
		return numOfChunksToCheckPgOverloadLimit;
	}

	public void setNumOfChunksToCheckPgOverloadLimit(boolean numOfChunksToCheckPgOverloadLimit) {
		this.numOfChunksToCheckPgOverloadLimit = numOfChunksToCheckPgOverloadLimit;
	}

	public String getDefaultOdbPolicyName() {
		return defaultOdbPolicyName;
	}

	public void setDefaultOdbPolicyName(String defaultOdbPolicyName) {
		this.defaultOdbPolicyName = defaultOdbPolicyName;
	}

	public String getDefaultExchangePolicyName() {
		return defaultExchangePolicyName;
	}

	public void setDefaultExchangePolicyName(String defaultExchangePolicyName) {
		this.defaultExchangePolicyName = defaultExchangePolicyName;
	}

	public String getDefaultSharepointPolicyName() {
		return defaultSharepointPolicyName;
	}

	public void setDefaultSharepointPolicyName(String defaultSharepointPolicyName) {
		this.defaultSharepointPolicyName = defaultSharepointPolicyName;
	}

	/**
	 * Returns the raw String, which is null when the document has no such key. Callers that treat
	 * it as a number must parse it and handle that null.
	 */
	public String getAllowDaysAfterIdleToDelete() {
		return allowDaysAfterIdleToDelete;
	}

	/**
	 * The value is stored as given. A null is left out of the saved document under Spring Data's
	 * default mapping, so the key is absent on the next load and the getter returns null again.
	 */
	public void setAllowDaysAfterIdleToDelete(String allowDaysAfterIdleToDelete) {
		this.allowDaysAfterIdleToDelete = allowDaysAfterIdleToDelete;
	}

	public String getAllowDaysAfterCreatedToDelete() {
		return allowDaysAfterCreatedToDelete;
	}

	public void setAllowDaysAfterCreatedToDelete(String allowDaysAfterCreatedToDelete) {
		this.allowDaysAfterCreatedToDelete = allowDaysAfterCreatedToDelete;
	}

	public String getDefaultO365PolicyName() {
		return defaultO365PolicyName;
	}

	public void setDefaultO365PolicyName(String defaultO365PolicyName) {
		this.defaultO365PolicyName = defaultO365PolicyName;
	}

	public boolean isHideCompressedSize() {
		return hideCompressedSize;
	}

	public String getSolrServerUrl() {
		return solrServerUrl;
	}

	public void setSolrServerUrl(String solrServerUrl) {
		this.solrServerUrl = solrServerUrl;
	}

	public void setHideCompressedSize(boolean hideCompressedSize) {
		this.hideCompressedSize = hideCompressedSize;
	}

	public boolean isHideStorageSizeInCloud() {
		return this.hideStorageSizeInCloud;
	}

	public void setHideStorageSizeInCloud(boolean hideStorageSizeInCloud) {
		this.hideStorageSizeInCloud = hideStorageSizeInCloud;
	}

	/**
	 * This boolean reader uses a get prefix. Other flags in this class use is, so callers must use
	 * the exact name declared for each field.
	 */
	public boolean getIsAdminDeleteBackupFile() {
		return isAdminDeleteBackupFile;
	}

	/**
	 * This has the same effect as setAdminDeleteBackupFile near the end of the class, because both
	 * assign isAdminDeleteBackupFile.
	 */
	public void setIsAdminDeleteBackupFile(boolean isAdminDeleteBackupFile) {
		this.isAdminDeleteBackupFile = isAdminDeleteBackupFile;
	}

	public boolean isShowLatestBkpInfo() {
		return showLatestBkpInfo;
	}

	public void setShowLatestBkpInfo(boolean showLatestBkpInfo) {
		this.showLatestBkpInfo = showLatestBkpInfo;
	}

	public String getSupportParacloudUrl() {
		return supportParacloudUrl;
	}

	public void setSupportParacloudUrl(String supportParacloudUrl) {
		this.supportParacloudUrl = supportParacloudUrl;
	}

	public String getBlusyncDownloadPath() {
		return blusyncDownloadPath;
	}

	public String getMntParacloudPath() {
		return mntParacloudPath;
	}

	public String getCloudScriptsFolder() {
		return cloudScriptsFolder;
	}

	public String getScriptsBinDir() {
		return scriptsBinDir;
	}

	public String getScriptsVideoThumbnail() {
		return scriptsVideoThumbnail;
	}

	public String getScriptsGeneralThumbnail() {
		return scriptsGeneralThumbnail;
	}

	public String getCloudFileName() {
		return cloudFileName;
	}

	public String getCloudType() {
		return cloudType;
	}

	public String getSolrUrl() {
		return solrUrl;
	}

	public String getSupportMail() {
		return supportMail;
	}

	/**
	 * Boolean readers here mix get and is prefixes. For example, this one is getSslAuthEnabled,
	 * while httpEnabled is read by isHttpEnabled.
	 */
	public boolean getSslAuthEnabled() {
		return sslAuthEnabled;
	}

	public boolean getAzureVM() {
		return azureVM;
	}

	public boolean getLocalAD() {
		return localAD;
	}

	public int getReportRows() {
		return reportRows;
	}

	public boolean getEmailToAdminOnly() {
		return emailToAdminOnly;
	}

	public int getMaxCrawlHit() {
		return maxCrawlHit;
	}

	public String getDefaultBkpPolicyName() {
		return defaultBkpPolicyName;
	}

	public String getDefaultSyncPolicyName() {
		return defaultSyncPolicyName;
	}

	public boolean getMongoReadPreference() {
		return mongoReadPreference;
	}

	public int getWriteConcernLimit() {
		return writeConcernLimit;
	}

	public int getEbmsWriteDelayLimit() {
		return ebmsWriteDelayLimit;
	}

	/**
	 * This reads the field that both setIsCrawlEnabled and setCrawlEnabled assign.
	 */
	public boolean getIsCrawlEnabled() {
		return isCrawlEnabled;
	}

	public int getNoOfMultiADConfig() {
		return noOfMultiADConfig;
	}

	public String getEmailBkpGroupName() {
		return emailBkpGroupName;
	}

	public String getEmailSyncGroupName() {
		return emailSyncGroupName;
	}

	public String getBkpGroupEmail() {
		return bkpGroupEmail;
	}

	public String getSyncGroupEmail() {
		return syncGroupEmail;
	}

	/**
	 * This reads the field that both setIsDomainCheckEnabled and setDomainCheckEnabled write.
	 */
	public boolean getIsDomainCheckEnabled() {
		return isDomainCheckEnabled;
	}

	public boolean getCanAdminRestoreAll() {
		return canAdminRestoreAll;
	}

	public int getChunkUpdateMaxRetry() {
		return chunkUpdateMaxRetry;
	}

	public String getClientMailName() {
		return clientMailName;
	}

	public String getClientSupportMailName() {
		return clientSupportMailName;
	}

	/**
	 * This reads the field written by setIsShareFileNameEnabled and setShareFileNameEnabled.
	 */
	public boolean getIsShareFileNameEnabled() {
		return isShareFileNameEnabled;
	}

	public String getAdfsUrl() {
		return adfsUrl;
	}

	public String getAdGroupName() {
		return adGroupName;
	}

	/**
	 * Setters store the reference as given, with no trimming, validation or copying, so the next
	 * getter call returns that same String.
	 */
	public void setBlusyncDownloadPath(String blusyncDownloadPath) {
		this.blusyncDownloadPath = blusyncDownloadPath;
	}

	public void setMntParacloudPath(String mntParacloudPath) {
		this.mntParacloudPath = mntParacloudPath;
	}

	public void setCloudScriptsFolder(String cloudScriptsFolder) {
		this.cloudScriptsFolder = cloudScriptsFolder;
	}

	public void setScriptsBinDir(String scriptsBinDir) {
		this.scriptsBinDir = scriptsBinDir;
	}

	public void setScriptsVideoThumbnail(String scriptsVideoThumbnail) {
		this.scriptsVideoThumbnail = scriptsVideoThumbnail;
	}

	public void setScriptsGeneralThumbnail(String scriptsGeneralThumbnail) {
		this.scriptsGeneralThumbnail = scriptsGeneralThumbnail;
	}

	public void setCloudFileName(String cloudFileName) {
		this.cloudFileName = cloudFileName;
	}

	public void setCloudType(String cloudType) {
		this.cloudType = cloudType;
	}

	public void setSolrUrl(String solrUrl) {
		this.solrUrl = solrUrl;
	}

	public void setSupportMail(String supportMail) {
		this.supportMail = supportMail;
	}

	public void setSslAuthEnabled(boolean sslAuthEnabled) {
		this.sslAuthEnabled = sslAuthEnabled;
	}

	public void setAzureVM(boolean azureVM) {
		this.azureVM = azureVM;
	}

	public void setLocalAD(boolean localAD) {
		this.localAD = localAD;
	}

	public void setReportRows(int reportRows) {
		this.reportRows = reportRows;
	}

	public void setEmailToAdminOnly(boolean emailToAdminOnly) {
		this.emailToAdminOnly = emailToAdminOnly;
	}

	public void setMaxCrawlHit(int maxCrawlHit) {
		this.maxCrawlHit = maxCrawlHit;
	}

	public void setDefaultBkpPolicyName(String defaultBkpPolicyName) {
		this.defaultBkpPolicyName = defaultBkpPolicyName;
	}

	public void setDefaultSyncPolicyName(String defaultSyncPolicyName) {
		this.defaultSyncPolicyName = defaultSyncPolicyName;
	}

	public void setMongoReadPreference(boolean mongoReadPreference) {
		this.mongoReadPreference = mongoReadPreference;
	}

	public void setWriteConcernLimit(int writeConcernLimit) {
		this.writeConcernLimit = writeConcernLimit;
	}

	public void setEbmsWriteDelayLimit(int ebmsWriteDelayLimit) {
		this.ebmsWriteDelayLimit = ebmsWriteDelayLimit;
	}

	/**
	 * This is one of the two setters for isCrawlEnabled. The other is setCrawlEnabled, further
	 * down.
	 */
	public void setIsCrawlEnabled(boolean isCrawlEnabled) {
		this.isCrawlEnabled = isCrawlEnabled;
	}

	public void setNoOfMultiADConfig(int noOfMultiADConfig) {
		this.noOfMultiADConfig = noOfMultiADConfig;
	}

	public void setEmailBkpGroupName(String emailBkpGroupName) {
		this.emailBkpGroupName = emailBkpGroupName;
	}

	public void setEmailSyncGroupName(String emailSyncGroupName) {
		this.emailSyncGroupName = emailSyncGroupName;
	}

	public void setBkpGroupEmail(String bkpGroupEmail) {
		this.bkpGroupEmail = bkpGroupEmail;
	}

	public void setSyncGroupEmail(String syncGroupEmail) {
		this.syncGroupEmail = syncGroupEmail;
	}

	/**
	 * This is one of the two setters for isDomainCheckEnabled. The other is setDomainCheckEnabled,
	 * near the end.
	 */
	public void setIsDomainCheckEnabled(boolean isDomainCheckEnabled) {
		this.isDomainCheckEnabled = isDomainCheckEnabled;
	}

	public void setCanAdminRestoreAll(boolean canAdminRestoreAll) {
		this.canAdminRestoreAll = canAdminRestoreAll;
	}

	public void setChunkUpdateMaxRetry(int chunkUpdateMaxRetry) {
		this.chunkUpdateMaxRetry = chunkUpdateMaxRetry;
	}

	public void setClientMailName(String clientMailName) {
		this.clientMailName = clientMailName;
	}

	public void setClientSupportMailName(String clientSupportMailName) {
		this.clientSupportMailName = clientSupportMailName;
	}

	/**
	 * This is one of the two setters for isShareFileNameEnabled. The other is
	 * setShareFileNameEnabled, near the end.
	 */
	public void setIsShareFileNameEnabled(boolean isShareFileNameEnabled) {
		this.isShareFileNameEnabled = isShareFileNameEnabled;
	}

	public void setAdfsUrl(String adfsUrl) {
		this.adfsUrl = adfsUrl;
	}

	public void setAdGroupName(String adGroupName) {
		this.adGroupName = adGroupName;
	}

	public int getBulkEmailDelay() {
		return bulkEmailDelay;
	}

	public void setBulkEmailDelay(int bulkEmailDelay) {
		this.bulkEmailDelay = bulkEmailDelay;
	}

	public String getMailTemplatePath() {
		return mailTemplatePath;
	}

	public void setMailTemplatePath(String mailTemplatePath) {
		this.mailTemplatePath = mailTemplatePath;
	}

	public String getDefaultGuestBkpPolicyName() {
		return defaultGuestBkpPolicyName;
	}

	public String getDefaultGuestSyncPolicyName() {
		return defaultGuestSyncPolicyName;
	}

	public void setDefaultGuestBkpPolicyName(String defaultGuestBkpPolicyName) {
		this.defaultGuestBkpPolicyName = defaultGuestBkpPolicyName;
	}

	public void setDefaultGuestSyncPolicyName(String defaultGuestSyncPolicyName) {
		this.defaultGuestSyncPolicyName = defaultGuestSyncPolicyName;
	}

	public boolean isDeviceQueryCheckEnabled() {
		return deviceQueryCheckEnabled;
	}

	public void setDeviceQueryCheckEnabled(boolean deviceQueryCheckEnabled) {
		this.deviceQueryCheckEnabled = deviceQueryCheckEnabled;
	}

	public int getDaysToWaitForNextBackup() {
		return daysToWaitForNextBackup;
	}

	public void setDaysToWaitForNextBackup(int daysToWaitForNextBackup) {
		this.daysToWaitForNextBackup = daysToWaitForNextBackup;
	}

	public boolean isCanUserChangePassword() {
		return canUserChangePassword;
	}

	public void setCanUserChangePassword(boolean canUserChangePassword) {
		this.canUserChangePassword = canUserChangePassword;
	}

	public boolean isPasswordChangeEnforce() {
		return passwordChangeEnforce;
	}

	public void setPasswordChangeEnforce(boolean passwordChangeEnforce) {
		this.passwordChangeEnforce = passwordChangeEnforce;
	}

	public boolean isCanAdminChangeUserPassword() {
		return canAdminChangeUserPassword;
	}

	public void setCanAdminChangeUserPassword(boolean canAdminChangeUserPassword) {
		this.canAdminChangeUserPassword = canAdminChangeUserPassword;
	}

	public String getDnsUserName() {
		return dnsUserName;
	}

	public void setDnsUserName(String dnsUserName) {
		this.dnsUserName = dnsUserName;
	}

	/**
	 * Returns the value exactly as stored in the document. This class neither transforms it nor
	 * hides it.
	 */
	public String getDnsPassword() {
		return dnsPassword;
	}

	public void setDnsPassword(String dnsPassword) {
		this.dnsPassword = dnsPassword;
	}

	public String getAdEmailConfig() {
		return adEmailConfig;
	}

	public void setAdEmailConfig(String adEmailConfig) {
		this.adEmailConfig = adEmailConfig;
	}

	public String getDbBackupPassword() {
		return dbBackupPassword;
	}

	public void setDbBackupPassword(String dbBackupPassword) {
		this.dbBackupPassword = dbBackupPassword;
	}

	public boolean isPortalSSOEnable() {
		return portalSSOEnable;
	}

	public void setPortalSSOEnable(boolean portalSSOEnable) {
		this.portalSSOEnable = portalSSOEnable;
	}

	public boolean isEnableRecaptcha() {
		return enableRecaptcha;
	}

	public void setEnableRecaptcha(boolean enableRecaptcha) {
		this.enableRecaptcha = enableRecaptcha;
	}

	public boolean isUserLeftOrgForShell() {
		return userLeftOrgForShell;
	}

	public void setUserLeftOrgForShell(boolean userLeftOrgForShell) {
		this.userLeftOrgForShell = userLeftOrgForShell;
	}

	public boolean isSearchEnabled() {
		return searchEnabled;
	}

	public void setSearchEnabled(boolean searchEnabled) {
		this.searchEnabled = searchEnabled;
	}

	public String getSearchExclusionExtName() {
		return searchExclusionExtName;
	}

	public void setSearchExclusionExtName(String searchExclusionExtName) {
		this.searchExclusionExtName = searchExclusionExtName;
	}

	public boolean isWinDeviceDisplayNameUpdate() {
		return winDeviceDisplayNameUpdate;
	}

	public void setWinDeviceDisplayNameUpdate(boolean winDeviceDisplayNameUpdate) {
		this.winDeviceDisplayNameUpdate = winDeviceDisplayNameUpdate;
	}

	public boolean isMacDeviceDisplayNameUpdate() {
		return macDeviceDisplayNameUpdate;
	}

	public void setMacDeviceDisplayNameUpdate(boolean macDeviceDisplayNameUpdate) {
		this.macDeviceDisplayNameUpdate = macDeviceDisplayNameUpdate;
	}

	public int getDaysToKeepAuditLog() {
		return daysToKeepAuditLog;
	}

	public void setDaysToKeepAuditLog(int daysToKeepAuditLog) {
		this.daysToKeepAuditLog = daysToKeepAuditLog;
	}

	/**
	 * Returns null for an instance that has not been saved and has not been given an id through
	 * setId.
	 */
	public ObjectId getId() {
		return id;
	}

	/**
	 * Setting an id that matches an existing document makes the next save overwrite that document
	 * rather than insert a new one.
	 */
	public void setId(ObjectId id) {
		this.id = id;
	}

	/**
	 * This has the same effect as setIsCrawlEnabled. Whichever of the two is called last decides
	 * the value that gets saved.
	 */
	public void setCrawlEnabled(boolean isCrawlEnabled) {
		this.isCrawlEnabled = isCrawlEnabled;
	}

	/**
	 * This has the same effect as setIsDomainCheckEnabled, because both assign
	 * isDomainCheckEnabled.
	 */
	public void setDomainCheckEnabled(boolean isDomainCheckEnabled) {
		this.isDomainCheckEnabled = isDomainCheckEnabled;
	}

	/**
	 * This has the same effect as setIsShareFileNameEnabled, because both assign
	 * isShareFileNameEnabled.
	 */
	public void setShareFileNameEnabled(boolean isShareFileNameEnabled) {
		this.isShareFileNameEnabled = isShareFileNameEnabled;
	}

	/**
	 * This has the same effect as setIsAdminDeleteBackupFile. getIsAdminDeleteBackupFile reads the
	 * result.
	 */
	public void setAdminDeleteBackupFile(boolean isAdminDeleteBackupFile) {
		this.isAdminDeleteBackupFile = isAdminDeleteBackupFile;
	}

	/**
	 * Returns a long, so callers that narrow it to an int lose values above 2,147,483,647.
	 */
	public long getStorageLimitInKb() {
		return storageLimitInKb;
	}

	public void setStorageLimitInKb(long storageLimitInKb) {
		this.storageLimitInKb = storageLimitInKb;
	}

	public boolean isHideDashboard() {
		return hideDashboard;
	}

	public void setHideDashboard(boolean hideDashboard) {
		this.hideDashboard = hideDashboard;
	}

	public String getExtensionsToPdfView() {
		return extensionsToPdfView;
	}

	public void setExtensionsToPdfView(String extensionsToPdfView) {
		this.extensionsToPdfView = extensionsToPdfView;
	}

	public boolean isEyeOption() {
		return eyeOption;
	}

	public void setEyeOption(boolean eyeOption) {
		this.eyeOption = eyeOption;
	}

	/**
	 * The flip flags are read independently of the total flags. Combining any of them is up to the
	 * caller.
	 */
	public boolean isFlipTotalCompletedBackups() {
		return flipTotalCompletedBackups;
	}

	public void setFlipTotalCompletedBackups(boolean flipTotalCompletedBackups) {
		this.flipTotalCompletedBackups = flipTotalCompletedBackups;
	}

	public boolean isFlipTotalActualStorageUtilized() {
		return flipTotalActualStorageUtilized;
	}

	public void setFlipTotalActualStorageUtilized(boolean flipTotalActualStorageUtilized) {
		this.flipTotalActualStorageUtilized = flipTotalActualStorageUtilized;
	}

	public boolean isGoogleAuthenticator() {
		return googleAuthenticator;
	}

	public void setGoogleAuthenticator(boolean googleAuthenticator) {
		this.googleAuthenticator = googleAuthenticator;
	}

	/**
	 * This reads only totalCompletedBackups. It neither consults nor changes
	 * flipTotalCompletedBackups.
	 */
	public boolean isTotalCompletedBackups() {
		return totalCompletedBackups;
	}

	public void setTotalCompletedBackups(boolean totalCompletedBackups) {
		this.totalCompletedBackups = totalCompletedBackups;
	}

	public boolean isTotalActualStorageUtilized() {
		return totalActualStorageUtilized;
	}

	public void setTotalActualStorageUtilized(boolean totalActualStorageUtilized) {
		this.totalActualStorageUtilized = totalActualStorageUtilized;
	}

	public boolean isComplexPassword() {
		return complexPassword;
	}

	public void setComplexPassword(boolean complexPassword) {
		this.complexPassword = complexPassword;
	}

	public boolean isShowBackupOverview() {
		return showBackupOverview;
	}

	public void setShowBackupOverview(boolean showBackupOverview) {
		this.showBackupOverview = showBackupOverview;
	}

	public boolean isShowFailedBackupHistory() {
		return showFailedBackupHistory;
	}

	public void setShowFailedBackupHistory(boolean showFailedBackupHistory) {
		this.showFailedBackupHistory = showFailedBackupHistory;
	}

	public boolean isShowSystemsWithoutBackups() {
		return showSystemsWithoutBackups;
	}

	public void setShowSystemsWithoutBackups(boolean showSystemsWithoutBackups) {
		this.showSystemsWithoutBackups = showSystemsWithoutBackups;
	}

	public boolean isShowRestoreHistory() {
		return showRestoreHistory;
	}

	public void setShowRestoreHistory(boolean showRestoreHistory) {
		this.showRestoreHistory = showRestoreHistory;
	}

	public boolean isShowStorageUtilizationReport() {
		return showStorageUtilizationReport;
	}

	public void setShowStorageUtilizationReport(boolean showStorageUtilizationReport) {
		this.showStorageUtilizationReport = showStorageUtilizationReport;
	}

	public boolean isShowDeviceHeartbeatReport() {
		return showDeviceHeartbeatReport;
	}

	public void setShowDeviceHeartbeatReport(boolean showDeviceHeartbeatReport) {
		this.showDeviceHeartbeatReport = showDeviceHeartbeatReport;
	}

	public boolean isShowUserBackupSummary() {
		return showUserBackupSummary;
	}

	public void setShowUserBackupSummary(boolean showUserBackupSummary) {
		this.showUserBackupSummary = showUserBackupSummary;
	}

	public boolean isPortalSSOutEnable() {
		return portalSSOutEnable;
	}

	public void setPortalSSOutEnable(boolean portalSSOutEnable) {
		this.portalSSOutEnable = portalSSOutEnable;
	}

	public boolean isBrevityLogging() {
		return brevityLogging;
	}

	public void setBrevityLogging(boolean brevityLogging) {
		this.brevityLogging = brevityLogging;
	}

	/**
	 * Reads the public field, so it also returns any value assigned to it directly without going
	 * through the setter.
	 */
	public boolean isGlobalCheckForLocalStorage() {
		return globalCheckForLocalStorage;
	}

	/**
	 * This is equivalent to assigning the public field directly, and it adds no checks.
	 */
	public void setGlobalCheckForLocalStorage(boolean globalCheckForLocalStorage) {
		this.globalCheckForLocalStorage = globalCheckForLocalStorage;
	}

	/**
	 * Returns the raw String, which is null when the stored document has no such key.
	 */
	public String getOneDriveBackupType() {
		return oneDriveBackupType;
	}

	public void setOneDriveBackupType(String oneDriveBackupType) {
		this.oneDriveBackupType = oneDriveBackupType;
	}

	/**
	 * Returns a plain int with no bound, so 0 comes back both when the key is absent and when 0
	 * was stored.
	 */
	public int getClamAvScanDelayInSec() {
		return clamAvScanDelayInSec;
	}

	public void setClamAvScanDelayInSec(int clamAvScanDelayInSec) {
		this.clamAvScanDelayInSec = clamAvScanDelayInSec;
	}

	/**
	 * Like the other int settings, this reads back 0 for a document that lacks the key.
	 */
	public int getNumOfHitsToDBForContentChunkCheck() {
		return numOfHitsToDBForContentChunkCheck;
	}

	public void setNumOfHitsToDBForContentChunkCheck(int numOfHitsToDBForContentChunkCheck) {
		this.numOfHitsToDBForContentChunkCheck = numOfHitsToDBForContentChunkCheck;
	}

	/**
	 * This value and daysToDeleteTmpChunk are unrelated fields, so changing one leaves the other
	 * as it was.
	 */
	public int getDaysToDeleteLocalSyncFilesAndFolders() {
		return daysToDeleteLocalSyncFilesAndFolders;
	}

	public void setDaysToDeleteLocalSyncFilesAndFolders(int daysToDeleteLocalSyncFilesAndFolders) {
		this.daysToDeleteLocalSyncFilesAndFolders = daysToDeleteLocalSyncFilesAndFolders;
	}

	public int getDaysToDeleteTmpChunk() {
		return daysToDeleteTmpChunk;
	}

	public void setDaysToDeleteTmpChunk(int daysToDeleteTmpChunk) {
		this.daysToDeleteTmpChunk = daysToDeleteTmpChunk;
	}

	public boolean isEnablePointInTime() {
		return enablePointInTime;
	}

	public void setEnablePointInTime(boolean enablePointInTime) {
		this.enablePointInTime = enablePointInTime;
	}

	public boolean isShowAccessCodeOnFirstLogin() {
		return showAccessCodeOnFirstLogin;
	}

	public void setShowAccessCodeOnFirstLogin(boolean showAccessCodeOnFirstLogin) {
		this.showAccessCodeOnFirstLogin = showAccessCodeOnFirstLogin;
	}

	/**
	 * This is a plain int, so zero or a negative value is returned as stored, with no
	 * substitution.
	 */
	public int getAllowedLoginApiCallsPerMin() {
		return allowedLoginApiCallsPerMin;
	}

	public void setAllowedLoginApiCallsPerMin(int allowedLoginApiCallsPerMin) {
		this.allowedLoginApiCallsPerMin = allowedLoginApiCallsPerMin;
	}

	/**
	 * The accessor name repeats the field's spelling, including the capital E in SEnd.
	 */
	public int getNumOfSecsToWaitBeforeSEndDummyContentToAgent() {
		return numOfSecsToWaitBeforeSEndDummyContentToAgent;
	}

	public void setNumOfSecsToWaitBeforeSEndDummyContentToAgent(int numOfSecsToWaitBeforeSEndDummyContentToAgent) {
		this.numOfSecsToWaitBeforeSEndDummyContentToAgent = numOfSecsToWaitBeforeSEndDummyContentToAgent;
	}

	/**
	 * This flag is stored under the key migratedTenant and loads as false when the key is missing.
	 */
	public boolean isMigratedTenant() {
		return migratedTenant;
	}

	public void setMigratedTenant(boolean migratedTenant) {
		this.migratedTenant = migratedTenant;
	}

	/**
	 * This flag is stored under the key blobFuseEnabled. A document without that key loads it as
	 * false.
	 */
	public boolean isBlobFuseEnabled() {
		return blobFuseEnabled;
	}

	public void setBlobFuseEnabled(boolean blobFuseEnabled) {
		this.blobFuseEnabled = blobFuseEnabled;
	}
}
