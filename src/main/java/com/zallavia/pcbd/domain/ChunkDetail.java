/*
 * Maps one ChunkDetail document: a chunk's md5, the user and device it belongs to, a reference
 * count and a creation time.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "ChunkDetail")
public class ChunkDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	/**
	 * A free string here; ChunkFile has an md5 field of the same name, but nothing in this class
	 * links the two.
	 */
	@Field
	private String md5;

	@Field
	private String userName;

	@Field
	private String deviceUUID;

	/**
	 * A plain long with no bounds check, so callers that change it must keep it from going below
	 * zero.
	 */
	@Field
	private long refCount;

	@Field
	private long chunkCreatedTime;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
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

	public long getRefCount() {
		return refCount;
	}

	public void setRefCount(long refCount) {
		this.refCount = refCount;
	}

	public long getChunkCreatedTime() {
		return chunkCreatedTime;
	}

	public void setChunkCreatedTime(long chunkCreatedTime) {
		this.chunkCreatedTime = chunkCreatedTime;
	}

}
