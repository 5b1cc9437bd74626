/*
 * Maps one DNSProxyServer document: an ObjectId key and a public IP held as a string.
 * DNSResolverDao.getPublicIp returns a list of these for a cloud id.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "DNSProxyServer")
public class DNSProxyServer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	/**
	 * Held as text with no format check, so any string is accepted.
	 */
	@Field
	private String publicIp;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPublicIp() {
		return publicIp;
	}

	public void setPublicIp(String publicIp) {
		this.publicIp = publicIp;
	}

}
