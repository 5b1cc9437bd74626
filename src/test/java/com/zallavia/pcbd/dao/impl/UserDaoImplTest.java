/*
 * Tests the user DAO for one cloud. It covers saving, updating and deleting users, listing by ids,
 * names, flags and policies, paged listing, case-insensitive prefix search on names and emails,
 * setting updates, policy resolution and SharePoint site queries. Users are built by newUser and
 * mostly stored through saveUser, whose returned object carries the id used later. Policies and
 * properties are written directly through paracloud(). names() sorts, so most checks ignore the
 * DAO's order; only the paging and site tests check order. The expected lists show deleted users
 * left out of almost every query.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.factory.DaoTestSupport;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.FailedLogin;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;

public class UserDaoImplTest extends DaoTestSupport {

	private UserDaoImpl userDao;

	@Before
	public void wire() {
		userDao = new UserDaoImpl();
		userDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
	}

	private static User newUser(String userName, boolean active) {
		User user = new User();
		user.setUserName(userName);
		user.setUserNameLowerCase(userName.toLowerCase());
		user.setEmailId(userName.toLowerCase() + "@example.com");
		user.setActive(active);
		return user;
	}

	/**
	 * The returned User is the one saveUser gives back; tests take its id from it.
	 */
	private User user(String userName, boolean active) {
		return userDao.saveUser(CLOUD_ID, CLOUD_NAME, newUser(userName, active));
	}

	private User deleted(String userName) {
		User user = newUser(userName, true);
		user.setDeleted(true);
		return userDao.saveUser(CLOUD_ID, CLOUD_NAME, user);
	}

	/**
	 * Sorting makes comparisons independent of the DAO's order. String order puts capitals first,
	 * so "Alan" comes before "alice".
	 */
	private static List<String> names(List<User> users) {
		List<String> names = new ArrayList<String>();
		for (User user : users) {
			names.add(user.getUserName());
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Reloads by hex id, so each check sees stored values rather than the in-memory object. It
	 * gives null once the user is deleted.
	 */
	private User reload(User user) {
		return userDao.getUserInfo(CLOUD_ID, CLOUD_NAME, user.getUserId().toHexString());
	}

	@Test
	public void us1_userCrud() {
		User alice = user("Alice", true);
		User bob = user("bob", true);

		// saveUser is expected to stamp a positive numeric timestamp string; a non-numeric value
		// would make parseLong throw.
		assertTrue(Long.parseLong(alice.getLastModifiedTimestamp()) > 0);
		assertEquals("Alice", reload(alice).getUserName());
		assertEquals(bob.getUserId(), userDao.getUserInfoByName(CLOUD_ID, CLOUD_NAME, "bob").getUserId());
		assertEquals(alice.getUserId(), userDao.getUserByName(CLOUD_ID, "Alice").getUserId());
		assertEquals("bob", userDao.getUserDetailsForEmail(CLOUD_ID, "bob@example.com").getUserName());
		assertTrue(userDao.checkIfEmailAlreadyExists(CLOUD_ID, "alice@example.com"));
		assertFalse(userDao.checkIfEmailAlreadyExists(CLOUD_ID, "carol@example.com"));

		bob.setEmailId("robert@example.com");
		bob.setPasswdHash("bob-hash");
		userDao.updateUser(CLOUD_ID, CLOUD_NAME, bob);
		assertEquals("robert@example.com", reload(bob).getEmailId());
		assertEquals("bob-hash", reload(bob).getPasswdHash());
		// The password hash is stored and read back, but must not appear in the user's toString.
		assertFalse(reload(bob).toString().contains("bob-hash"));
		assertEquals(Arrays.asList("Alice", "bob"), names(userDao.getAllUser(CLOUD_ID)));

		// deleteUser takes the User itself, while deleteUsers takes hex id strings. After both
		// calls only carol remains.
		userDao.deleteUser(CLOUD_ID, CLOUD_NAME, bob);
		assertEquals(Arrays.asList("Alice"), names(userDao.getAllUser(CLOUD_ID)));
		User carol = user("carol", true);
		userDao.deleteUsers(CLOUD_ID, CLOUD_NAME, Arrays.asList(alice.getUserId().toHexString()));
		assertEquals(Arrays.asList("carol"), names(userDao.getAllUser(CLOUD_ID)));
		assertNull(reload(alice));
		assertEquals("carol", reload(carol).getUserName());
	}

	@Test
	public void us1_lookUpByNameIgnoringCaseAndDeleted() {
		user("Alice", true);
		deleted("dave");

		// The by-name lookup ignores case: "alice" and "ALICE" both find "Alice". The deleted dave
		// gives null, like the unknown eve.
		assertEquals("Alice", userDao.getUserInfoByName(CLOUD_ID, CLOUD_NAME, "alice").getUserName());
		assertEquals("Alice", userDao.getUserInfoByName(CLOUD_ID, CLOUD_NAME, "ALICE").getUserName());
		assertNull(userDao.getUserInfoByName(CLOUD_ID, CLOUD_NAME, "dave"));
		assertNull(userDao.getUserInfoByName(CLOUD_ID, CLOUD_NAME, "eve"));
	}

	@Test
	public void us2_userListsSearchAndCounts() {
		// Alice carries every flag; bob is a read-only admin for P1 and P2 with backup enabled;
		// carol is inactive. The expectations below rely on these differences.
		User alice = newUser("alice", true);
		alice.setAdmin(true);
		alice.setShareEnabled(true);
		alice.setSyncEnabled(true);
		alice.setBackupEnabled(true);
		alice.setServerBackupEnabled(true);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, alice);
		User bob = newUser("bob", true);
		bob.setReadOnlyAdmin(true);
		bob.setBackupPoliciesAdmin(Arrays.asList("P1", "P2"));
		bob.setBackupEnabled(true);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, bob);
		User carol = user("carol", false);

		// This listing includes inactive carol.
		assertEquals(Arrays.asList("alice", "bob", "carol"), names(userDao.getAllUsers(CLOUD_ID, CLOUD_NAME)));
		// One overload takes hex id strings, the other takes ObjectIds; both return just the users
		// asked for.
		assertEquals(Arrays.asList("alice", "carol"), names(userDao.getAllUsers(CLOUD_ID, CLOUD_NAME,
				Arrays.asList(alice.getUserId().toHexString(), carol.getUserId().toHexString()))));
		assertEquals(Arrays.asList("bob", "carol"), names(userDao.getAllUsers(CLOUD_ID, Arrays.asList(bob.getUserId(),
				carol.getUserId()))));
		// The unknown name "eve" is simply absent from the result.
		assertEquals(Arrays.asList("bob", "carol"), names(userDao.getAllUsersForNames(CLOUD_ID, Arrays.asList("bob",
				"carol", "eve"))));
		assertEquals(Arrays.asList("alice", "bob"), names(userDao.getAllActiveUsers(CLOUD_ID)));
		assertEquals(Arrays.asList("carol"), names(userDao.getAllBlockedUsers(CLOUD_ID)));
		assertEquals(Arrays.asList("alice"), names(userDao.getAllAdmins(CLOUD_ID, CLOUD_NAME)));
		assertEquals(Arrays.asList("alice"), names(userDao.getAllShareEnabledActiveUsers(CLOUD_ID, CLOUD_NAME)));
		assertEquals("alice", userDao.getAdminUserWithServerBackupEnabled(CLOUD_ID).getUserName());
		// Bob matches because P2 is in his list; P9 matches no one.
		assertEquals(Arrays.asList("bob"), names(userDao.getAllReadOnlyAdminsForPolicyName(CLOUD_ID,
				Arrays.asList("P2", "P9"))));
		// Terms are trimmed and matched ignoring case as name prefixes: "AL" finds alice and " b "
		// finds bob.
		assertEquals(Arrays.asList("alice", "bob"), names(userDao.searchUsers(CLOUD_ID, Arrays.asList("AL", " b "))));
		assertEquals(Arrays.asList("carol"), names(userDao.searchUsersByEmail(CLOUD_ID, Arrays.asList("Carol@"))));
		// Users whose ids are given, here alice's, are excluded from the result.
		assertEquals(Arrays.asList("bob", "carol"), names(userDao.getUsersNotConnectedToDevice(CLOUD_ID,
				Arrays.asList(alice.getUserId()))));
		// Three users are present. The false flag counts only carol, the one inactive user. Sync
		// counts 1 (alice) and backup counts 2 (alice and bob).
		assertEquals(3, userDao.countOfPresentUsers(CLOUD_ID, CLOUD_NAME));
		assertEquals(1, userDao.countOfPresentUsers(CLOUD_ID, CLOUD_NAME, false));
		assertEquals(1, userDao.countOfPresentSyncUsers(CLOUD_ID, CLOUD_NAME, true));
		assertEquals(2, userDao.countOfPresentBackupUsers(CLOUD_ID, CLOUD_NAME, true));
	}

	@Test
	public void us2_deletedUsersLeftOut() {
		List<ObjectId> ids = new ArrayList<ObjectId>();
		for (String userName : new String[] { "ann", "anna" }) {
			User user = newUser(userName, true);
			user.setAdmin(true);
			user.setReadOnlyAdmin(true);
			user.setOdbPoliciesAdmin(Arrays.asList("O1"));
			user.setPolicyName("P1");
			// Ann and anna are identical except that anna is deleted, so each result below differs
			// between them by the deleted flag alone.
			user.setDeleted("anna".equals(userName));
			ids.add(userDao.saveUser(CLOUD_ID, CLOUD_NAME, user).getUserId());
		}

		assertEquals(Arrays.asList("ann"), names(userDao.getAllUsers(CLOUD_ID, CLOUD_NAME)));
		assertEquals(Arrays.asList("ann"), names(userDao.getAllUsers(CLOUD_ID, CLOUD_NAME,
				Arrays.asList(ids.get(0).toHexString(), ids.get(1).toHexString()))));
		// Both ids come back here, including the user who is not deleted.
		assertEquals(Arrays.asList("ann", "anna"), names(userDao.getAllDeletedUsersById(CLOUD_ID, CLOUD_NAME, ids)));
		// Page -99 is expected to return all users unpaged, as in the paging test.
		assertEquals(Arrays.asList("ann"), names(userDao.getAllUsers(CLOUD_ID, CLOUD_NAME, -99)));
		assertEquals(Arrays.asList("ann"), names(userDao.getAllAdmins(CLOUD_ID, CLOUD_NAME)));
		assertEquals(Arrays.asList("ann"), names(userDao.searchUsers(CLOUD_ID, Arrays.asList("ann"))));
		assertEquals(Arrays.asList("ann"), names(userDao.searchUsersByEmail(CLOUD_ID, Arrays.asList("ann"))));
		assertEquals(Arrays.asList("ann"), names(userDao.getAllUsersForPolicy(CLOUD_ID, "P1")));
		// O1 appears only in odbPoliciesAdmin, so this query is expected to match ODB admin lists
		// as well.
		assertEquals(Arrays.asList("ann"), names(userDao.getAllReadOnlyAdminsForPolicyName(CLOUD_ID,
				Arrays.asList("O1"))));
	}

	@Test
	public void us2_pagesOfReportDisplayRecords() {
		List<ObjectId> connected = new ArrayList<ObjectId>();
		// Users are saved from user21 down to user10, giving 12 in all. Getting them back in
		// ascending order shows the DAO sorts by name rather than by insertion. The deleted user00
		// would sort first if it were not left out.
		for (int i = 21; i >= 10; i--) {
			connected.add(user("user" + i, true).getUserId());
		}
		deleted("user00");

		// Pages hold 10 users: page 0 runs from user10 to user19, and page 1 holds user20 and
		// user21.
		List<User> firstPage = userDao.getAllUsers(CLOUD_ID, CLOUD_NAME, 0);
		assertEquals(10, firstPage.size());
		assertEquals("user10", firstPage.get(0).getUserName());
		assertEquals("user19", firstPage.get(9).getUserName());
		assertEquals(Arrays.asList("user20", "user21"), names(userDao.getAllUsers(CLOUD_ID, CLOUD_NAME, 1)));
		assertEquals(12, userDao.getAllUsers(CLOUD_ID, CLOUD_NAME, -99).size());
		// The list is cut to a view of its first element, which is user21's id, since the loop
		// counts down. The expected sizes of 10, 2 and 12 follow the same paging as above.
		connected = connected.subList(0, 1);
		assertEquals(10, userDao.getUsersNotConnectedToDevice(CLOUD_ID, connected, 0).size());
		assertEquals(2, userDao.getUsersNotConnectedToDevice(CLOUD_ID, connected, 1).size());
		assertEquals(12, userDao.getUsersNotConnectedToDevice(CLOUD_ID, connected, -99).size());
	}

	@Test
	public void us2_caseInsensitivePrefixSearch() {
		user("Alan", true);
		user("alice", true);
		user("kal", true);
		// "a.c" and "abc" differ only at the dot. The search for "A.C" is expected to find only
		// "a.c", so the dot is matched literally, not as a wildcard.
		user("a.c", true);
		user("abc", true);

		assertEquals(Arrays.asList("Alan", "alice"), names(userDao.searchUsers(CLOUD_ID, Arrays.asList("aL"))));
		assertEquals(Arrays.asList("a.c"), names(userDao.searchUsers(CLOUD_ID, Arrays.asList("A.C"))));
		// Each term matches as a prefix only: "al" does not find "kal", which only the second term
		// "K" finds.
		assertEquals(Arrays.asList("Alan", "alice", "kal"), names(userDao.searchUsers(CLOUD_ID,
				Arrays.asList("al", "K"))));
		assertEquals(Arrays.asList("Alan"), names(userDao.searchUsersByEmail(CLOUD_ID, Arrays.asList("ALAN@EX"))));
		assertEquals(Arrays.asList("a.c"), names(userDao.searchUsersByEmail(CLOUD_ID, Arrays.asList("a.c@"))));
		// "example" occurs in every email but starts none, so no user is found.
		assertTrue(userDao.searchUsersByEmail(CLOUD_ID, Arrays.asList("example")).isEmpty());
	}

	@Test
	public void us3_userSettingsAndFailedLogins() {
		User alice = user("alice", true);
		User bob = user("bob", true);

		userDao.updateUserPolicy(CLOUD_ID, "P2", alice.getUserId());
		// The boolean picks the field: false sets the backup path and true sets the sync path,
		// leaving the other field null.
		userDao.updateUserStoragePath(CLOUD_ID, "alice", "/backup/alice", false);
		userDao.updateUserStoragePath(CLOUD_ID, "bob", "/sync/bob", true);
		userDao.updateFailedMailBox(CLOUD_ID, "bob");
		userDao.saveFailedLogin(CLOUD_ID, CLOUD_NAME, new FailedLogin());
		// Two empty FailedLogin records are both stored, giving a count of 2; no duplicate check
		// merges them.
		userDao.saveFailedLogin(CLOUD_ID, CLOUD_NAME, new FailedLogin());

		// The updates go by id or name, not through these objects, so both users are reloaded
		// before checking.
		alice = reload(alice);
		bob = reload(bob);
		assertEquals("P2", alice.getPolicyName());
		assertNull(bob.getPolicyName());
		assertEquals("/backup/alice", alice.getCloudBkpStoragePath());
		assertNull(alice.getCloudSyncStoragePath());
		assertEquals("/sync/bob", bob.getCloudSyncStoragePath());
		assertNull(bob.getCloudBkpStoragePath());
		assertTrue(bob.isFailedMailBox());
		assertFalse(alice.isFailedMailBox());
		assertEquals(2, paracloud().count(new Query(), FailedLogin.class));
	}

	private void officePolicy(String policyName, String policyType) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(policyName);
		policy.setPolicyType(policyType);
		paracloud().save(policy);
	}

	@Test
	public void us4_resolveUserPolicies() {
		User alice = newUser("alice", true);
		alice.setPolicyName("Sales");
		alice.setSyncPolicyName("S1");
		alice.setOneDrivePolicyName("O1");
		alice.setOnedriveBkpEnabled(true);
		alice.setExchangePolicyName("O1");
		alice.setExchangeBkpEnabled(true);
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, alice);
		User bob = newUser("bob", true);
		bob.setPolicyName("PreSales");
		// Bob names O1 but does not enable OneDrive backup. He is therefore expected to be missing
		// from the ODB policy results below.
		bob.setOneDrivePolicyName("O1");
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, bob);
		officePolicy("O1", "ODB");
		// Two policies share the name O1 and differ only by type, so lookups must match on both
		// name and type.
		officePolicy("O1", "Exchange");
		BackupPolicy backupPolicy = new BackupPolicy();
		backupPolicy.setPolicyName("Sales");
		paracloud().save(backupPolicy);
		SyncPolicy syncPolicy = new SyncPolicy();
		syncPolicy.setPolicyName("S1");
		paracloud().save(syncPolicy);

		assertEquals("S1", userDao.getSyncPolicyNameByUserName(CLOUD_ID, "alice"));
		// An unknown user gives "" rather than null.
		assertEquals("", userDao.getSyncPolicyNameByUserName(CLOUD_ID, "eve"));
		assertEquals(Arrays.asList("alice"), names(userDao.getAllUsersForPolicy(CLOUD_ID, "Sales")));
		assertEquals(Arrays.asList("alice"), names(userDao.getAllUsersForOfficeBackupPolicy(CLOUD_ID, "O1", "ODB")));
		assertEquals(backupPolicy.getId(), userDao.getBackupPolicyByPolicyName(CLOUD_ID, "Sales").getId());
		// No BackupPolicy is named PreSales, so the lookup gives null.
		assertNull(userDao.getBackupPolicyByPolicyName(CLOUD_ID, "PreSales"));
		assertEquals(syncPolicy.getId(), userDao.getSyncPolicyByPolicyName(CLOUD_ID, "S1").getId());
		assertEquals("ODB", userDao.getOfficeBackupPolicyForUserName(CLOUD_ID, "alice", "ODB").getPolicyType());
		// The stored type "Exchange" matches the query "EXCHANGE", and "exchange" below as well,
		// so the type is compared ignoring case.
		assertEquals("Exchange",
				userDao.getOfficeBackupPolicyForUserName(CLOUD_ID, "alice", "EXCHANGE").getPolicyType());
		assertNull(userDao.getOfficeBackupPolicyForUserName(CLOUD_ID, "bob", "ODB"));
		assertEquals("Exchange",
				userDao.getOfficeBackupPolicyForPolicyName(CLOUD_ID, "O1", "exchange").getPolicyType());
	}

	@Test
	public void us5_sharePointSites() {
		// Sites are created as siteB and then siteA. The existing-sites query is expected to
		// return them sorted by name, and to leave out sales and archive.
		for (String siteName : new String[] { "siteB", "siteA" }) {
			User site = newUser(siteName, true);
			site.setSite(true);
			userDao.createSite(CLOUD_ID, site);
		}
		User sales = newUser("sales", true);
		sales.setSite(true);
		sales.setSpPolicyName("SP1");
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, sales);
		User archive = newUser("archive", false);
		archive.setSite(true);
		archive.setSpPolicyName("SP1");
		userDao.saveUser(CLOUD_ID, CLOUD_NAME, archive);
		user("alice", true);
		SharePointProperties properties = new SharePointProperties();
		paracloud().save(properties);

		List<User> existing = userDao.getExistingSites(CLOUD_ID);
		assertEquals("siteA", existing.get(0).getUserName());
		assertEquals("siteB", existing.get(1).getUserName());
		assertEquals(2, existing.size());
		assertEquals("siteB", userDao.getUserSite(CLOUD_ID, "siteB").getUserName());
		// Sales is a site saved through saveUser, and this lookup is expected to give null for it.
		assertNull(userDao.getUserSite(CLOUD_ID, "sales"));
		assertEquals(Arrays.asList("sales"), names(userDao.getActiveSPSites(CLOUD_ID)));
		// Inactive archive is included here; siteA, siteB and the ordinary user alice are not.
		assertEquals(Arrays.asList("archive", "sales"), names(userDao.getAllSPSites(CLOUD_ID)));
		// Inactive archive shares policy SP1 with sales but is left out of this result.
		assertEquals(Arrays.asList("sales"), names(userDao.getAllSitesForOfficeBackupPolicy(CLOUD_ID, "SP1")));
		assertEquals(Arrays.asList("sales"), names(userDao.getAllUsersForOfficeBackupPolicy(CLOUD_ID, "SP1",
				"SHAREPOINT")));
		assertEquals(properties.getId(), userDao.getSPProperties(CLOUD_ID).getId());
	}

}
