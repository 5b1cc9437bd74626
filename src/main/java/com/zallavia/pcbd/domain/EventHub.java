/*
 * Maps one document of the EventHub collection recording an action: who took it, the target device
 * and user, a device type, and an odStatus plus lastUpdatedTime. The accessors store values as
 * given, and nothing here updates lastUpdatedTime when other fields change.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "EventHub")
public class EventHub implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * PROCESSED is the only constant, while odStatus is a String, so code that marks or tests the
	 * status goes through PROCESSED.name(), and a null odStatus matches nothing.
	 */
	public enum ODSTATUS {
		PROCESSED
	}

	@Id
	@Field
	private ObjectId id;

	@Field
	private String action;

	@Field
	private String actionBy;

	@Field
	private String actionToDeviceUUID;

	@Field
	private String actionToUserName;

	@Field
	private String deviceType;

	/**
	 * Stored under the key blukryptName as spelled; renaming the member would change the stored
	 * key.
	 */
	@Field
	private String blukryptName;

	@Field
	private String odStatus;

	/**
	 * A long with no unit fixed here; it reads 0 when the stored document has no value.
	 */
	@Field
	private long lastUpdatedTime;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getActionToDeviceUUID() {
		return actionToDeviceUUID;
	}

	public void setActionToDeviceUUID(String actionToDeviceUUID) {
		this.actionToDeviceUUID = actionToDeviceUUID;
	}

	public String getActionToUserName() {
		return actionToUserName;
	}

	public void setActionToUserName(String actionToUserName) {
		this.actionToUserName = actionToUserName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getBlukryptName() {
		return blukryptName;
	}

	public void setBlukryptName(String blukryptName) {
		this.blukryptName = blukryptName;
	}

	public String getOdStatus() {
		return odStatus;
	}

	public void setOdStatus(String odStatus) {
		this.odStatus = odStatus;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

}
