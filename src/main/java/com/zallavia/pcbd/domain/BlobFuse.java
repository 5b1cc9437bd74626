/*
 * Records in the BLOB_FUSE_DETAILS MongoDB collection whether a blobfuse mount is up and when that
 * was last updated, as a Spring Data document with plain accessors.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * This class represents document to hold details about blobfuse mount status.
 */
@Document(collection = "BLOB_FUSE_DETAILS")
public class BlobFuse {

	@Id
	@Field
	private ObjectId id;

	@Field
	private boolean mounted;
	
	/**
	 * This is a primitive long, so it reads 0 until it is set or when the stored document lacks
	 * the key.
	 */
	@Field
	private long lastUpdatedTimestamp;
	
	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public boolean isMounted() {
		return mounted;
	}

	public void setMounted(boolean mounted) {
		this.mounted = mounted;
	}

	public long getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}
	
}
