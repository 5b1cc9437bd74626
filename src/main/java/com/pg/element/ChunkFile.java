package com.pg.element;

/**
 * A chunk as the paracloud server answers it: the same members as the
 * gateway's com.pg.domain.ChunkFile, into which it is copied.
 */
public class ChunkFile extends com.pg.domain.ChunkFile {

	private static final long serialVersionUID = 1L;

}
