package com.pg.element;

import java.util.ArrayList;
import java.util.List;

import com.zallavia.pcbd.domain.FileDetail;

/**
 * A backup or sync file as the paracloud server answers it; its file details
 * are copied onto a com.pg.domain.BackupFile.
 */
public class BluKryptBackupFileElement extends FileDetail {

	private static final long serialVersionUID = 1L;

	private String backupId;

	private List<ChunkFile> chunkFiles = new ArrayList<ChunkFile>();

	public String getBackupId() {
		return backupId;
	}

	public void setBackupId(String backupId) {
		this.backupId = backupId;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

}
