/*
 * Exercises the device DAO over devices, users, backup overviews, batches, folders and restore
 * events kept in the store behind DaoTestSupport. Devices are registered through the DAO, while
 * users and other fixtures are saved directly through paracloud(). Each test then checks which
 * records the DAO's lookups, counts, pages and updates reach. Blocked devices recur as the case
 * that active-only queries must skip and all-device queries must keep, and results are compared as
 * sorted UUID lists so store order does not matter.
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
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.factory.DaoTestSupport;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.O365BlackListUser;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDefinedFolders;

public class DeviceDaoImplTest extends DaoTestSupport {

	private DeviceDaoImpl deviceDao;

	@Before
	public void wire() {
		deviceDao = new DeviceDaoImpl();
		deviceDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
	}

	/**
	 * Registers through the DAO and returns what register hands back; tests pass that object on to
	 * later DAO calls.
	 */
	private Device device(String deviceUUID, String deviceName, String userName, String deviceType, boolean blocked) {
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setDeviceName(deviceName);
		device.setUserName(userName);
		device.setDeviceType(deviceType);
		device.setBlocked(blocked);
		return deviceDao.register(CLOUD_ID, CLOUD_NAME, device);
	}

	/**
	 * Users are saved active, so a later inactive flag can only come from the DAO.
	 */
	private User user(String userName) {
		User user = new User();
		user.setUserName(userName);
		user.setActive(true);
		paracloud().save(user);
		return user;
	}

	private DeviceBackupOverView overview(String deviceUUID, String userName, String policyName, String deviceType,
			long storageUtilized, long backups, long restores) {
		DeviceBackupOverView overview = new DeviceBackupOverView();
		overview.setDeviceUUID(deviceUUID);
		overview.setUserName(userName);
		overview.setPolicyName(policyName);
		overview.setDeviceType(deviceType);
		overview.setStorageUtilized(storageUtilized);
		overview.setNoOfSuccessfulBackups(backups);
		overview.setNoOfSuccessfulRestores(restores);
		paracloud().save(overview);
		return overview;
	}

	/**
	 * Sorting makes the comparison independent of the order the DAO returns.
	 */
	private static List<String> uuids(List<Device> devices) {
		List<String> uuids = new ArrayList<String>();
		for (Device device : devices) {
			uuids.add(device.getDeviceUUID());
		}
		Collections.sort(uuids);
		return uuids;
	}

	private static List<String> uuidsByUser(Map<String, List<Device>> devicesByUser, String userName) {
		// An absent key yields null, so a missing user fails the comparison instead of matching an
		// empty list.
		return devicesByUser.containsKey(userName) ? uuids(devicesByUser.get(userName)) : null;
	}

	@Test
	public void dv1_registerAndLookUpDevices() {
		Device laptop = device("u1", "laptop", "alice", "WINDOWS", false);
		laptop.setLastModifiedTimestamp(100L);
		// The laptop gets stamp 100 written through updateDeviceInfo, below the cutoff 150 used at
		// the end.
		deviceDao.updateDeviceInfo(CLOUD_ID, CLOUD_NAME, laptop);
		Device phone = new Device();
		phone.setDeviceUUID("u2");
		phone.setUserName("bob");
		phone.setLastModifiedTimestamp(200L);
		// The phone is first stored without a name; the later updateDevice must write the name
		// onto that same record, as getDeviceById shows.
		deviceDao.saveUUID(CLOUD_ID, CLOUD_NAME, phone);
		phone.setDeviceName("phone");
		deviceDao.updateDevice(CLOUD_ID, phone);

		assertEquals("laptop", deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "u1").getDeviceName());
		assertNull(deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "u3"));
		assertEquals(Arrays.asList("u2"), uuids(deviceDao.getAllDevicesByUUID(CLOUD_ID, CLOUD_NAME, "u2")));
		assertEquals("phone", deviceDao.getDeviceById(CLOUD_ID, phone.getId()).getDeviceName());
		assertEquals(Arrays.asList("u1", "u2"), uuids(deviceDao.getAll(CLOUD_ID, CLOUD_NAME)));
		// Only u2, stamped 200, is past 150; u1 at 100 is left out.
		assertEquals(Arrays.asList("u2"), uuids(deviceDao.getAllSinceTimeStamp(CLOUD_ID, CLOUD_NAME, 150L)));
	}

	@Test
	public void dv2_findDevicesByNameOrUser() {
		device("a1", "laptop", "alice", "WINDOWS", false);
		device("b1", "laptop", "bob", "WINDOWS", false);
		device("b2", "Desktop-1", "bob", "WINDOWS", true);
		user("alice");
		User bob = user("bob");

		assertEquals("b2", deviceDao.getDeviceByName(CLOUD_ID, CLOUD_NAME, "Desktop-1").getDeviceUUID());
		// Two devices are named laptop, so the user name picks b1.
		assertEquals("b1", deviceDao.getDeviceByName(CLOUD_ID, CLOUD_NAME, "laptop", "bob", null).getDeviceUUID());
		assertEquals("b1", deviceDao.getDeviceByNameAndUser(CLOUD_ID, CLOUD_NAME, "laptop", "bob").getDeviceUUID());
		// Desktop-1 does belong to bob, but it is blocked, so this lookup skips it while
		// getDeviceByName above still finds it.
		assertNull(deviceDao.getDeviceByNameAndUser(CLOUD_ID, CLOUD_NAME, "Desktop-1", "bob"));
		assertEquals(Arrays.asList("a1"), uuids(deviceDao.getDeviceByNameForBackup(CLOUD_ID, CLOUD_NAME, "laptop", "alice")));
		assertEquals("b1", deviceDao.getDeviceByNameForUserId(CLOUD_ID, CLOUD_NAME, "laptop", bob.getUserId(), null)
				.getDeviceUUID());
		// Given a UUID, the lookup returns b2 even though its name is Desktop-1, not laptop, so
		// the UUID wins over the name.
		assertEquals("b2", deviceDao.getDeviceByNameForUserId(CLOUD_ID, CLOUD_NAME, "laptop", bob.getUserId(), "b2")
				.getDeviceUUID());
		assertEquals(Arrays.asList("a1", "b1"), uuids(deviceDao.getAllDevicesByName(CLOUD_ID, "laptop")));
		assertEquals(Arrays.asList("b1", "b2"), uuids(deviceDao.getAllDeviceByUserName(CLOUD_ID, "bob")));
		assertEquals(Arrays.asList("b1"),
				uuids(deviceDao.getAllDeviceByUserName(CLOUD_ID, "bob", Arrays.asList(" LAPTOP "))));
		assertEquals(Arrays.asList("b1", "b2"), uuids(deviceDao.getAllDeviceByUser(CLOUD_ID, CLOUD_NAME, bob)));
		// Only b2 is blocked, so it alone comes back, while the calls above return it along with
		// b1.
		assertEquals(Arrays.asList("b2"), uuids(deviceDao.getAllBlockedDevices(CLOUD_ID, "bob")));
	}

	@Test
	public void dv2_caseInsensitivePrefixSearch() {
		device("a1", "Laptop-Home", "Alice", "WINDOWS", false);
		device("a2", "lap.top", "alice2", "WINDOWS", false);
		device("b1", "MyLaptop", "bob", "WINDOWS", false);

		// Names are trimmed and matched as a case-insensitive prefix: LAP finds Laptop-Home and
		// lap.top but not MyLaptop, where lap sits mid-word.
		assertEquals(Arrays.asList("a1", "a2"), uuids(deviceDao.findDeviceByNames(CLOUD_ID, Arrays.asList(" LAP "))));
		// The dot is taken literally; read as a regex wildcard, lap. would also match Laptop-Home.
		assertEquals(Arrays.asList("a2"), uuids(deviceDao.findDeviceByNames(CLOUD_ID, Arrays.asList("lap."))));
		// User names match the same way: ALI finds Alice and alice2, and ALICE2 narrows to a2.
		assertEquals(Arrays.asList("a1", "a2"), uuids(deviceDao.getDeviceByUserNameWithRegex(CLOUD_ID, "ALI")));
		assertEquals(Arrays.asList("a2"), uuids(deviceDao.getDeviceByUserNameWithRegex(CLOUD_ID, "ALICE2")));
		// ob lies inside bob but not at its start, so nothing matches.
		assertTrue(deviceDao.getDeviceByUserNameWithRegex(CLOUD_ID, "ob").isEmpty());
		// The name matches a1, but the user does not, so both conditions must hold.
		assertTrue(deviceDao.getAllDeviceByUserName(CLOUD_ID, "carol", Arrays.asList("laptop-home")).isEmpty());
	}

	@Test
	public void dv3_deviceMapsCountsAndPages() {
		device("a1", "laptop", "alice", "WINDOWS", false);
		device("a2", "phone", "alice", "ANDROID", false);
		device("b1", "laptop", "bob", "WINDOWS", false);
		device("b2", "old", "bob", "WINDOWS", true);
		BackupBatch batch = new BackupBatch();
		batch.setDeviceUUID("a1");
		// The batch for a1 is what separates it from a2 in the no-backup query at the end.
		paracloud().save(batch);
		User alice = user("alice");
		User bob = user("bob");

		// The null in the user list is skipped without error, and bob's blocked b2 is left out of
		// his entry.
		Map<String, List<Device>> active = deviceDao.getAllDeviceByUser(CLOUD_ID, Arrays.asList(alice, null, bob));
		assertEquals(Arrays.asList("a1", "a2"), uuidsByUser(active, "alice"));
		assertEquals(Arrays.asList("b1"), uuidsByUser(active, "bob"));
		assertEquals(active.keySet(), deviceDao.getAllDevicesByUser(CLOUD_ID).keySet());
		assertEquals(Arrays.asList("b1"), uuidsByUser(deviceDao.getAllDevicesByUser(CLOUD_ID), "bob"));
		// This map keeps blocked devices, unlike the ones above.
		assertEquals(Arrays.asList("b1", "b2"), uuidsByUser(deviceDao.getAllDevicesByUserName(CLOUD_ID), "bob"));
		assertEquals(Arrays.asList("a1", "a2", "b1"), uuids(deviceDao.getAllActiveDevices(CLOUD_ID)));
		// Three of the four devices are unblocked; the flag variant counts the one blocked device.
		assertEquals(3, deviceDao.getDeviceCount(CLOUD_ID, CLOUD_NAME));
		assertEquals(1, deviceDao.getDeviceCount(CLOUD_ID, CLOUD_NAME, true));
		// Bob's count includes blocked b2.
		assertEquals(2, deviceDao.getDeviceCountOfUser(CLOUD_ID, CLOUD_NAME, bob));
		// a1 has a backup batch and b2 is blocked, so a2 and b1 remain.
		assertEquals(Arrays.asList("a2", "b1"), uuids(deviceDao.getActiveDevicesForNoBackup(CLOUD_ID, CLOUD_NAME, 0)));
	}

	@Test
	public void dv3_pagesOfReportDisplayRecords() {
		for (int i = 10; i < 22; i++) {
			// Twelve devices d10 to d21 split between user0 and user1; with test and blocked x1
			// there are fourteen, thirteen of them unblocked.
			device("d" + i, "pc" + i, "user" + (i % 2), "WINDOWS", false);
		}
		device("test", "probe", "user0", "WINDOWS", false);
		device("x1", "gone", "user1", "WINDOWS", true);

		// Ten on page 0 and three on page 1 fix the page size at ten; the check on test only pins
		// that it is not among the last three.
		assertEquals(10, deviceDao.getAllWithPagination(CLOUD_ID, 0).size());
		List<Device> lastPage = deviceDao.getAllWithPagination(CLOUD_ID, 1);
		assertEquals(3, lastPage.size());
		assertFalse(uuids(lastPage).contains("test"));
		assertEquals(10, deviceDao.getAllActiveDevices(CLOUD_ID, 0).size());
		assertEquals(3, deviceDao.getAllActiveDevices(CLOUD_ID, 1).size());
		// A negative page returns every active device at once, all thirteen.
		assertEquals(13, deviceDao.getAllActiveDevices(CLOUD_ID, -99).size());
		int secondPage = 0;
		// Page 1 of the grouped map holds three devices, counted across all users.
		for (List<Device> devices : deviceDao.getAllDevicesByUser(CLOUD_ID, 1).values()) {
			secondPage += devices.size();
		}
		assertEquals(3, secondPage);
		// No batches exist here, so the no-backup query pages the same thirteen devices.
		assertEquals(3, deviceDao.getActiveDevicesForNoBackup(CLOUD_ID, CLOUD_NAME, 1).size());
	}

	@Test
	public void dv4_blockRetireDeleteDevices() {
		device("a1", "laptop", "alice", "WINDOWS", false);
		device("a2", "phone", "alice", "ANDROID", false);
		device("b1", "laptop", "bob", "WINDOWS", false);
		device("b2", "tablet", "bob", "IOS", false);
		overview("a1", "alice", "P1", "WINDOWS", 10L, 1L, 0L);
		overview("b1", "bob", "P1", "WINDOWS", 10L, 1L, 0L);
		User alice = user("alice");
		user("bob");

		// Blocking by UUID touches only b2.
		deviceDao.blockUnblockDevice(CLOUD_ID, CLOUD_NAME, "b2", true);
		assertTrue(deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "b2").isBlocked());
		assertFalse(deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "b1").isBlocked());
		// Decoupling is a separate flag and does not spread to the user's other device.
		deviceDao.updateDeviceDecoupled(CLOUD_ID, CLOUD_NAME, "a2");
		assertTrue(deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "a2").isDecoupled());
		assertFalse(deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "a1").isDecoupled());
		// Marking a user inactive blocks both of that user's devices, so only b1 stays active.
		deviceDao.markAllDevicesAsInActiveForUser(CLOUD_ID, CLOUD_NAME, alice);
		assertEquals(Arrays.asList("a1", "a2"), uuids(deviceDao.getAllBlockedDevices(CLOUD_ID, "alice")));
		assertEquals(Arrays.asList("b1"), uuids(deviceDao.getAllActiveDevices(CLOUD_ID)));

		// Deleting by user also removes that user's backup overviews but leaves other users' ones
		// in place.
		deviceDao.deleteAllDeviceByUser(CLOUD_ID, CLOUD_NAME, alice);
		assertEquals(Arrays.asList("b1", "b2"), uuids(deviceDao.getAll(CLOUD_ID, CLOUD_NAME)));
		assertNull(deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "a1"));
		assertEquals("bob", deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "b1").getUserName());
		deviceDao.deleteAllDeviceByUserName(CLOUD_ID, CLOUD_NAME, "bob");
		assertTrue(deviceDao.getAll(CLOUD_ID, CLOUD_NAME).isEmpty());
		assertNull(deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "b1"));

		// carol has no User record, yet deleting by user name still removes her device and
		// overview.
		device("c1", "laptop", "carol", "WINDOWS", false);
		overview("c1", "carol", "P1", "WINDOWS", 10L, 1L, 0L);
		deviceDao.deleteAllDeviceByUserName(CLOUD_ID, CLOUD_NAME, "carol");
		assertTrue(deviceDao.getAll(CLOUD_ID, CLOUD_NAME).isEmpty());
		assertNull(deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "c1"));
	}

	@Test
	public void dv4_blockAndUnblockUpdateOverviewAndSite() {
		Device site = device("s1", "site", "Sales-Site", "SHAREPOINT", false);
		device("s2", "site", "Other-Site", "SHAREPOINT", false);
		overview("s1", "Sales-Site", "SP1", "SHAREPOINT", 0L, 0L, 0L);
		overview("s2", "Other-Site", "SP1", "SHAREPOINT", 0L, 0L, 0L);
		user("sales-site");
		user("Other-Site");

		// Blocking with a Device object updates three places: the device, its backup overview and
		// the owning user.
		deviceDao.blockUnblockDevice(CLOUD_ID, CLOUD_NAME, site, true);
		assertTrue(deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "s1").isBlocked());
		assertTrue(deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "s1").isDeviceBolcked());
		assertFalse(deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "s2").isDeviceBolcked());
		// The stored user is sales-site in lower case while the device says Sales-Site, so the
		// user is found without regard to case; Other-Site keeps its active flag.
		assertFalse(activeUser("sales-site"));
		assertTrue(activeUser("Other-Site"));

		// Unblocking reverses all three changes.
		deviceDao.blockUnblockDevice(CLOUD_ID, CLOUD_NAME, site, false);
		assertFalse(deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "s1").isBlocked());
		assertFalse(deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "s1").isDeviceBolcked());
		assertTrue(activeUser("sales-site"));
	}

	private boolean activeUser(String userName) {
		// Exact-match query on userName; the tests call it only with names saved by user().
		return paracloud().findOne(Query.query(Criteria.where("userName").is(userName)), User.class).isActive();
	}

	@Test
	public void dv5_officeDevicesDeltaTokensBlacklist() {
		device("od", "OneDrive", "alice", "ONEDRIVE", false);
		device("ol", "Outlook", "alice", "OUTLOOK", false);
		device("sp", "SharePoint", "alice", "SHAREPOINT", false);
		device("bod", "OneDrive", "bob", "ONEDRIVE", false);

		// Each user's OneDrive device is picked by type and owner, so od and bod do not mix.
		assertEquals("od", deviceDao.getODDeviceForUserName(CLOUD_ID, "alice").getDeviceUUID());
		assertEquals("bod", deviceDao.getODDeviceForUserName(CLOUD_ID, "bob").getDeviceUUID());
		assertEquals("ol", deviceDao.getOutlookDeviceForUserName(CLOUD_ID, "alice").getDeviceUUID());
		assertEquals("ol", deviceDao.getMailDeviceForUserName(CLOUD_ID, "alice").getDeviceUUID());
		// bob has no Outlook device, so the mail lookup gives null.
		assertNull(deviceDao.getMailDeviceForUserName(CLOUD_ID, "bob"));
		assertEquals("sp", deviceDao.getSharePointDeviceForUserName(CLOUD_ID, "alice").getDeviceUUID());

		deviceDao.updateDeviceDeltaToken(CLOUD_ID, "od", "t1");
		// The three-argument form takes the new token then the previous one, so bod ends with t3
		// current and t2 previous.
		deviceDao.updateDeviceDeltaToken(CLOUD_ID, "bod", "t3", "t2");
		// Here the version comes before the UUID, unlike the token calls.
		deviceDao.updateClientVersion(CLOUD_ID, "5.1", "ol");
		assertEquals("t1", deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "od").getDeltaToken());
		Device bobDrive = deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "bod");
		assertEquals("t3", bobDrive.getDeltaToken());
		assertEquals("t2", bobDrive.getPrevDeltaToken());
		assertEquals("5.1", deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "ol").getClientVersion());
		assertNull(deviceDao.getDeviceInfoByUUID(CLOUD_ID, CLOUD_NAME, "sp").getClientVersion());

		// alice appears twice, yet two entries are stored, so a repeated user name does not add a
		// record.
		for (String userName : new String[] { "alice", "bob", "alice" }) {
			O365BlackListUser blackListUser = new O365BlackListUser();
			blackListUser.setUserName(userName);
			deviceDao.saveO365BlackListUser(CLOUD_ID, blackListUser);
		}
		List<O365BlackListUser> blackList = paracloud().findAll(O365BlackListUser.class);
		assertEquals(2, blackList.size());
	}

	@Test
	public void dv6_backupOverviewDashboard() {
		// With no overviews, four Integer zeros come back.
		assertEquals(Arrays.asList((Object) 0, 0, 0, 0), Arrays.asList(deviceDao.getCloudOverView(CLOUD_ID)));
		overview("a1", "alice", "P1", "WINDOWS", 3000L, 4L, 1L);
		overview("a2", "alice", "O1", "ONEDRIVE", 500L, 2L, 0L);
		overview("a3", "alice", "O1", "OUTLOOK", 200L, 1L, 1L);
		overview("b1", "bob", "P2", "ONEDRIVE", 300L, 1L, 2L);

		// Sums over four overviews: storage 3000+500+200+300=4000, backups 4+2+1+1=8, restores
		// 1+0+1+2=4, and a record count of 4; the first three compare as Long and the count as
		// Integer.
		assertEquals(Arrays.asList((Object) 4000L, 8L, 4L, 4), Arrays.asList(deviceDao.getCloudOverView(CLOUD_ID)));
		assertEquals("P1", deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "a1").getPolicyName());
		// O1 covers a2 and a3, P2 covers b1.
		assertEquals(3, deviceDao.getDeviceBkpOverviewForPolicyName(CLOUD_ID, Arrays.asList("O1", "P2")).size());
		// Of alice's three overviews the WINDOWS one is left out, leaving the OneDrive and Outlook
		// ones.
		List<DeviceBackupOverView> office = deviceDao.getAllOfficeOverViews(CLOUD_ID, "alice");
		assertEquals(2, office.size());
		assertEquals("alice", office.get(0).getUserName());

		// Renaming by user reaches all three of alice's overviews, the WINDOWS one included, and
		// leaves bob's at P2.
		deviceDao.updatePolicyNameInDeviceBkpOverview(CLOUD_ID, "alice", "P3");
		assertEquals(3, deviceDao.getDeviceBkpOverviewForPolicyName(CLOUD_ID, Arrays.asList("P3")).size());
		assertEquals("P2", deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "b1").getPolicyName());
	}

	@Test
	public void dv6_uploadedFilesUpdateOverview() {
		DeviceBackupOverView laptop = overview("a1", "alice", "P1", "WINDOWS", 0L, 0L, 0L);
		laptop.setNoOfFilesRemaining("10");
		// Saving the returned object again updates the stored overview with a remaining count of
		// "10".
		paracloud().save(laptop);
		overview("b1", "bob", "P1", "WINDOWS", 0L, 0L, 0L);

		// For a1: remaining goes 10-3=7, files 3, and size 4096 is kept as 4, so bytes are divided
		// by 1024.
		deviceDao.updateUplodedFilesInBackupOverView(CLOUD_ID, "a1", 3, 4096L, 0L);
		deviceDao.updateUplodedFilesInBackupOverView(CLOUD_ID, "b1", 2, 2048L, 0L);
		// A call with zero files changes nothing: b1 stays at 2 files and size 2 rather than 3.
		deviceDao.updateUplodedFilesInBackupOverView(CLOUD_ID, "b1", 0, 1024L, 0L);
		DeviceBackupOverView updated = deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "a1");
		assertEquals("7", updated.getNoOfFilesRemaining());
		assertEquals(3L, updated.getCurrentlyRunningBkpNoOfFiles());
		assertEquals(4L, updated.getCurrentlyRunningBkpTotalSizeOfFiles());
		DeviceBackupOverView other = deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "b1");
		// b1 never had a remaining count, so it stays null.
		assertNull(other.getNoOfFilesRemaining());
		assertEquals(2L, other.getCurrentlyRunningBkpNoOfFiles());
		assertEquals(2L, other.getCurrentlyRunningBkpTotalSizeOfFiles());

		// Nine more files push remaining from 7 below zero, which is kept at "0", while the
		// running file count adds up to 3+9=12.
		deviceDao.updateUplodedFilesInBackupOverView(CLOUD_ID, "a1", 9, 1024L, 0L);
		updated = deviceDao.getDeviceBkpOverviewForDeviceUUID(CLOUD_ID, "a1");
		assertEquals("0", updated.getNoOfFilesRemaining());
		assertEquals(12L, updated.getCurrentlyRunningBkpNoOfFiles());
	}

	@Test
	public void dv7_folderRulesAndRestoreEvents() {
		// Duplicate inclusion rows are both stored and both returned below.
		folder("alice", "a1", "INCLUSION");
		folder("alice", "a1", "INCLUSION");
		folder("alice", "a1", "EXCLUSION");
		folder("alice", "a2", "INCLUSION");
		folder("bob", "a1", "EXCLUSION");
		for (String deviceUUID : new String[] { "a1", "b1" }) {
			RestoreEvents restoreEvents = new RestoreEvents();
			restoreEvents.setDestinationDeviceUUID(deviceUUID);
			restoreEvents.setDestinationPath("/restore/" + deviceUUID);
			paracloud().save(restoreEvents);
		}

		// Only alice's INCLUSION rows on a1 count; the a2 row, the EXCLUSION row and bob's row are
		// left out.
		assertEquals(2, deviceDao.getAllUserDefinedInclusionFolders(CLOUD_ID, "a1", "alice").size());
		List<UserDefinedFolders> exclusions = deviceDao.getAllUserDefinedExclusionFolders(CLOUD_ID, "a1", "alice");
		// bob's EXCLUSION on a1 is left out because the user also has to match.
		assertEquals(1, exclusions.size());
		assertEquals("alice", exclusions.get(0).getUserName());
		// Restore events are found by destination device UUID; c1 has none, giving null.
		assertEquals("/restore/b1", deviceDao.getRestoreEventsByUUID(CLOUD_ID, "b1").getDestinationPath());
		assertNull(deviceDao.getRestoreEventsByUUID(CLOUD_ID, "c1"));
	}

	private void folder(String userName, String deviceUUID, String folderType) {
		UserDefinedFolders folder = new UserDefinedFolders();
		folder.setUserName(userName);
		folder.setDeviceUUID(deviceUUID);
		folder.setFolderType(folderType);
		paracloud().save(folder);
	}

}
