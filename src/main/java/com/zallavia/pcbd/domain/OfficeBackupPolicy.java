/*
 * Maps one backup policy to a document in the OFFICE_BACKUP_POLICY MongoDB collection through
 * Spring Data. Its settings are held as plain fields, read and written through getters and setters
 * with no validation or cross-field checks. Schedules, folders, privacy gateways and inclusion
 * filters are stored as DBRef references to documents in other collections, not embedded copies.
 * Only a few fields have non-default start values: both endpoint UI preference lists,
 * downloadAgent and active. toString reports just the id and the name.
 */
package com.zallavia.pcbd.domain;

import com.zallavia.pcbd.util.mongodb.CascadeSave;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "OFFICE_BACKUP_POLICY")
public class OfficeBackupPolicy {

	/**
	 * Nothing in this class references TYPE. Callers must convert between it and the String fields
	 * themselves.
	 */
	public enum TYPE {
		SHAREPOINT, ODB, EXCHANGE
	}

	/**
	 * If id is null when the entity is saved, MongoDB generates an ObjectId and Spring Data writes
	 * it back into this field. A non-null id makes the save replace the document with that id.
	 */
	@Id
	@Field
	private ObjectId id;

	/**
	 * The index is not unique, so it speeds lookups by name but does not stop two policies from
	 * sharing a name.
	 */
	@Field
	@Indexed
	private String policyName;

	@Field
	private String osType;

	@Field
	private String description;

	@Field
	private Map<String, String> emailsRestriction;

	@Field
	private Map<String, Boolean> menuOptions;

	/**
	 * Starts as an empty list rather than null, so a new policy can be added to without a null
	 * check. When a stored document lacks this key, the mapper leaves the initializer value in
	 * place.
	 */
	@Field
	private ArrayList<String> endpointUiPreferences = new ArrayList<>();

	@Field
	private ArrayList<String> endpointDisabledUiPreferences = new ArrayList<>();

	/**
	 * The stored key keeps the "is" prefix, isShareEnabled, while the accessors drop it
	 * (isShareEnabled() and setShareEnabled). Queries against the collection must use the field
	 * name, not the property name.
	 */
	@Field
	private boolean isShareEnabled;

	@Field
	private boolean isComplexPassword;

	@Field
	private boolean shareExpireDateEnable;

	@Field
	private boolean legalHoldEnabled;

	@Field
	private boolean isAllowDownload;

	@Field
	private boolean webBasedLogin;

	@Field
	private String policyRefresh;

	/**
	 * Saved as DBRef pointers, so each Schedule must already have an id when this policy is saved.
	 * Otherwise Spring Data cannot build the reference and the save fails. Referenced documents
	 * are resolved when the policy is read.
	 */
	@DBRef
	private List<Schedule> schedules;

	@Field
	private int maxVersions;

	@Field
	private String maxFileSize;

	@Field
	private int userSizeAllowed;

	@Field
	private String msAppBluKrypt;

	@DBRef
	private List<BackupFolders> backupFolders;

	@DBRef
	private ArrayList<PrivacyGateway> privacyGateways;

	@DBRef
	private List<ExcludedFolders> excludedFolders;

	@Field
	private ArrayList<String> filterInclusionName;

	/**
	 * Also marked with the project's CascadeSave annotation. The same InclusionFilter type appears
	 * in this list and in searchInclusionFilter, and which list a filter belongs to is set only by
	 * the caller.
	 */
	@DBRef
	@CascadeSave
	private ArrayList<InclusionFilter> inclusionFilter;

	@DBRef
	@CascadeSave
	private ArrayList<InclusionFilter> searchInclusionFilter;

	@Field
	private boolean isHighSecureShareEnabled;

	@Field
	private String searchAlgoForPg;

	@Field
	private boolean isBlocked;

	@Field
	private int purgeDeletedFilesOlderThan;

	@Field
	private int purgeDeletedMailsOlderThan;

	@Field
	private int deletedMailsOlderThan;

