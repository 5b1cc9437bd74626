/*
 * A plain Serializable bean, not mapped to a collection, that carries the parts of a backup file
 * lookup: cloud id and name, user, device, path, file name, a skip value and a map of file
 * versions.
 */
package com.zallavia.query.util;

import java.io.Serializable;
import java.util.Map;

public class BackupFileQueryElement implements Serializable {

	/**
	 * A primitive int, so an unset cloudId reads 0.
	 */
	private int cloudId;

	private String cloudName;

	private String userName;

	private String deviceUUID;

	private String devicePath;

	private String fileName;

	private int skipValue;

	/**
	 * Values are boxed Longs: get on a missing key returns null, and unboxing that into a long
	 * throws NullPointerException. The getter returns the held map itself.
	 */
	private Map<String, Long> fileVersionMap;

	private static final long serialVersionUID = 1L;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getSkipValue() {
		return skipValue;
	}

	public void setSkipValue(int skipValue) {
		this.skipValue = skipValue;
	}

	public Map<String, Long> getFileVersionMap() {
		return fileVersionMap;
	}

	public void setFileVersionMap(Map<String, Long> fileVersionMap) {
		this.fileVersionMap = fileVersionMap;
	}

}
