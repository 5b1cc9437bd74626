/*
 * Static holder that loads the properties file once, when the class loads, and serves each key
 * trimmed, with an empty string for a missing key. Most getters reread PROPERTIES on every call.
 * paracloudUrl and backupCollectionQueryRequired are copied into fields at load time, and their
 * setters can then replace them. The int and long getters parse the string, so a missing or
 * non-numeric key throws NumberFormatException at the call.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Settings of this gateway, read from privacygateway.properties; the
 * overload limit and office threads are set at run time from the database.
 */
public class PCHelperConstant {

	/**
	 * Initialized before PROPERTIES because loadProperties logs through it when reading fails.
	 */
	private static Logger logger = LogManager.getLogger(PCHelperConstant.class);

	/**
	 * Static initializers run in text order, so this must stay above the fields that call
	 * getProperty; placed below them, getProperty would see null.
	 */
	private static final Properties PROPERTIES = loadProperties();

	private static String paracloudUrl = getProperty("paracloudUrl");

	private static int pgOverloadLimit;

	private static String officeThreadsValue;

	/**
	 * parseBoolean gives true only for "true" in any letter case, so an empty or misspelt value
	 * gives false.
	 */
	private static boolean backupCollectionQueryRequired = Boolean
			.parseBoolean(getProperty("backupCollectionQueryRequired"));

	public enum BACKUP_STATUS {
		STARTED, SCANNING
	}

	public enum REVISION_STATUS {
		DELETED
	}

	private static Properties loadProperties() {
		try {
			return PropertiesLoaderUtils.loadProperties(new ClassPathResource("privacygateway.properties"));
		} catch (IOException e) {
			logger.error("could not read privacygateway.properties " + e);
			// An empty Properties is returned on failure, so the getters then yield empty strings
			// and false, and the numeric ones throw when parsing.
			return new Properties();
		}
	}

	private static String getProperty(String key) {
		// The empty default keeps trim from running on null; a value of " 20 " comes back as "20".
		return PROPERTIES.getProperty(key, "").trim();
	}

	private static int getIntProperty(String key) {
		return Integer.parseInt(getProperty(key));
	}

	public static String getMongoUri() {
		return getProperty("mongoUri");
	}

	public static String getParacloudDatabaseName() {
		return getProperty("paracloudDatabaseName");
	}

	public static String getComponentName() {
		return getProperty("componentName");
	}

	public static String getPropertyFileValueForParacloudUrl() {
		return paracloudUrl;
	}

	public static void setPropertyFileValueForParacloudUrl(String paracloudUrl) {
		PCHelperConstant.paracloudUrl = paracloudUrl;
	}

	public static String getPropertyValueDBHost1() {
		return getProperty("dbHost1");
	}

	public static String getPropertyValueDBHost2() {
		return getProperty("dbHost2");
	}

	public static String getPropertyValueDBHost3() {
		return getProperty("dbHost3");
	}

	public static String getPropertyValueDBPort1() {
		return getProperty("dbPort1");
	}

	public static String getPropertyValueDBPort2() {
		return getProperty("dbPort2");
	}

	public static String getPropertyValueDBPort3() {
		return getProperty("dbPort3");
	}

	public static int getQueryLimit() {
		return getIntProperty("queryLimit");
	}

	public static int getReportDisplayRecords() {
		return getIntProperty("reportDisplayRecords");
	}

	public static int getRestoreQueryLimit() {
		return getIntProperty("restoreQueryLimit");
	}

	/**
	 * Returned as a string, unlike the other limits, so the caller does the parsing.
	 */
	public static String getUploadFileSizeLimitInMB() {
		return getProperty("uploadFileSizeLimitInMB");
	}

	public static int getChunkTotalBuckets() {
		return getIntProperty("chunkTotalBuckets");
	}

	public static long getPGOverLoadInactivityPeriod() {
		return Long.parseLong(getProperty("pgOverLoadInactivityPeriod"));
	}

	public static boolean isParacloud() {
		return Boolean.parseBoolean(getProperty("paracloud"));
	}

	public static boolean isBackupCollectionQueryRequired() {
		return backupCollectionQueryRequired;
	}

	public static void setBackupCollectionQueryRequired(boolean backupCollectionQueryRequired) {
		PCHelperConstant.backupCollectionQueryRequired = backupCollectionQueryRequired;
	}

	public static int getPGOverloadLimit() {
		return pgOverloadLimit;
	}

	/**
	 * Parsed when set, so a bad string throws here and the previous value stays; until the first
	 * set the limit is 0.
	 */
	public static void setPGOverloadLimit(String pgOverloadLimit) {
		PCHelperConstant.pgOverloadLimit = Integer.parseInt(pgOverloadLimit);
	}

	/**
	 * Stored as given, without parsing.
	 */
	public static void setOfficeThreadsValue(String officeThreadsValue) {
		PCHelperConstant.officeThreadsValue = officeThreadsValue;
	}

}
