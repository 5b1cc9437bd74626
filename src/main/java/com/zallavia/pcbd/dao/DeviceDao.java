/*
 * Declares storage operations for Device records: registration, lookup by UUID, name, user or id,
 * blocking, counting, paging and bulk per-user maps. It also covers backup overviews, delta
 * tokens, user-defined folders, restore events and blacklisted users. Methods differ in whether
 * they take a cloudName, a User object or only a user name. Several overloads are told apart only
 * by argument types, so a caller's choice of String, ObjectId or User picks the query. The
 * interface holds no state.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDefinedFolders;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;

public interface DeviceDao {
	
    List<Device> getAll(int companyId, String cloudName);
    /**
     * sync_timestamp is a long, passed to limit the result to devices after that point.
     */
    List<Device> getAllSinceTimeStamp(int c_id, String cloudName, long sync_timestamp);
    //-----------------register the device--------------------//
    Device saveUUID(int c_id, String cloudName, Device device);
	/**
	 * register and saveUUID above both take and return a Device. The returned instance is the one
	 * callers should keep.
	 */
	Device register(int c_id, String cloudName, Device deviceInfo);
	Device getDeviceInfoByUUID(int c_id, String cloudName, String deviceUUID);
	
	
	/**
	 * This blockUnblockDevice overload returns a Device. The overload taking a deviceUUID string
	 * returns nothing, so callers needing the updated device must use this one.
	 */
	Device blockUnblockDevice(int c_id, String cloudName, Device deviceInfo, boolean isBlocked);
	Device updateDeviceInfo(int c_id, String cloudName, Device device);
    
	//------------------getting all registered UUID's--------------------//
	List<Device> getAllDevicesByUUID(int c_id, String cloudName, String uuid);
	 //--------------getting device count of a corporate/subscriber----------------//
	long getDeviceCount(int companyId, String cloudName, boolean blocked);
	 /**
	  * Without the boolean blocked argument, the count takes no blocked filter from the caller.
	  */
	 long getDeviceCount(int companyId, String cloudName);

	 //--------------delete all devices of a user---------------//
	 void deleteAllDeviceByUser(int companyId, String cloudName, User user);
	 //--------------get all devices of a user---------------//
	 List<Device> getAllDeviceByUser(int companyId, String cloudName, User user);
	 //--------------get device count . of a user---------------//
	 long getDeviceCountOfUser(int companyId, String cloudName, User user);
	 
	 //--------------get device by name---------------//
	 Device getDeviceByName(int companyId, String cloudName, String deviceName, String fileUserName, String deviceUUID);
	 /**
	  * Several name lookups return lists rather than a single Device, because a name does not pick
	  * out one device.
	  */
	 List<Device> getDeviceByNameForBackup(int c_id, String cloudName, String deviceName, String fileUserName);
	 List<Device> getActiveDeviceByName(int companyId,String cloudName, String deviceName, String userName);
	 List<Device> getActiveDeviceByNameAndUser(int companyId,String cloudName, String deviceName, String fileUserName);
	 
	 void updateDeviceDecoupled(int c_id, String cloudName, String deviceUUID);
	 /**
	  * skipValue is a plain int here. Callers must pass it again each call to move through
	  * results.
	  */
	 List<Device> getActiveDevicesForNoBackup(int companyId, String cloudName, int skipValue);
	 
	/**
	 * Overloads getDeviceByName above, which also takes fileUserName and deviceUUID. This one
	 * takes only the name.
	 */
	Device getDeviceByName(int companyId, String cloudName, String deviceName);

	Device getDeviceByNameAndUser(int companyId, String cloudName,
			String deviceName, String fileUserName);

	void blockUnblockDevice(int companyId, String cloudName, String deviceUUID, boolean toBlock);

	Device getDeviceByNameForUserId(int companyId, String cloudName, String deviceName, ObjectId userId, String deviceUUID);

	/**
	 * Returns a map keyed by String from a list of users. The signature does not fix which user
	 * field forms the key.
	 */
	Map<String, List<Device>> getAllDeviceByUser(int companyId, List<User> users);
	
	Map<String, List<Device>> getAllDevicesByUserName(int companyId);
	 
	 List<Device> getAllDeviceByUserName(int companyId, String userName);

	/**
	 * Paging in this interface uses three names, pageNumber, startPage and skipValue. Each
	 * method's caller must pass the form it expects.
	 */
	List<Device> getAllWithPagination(int companyId, int pageNumber);

	List<Device> findDeviceByNames(int companyId, List<String> deviceNames);

	List<Device> getAllDeviceByUserName(int companyId, String userName,
			List<String> deviceNames);

	Map<String, List<Device>> getAllDevicesByUser(int companyId);

	void updateDevice(int companyId, Device device);

	Map<String, List<Device>> getAllDevicesByUser(int companyId, int startPage);

	/**
	 * Returns an untyped Object[]. Callers must know each slot's position and type from the
	 * implementation.
	 */
	Object[] getCloudOverView(int companyId);

	List<Device> getAllActiveDevices(int companyId);

	void updateClientVersion(int c_id, String productVersion, String deviceUUID);

	List<Device> getAllDevicesByName(int companyId, String deviceName);

	List<Device> getAllActiveDevices(int companyId, int skipValue);

	void markAllDevicesAsInActiveForUser(int companyId, String cloudName,
			User userInfo);
	
	public void deleteAllDeviceByUserName(int companyId, String cloudName, String fileUserName);
	 
	Device getDeviceById(int companyId, ObjectId deviceId);
	
	public DeviceBackupOverView getDeviceBkpOverviewForDeviceUUID(int companyId, String deviceUUID);
	
	public List<DeviceBackupOverView> getDeviceBkpOverviewForPolicyName(int companyId,List<String> policyNames);
	
	/**
	 * filecount is an int while totalsize and count are longs, so large totals are not capped at
	 * int range by the signature.
	 */
	public void updateUplodedFilesInBackupOverView(int companyId, String deviceUUID, int filecount, long totalsize, long count);
	
	public void updateDeviceDeltaToken(int companyId, String deviceUUID, String deltaToken);
	
	public void updatePolicyNameInDeviceBkpOverview(int companyId, String userName, String policyName);
	
	public Device getODDeviceForUserName(int companyId, String userName);
	
	/**
	 * This overload also takes prevDeltaToken alongside the new token, unlike the two-argument
	 * form above.
	 */
	public void updateDeviceDeltaToken(int companyId, String deviceUUID, String deltaToken, String prevDeltaToken);

	List<Device> getDeviceByUserNameWithRegex(int companyId, String userName);
	
	public List<UserDefinedFolders> getAllUserDefinedInclusionFolders(int companyId, String deviceUUID, String userName);
	
	public List<UserDefinedFolders> getAllUserDefinedExclusionFolders(int companyId, String deviceUUID, String userName);

	/**
	 * The Outlook, mail and SharePoint lookups each return one Device per user name, through three
	 * parallel methods.
	 */
	public Device getOutlookDeviceForUserName(int companyId,
			String userName);
	public Device getMailDeviceForUserName(int companyId,
			String userName);
	
	public RestoreEvents getRestoreEventsByUUID(int companyId, String deviceUUID);

	public void saveO365BlackListUser(int companyId, O365BlackListUser blackListUser);

	public Device getSharePointDeviceForUserName(int companyId,
			String userName);


	/**
	 * Blocked devices are fetched by user name, with no cloudName.
	 */
	List<Device> getAllBlockedDevices(int companyId, String userName);
	
	public List<DeviceBackupOverView> getAllOfficeOverViews(int companyId, String userName);

}
