/*
 * Maps one Cloud document. Besides the ObjectId key it holds an int cloudId, the kind of int the
 * DAOs and BlukryptMongoFactoryUtils take to pick a tenant template. It also holds a name, a
 * status code and a validity period.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "Cloud")
public class Cloud implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	/**
	 * Separate from id: id is the document key, while cloudId is the tenant number, and a missing
	 * field reads back as 0.
	 */
	@Field
	private int cloudId;

	@Field
	private String cloudName;

	@Field
	private String statusCode;

	@Field
	private long validityPeriod;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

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

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(long validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

}
