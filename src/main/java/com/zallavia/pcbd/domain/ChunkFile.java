package com.zallavia.pcbd.domain;

/**
 * The chunk of a backup image: the same chunk that the gateway's
 * com.pg.domain.ChunkFile describes, so that a backup image's chunk list can
 * be copied onto a com.pg.domain.BackupFile.
 */
public class ChunkFile extends com.pg.domain.ChunkFile {

	private static final long serialVersionUID = 1L;

}