	@Field
	private double nwFromClientToPGMB;

	@Field
	private String dedup;

	@Field
	private boolean isContentIndexEnabled;

	@Field
	private boolean isInPlaceMailArchiveEnabled;

	@Field
	private boolean isContactsEnabled;

	@Field
	private boolean isTasksEnabled;
	
	@Field
	private boolean isCalendarEnabled;

	@Field
	private boolean canAdminRestore;

	/**
	 * Defaults to true, so a policy built in code or loaded without this key allows the agent
	 * download unless setDownloadAgent(false) is called.
	 */
	@Field
	private boolean downloadAgent = true;

	@Field
	private long noOfDaysToKeepDeletedFiles;

	@Field
	private String filterType;

	@Field
	private String searchFilterType;

	@Field
	private boolean canAdminDelete;

	@Field
	private int noOfDevicesAllowed;

	/**
	 * Defaults to true for the same reason as downloadAgent. A newly created policy counts as
	 * active until it is explicitly turned off.
	 */
	@Field
	private boolean active = true;

	/**
	 * Kept as a free-form String, so any value can be stored. Nothing here checks it against the
	 * TYPE constants.
	 */
	@Field
	private String policyType;

	@Field
	private Map<String, String> outlookFilters;

	@Field
	private boolean createLinkEnabled;

	@Field
	private boolean createMailLinkEnabled;

	@Field
	private long threshholdLimit;

	@Field
	private int purgeFilesOlderThan;

	@Field
	private int purgeFilesSizeGTThan;

	@Field
	private boolean compressionEnabled;

	@Field
	private boolean backupAllVersions;

	@Field
	private boolean cpThresHoldFlagEnabled;

	@Field
	private boolean cpPurgeFilesOlderThanEnabled;

	@Field
	private boolean cpPurgeFilesSizeGTThanFlagEnabled;

	@Field
	private int crawlVersions;

	/**
	 * Nothing in this class updates the timestamp on change. It keeps whatever the caller last
	 * set, or 0 if never set.
	 */
	@Field
	private long lastModifiedTimestamp;

	public int getCrawlVersions() {
		return crawlVersions;
	}

	public void setCrawlVersions(int crawlVersions) {
		this.crawlVersions = crawlVersions;
	}

	public boolean isCpThresHoldFlagEnabled() {
		return cpThresHoldFlagEnabled;
	}

	public void setCpThresHoldFlagEnabled(boolean cpThresHoldFlagEnabled) {
		this.cpThresHoldFlagEnabled = cpThresHoldFlagEnabled;
	}

	public boolean isCpPurgeFilesOlderThanEnabled() {
		return cpPurgeFilesOlderThanEnabled;
	}

	public void setCpPurgeFilesOlderThanEnabled(boolean cpPurgeFilesOlderThanEnabled) {
		this.cpPurgeFilesOlderThanEnabled = cpPurgeFilesOlderThanEnabled;
	}

	public boolean isCpPurgeFilesSizeGTThanFlagEnabled() {
		return cpPurgeFilesSizeGTThanFlagEnabled;
	}

	public void setCpPurgeFilesSizeGTThanFlagEnabled(boolean cpPurgeFilesSizeGTThanFlagEnabled) {
		this.cpPurgeFilesSizeGTThanFlagEnabled = cpPurgeFilesSizeGTThanFlagEnabled;
	}

	public boolean isBackupAllVersions() {
		return backupAllVersions;
	}

	public void setBackupAllVersions(boolean backupAllVersions) {
		this.backupAllVersions = backupAllVersions;
	}

	public boolean isCompressionEnabled() {
		return compressionEnabled;
	}

	public void setCompressionEnabled(boolean compressionEnabled) {
		this.compressionEnabled = compressionEnabled;
	}

	public long getThreshholdLimit() {
		return threshholdLimit;
	}

	public void setThreshholdLimit(long threshholdLimit) {
		this.threshholdLimit = threshholdLimit;
	}

