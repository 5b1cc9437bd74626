/*
 * Exercises the backup policy DAO against the store behind DaoTestSupport. Each test writes
 * fixtures either through the DAO or directly through paracloud(), then reads them back through
 * DAO queries and checks which records come out. A fresh DAO is wired before every test. The tests
 * cover lookup by name, filter, legal hold and timestamp, office policies matched by name and
 * type, and per-cloud OPWS records.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.InclusionFilter;
import com.zallavia.pcbd.domain.OPWS;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.pg.factory.DaoTestSupport;

public class BackupPolicyDaoImplTest extends DaoTestSupport {

	private BackupPolicyDaoImpl backupPolicyDao;

	@Before
	public void wire() {
		backupPolicyDao = new BackupPolicyDaoImpl();
		// Each test gets its own DAO, handed the shared factory constant before any call; the
		// tests mix DAO writes with paracloud() reads, so both must reach the same data.
		backupPolicyDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
	}

	/**
	 * Saves through the DAO under CLOUD_ID and CLOUD_NAME and returns the same instance; callers
	 * compare its id afterwards, so they rely on the save setting the id on this object.
	 */
	private BackupPolicy backupPolicy(String policyName, long lastModifiedTimestamp, boolean legalHoldEnabled,
			InclusionFilter inclusionFilter) {
		BackupPolicy backupPolicy = new BackupPolicy();
		backupPolicy.setPolicyName(policyName);
		backupPolicy.setLastModifiedTimestamp(lastModifiedTimestamp);
		backupPolicy.setLegalHoldEnabled(legalHoldEnabled);
		backupPolicy.setInclusionFilter(inclusionFilter);
		backupPolicyDao.saveBackupPolicy(CLOUD_ID, CLOUD_NAME, backupPolicy);
		return backupPolicy;
	}

	@Test
	public void bp1_endpointBackupPolicies() {
		InclusionFilter documents = new InclusionFilter();
		// Filters are stored first so they carry ids when the policies refer to them.
		paracloud().save(documents);
		InclusionFilter pictures = new InclusionFilter();
		paracloud().save(pictures);
		BackupPolicy finance = backupPolicy("Finance", 1000L, true, documents);
		BackupPolicy engineering = backupPolicy("Engineering", 2000L, false, pictures);

		assertEquals(engineering.getId(), backupPolicyDao.getBackupPolicy(CLOUD_ID, CLOUD_NAME, "Engineering").getId());
		assertEquals(2, backupPolicyDao.getAllBackupPolicies(CLOUD_ID, CLOUD_NAME).size());
		// The lookup is given the filter's id; only Finance uses that filter, so one policy comes
		// back with the filter still attached.
		List<BackupPolicy> withDocuments = backupPolicyDao.getBackupPolicyForFilterName(CLOUD_ID, CLOUD_NAME,
				documents.getId());
		assertEquals(1, withDocuments.size());
		assertEquals(finance.getId(), withDocuments.get(0).getId());
		assertEquals(documents.getId(), withDocuments.get(0).getInclusionFilter().getId());
		// Only Finance was saved with legal hold on, so Engineering must be left out.
		List<BackupPolicy> legalHold = backupPolicyDao.getAllLegalHoldBackupPolicies(CLOUD_ID, CLOUD_NAME);
		assertEquals(1, legalHold.size());
		assertEquals("Finance", legalHold.get(0).getPolicyName());
	}

	@Test
	public void bp1_policyChangedSinceTimestamp() {
		backupPolicy("Finance", 1000L, false, null);
		backupPolicy("Engineering", 2000L, false, null);

		// Finance was stamped 1000: asking at 1000 gives true and at 2000 gives false, and
		// Engineering's own 2000 does not make the second call true, so the answer depends on the
		// named policy alone.
		assertTrue(backupPolicyDao.getBackupPolicy(CLOUD_ID, CLOUD_NAME, "Finance", 1000L));
		assertFalse(backupPolicyDao.getBackupPolicy(CLOUD_ID, CLOUD_NAME, "Finance", 2000L));
	}

	private void officeBackupPolicy(String policyName, String policyType) {
		OfficeBackupPolicy officeBackupPolicy = new OfficeBackupPolicy();
		officeBackupPolicy.setPolicyName(policyName);
		officeBackupPolicy.setPolicyType(policyType);
		paracloud().save(officeBackupPolicy);
	}

	@Test
	public void bp2_officePolicyByNameAndType() {
		officeBackupPolicy("Sales", "ODB");
		officeBackupPolicy("Sales", "Exchange");
		officeBackupPolicy("Sales", "Sharepoint");
		officeBackupPolicy("Support", "Exchange");

		// Sales has three types, so the type argument picks one, and it is matched without regard
		// to case: EXCHANGE finds Exchange and odb finds ODB.
		assertEquals("Exchange", backupPolicyDao.getOfficeBackupPolicy(CLOUD_ID, "Sales", "EXCHANGE").getPolicyType());
		assertEquals("ODB", backupPolicyDao.getOfficeBackupPolicy(CLOUD_ID, "Sales", "odb").getPolicyType());
		assertEquals("Sharepoint",
				backupPolicyDao.getOfficeBackupPolicy(CLOUD_ID, "Sales", "SHAREPOINT").getPolicyType());
		// Support has only an Exchange policy, so asking for ODB yields null rather than another
		// type.
		assertNull(backupPolicyDao.getOfficeBackupPolicy(CLOUD_ID, "Support", "ODB"));
	}

	@Test
	public void bp3_perCloudThreadSize() {
		OPWS opws = new OPWS();
		opws.setThreadSize(4);
		backupPolicyDao.saveOPWS(CLOUD_ID, CLOUD_NAME, opws);
		OPWS changed = new OPWS();
		changed.setThreadSize(8);
		// A second save for the same cloud name replaces the first, leaving one record with thread
		// size 8.
		backupPolicyDao.saveOPWS(CLOUD_ID, CLOUD_NAME, changed);
		OPWS otherCloud = new OPWS();
		otherCloud.setThreadSize(2);
		backupPolicyDao.saveOPWS(CLOUD_ID, "othercloud", otherCloud);

		// The collection read depends on the cloud name: othercloud lands in OPWS_OTHERCLOUD, and
		// the first two checks only hold if CLOUD_NAME leads to OPWS_TESTCLOUD.
		List<OPWS> stored = paracloud().findAll(OPWS.class, "OPWS_TESTCLOUD");
		assertEquals(1, stored.size());
		assertEquals(8, stored.get(0).getThreadSize());
		assertEquals(2, paracloud().findAll(OPWS.class, "OPWS_OTHERCLOUD").get(0).getThreadSize());
	}

}
