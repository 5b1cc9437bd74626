/*
 * Maps a document of the DeltaPath collection that ties a path and a user name to a delta link and
 * a task list id. All four are plain strings under keys equal to the field names, with no checks
 * between them.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "DeltaPath")
public class DeltaPath implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Field
	private ObjectId id;

	@Field
	private String path;

	@Field
	private String userName;

	/**
	 * Kept as an opaque string; nothing here parses or validates it.
	 */
	@Field
	private String deltaLink;

	@Field
	private String taskListId;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeltaLink() {
		return deltaLink;
	}

	public void setDeltaLink(String deltaLink) {
		this.deltaLink = deltaLink;
	}

	public String getTaskListId() {
		return taskListId;
	}

	public void setTaskListId(String taskListId) {
		this.taskListId = taskListId;
	}

}
