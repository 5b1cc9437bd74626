/*
 * Checks the token DAO against a live database: each test gets a fresh DAO, seeds users and token
 * records, then checks lookups by user id, by user name and by the service-account flag, plus the
 * MSG token and cloud storage type lookups. Token and storage-type records go in through the DAO's
 * own save methods, but users and MSGTokens are written straight through paracloud(). The DAO must
 * therefore read the same cloud database that paracloud() writes to. The exact counts asserted
 * assume that database holds no other records of these kinds when a test starts.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;

import com.pg.factory.DaoTestSupport;
import com.zallavia.pcbd.domain.CloudStorageType;
import com.zallavia.pcbd.domain.MSGTokens;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.User;

public class PciAuthorizationTokensDaoImplTest extends DaoTestSupport {

	private PciAuthorizationTokensDaoImpl pciAuthorizationTokensDao;

	/**
	 * Runs before every test, so no DAO state carries over between tests. The factory utils must
	 * be set before any DAO call, because the DAO reaches its database through them.
	 */
	@Before
	public void wire() {
		pciAuthorizationTokensDao = new PciAuthorizationTokensDaoImpl();
		pciAuthorizationTokensDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
	}

	/**
	 * Saves the user directly, not through a DAO. The id returned is the one the save assigned
	 * into the object. The deleted flag lets a test hide the user from by-name lookups.
	 */
	private ObjectId user(String userName, boolean deleted) {
		User user = new User();
		user.setUserName(userName);
		user.setDeleted(deleted);
		paracloud().save(user);
		return user.getUserId();
	}

	private void tokens(ObjectId userId, boolean serviceAccount, String accessToken) {
		PciAuthorizationTokens pciAuthorizationTokens = new PciAuthorizationTokens();
		pciAuthorizationTokens.setUserId(userId);
		pciAuthorizationTokens.setServiceAccount(serviceAccount);
		pciAuthorizationTokens.setAccessToken(accessToken);
		// The refresh token is derived from the access token, e.g. "alice-token" gives
		// "alice-token-refresh". This keeps the two values distinct, so the update test can check
		// that both were replaced.
		pciAuthorizationTokens.setRefreshToken(accessToken + "-refresh");
		pciAuthorizationTokensDao.savePciAuthorizationTokens(CLOUD_ID, CLOUD_NAME, pciAuthorizationTokens);
	}

	@Test
	public void pa1_userAndServiceAccountTokens() {
		ObjectId alice = user("alice", false);
		ObjectId bob = user("bob", false);
		tokens(alice, false, "alice-token");
		tokens(bob, false, "bob-token");
		// The service-account record carries a fresh id that matches no saved User. It is still
		// expected to be found without any user, and it counts among the three records below.
		tokens(new ObjectId(), true, "service-token");

		assertEquals("bob-token",
				pciAuthorizationTokensDao.getPciAuthorizationTokensForUserId(CLOUD_ID, CLOUD_NAME, bob).getAccessToken());
		assertEquals("service-token", pciAuthorizationTokensDao
				.getPciAuthorizationTokensForServiceAccount(CLOUD_ID, CLOUD_NAME).getAccessToken());
		assertEquals(3, pciAuthorizationTokensDao.getAllPciAuthorizationTokens(CLOUD_ID, CLOUD_NAME).size());

		// The update is keyed by user id, but the result is read back by user name. This checks
		// that the name resolves to the same record, and that bob's record is left as it was.
		pciAuthorizationTokensDao.updatePciAuthorizationTokensForUserId(CLOUD_ID, CLOUD_NAME, alice, "new-access",
				"new-refresh");
		PciAuthorizationTokens aliceTokens = pciAuthorizationTokensDao.getPciAuthorizationTokensForUserName(CLOUD_ID,
				"alice");
		assertEquals("new-access", aliceTokens.getAccessToken());
		assertEquals("new-refresh", aliceTokens.getRefreshToken());
		assertEquals("bob-token", pciAuthorizationTokensDao.getPciAuthorizationTokensForUserName(CLOUD_ID, "bob")
				.getAccessToken());

		// After this delete only alice's and the service record remain, so the count drops from 3
		// to 2.
		pciAuthorizationTokensDao.deletePciAuthorizationTokensForUserId(CLOUD_ID, CLOUD_NAME, bob);
		assertNull(pciAuthorizationTokensDao.getPciAuthorizationTokensForUserId(CLOUD_ID, CLOUD_NAME, bob));
		assertEquals(2, pciAuthorizationTokensDao.getAllPciAuthorizationTokens(CLOUD_ID, CLOUD_NAME).size());
	}

	@Test
	public void pa1_deletedOrUnknownUserHasNoTokens() {
		// Carol's user is marked deleted, yet her token record is saved normally. The by-name
		// lookup is still expected to give null, just as for "dave", who has no user at all.
		ObjectId carol = user("carol", true);
		tokens(carol, false, "carol-token");

		assertNull(pciAuthorizationTokensDao.getPciAuthorizationTokensForUserName(CLOUD_ID, "carol"));
		assertNull(pciAuthorizationTokensDao.getPciAuthorizationTokensForUserName(CLOUD_ID, "dave"));
	}

	@Test
	public void pa2_msgTokens() {
		// Checked before any MSGTokens record exists: with none present, the access-token lookup
		// is expected to give null rather than throw.
		assertNull(pciAuthorizationTokensDao.getAccessTokenForODBBackup(CLOUD_ID));
		MSGTokens msgTokens = new MSGTokens();
		msgTokens.setAccessToken("graph-token");
		paracloud().save(msgTokens);

		assertEquals("graph-token", pciAuthorizationTokensDao.getAccessTokenForODBBackup(CLOUD_ID));
		assertEquals(msgTokens.getId(), pciAuthorizationTokensDao.getMSGTokens(CLOUD_ID).getId());
	}

	@Test
	public void pa3_cloudStorageTypes() {
		// Two types are saved, so the by-name lookup must pick the matching one, not just the only
		// record present. "GCS" was never saved and is expected to give null.
		for (String name : new String[] { "AZURE", "S3" }) {
			CloudStorageType cloudStorageType = new CloudStorageType();
			cloudStorageType.setName(name);
			pciAuthorizationTokensDao.saveCloudStorageType(CLOUD_ID, CLOUD_NAME, cloudStorageType);
		}

		assertEquals("S3", pciAuthorizationTokensDao.getCloudStorageTypeByName(CLOUD_ID, CLOUD_NAME, "S3").getName());
		assertNull(pciAuthorizationTokensDao.getCloudStorageTypeByName(CLOUD_ID, CLOUD_NAME, "GCS"));
	}

}
