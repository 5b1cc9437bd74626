/*
 * Reads and writes BlobFuse documents in the Mongo database chosen by a cloud id. Both methods
 * fetch the MongoTemplate for that id from the factory, so the factory must be set through the
 * setter before either method is called.
 */
package com.zallavia.pcbd.dao.impl;

import com.zallavia.pcbd.dao.BlobFuseDao;
import com.zallavia.pcbd.domain.BlobFuse;
import com.pg.factory.BlukryptMongoFactoryUtils;

import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;

public class BlobFuseDaoImpl implements BlobFuseDao {

	BlukryptMongoFactoryUtils blukryptMongoFactoryUtils;

	public BlukryptMongoFactoryUtils getBlukryptMongoFactoryUtils() {
		return blukryptMongoFactoryUtils;
	}

	public void setBlukryptMongoFactoryUtils(BlukryptMongoFactoryUtils blukryptMongoFactoryUtils) {
		this.blukryptMongoFactoryUtils = blukryptMongoFactoryUtils;
	}

	@Override
	public void updateblobFuseDeatils(int cloudId, BlobFuse blobFuse) {

		MongoTemplate paracloudMongoTemplate = blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId);

		// save inserts the document, or replaces the whole stored document when one with the same
		// id already exists.
		paracloudMongoTemplate.save(blobFuse);

	}

	@Override
	public List<BlobFuse> getblobFuseDeatils(int cloudId) {

		// Returns every BlobFuse document for that cloud without any filter, or an empty list when
		// none are stored.
		return blukryptMongoFactoryUtils.getParacloudMongoTemplate(cloudId).findAll(BlobFuse.class);
	}

}
