/*
 * Checks that updating blob fuse details for a cloud inserts entries it has not seen and
 * overwrites the one whose id it already holds, so two saves plus a re-save of the first leave two
 * records.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.pg.factory.DaoTestSupport;
import com.zallavia.pcbd.domain.BlobFuse;

public class BlobFuseDaoImplTest extends DaoTestSupport {

	@Test
	public void bl1_blobFuseMountStatus() {
		BlobFuseDaoImpl blobFuseDao = new BlobFuseDaoImpl();
		blobFuseDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
		BlobFuse first = new BlobFuse();
		first.setMounted(true);
		first.setLastUpdatedTimestamp(100L);
		blobFuseDao.updateblobFuseDeatils(CLOUD_ID, first);
		BlobFuse second = new BlobFuse();
		second.setMounted(true);
		blobFuseDao.updateblobFuseDeatils(CLOUD_ID, second);

		first.setMounted(false);
		first.setLastUpdatedTimestamp(200L);
		blobFuseDao.updateblobFuseDeatils(CLOUD_ID, first);

		List<BlobFuse> details = blobFuseDao.getblobFuseDeatils(CLOUD_ID);
		assertEquals(2, details.size());
		// The returned order is not relied on; records are paired with the saved objects by id,
		// which the first update set on first.
		BlobFuse storedFirst = details.get(0).getId().equals(first.getId()) ? details.get(0) : details.get(1);
		BlobFuse storedSecond = details.get(0) == storedFirst ? details.get(1) : details.get(0);
		assertFalse(storedFirst.isMounted());
		assertEquals(200L, storedFirst.getLastUpdatedTimestamp());
		// The second entry keeps its mounted flag, showing the re-save touched only the matching
		// record.
		assertTrue(storedSecond.isMounted());
	}

}