	public int getPurgeFilesOlderThan() {
		return purgeFilesOlderThan;
	}

	public void setPurgeFilesOlderThan(int purgeFilesOlderThan) {
		this.purgeFilesOlderThan = purgeFilesOlderThan;
	}

	public int getPurgeFilesSizeGTThan() {
		return purgeFilesSizeGTThan;
	}

	public void setPurgeFilesSizeGTThan(int purgeFilesSizeGTThan) {
		this.purgeFilesSizeGTThan = purgeFilesSizeGTThan;
	}

	public boolean isCreateMailLinkEnabled() {
		return createMailLinkEnabled;
	}

	public void setCreateMailLinkEnabled(boolean createMailLinkEnabled) {
		this.createMailLinkEnabled = createMailLinkEnabled;
	}

	public boolean isCreateLinkEnabled() {
		return createLinkEnabled;
	}

	public void setCreateLinkEnabled(boolean createLinkEnabled) {
		this.createLinkEnabled = createLinkEnabled;
	}

	public Map<String, String> getOutlookFilters() {
		return outlookFilters;
	}

	public void setOutlookFilters(Map<String, String> outlookFilters) {
		this.outlookFilters = outlookFilters;
	}

	public String getPolicyType() {
		return policyType;
	}

	public void setPolicyType(String policyType) {
		this.policyType = policyType;
	}

	public int getNoOfDevicesAllowed() {
		return noOfDevicesAllowed;
	}

	public void setNoOfDevicesAllowed(int noOfDevicesAllowed) {
		this.noOfDevicesAllowed = noOfDevicesAllowed;
	}

	public String getSearchFilterType() {
		return searchFilterType;
	}

	public void setSearchFilterType(String searchFilterType) {
		this.searchFilterType = searchFilterType;
	}

	/**
	 * Its setter sits further down the class. Together they read and write the downloadAgent
	 * field, which starts as true.
	 */
	public boolean isDownloadAgent() {
		return downloadAgent;
	}

	public boolean isInPlaceMailArchiveEnabled() {
		return isInPlaceMailArchiveEnabled;
	}

	public void setInPlaceMailArchiveEnabled(boolean isInPlaceMailArchiveEnabled) {
		this.isInPlaceMailArchiveEnabled = isInPlaceMailArchiveEnabled;
	}

	public boolean isContentIndexEnabled() {
		return isContentIndexEnabled;
	}

	public void setContentIndexEnabled(boolean isContentIndexEnabled) {
		this.isContentIndexEnabled = isContentIndexEnabled;
	}

	/**
	 * Returned exactly as stored. Null is possible when no dedup value was ever set or loaded.
	 */
	public String getDedup() {
		return dedup;
	}

	public boolean isContactsEnabled() {
		return isContactsEnabled;
	}

	public void setContactsEnabled(boolean isContactsEnabled) {
		this.isContactsEnabled = isContactsEnabled;
	}

	public boolean isTasksEnabled() {
		return isTasksEnabled;
	}

	public void setTasksEnabled(boolean isTasksEnabled) {
		this.isTasksEnabled = isTasksEnabled;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}

	public int getDeletedMailsOlderThan() {
		return deletedMailsOlderThan;
	}

	public void setDeletedMailsOlderThan(int deletedMailsOlderThan) {
		this.deletedMailsOlderThan = deletedMailsOlderThan;
	}

	public double getNwFromClientToPGMB() {
		return nwFromClientToPGMB;
	}

	public void setNwFromClientToPGMB(double nwFromClientToPGMB) {
		this.nwFromClientToPGMB = nwFromClientToPGMB;
	}

	public int getPurgeDeletedFilesOlderThan() {
		return purgeDeletedFilesOlderThan;
	}

	public void setPurgeDeletedFilesOlderThan(int purgeDeletedFilesOlderThan) {
		this.purgeDeletedFilesOlderThan = purgeDeletedFilesOlderThan;
	}

	public int getPurgeDeletedMailsOlderThan() {
		return purgeDeletedMailsOlderThan;
	}

