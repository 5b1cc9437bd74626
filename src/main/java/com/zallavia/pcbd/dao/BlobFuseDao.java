/*
 * Declares data-access operations that read and update BlobFuse records scoped to one company id.
 */
package com.zallavia.pcbd.dao;

import com.zallavia.pcbd.domain.BlobFuse;

import java.util.List;

public interface BlobFuseDao {

	public void updateblobFuseDeatils(int companyId, BlobFuse blobFuse);
	public List<BlobFuse> getblobFuseDeatils(int companyId);
}
