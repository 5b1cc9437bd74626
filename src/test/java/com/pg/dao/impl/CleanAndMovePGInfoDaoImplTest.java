/*
 * Checks that CleanAndMovePGInfoDaoImpl turns the per-gateway file sizes saved by FileDaoImpl into
 * one trend document per gateway in pginfo_trends. A ParacloudStandIn server runs for the whole
 * class; the configured paracloud URL is pointed at it in startParacloud and restored in
 * stopParacloud.
 */
package com.pg.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pg.domain.BackupFile;
import com.pg.factory.DaoTestSupport;
import com.pg.helper.constant.PCHelperConstant;

import standin.ParacloudStandIn;

public class CleanAndMovePGInfoDaoImplTest extends DaoTestSupport {

	/**
	 * Read once at class load so that stopParacloud can put the configured URL back.
	 */
	private static final String PARACLOUD_URL = PCHelperConstant.getPropertyFileValueForParacloudUrl();

	private static ParacloudStandIn paracloudStandIn;

	@BeforeClass
	public static void startParacloud() throws IOException {
		// Port 0 is passed, and the port actually in use is read back with getPort to build the
		// URL.
		paracloudStandIn = ParacloudStandIn.start(0, MONGO_URI, paracloud().getDb().getName());
		PCHelperConstant.setPropertyFileValueForParacloudUrl("http://127.0.0.1:" + paracloudStandIn.getPort());
	}

	@AfterClass
	public static void stopParacloud() {
		PCHelperConstant.setPropertyFileValueForParacloudUrl(PARACLOUD_URL);
		paracloudStandIn.stop();
	}

	/**
	 * Sizes are given in KB and stored in bytes.
	 */
	private static BackupFile backupFile(long sizeInKb) {
		BackupFile backupFile = new BackupFile();
		backupFile.setSize(sizeInKb * 1024);
		return backupFile;
	}

	/**
	 * Worked sizes: pg1 gets 3072 KB + 1536 KB = 4608 KB = 4.5 MB, and pg2 gets 2048 KB = 2.0 MB.
	 * The pg1 transfer runs twice, yet the collection ends with two documents and pg1 still at
	 * 4.5, so a repeat neither adds a document nor doubles the size.
	 */
	@Test
	public void cm1_pushGatewaySizeTrends() {
		FileDaoImpl fileDao = new FileDaoImpl();
		fileDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
		CleanAndMovePGInfoDaoImpl cleanAndMovePGInfoDao = new CleanAndMovePGInfoDaoImpl();
		fileDao.saveFileInfoForTrends(backupFile(3072), CLOUD_NAME, "pg1", "PG");
		fileDao.saveFileInfoForTrends(backupFile(1536), CLOUD_NAME, "pg1", "PG");
		fileDao.saveFileInfoForTrends(backupFile(2048), "OtherCloud", "pg2", "PG");

		cleanAndMovePGInfoDao.getInfoFromLocalPGAndSaveToMainDB(CLOUD_NAME, "pg1");
		cleanAndMovePGInfoDao.getInfoFromLocalPGAndSaveToMainDB(CLOUD_NAME, "pg1");
		cleanAndMovePGInfoDao.getInfoFromLocalPGAndSaveToMainDB("OtherCloud", "pg2");

		Map<String, Double> sizes = new HashMap<String, Double>();
		for (Document trend : paracloud().findAll(Document.class, "pginfo_trends")) {
			assertTrue(trend.getLong("timeStamp") > 0);
			sizes.put(trend.getString("gatewayName"), trend.getDouble("sizeInMB"));
		}
		Map<String, Double> expected = new HashMap<String, Double>();
		expected.put("pg1", 4.5);
		expected.put("pg2", 2.0);
		assertEquals(expected, sizes);
		assertEquals(2, paracloud().getCollection("pginfo_trends").countDocuments());

		// The OD and blob variants have nothing to move here and create no trend collections.
		cleanAndMovePGInfoDao.getInfoFromLocalODPGAndSaveToMainDB(CLOUD_NAME, "pg1");
		cleanAndMovePGInfoDao.getSizeOfBlobPGAndSaveToMainDB(CLOUD_NAME, "pg1");
		assertFalse(paracloud().collectionExists("odinfo_trends"));
		assertFalse(paracloud().collectionExists("blobinfo_trends"));
	}

}
