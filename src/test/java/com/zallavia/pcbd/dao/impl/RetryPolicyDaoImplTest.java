/*
 * Tests the retry-policy DAO in three areas. Retry policies are looked up by name, and an empty or
 * null name selects the policy saved under the empty name. OdbIdLookup records are filtered by
 * user name; records with no user name serve only as the fallback for users who have none of their
 * own. ODB folder names map to user names, with "" when no mapping exists. Each test wires a new
 * DAO; folder mappings are saved directly through paracloud(), and lookups through the DAO's save
 * method.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.pg.factory.DaoTestSupport;
import com.zallavia.pcbd.domain.OdbFolderNameTODeviceUUIDMapping;
import com.zallavia.pcbd.domain.OdbIdLookup;
import com.zallavia.pcbd.domain.RetryPolicyTable;

public class RetryPolicyDaoImplTest extends DaoTestSupport {

	private RetryPolicyDaoImpl retryPolicyDao;

	@Before
	public void wire() {
		retryPolicyDao = new RetryPolicyDaoImpl();
		retryPolicyDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
	}

	private RetryPolicyTable retryPolicy(String policyName) {
		RetryPolicyTable retryPolicyTable = new RetryPolicyTable();
		retryPolicyTable.setPolicyName(policyName);
		retryPolicyDao.saveRetryPolicy(CLOUD_ID, retryPolicyTable);
		return retryPolicyTable;
	}

	@Test
	public void rp1_retryPolicy() {
		// Two policies are saved, so each lookup must return the one whose name matches, checked
		// by id.
		RetryPolicyTable gold = retryPolicy("Gold");
		RetryPolicyTable silver = retryPolicy("Silver");

		assertEquals(gold.getId(), retryPolicyDao.getRetryPolicy(CLOUD_ID, "Gold").getId());
		assertEquals(silver.getId(), retryPolicyDao.getRetryPolicy(CLOUD_ID, "Silver").getId());
	}

	@Test
	public void rp1_emptyPolicyNameSelectsDefault() {
		retryPolicy("Gold");
		// The policy saved under "" is the default. "Gold" is present as well, to show the
		// empty-name lookup does not simply return the first policy.
		RetryPolicyTable defaultPolicy = retryPolicy("");

		assertEquals(defaultPolicy.getId(), retryPolicyDao.getRetryPolicy(CLOUD_ID, "").getId());
		// A null name is expected to select the same default policy as "".
		assertEquals(defaultPolicy.getId(), retryPolicyDao.getRetryPolicy(CLOUD_ID, null).getId());
	}

	private OdbIdLookup odbIdLookup(String lookForUserName) {
		OdbIdLookup odbIdLookup = new OdbIdLookup();
		odbIdLookup.setLookForUserName(lookForUserName);
		retryPolicyDao.saveOdbIdLookup(CLOUD_ID, odbIdLookup);
		return odbIdLookup;
	}

	private void folderMapping(String odbFolderName, String userName) {
		OdbFolderNameTODeviceUUIDMapping mapping = new OdbFolderNameTODeviceUUIDMapping();
		mapping.setOdbFolderName(odbFolderName);
		mapping.setUserName(userName);
		paracloud().save(mapping);
	}

	@Test
	public void rp2_odbIdLookupAndFolderMapping() {
		OdbIdLookup alice = odbIdLookup("alice");
		odbIdLookup("bob");
		// A lookup with a null user name is a general entry. Alice's query returns only her own
		// record, one of the three, so general entries are not added when a user has her own.
		odbIdLookup(null);
		folderMapping("alice_contoso_com", "alice");
		folderMapping("bob_contoso_com", "bob");

		List<OdbIdLookup> lookups = retryPolicyDao.getOdbIdsForLookup(CLOUD_ID, "alice");
		assertEquals(1, lookups.size());
		assertEquals(alice.getId(), lookups.get(0).getId());
		assertEquals("bob", retryPolicyDao.getuserNameForOdbFoldernName(CLOUD_ID, "bob_contoso_com"));
		// A folder name with no mapping is expected to give "", not null.
		assertEquals("", retryPolicyDao.getuserNameForOdbFoldernName(CLOUD_ID, "carol_contoso_com"));
	}

	@Test
	public void rp2_userWithoutLookupsFallsBackToGeneralOnes() {
		odbIdLookup("alice");
		OdbIdLookup general = odbIdLookup(null);

		// Carol has no lookups of her own, so only the general entry comes back.
		List<OdbIdLookup> lookups = retryPolicyDao.getOdbIdsForLookup(CLOUD_ID, "carol");
		assertEquals(1, lookups.size());
		assertEquals(general.getId(), lookups.get(0).getId());

		// The general entry is removed through the DAO's own template for CLOUD_ID. The fallback
		// then yields an empty list; it does not return alice's lookup or null.
		retryPolicyDao.getBlukryptMongoFactoryUtils().getParacloudMongoTemplate(CLOUD_ID).remove(general);
		assertEquals(0, retryPolicyDao.getOdbIdsForLookup(CLOUD_ID, "carol").size());
	}

}
