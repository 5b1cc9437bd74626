/*
 * Maps one document of the PciAuthorizationTokens collection, holding an access token and a
 * refresh token for a user, with a flag that marks service accounts.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "PciAuthorizationTokens")
public class PciAuthorizationTokens implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	/**
	 * A raw ObjectId, not a DBRef, so reading this document does not load the user; callers look
	 * the user up by this id themselves.
	 */
	@Field
	private ObjectId userId;

	@Field
	private boolean serviceAccount;

	/**
	 * Both tokens are plain strings, stored and returned as given.
	 */
	@Field
	private String accessToken;

	@Field
	private String refreshToken;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public ObjectId getUserId() {
		return userId;
	}

	public void setUserId(ObjectId userId) {
		this.userId = userId;
	}

	public boolean isServiceAccount() {
		return serviceAccount;
	}

	public void setServiceAccount(boolean serviceAccount) {
		this.serviceAccount = serviceAccount;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

}
