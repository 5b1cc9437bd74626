/*
 * Maps one document of the MailRestoreFileInfo collection, linking a mail backup batch id to a
 * backup id under an ObjectId key.
 */
package com.pg.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "MailRestoreFileInfo")
public class MailRestoreFileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Left null before the first save, Spring Data fills in a new ObjectId.
	 */
	@Id
	@Field
	private ObjectId id;

	@Field
	private String mailBackupBatchId;

	@Field
	private String backupId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMailBackupBatchId() {
		return mailBackupBatchId;
	}

	public void setMailBackupBatchId(String mailBackupBatchId) {
		this.mailBackupBatchId = mailBackupBatchId;
	}

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

}
