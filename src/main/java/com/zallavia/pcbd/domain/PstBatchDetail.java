/*
 * Maps one document of the PstBatchDetail collection, holding a pstBatchId string beside its
 * generated ObjectId.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "PstBatchDetail")
public class PstBatchDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	/**
	 * pstBatchId is a separate String, distinct from the _id mapped from id; neither is ever set
	 * from the other.
	 */
	@Field
	private String pstBatchId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPstBatchId() {
		return pstBatchId;
	}

	public void setPstBatchId(String pstBatchId) {
		this.pstBatchId = pstBatchId;
	}

}
