/*
 * Maps one document of the PrivacyGateway collection: a gateway name, a map of component
 * properties and a thread count.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;
import java.util.Map;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "PrivacyGateway")
public class PrivacyGateway implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	@Field
	private String gatewayName;

	/**
	 * Stored as an embedded subdocument whose keys become field names; the getter returns the held
	 * map itself, so a caller's changes to it reach this object.
	 */
	@Field
	private Map<String, String> componentsProperties;

	/**
	 * A long that defaults to 0; nothing here bounds it.
	 */
	@Field
	private long noOfThreadsUsed;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}

	public Map<String, String> getComponentsProperties() {
		return componentsProperties;
	}

	public void setComponentsProperties(Map<String, String> componentsProperties) {
		this.componentsProperties = componentsProperties;
	}

	public long getNoOfThreadsUsed() {
		return noOfThreadsUsed;
	}

	public void setNoOfThreadsUsed(long noOfThreadsUsed) {
		this.noOfThreadsUsed = noOfThreadsUsed;
	}

}
