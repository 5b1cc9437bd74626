/*
 * Runs once from main. One factory, built from the configured MongoDB URI, is shared by three
 * DAOs, and each DAO gets it through its setter before any call. The program saves two backup
 * policies and lists all of them and the legal-hold ones. It then writes and reads a BlobFuse
 * record, a retry policy and an id lookup for one user name.
 */
package com.pg.example;

import java.util.List;

import com.pg.factory.BlukryptMongoFactoryUtils;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.dao.impl.BackupPolicyDaoImpl;
import com.zallavia.pcbd.dao.impl.BlobFuseDaoImpl;
import com.zallavia.pcbd.dao.impl.RetryPolicyDaoImpl;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlobFuse;
import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;

/**
 * Does the caller's part: reads the settings, creates the per-cloud template
 * factory, wires a few DAOs, stores records through them and reads them back.
 * Start the MongoDB stand-in (see README) before running it.
 */
public class Example {

	/**
	 * Every DAO call passes this id, and the factory keeps one template per id on a database named
	 * by the settings plus the id, e.g. pgdb with id 1 gives pgdb1.
	 */
	private static final int CLOUD_ID = 1;

	private static final String CLOUD_NAME = "examplecloud";

	public static void main(String[] args) {
		BlukryptMongoFactoryUtils blukryptMongoFactoryUtils = new BlukryptMongoFactoryUtils(
				PCHelperConstant.getMongoUri());

		// Each DAO gets the factory through its setter right after construction, before any of the
		// calls below.
		BackupPolicyDaoImpl backupPolicyDao = new BackupPolicyDaoImpl();
		backupPolicyDao.setBlukryptMongoFactoryUtils(blukryptMongoFactoryUtils);
		BlobFuseDaoImpl blobFuseDao = new BlobFuseDaoImpl();
		blobFuseDao.setBlukryptMongoFactoryUtils(blukryptMongoFactoryUtils);
		RetryPolicyDaoImpl retryPolicyDao = new RetryPolicyDaoImpl();
		retryPolicyDao.setBlukryptMongoFactoryUtils(blukryptMongoFactoryUtils);

		// One timestamp for both policies, so the last argument of the Finance lookup equals the
		// stored lastModifiedTimestamp.
		long now = System.currentTimeMillis();
		for (String policyName : new String[] { "Finance", "Engineering" }) {
			BackupPolicy backupPolicy = new BackupPolicy();
			backupPolicy.setPolicyName(policyName);
			backupPolicy.setLastModifiedTimestamp(now);
			// True only for Finance; Engineering is saved with the flag false.
			backupPolicy.setLegalHoldEnabled("Finance".equals(policyName));
			backupPolicyDao.saveBackupPolicy(CLOUD_ID, CLOUD_NAME, backupPolicy);
		}
		System.out.println("Backup policies: " + policyNames(backupPolicyDao.getAllBackupPolicies(CLOUD_ID, CLOUD_NAME)));
		System.out.println("Legal hold policies: "
				+ policyNames(backupPolicyDao.getAllLegalHoldBackupPolicies(CLOUD_ID, CLOUD_NAME)));
		System.out.println("Finance unchanged since " + now + ": "
				+ backupPolicyDao.getBackupPolicy(CLOUD_ID, CLOUD_NAME, "Finance", now));

		BlobFuse blobFuse = new BlobFuse();
		blobFuse.setMounted(true);
		blobFuse.setLastUpdatedTimestamp(now);
		blobFuseDao.updateblobFuseDeatils(CLOUD_ID, blobFuse);
		for (BlobFuse stored : blobFuseDao.getblobFuseDeatils(CLOUD_ID)) {
			System.out.println("BlobFuse " + stored.getId() + " mounted: " + stored.isMounted());
		}

		RetryPolicyTable defaultRetryPolicy = new RetryPolicyTable();
		defaultRetryPolicy.setPolicyName("");
		retryPolicyDao.saveRetryPolicy(CLOUD_ID, defaultRetryPolicy);
		System.out.println("Retry policy for an unnamed policy: "
				+ retryPolicyDao.getRetryPolicy(CLOUD_ID, null).getId());
		OdbIdLookup odbIdLookup = new OdbIdLookup();
		odbIdLookup.setLookForUserName("alice");
		retryPolicyDao.saveOdbIdLookup(CLOUD_ID, odbIdLookup);
		System.out.println("OneDrive id lookups for alice: " + retryPolicyDao.getOdbIdsForLookup(CLOUD_ID, "alice").size());
	}

	/**
	 * Adds the separator only once the builder holds text, so a list of Finance and Engineering
	 * gives "Finance, Engineering" and an empty list gives an empty string.
	 */
	private static String policyNames(List<BackupPolicy> backupPolicies) {
		StringBuilder names = new StringBuilder();
		for (BackupPolicy backupPolicy : backupPolicies) {
			names.append(names.length() == 0 ? "" : ", ").append(backupPolicy.getPolicyName());
		}
		return names.toString();
	}

}