	public void setPurgeDeletedMailsOlderThan(int purgeDeletedMailsOlderThan) {
		this.purgeDeletedMailsOlderThan = purgeDeletedMailsOlderThan;
	}

	public boolean isBlocked() {
		return isBlocked;
	}

	public String getOsType() {
		return osType;
	}

	public void setOsType(String osType) {
		this.osType = osType;
	}

	public void setBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public String getSearchAlgoForPg() {
		return searchAlgoForPg;
	}

	public void setSearchAlgoForPg(String searchAlgoForPg) {
		this.searchAlgoForPg = searchAlgoForPg;
	}

	public boolean isHighSecureShareEnabled() {
		return isHighSecureShareEnabled;
	}

	public void setHighSecureShareEnabled(boolean isHighSecureShareEnabled) {
		this.isHighSecureShareEnabled = isHighSecureShareEnabled;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the live list, not a copy. Adding to it changes this entity directly, and the change
	 * persists on the next save.
	 */
	public ArrayList<String> getEndpointUiPreferences() {
		return endpointUiPreferences;
	}

	/**
	 * Replaces the whole list, including the empty default. Passing null leaves the field null, so
	 * later callers of the getter must handle null.
	 */
	public void setEndpointUiPreferences(ArrayList<String> endpointUiPreferences) {
		this.endpointUiPreferences = endpointUiPreferences;
	}

	public ArrayList<String> getEndpointDisabledUiPreferences() {
		return endpointDisabledUiPreferences;
	}

	public void setEndpointDisabledUiPreferences(ArrayList<String> endpointDisabledUiPreferences) {
		this.endpointDisabledUiPreferences = endpointDisabledUiPreferences;
	}

	public boolean isWebBasedLogin() {
		return webBasedLogin;
	}

	public void setWebBasedLogin(boolean webBasedLogin) {
		this.webBasedLogin = webBasedLogin;
	}

	public String getPolicyRefresh() {
		return policyRefresh;
	}

	public void setPolicyRefresh(String policyRefresh) {
		this.policyRefresh = policyRefresh;
	}

	public Map<String, Boolean> getMenuOptions() {
		return menuOptions;
	}

	public void setMenuOptions(Map<String, Boolean> menuOptions) {
		this.menuOptions = menuOptions;
	}

	public boolean isShareExpireDateEnable() {
		return shareExpireDateEnable;
	}

	public void setShareExpireDateEnable(boolean shareExpireDateEnable) {
		this.shareExpireDateEnable = shareExpireDateEnable;
	}

	public boolean isShareEnabled() {
		return isShareEnabled;
	}

	public void setShareEnabled(boolean isShareEnabled) {
		this.isShareEnabled = isShareEnabled;
	}

	public boolean isComplexPassword() {
		return isComplexPassword;
	}

	public void setComplexPassword(boolean isComplexPassword) {
		this.isComplexPassword = isComplexPassword;
	}

	public boolean isAllowDownload() {
		return isAllowDownload;
	}

	public void setAllowDownload(boolean isAllowDownload) {
		this.isAllowDownload = isAllowDownload;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	/**
	 * Only the id and name are printed, joined with tabs and no line break between them. An
	 * unsaved policy named "P1" prints "OfficeBackupPolicy: \n\t backupPolicyId\t\tnull\t
	 * policyName\t\tP1".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("OfficeBackupPolicy: \n");
		sb.append("\t backupPolicyId\t\t").append(this.getId());
		sb.append("\t policyName\t\t").append(this.getPolicyName());
		return sb.toString();
	}

	/**
	 * The map is stored as an embedded subdocument keyed by its String keys. It is null until set,
	 * since no default is assigned.
	 */
	public Map<String, String> getEmailsRestriction() {
		return emailsRestriction;
	}

	public void setEmailsRestriction(Map<String, String> emailsRestriction) {
		this.emailsRestriction = emailsRestriction;
	}

	public boolean isCanAdminRestore() {
		return canAdminRestore;
	}

	public void setCanAdminRestore(boolean canAdminRestore) {
		this.canAdminRestore = canAdminRestore;
	}

	public void setDownloadAgent(boolean downloadAgent) {
		this.downloadAgent = downloadAgent;
	}

	public long getNoOfDaysToKeepDeletedFiles() {
		return noOfDaysToKeepDeletedFiles;
	}

	public void setNoOfDaysToKeepDeletedFiles(long noOfDaysToKeepDeletedFiles) {
		this.noOfDaysToKeepDeletedFiles = noOfDaysToKeepDeletedFiles;
	}

	public boolean isCanAdminDelete() {
		return canAdminDelete;
	}

	public void setCanAdminDelete(boolean canAdminDelete) {
		this.canAdminDelete = canAdminDelete;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Returns the resolved Schedule objects, or null when no schedules were ever set. An empty
	 * list and null are distinct states for callers.
	 */
	public List<Schedule> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<Schedule> schedules) {
		this.schedules = schedules;
	}

	public int getMaxVersions() {
		return maxVersions;
	}

	public void setMaxVersions(int maxVersions) {
		this.maxVersions = maxVersions;
	}

	public String getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(String maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public int getUserSizeAllowed() {
		return userSizeAllowed;
	}

	public void setUserSizeAllowed(int userSizeAllowed) {
		this.userSizeAllowed = userSizeAllowed;
	}

	public String getMsAppBluKrypt() {
		return msAppBluKrypt;
	}

	public void setMsAppBluKrypt(String msAppBluKrypt) {
		this.msAppBluKrypt = msAppBluKrypt;
	}

	public List<BackupFolders> getBackupFolders() {
		return backupFolders;
	}

	public void setBackupFolders(List<BackupFolders> backupFolders) {
		this.backupFolders = backupFolders;
	}

	/**
	 * Declared as ArrayList rather than List, so a setter argument must be an ArrayList. The
	 * returned list is the live field, like the other collection getters.
	 */
	public ArrayList<PrivacyGateway> getPrivacyGateways() {
		return privacyGateways;
	}

	public void setPrivacyGateways(ArrayList<PrivacyGateway> privacyGateways) {
		this.privacyGateways = privacyGateways;
	}

	public List<ExcludedFolders> getExcludedFolders() {
		return excludedFolders;
	}

	public void setExcludedFolders(List<ExcludedFolders> excludedFolders) {
		this.excludedFolders = excludedFolders;
	}

	/**
	 * Holds plain strings stored directly in this document. The InclusionFilter lists below are
	 * references to separate documents.
	 */
	public ArrayList<String> getFilterInclusionName() {
		return filterInclusionName;
	}

	public void setFilterInclusionName(ArrayList<String> filterInclusionName) {
		this.filterInclusionName = filterInclusionName;
	}

	/**
	 * Returns the referenced InclusionFilter objects as loaded. Changes to one of them affect only
	 * that object in memory until it is saved.
	 */
	public ArrayList<InclusionFilter> getInclusionFilter() {
		return inclusionFilter;
	}

	public void setInclusionFilter(ArrayList<InclusionFilter> inclusionFilter) {
		this.inclusionFilter = inclusionFilter;
	}

	public ArrayList<InclusionFilter> getSearchInclusionFilter() {
		return searchInclusionFilter;
	}

	public void setSearchInclusionFilter(ArrayList<InclusionFilter> searchInclusionFilter) {
		this.searchInclusionFilter = searchInclusionFilter;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	/**
	 * Reads the isCalendarEnabled key, which defaults to false when absent from the stored
	 * document.
	 */
	public boolean isCalendarEnabled() {
		return isCalendarEnabled;
	}

	/**
	 * Like the other boolean setters here, it only assigns the flag. Persisting the change needs a
	 * separate save of this policy.
	 */
	public void setCalendarEnabled(boolean isCalendarEnabled) {
		this.isCalendarEnabled = isCalendarEnabled;
	}
	
	

}
