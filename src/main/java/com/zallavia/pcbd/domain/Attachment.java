/*
 * A MongoDB document, stored in the ATTACHMENT collection, that holds an attachment's list of
 * chunk files, its MD5 checksum and two Office 365 values, a last-modified time and a file size.
 * Identity rests only on md5Checksum: equals and hashCode both read just that field, so two
 * instances with the same checksum are interchangeable in sets and maps whatever their id or
 * chunks.
 */
package com.zallavia.pcbd.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "ATTACHMENT")
public class Attachment implements Serializable {

	@Id
	@Field
	private ObjectId id;

	private static final long serialVersionUID = -8783897421809089413L;
	/**
	 * Starts as an empty list, so getChunkFiles returns null only after setChunkFiles(null); the
	 * setter keeps the caller's list reference as is.
	 */
	private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();
	/**
	 * Indexed because it is the identity key; changing it while the object sits in a HashSet or
	 * HashMap leaves it under the old hash bucket.
	 */
	@Field
	@Indexed
	private String md5Checksum;

	// office365 fields
	@Field
	private long o365LastModifiedTime;

	@Field
	private long o365FileSize;

	/**
	 * @return the chunkFiles
	 */
	@Field
	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	/**
	 * @param chunkFiles
	 *            the chunkFiles to set
	 */
	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		// With a null checksum the builder yields 19 * 31 = 589, so every attachment without a
		// checksum hashes alike.
		return new HashCodeBuilder(19, 31).append(md5Checksum).toHashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof Attachment))
			return false;
		Attachment attachment = (Attachment) obj;
		// EqualsBuilder treats two null checksums as equal, so any two attachments lacking a
		// checksum compare equal.
		boolean isequal = new EqualsBuilder().append(getMd5Checksum(), attachment.getMd5Checksum()).isEquals();
		return isequal;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public void setMd5Checksum(String md5Checksum) {
		this.md5Checksum = md5Checksum;
	}

	/**
	 * @return the serialversionuid
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public long getO365LastModifiedTime() {
		return o365LastModifiedTime;
	}

	public void setO365LastModifiedTime(long o365LastModifiedTime) {
		this.o365LastModifiedTime = o365LastModifiedTime;
	}

	public long getO365FileSize() {
		return o365FileSize;
	}

	public void setO365FileSize(long o365FileSize) {
		this.o365FileSize = o365FileSize;
	}

}
