/*
 * Maps one BackupPolicy document: a policy name, a last-modified time, a legal-hold flag and a
 * reference to an InclusionFilter. Example saves two of these and reads them back through a DAO.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.DBRef;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "BackupPolicy")
public class BackupPolicy implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	@Field
	private String policyName;

	@Field
	private long lastModifiedTimestamp;

	/**
	 * DBRef stores only a reference to the InclusionFilter document, not an embedded copy; the
	 * filter must already have an id when the policy is saved, and it is resolved when the policy
	 * is read.
	 */
	@DBRef
	private InclusionFilter inclusionFilter;

	/**
	 * Primitive boolean, false unless set; Example sets it only for the Finance policy.
	 */
	@Field
	private boolean legalHoldEnabled;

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

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(long lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public InclusionFilter getInclusionFilter() {
		return inclusionFilter;
	}

	public void setInclusionFilter(InclusionFilter inclusionFilter) {
		this.inclusionFilter = inclusionFilter;
	}

	public boolean isLegalHoldEnabled() {
		return legalHoldEnabled;
	}

	public void setLegalHoldEnabled(boolean legalHoldEnabled) {
		this.legalHoldEnabled = legalHoldEnabled;
	}

}
