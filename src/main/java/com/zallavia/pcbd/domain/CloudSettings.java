/*
 * Maps one CloudSettings document that holds only an ObjectId key and a dedup start time.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "CloudSettings")
public class CloudSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	/**
	 * Primitive long, so an unset value is 0 both in memory and on documents without the field.
	 */
	@Field
	private long dedupStartTime;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public long getDedupStartTime() {
		return dedupStartTime;
	}

	public void setDedupStartTime(long dedupStartTime) {
		this.dedupStartTime = dedupStartTime;
	}

}
