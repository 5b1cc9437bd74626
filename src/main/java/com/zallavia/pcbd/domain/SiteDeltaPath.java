/*
 * Maps one document of the SiteDeltaPath collection, keeping a deltaToken for a list within a
 * site, identified by siteId, listId and siteName.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "SiteDeltaPath")
public class SiteDeltaPath implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	/**
	 * siteId and listId are separate strings; nothing here makes the pair unique across documents.
	 */
	@Field
	private String siteId;

	@Field
	private String listId;

	@Field
	private String siteName;

	/**
	 * Only the current token is held, and setDeltaToken replaces it, unlike Device, which also
	 * keeps a prevDeltaToken.
	 */
	@Field
	private String deltaToken;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public String getDeltaToken() {
		return deltaToken;
	}

	public void setDeltaToken(String deltaToken) {
		this.deltaToken = deltaToken;
	}

}
