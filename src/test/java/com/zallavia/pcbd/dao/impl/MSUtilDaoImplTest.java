/*
 * Tests MSUtilDaoImpl against two Mongo templates: template("parablumsg") is wired as the msg
 * template and kept in msg, and template("paracloud") is wired as mongo ops, while most seed data
 * goes through the inherited paracloud() helper. Each test seeds documents with small builders
 * that save either directly or through the DAO, then calls DAO methods in a set order, and reads
 * state back through the DAO, the templates or the reload helpers. The areas covered are office
 * policies, the office batch queue with pause, defer and licence-expiry handling, the drive item
 * and retry queues, event hub start events, backup batch scheduling, the backup image catalogue,
 * delta tokens, blocking and settings. A fresh DAO is wired before every test, and the static
 * overload limit is reset to "0" after each test because getBatchList can change it.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.domain.BackupAttempt;
import com.pg.domain.DriveFileInfo;
import com.pg.factory.DaoTestSupport;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFolders;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.DeltaPath;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSAppSetting;
import com.zallavia.pcbd.domain.EWSToken;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FolderFileInfo;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.ODBBackupBatch;
import com.zallavia.pcbd.domain.OPWS;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.Schedule;
import com.zallavia.pcbd.domain.SiteDeltaPath;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserPolicy;
import com.zallavia.pcbd.domain.UsersWOBackup;

public class MSUtilDaoImplTest extends DaoTestSupport {

	private static final String DEV1 = "dev-1";
	private static final String DEV2 = "dev-2";
	private static final String DEV3 = "dev-3";
	/**
	 * Collection that every image() and folder() document is saved to and that the catalogue
	 * queries are pointed at.
	 */
	private static final String DEST = "BACKUP_DEV1";
	/**
	 * One minute in milliseconds, 60,000; the age tests build offsets such as 50 * MINUTE =
	 * 3,000,000 ms.
	 */
	private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);

	private MSUtilDaoImpl dao;
	/**
	 * Kept so tests can count or save documents in the msg database directly, bypassing the DAO.
	 */
	private MongoTemplate msg;

	/**
	 * Builds a fresh DAO before each test so no DAO state carries over; the msg and ops setters
	 * point it at two different databases.
	 */
	@Before
	public void wire() {
		dao = new MSUtilDaoImpl();
		dao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
		msg = template("parablumsg");
		dao.setMsgMongoTemplate(msg);
		dao.setMongoOps(template("paracloud"));
	}

	/**
	 * getBatchList reads an overload limit from a gateway into static PCHelperConstant state (the
	 * licence test sees it become 5), so it is set back to "0" after every test to keep tests
	 * independent.
	 */
	@After
	public void resetOverloadLimit() {
		PCHelperConstant.setPGOverloadLimit("0");
	}

	/**
	 * Saves straight into the store, bypassing the DAO, so the DAO's read filters on type, gateway
	 * name and blocked flag are what the tests measure.
	 */
	private OfficeBackupPolicy officePolicy(String name, String type, String blukrypt, boolean blocked) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(name);
		policy.setPolicyType(type);
		policy.setMsAppBluKrypt(blukrypt);
		policy.setBlocked(blocked);
		paracloud().save(policy);
		return policy;
	}

	/**
	 * Keeps the order of the list it is given, so assertions on these names also check ordering.
	 */
	private static List<String> names(List<OfficeBackupPolicy> policies) {
		return policies.stream().map(OfficeBackupPolicy::getPolicyName).collect(Collectors.toList());
	}

	/**
	 * Builds but does not save; saving is left to saveOdBatch or to DAO calls such as
	 * deleteAndCreateBatch.
	 */
	private static ODBBackupBatch odBatch(String deviceUUID, String userName, String status) {
		ODBBackupBatch batch = new ODBBackupBatch();
		batch.setDeviceUUID(deviceUUID);
		batch.setUserName(userName);
		batch.setStatus(status);
		return batch;
	}

	/**
	 * Saves through the DAO under the given policy and returns the new batch id as a string; the
	 * start value, e.g. 150 for ms2's scanning batch, is what ms2 later passes to
	 * deleteBatchFromOdServer to remove it.
	 */
	private String saveOdBatch(String policy, String deviceUUID, String userName, String status, long start) {
		return dao.saveBatchDetails(CLOUD_ID, odBatch(deviceUUID, userName, status), policy, start);
	}

	/**
	 * Reads the batch back through the DAO under one policy; tests use a null result to show a
	 * batch was deleted or moved to another policy.
	 */
	private ODBBackupBatch stored(String policy, String id) {
		return dao.getODBBackupBatch(CLOUD_ID, new ObjectId(id), policy);
	}

	/**
	 * The item id is derived from the path, so "/a" gets "/a-id"; a null size is used for the
	 * "/docs" entry, and ms4 expects the b1 size total to be 10 + 20 = 30 without it.
	 */
	private static DriveFileInfo item(String deviceUUID, String batchId, String path, Long size) {
		DriveFileInfo item = new DriveFileInfo();
		item.setDeviceUUID(deviceUUID);
		item.setBackupBatchId(batchId);
		item.setItemPath(path);
		item.setItemId(path + "-id");
		item.setSize(size);
		return item;
	}

	/**
	 * Creation time is stored as the decimal string of the long, e.g. 500 becomes "500"; the
	 * paused-batch test sets these against batch start times.
	 */
	private static void device(String uuid, String userName, String type, long created) {
		Device device = new Device();
		device.setDeviceUUID(uuid);
		device.setUserName(userName);
		device.setDeviceType(type);
		device.setDeviceCreatedDate(String.valueOf(created));
		paracloud().save(device);
	}

	/**
	 * Active, backup-enabled user; the OneDrive policy name is where ms3 expects a deferred batch
	 * of this user to be moved.
	 */
	private static void user(String userName, String oneDrivePolicy) {
		User user = new User();
		user.setUserName(userName);
		user.setActive(true);
		user.setBackupEnabled(true);
		user.setOneDrivePolicyName(oneDrivePolicy);
		paracloud().save(user);
	}

	/**
	 * Saves with a caller-chosen id, letting tests give it the same id as an office batch so DAO
	 * calls that touch both stores find the pair; job type and device type are fixed at BACKUP and
	 * ONEDRIVE, the type the scheduler tests query.
	 */
	private static BackupBatch pcBatch(ObjectId id, String deviceUUID, String userName, String status, long start,
			boolean underProcessing) {
		BackupBatch batch = new BackupBatch();
		batch.setId(id);
		batch.setDeviceUUID(deviceUUID);
		batch.setUserName(userName);
		batch.setStatus(status);
		batch.setJobType("BACKUP");
		batch.setDeviceType("ONEDRIVE");
		batch.setBatchStartTimestamp(start);
		batch.setUnderProcessing(underProcessing);
		paracloud().save(batch);
		return batch;
	}

	/**
	 * Re-reads by id so assertions see what the DAO wrote rather than the in-memory object.
	 */
	private static BackupBatch reload(BackupBatch batch) {
		return paracloud().findById(batch.getId(), BackupBatch.class);
	}

	/**
	 * Stores the batch id in its string form, so it accepts either an ObjectId or the string ids
	 * returned by saveOdBatch.
	 */
	private static BackupAttempt attempt(Object batchId, String status) {
		BackupAttempt attempt = new BackupAttempt();
		attempt.setBatchId(batchId.toString());
		attempt.setStatus(status);
		paracloud().save(attempt);
		return attempt;
	}

	/**
	 * Every event starts as STARTED and created by "Schedule"; saveEvent overrides actionBy to
	 * build the event the failed-start query must skip.
	 */
	private static EventHub event(String deviceUUID, String userName, String action, String type, String blukrypt) {
		EventHub event = new EventHub();
		event.setActionToDeviceUUID(deviceUUID);
		event.setActionToUserName(userName);
		event.setAction(action);
		event.setDeviceType(type);
		event.setBlukryptName(blukrypt);
		event.setOdStatus("STARTED");
		event.setActionBy("Schedule");
		return event;
	}

	/**
	 * Comparing id sets makes event assertions independent of result order.
	 */
	private static Set<ObjectId> ids(List<EventHub> events) {
		return events.stream().map(EventHub::getId).collect(Collectors.toSet());
	}

	private static Set<ObjectId> ids(ObjectId... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	/**
	 * Always for DEV1 and saved into DEST; present is false only for the DELETED status, and
	 * server and client modified times are set to the same value.
	 */
	private static BackUpImage image(String fileName, String path, String itemId, String status, long modified) {
		BackUpImage image = new BackUpImage();
		image.setDeviceUUID(DEV1);
		image.setFileName(fileName);
		image.setDevicePath(path);
		image.setOdItemId(itemId);
		image.setStatus(status);
		image.setPresent(!"DELETED".equals(status));
		image.setLastServerModifiedTime(modified);
		image.setLastClientModifiedTime(modified);
		paracloud().save(image, DEST);
		return image;
	}

	/**
	 * Saved twice: image() first stores it without the folder flag at modified time 100, and the
	 * second save with the same id overwrites it with the flag set.
	 */
	private static BackUpImage folder(String fileName, String path, String itemId) {
		BackUpImage folder = image(fileName, path, itemId, "ADDED", 100);
		folder.setFolder(true);
		paracloud().save(folder, DEST);
		return folder;
	}

	/**
	 * Must read from DEST, where image() and folder() saved the document.
	 */
	private static BackUpImage reload(BackUpImage image) {
		return paracloud().findById(image.getId(), BackUpImage.class, DEST);
	}

	/**
	 * Three policies: SitesA and DriveB unblocked, SitesC blocked. The blocked one never appears;
	 * the "OneDrive" query is expected to return both SitesA and DriveB in save order, while the
	 * BluKrypt variant returns SitesA for "Sharepoint" and nothing for "OneDrive".
	 */
	@Test
	public void ms1_officeBackupPolicies() {
		officePolicy("SitesA", "Sharepoint", "pg1", false);
		officePolicy("DriveB", "OneDrive", "pg2", false);
		officePolicy("SitesC", "Sharepoint", "pg1", true);
		assertEquals(Arrays.asList("SitesA"), names(dao.getAllOfficeBackupPolicies(CLOUD_ID, "Sharepoint")));
		assertEquals(Arrays.asList("SitesA", "DriveB"), names(dao.getAllOfficeBackupPolicies(CLOUD_ID, "OneDrive")));
		assertEquals(Arrays.asList("SitesA"), names(dao.getAllOfficeBackupPoliciesForBluKrypt(CLOUD_ID, "Sharepoint")));
		assertTrue(dao.getAllOfficeBackupPoliciesForBluKrypt(CLOUD_ID, "OneDrive").isEmpty());

		// A policy that exists only in memory, with fixed ids on the policy, its schedule and its
		// folder, used to check that saving the same policy twice replaces the schedule instead of
		// adding one.
		OfficeBackupPolicy local = new OfficeBackupPolicy();
		local.setId(new ObjectId());
		local.setPolicyName("SitesA");
		Schedule schedule = new Schedule();
		schedule.setId(new ObjectId());
		schedule.setTime("01:00");
		local.setSchedules(Collections.singletonList(schedule));
		BackupFolders documents = new BackupFolders();
		documents.setId(new ObjectId());
		documents.setFolderPath("/Documents");
		local.setBackupFolders(Collections.singletonList(documents));
		dao.saveOfficeBackupPolicy(CLOUD_ID, local);
		// Changing the shared Schedule and saving again should update the stored row: the read
		// shows 02:00 and the msg database still holds 1 Schedule.
		schedule.setTime("02:00");
		dao.saveOfficeBackupPolicy(CLOUD_ID, local);
		OfficeBackupPolicy read = dao.getOfficeBackupPolicyFromLocal(CLOUD_ID, "SitesA");
		assertEquals("02:00", read.getSchedules().get(0).getTime());
		assertEquals("/Documents", read.getBackupFolders().get(0).getFolderPath());
		assertEquals(1, msg.count(new Query(), Schedule.class));
		// DriveB was only saved to the ops store, never through saveOfficeBackupPolicy, so the
		// local lookup finds nothing.
		assertNull(dao.getOfficeBackupPolicyFromLocal(CLOUD_ID, "DriveB"));

		// UserPolicy rows are kept per user and product: deleting alice's ONEDRIVE row leaves her
		// OUTLOOK row.
		for (String type : new String[] { "ONEDRIVE", "OUTLOOK" }) {
			UserPolicy userPolicy = new UserPolicy();
			userPolicy.setUserName("alice");
			userPolicy.setProductType(type);
			dao.saveUserPolicy(userPolicy);
		}
		dao.deleteUserPolicy("alice", "ONEDRIVE");
		assertNull(dao.getUserPolicy("alice", "ONEDRIVE"));
		assertEquals("OUTLOOK", dao.getUserPolicy("alice", "OUTLOOK").getProductType());

		// alice is saved twice with the same policy and product, yet only 2 rows remain, so a
		// repeat save does not add a row; deleting alice then leaves bob alone.
		for (String userName : new String[] { "alice", "alice", "bob" }) {
			dao.saveUserBeforeBackup(waiting(userName));
		}
		assertEquals(2, msg.count(new Query(), UsersWOBackup.class));
		dao.deleteUserAfterBackup(waiting("alice"));
		assertEquals("bob", msg.findOne(new Query(), UsersWOBackup.class).getUserName());
	}

	/**
	 * Every waiting user shares policy DriveB and product ONEDRIVE, so only the user name differs
	 * between rows.
	 */
	private static UsersWOBackup waiting(String userName) {
		UsersWOBackup user = new UsersWOBackup();
		user.setUserName(userName);
		user.setPolicyName("DriveB");
		user.setProductType("ONEDRIVE");
		return user;
	}

	/**
	 * Three Finance batches: first (DEV1, start 100), scanning (DEV2, 150) and queued (DEV2,
	 * COMPLETED, 200).
	 */
	@Test
	public void ms2_officeBatchQueue() {
		String first = saveOdBatch("Finance", DEV1, "alice", "STARTED", 100);
		String scanning = saveOdBatch("Finance", DEV2, "bob", "STARTED", 150);
		String queued = saveOdBatch("Finance", DEV2, "bob", "COMPLETED", 200);
		// Both items carry the batch id "old", not first; after updateBatchDetails they are
		// expected to count under first, noOfFiles becomes 2, and the start timestamp takes the
		// passed 300.
		dao.saveDriveItem(CLOUD_ID, item(DEV1, "old", "/a", 1L));
		dao.saveDriveItem(CLOUD_ID, item(DEV1, "old", "/b", 2L));
		ODBBackupBatch done = stored("Finance", first);
		done.setStatus("COMPLETED");
		dao.updateBatchDetails(CLOUD_ID, done, "Finance", 300);
		ODBBackupBatch read = stored("Finance", first);
		assertEquals(Arrays.asList("COMPLETED", 2L, 300L),
				Arrays.asList(read.getStatus(), read.getNoOfFiles(), read.getBatchStartTimestamp()));
		assertEquals(2, dao.getTotalFilesCountByBatchId(first));
		assertEquals(first, dao.getCurrentBatch("Finance", "alice", DEV1).get(0).getId().toString());
		// Of the three stored batches, 2 are expected with a limit of 5, and a limit of 1 caps the
		// list at 1.
		assertEquals(2, dao.getBatchList("Finance", 5).size());
		assertEquals(1, dao.getBatchList("Finance", 1).size());
		assertEquals(queued, dao.getQueuedBatch(DEV2, "Finance", "COMPLETED").getId().toString());

		// Removes scanning by device and its start time 150, then queued by id;
		// deleteAndCreateBatch drops DEV1's batch and saves the new one, which is then found as
		// DEV1's STARTED batch.
		dao.deleteBatchFromOdServer(DEV2, 150, "Finance");
		assertNull(stored("Finance", scanning));
		dao.deleteBatchFromOdServer(new ObjectId(queued), "Finance");
		assertNull(stored("Finance", queued));
		ObjectId fresh = dao.deleteAndCreateBatch(DEV1, "Finance", odBatch(DEV1, "alice", "STARTED")).getId();
		assertNull(stored("Finance", first));
		assertEquals(fresh, dao.getQueuedBatch(DEV1, "Finance", "STARTED").getId());

		// Mirrors the office batch with a same-id QUEUED BackupBatch and an event on gateway pg1.
		// saveBatch from Finance to Sales with gateway pg2, followed by updateMsgBatchStatus, is
		// expected to leave the batch only under Sales as STARTED, the BackupBatch as SCANNING and
		// the device's event on pg2.
		pcBatch(fresh, DEV1, "alice", "QUEUED", 400, false);
		ObjectId eventId = dao.saveEventHubAction(CLOUD_ID, event(DEV1, "alice", "START_BACKUP", "ONEDRIVE", "pg1"));
		dao.saveBatch(CLOUD_ID, fresh.toString(), "Finance", "Sales", eventId.toString(), "pg2");
		dao.updateMsgBatchStatus(fresh, "Sales");
		assertNull(stored("Finance", fresh.toString()));
		assertEquals("STARTED", stored("Sales", fresh.toString()).getStatus());
		assertEquals("SCANNING", paracloud().findById(fresh, BackupBatch.class).getStatus());
		assertEquals("pg2", dao.getEventHubForDeviceUUID(CLOUD_ID, DEV1).get(0).getBlukryptName());
	}

	@Test
	public void getBatchListReleasesDeferredButKeepsExpiredWithoutActiveLicence() {
		PrivacyGateway gateway = new PrivacyGateway();
		gateway.setGatewayName("pg1");
		gateway.setComponentsProperties(Collections.singletonMap("pgOverloadLimit", "5"));
		paracloud().save(gateway);
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.setStatusCode("EXPIRED");
		cloud.setValidityPeriod(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
		template("paracloud").save(cloud);
		String deferred = saveOdBatch("Finance", DEV1, "alice", "DEFERRED", 100);
		String expired = saveOdBatch("Finance", DEV2, "bob", "LICENSEEXPIRED", 100);

		List<ODBBackupBatch> list = dao.getBatchList("Finance");
		assertEquals(1, list.size());
		assertEquals(deferred, list.get(0).getId().toString());
		assertEquals("LICENSEEXPIRED", stored("Finance", expired).getStatus());
		assertEquals(5, PCHelperConstant.getPGOverloadLimit());
	}

	/**
	 * Devices DEV1 and DEV2 exist and bob's OneDrive policy is Sales; DEV3 and carol have neither,
	 * which the orphan step relies on.
	 */
	@Test
	public void ms3_pausedDeferredAndExpiredBatches() {
		device(DEV1, "alice", "ONEDRIVE", 50);
		device(DEV2, "bob", "ONEDRIVE", 50);
		user("bob", "Sales");
		String paused = saveOdBatch("Finance", DEV1, "alice", "STARTED", 100);
		String deferred = saveOdBatch("Finance", DEV2, "bob", "STARTED", 100);
		// The paracloud twin of paused is SCANNING, not ABORTED, so the paused check keeps it.
		pcBatch(new ObjectId(paused), DEV1, "alice", "SCANNING", 100, false);

		// After marking paused, only DEV1 reports a paused previous backup; updatePauseBkp then
		// completes it, so the check turns false and the status reads COMPLETED.
		dao.updateBatchStatusInOdServer(new ObjectId(paused), "Finance");
		assertTrue(dao.isPrevBkpPaused(DEV1, "Finance"));
		assertFalse(dao.isPrevBkpPaused(DEV2, "Finance"));
		dao.updatePauseBkp(DEV1, "Finance");
		assertFalse(dao.isPrevBkpPaused(DEV1, "Finance"));
		assertEquals("COMPLETED", stored("Finance", paused).getStatus());

		// Deferring bob's batch moves it out of Finance into Sales, the policy set on his user,
		// where the deferred check finds it until updateDeferredBkp completes it.
		dao.updateDeferedBatchStatusInOdServer(new ObjectId(deferred), "Finance");
		assertNull(stored("Finance", deferred));
		assertTrue(dao.isPrevBkpDeferred(DEV2, "Sales"));
		dao.updateDeferredBkp(DEV2, "Sales");
		assertFalse(dao.isPrevBkpDeferred(DEV2, "Sales"));
		assertEquals("COMPLETED", stored("Sales", deferred).getStatus());

		String orphan = saveOdBatch("Finance", DEV3, "carol", "STARTED", 100);
		// carol's batch on DEV3 has no device or user row. The call may throw, and any
		// RuntimeException is swallowed, because the test only needs the batch to stay STARTED
		// under Finance.
		try {
			dao.updateDeferedBatchStatusInOdServer(new ObjectId(orphan), "Finance");
		} catch (RuntimeException noDevice) {
		}
		assertEquals("STARTED", stored("Finance", orphan).getStatus());

		// Reuses paused, now COMPLETED, to show the licence-expired update overwrites the status.
		dao.updateLicenseExpiredBatchStatusInOdServer(new ObjectId(paused), "Finance");
		assertEquals("LICENSEEXPIRED", stored("Finance", paused).getStatus());

		// Two attempts belong to paused and one to deferred; deleteOldBatchAndFiles for DEV1 is
		// expected to remove the Finance batch, its same-id BackupBatch and only paused's
		// attempts, leaving other.
		attempt(paused, "QUEUED");
		attempt(paused, "SCANNING");
		BackupAttempt other = attempt(deferred, "QUEUED");
		dao.deleteOldBatchAndFiles(DEV1, "Finance", "alice");
		assertNull(stored("Finance", paused));
		assertNull(paracloud().findById(new ObjectId(paused), BackupBatch.class));
		assertEquals(Arrays.asList(other.getId()), paracloud().findAll(BackupAttempt.class).stream()
				.map(BackupAttempt::getId).collect(Collectors.toList()));
	}

	/**
	 * DEV2 was created at 500, after its batch started at 100, while DEV3 was created at 50,
	 * before its batch. A PAUSED batch whose BackupBatch twin is ABORTED (DEV1) or whose start
	 * precedes device creation (DEV2) is reported as not paused and deleted; only DEV3's batch
	 * stays PAUSED.
	 */
	@Test
	public void pausedBatchIsDroppedWhenAbortedOrDeviceIsNewer() {
		device(DEV2, "bob", "ONEDRIVE", 500);
		device(DEV3, "carol", "ONEDRIVE", 50);
		String aborted = saveOdBatch("Finance", DEV1, "alice", "PAUSED", 100);
		pcBatch(new ObjectId(aborted), DEV1, "alice", "ABORTED", 100, false);
		String beforeDevice = saveOdBatch("Finance", DEV2, "bob", "PAUSED", 100);
		String kept = saveOdBatch("Finance", DEV3, "carol", "PAUSED", 100);

		assertFalse(dao.isPrevBkpPaused(DEV1, "Finance"));
		assertFalse(dao.isPrevBkpPaused(DEV2, "Finance"));
		assertTrue(dao.isPrevBkpPaused(DEV3, "Finance"));
		assertNull(stored("Finance", aborted));
		assertNull(stored("Finance", beforeDevice));
		assertEquals("PAUSED", stored("Finance", kept).getStatus());
	}

	/**
	 * Each device has a STARTED batch at 100 and a later PAUSED or DEFERRED one at 200; resuming
	 * completes only the paused or deferred batch and leaves the running one STARTED.
	 */
	@Test
	public void resumeMarksThePausedOrDeferredBatchOfTheDevice() {
		String running = saveOdBatch("Finance", DEV1, "alice", "STARTED", 100);
		String paused = saveOdBatch("Finance", DEV1, "alice", "PAUSED", 200);
		String runningToo = saveOdBatch("Sales", DEV2, "bob", "STARTED", 100);
		String deferred = saveOdBatch("Sales", DEV2, "bob", "DEFERRED", 200);

		dao.updatePauseBkp(DEV1, "Finance");
		dao.updateDeferredBkp(DEV2, "Sales");
		assertEquals("STARTED", stored("Finance", running).getStatus());
		assertEquals("COMPLETED", stored("Finance", paused).getStatus());
		assertEquals("STARTED", stored("Sales", runningToo).getStatus());
		assertEquals("COMPLETED", stored("Sales", deferred).getStatus());
	}

	/**
	 * Three b1 items for DEV1 (sizes 10, 20 and null) and one b2 item for DEV2; saveDriveItem is
	 * expected to return true for each.
	 */
	@Test
	public void ms4_driveItemQueueAndRetries() {
		DriveFileInfo first = item(DEV1, "b1", "/docs/a.txt", 10L);
		for (DriveFileInfo item : Arrays.asList(first, item(DEV1, "b1", "/docs/b.txt", 20L),
				item(DEV1, "b1", "/docs", null), item(DEV2, "b2", "/c.txt", 5L))) {
			assertTrue(dao.saveDriveItem(CLOUD_ID, item));
		}
		assertEquals(4, dao.getDriveFileInfoList().size());
		assertEquals(3, dao.getDriveFileInfoFromListForBatchId("b1").size());
		// The OneDrive variant is expected to return 1 of the three b1 items that the plain lookup
		// returns.
		assertEquals(1, dao.getOneDriveFileInfoFromListForBatchId(CLOUD_ID, "b1").size());
		assertEquals(DEV2, dao.getFileInfoForBatch("b2").getDeviceUUID());
		assertNull(dao.getFileInfoForBatch("b9"));
		// 10 + 20 = 30; the null-sized "/docs" entry adds nothing.
		assertEquals(30, dao.getTotalSizeByBatchId("b1"));
		assertEquals(3, dao.getTotalFilesCountByDeviceUUID(DEV1));
		// DEV1's items move to b3 and DEV2's to b4; deleting first by id leaves 2 of DEV1's 3
		// items under b3.
		dao.updatePrevBatch(DEV1, "b3");
		dao.getPrevBatchFailedFilesAndUpdate(DEV2, "b4");
		assertEquals("b4", dao.getPrevBatchFailedFiles(DEV2).get(0).getBackupBatchId());
		dao.deleteDriveInfo(first.getId().toString());
		assertEquals(2, dao.getTotalFilesCountByBatchId("b3"));

		// Two failed items are saved straight into the msg RETRY_FAILED_FILES collection. Saving
		// one through saveDriveFileInfo drops the retry count from 2 to 1, and removeFailedFile
		// drops it to 0. DEV1's queue count becomes 3: the two b3 items plus the re-saved failed
		// item, while failedToo was only removed.
		DriveFileInfo failed = item(DEV1, "b1", "/r1", 1L);
		DriveFileInfo failedToo = item(DEV1, "b1", "/r2", 1L);
		msg.save(failed, "RETRY_FAILED_FILES");
		msg.save(failedToo, "RETRY_FAILED_FILES");
		assertEquals(2, dao.getTotaFailedlFilesFromPrevBackup(DEV1));
		dao.saveDriveFileInfo(failed);
		assertEquals(1, dao.getTotaFailedlFilesFromPrevBackup(DEV1));
		dao.removeFailedFile(failedToo.getId().toString());
		assertEquals(0, dao.getTotaFailedlFilesFromPrevBackup(DEV1));
		assertEquals(3, dao.getTotalFilesCountByDeviceUUID(DEV1));

		// Two saves for "/docs" on DEV1 yield the later id, id2; each device keeps its own entry,
		// and an unknown path gives an empty string rather than null.
		dao.saveFolderItem(folderItem("/docs", DEV1, "id1"));
		dao.saveFolderItem(folderItem("/docs", DEV1, "id2"));
		dao.saveFolderItem(folderItem("/docs", DEV2, "id3"));
		assertEquals("id2", dao.getFolderItemId("/docs", DEV1));
		assertEquals("id3", dao.getFolderItemId("/docs", DEV2));
		assertEquals("", dao.getFolderItemId("/other", DEV1));
	}

	/**
	 * Built unsaved; saveFolderItem stores it.
	 */
	private static FolderFileInfo folderItem(String path, String deviceUUID, String itemId) {
		FolderFileInfo folder = new FolderFileInfo();
		folder.setItemPath(path);
		folder.setDeviceUUID(deviceUUID);
		folder.setItemId(itemId);
		return folder;
	}

	/**
	 * mine (START_BACKUP) and mail (FULL_BACKUP, no gateway) count as start events and the RESTORE
	 * does not; filtering by ONEDRIVE leaves only mine.
	 */
	@Test
	public void ms5_backupTriggerEvents() {
		ObjectId mine = dao.saveEventHubAction(CLOUD_ID, event(DEV1, "alice", "START_BACKUP", "ONEDRIVE", "pg1"));
		ObjectId mail = dao.saveEventHubAction(CLOUD_ID, event(DEV2, "bob", "FULL_BACKUP", "OUTLOOK", null));
		dao.saveEventHubAction(CLOUD_ID, event(DEV1, "alice", "RESTORE", "ONEDRIVE", "pg1"));
		assertEquals(ids(mine, mail), ids(dao.getStartBackupEventHubList(CLOUD_ID)));
		assertEquals(2, dao.getStartBackupEventHubListForBlukrypt(CLOUD_ID).size());
		List<EventHub> oneDrive = dao.getStartBackupEventHubList(CLOUD_ID, "ONEDRIVE");
		assertEquals(1, oneDrive.size());
		assertEquals(mine, oneDrive.get(0).getId());

		// After the time and status updates, mail is expected to read PROCESSED with a positive
		// update time and gateway pg1, and it drops out of the start list.
		dao.updateEventHubTime(CLOUD_ID, mail.toString());
		dao.updateEventHubOdStatus(CLOUD_ID, mail);
		EventHub updated = dao.getEventHubForDeviceUUID(CLOUD_ID, DEV2).get(0);
		assertEquals(Arrays.asList("pg1", "PROCESSED"), Arrays.asList(updated.getBlukryptName(), updated.getOdStatus()));
		assertTrue(updated.getLastUpdatedTime() > 0);
		assertEquals(ids(mine), ids(dao.getStartBackupEventHubList(CLOUD_ID)));

		// Removing DEV1's actions for a COMPLETED batch takes the START_BACKUP and keeps the
		// RESTORE; bob's PROCESSED event is then removed by user name and status.
		dao.deleteActionBasedOnBackupBatchStatus(CLOUD_ID, DEV1, "COMPLETED");
		List<EventHub> left = dao.getEventHubForDeviceUUID(CLOUD_ID, DEV1);
		assertEquals(1, left.size());
		assertEquals("RESTORE", left.get(0).getAction());
		dao.deleteEventHub(CLOUD_ID, "bob", "PROCESSED");
		assertTrue(dao.getEventHubForDeviceUUID(CLOUD_ID, DEV2).isEmpty());

		// Two START_BACKUP events for carol on gateways pg1 and pg2; removeOldEventHub is expected
		// to keep only the second, which is then deleted by id.
		dao.saveEventHubAction(CLOUD_ID, event(DEV3, "carol", "START_BACKUP", "ONEDRIVE", "pg1"));
		ObjectId others = dao.saveEventHubAction(CLOUD_ID, event(DEV3, "carol", "START_BACKUP", "ONEDRIVE", "pg2"));
		dao.removeOldEventHub(CLOUD_ID);
		assertEquals(ids(others), ids(dao.getEventHubForDeviceUUID(CLOUD_ID, DEV3)));
		dao.deleteEventHub(CLOUD_ID, others);
		assertTrue(dao.getEventHubForDeviceUUID(CLOUD_ID, DEV3).isEmpty());
	}

	/**
	 * Events last updated 50 minutes ago, or never updated but with an id created 50 minutes ago,
	 * are past the 45-minute mark; one updated 10 minutes ago and one created now are not. The
	 * OUTLOOK event and the one by alice are old too but filtered out by type and by actionBy
	 * "Schedule", leaving exactly staleUpdate and staleCreation.
	 */
	@Test
	public void failedStartEventsAreScheduledOnesUntouchedFor45Minutes() {
		long now = System.currentTimeMillis();
		ObjectId staleUpdate = saveEvent(new ObjectId(), now - 50 * MINUTE, "ONEDRIVE", "Schedule");
		saveEvent(new ObjectId(), now - 10 * MINUTE, "ONEDRIVE", "Schedule");
		ObjectId staleCreation = saveEvent(new ObjectId(new Date(now - 50 * MINUTE)), 0, "ONEDRIVE", "Schedule");
		saveEvent(new ObjectId(), 0, "ONEDRIVE", "Schedule");
		saveEvent(new ObjectId(new Date(now - 50 * MINUTE)), 0, "OUTLOOK", "Schedule");
		saveEvent(new ObjectId(new Date(now - 50 * MINUTE)), 0, "ONEDRIVE", "alice");

		assertEquals(ids(staleUpdate, staleCreation), ids(dao.getFailedStartEventHubList(CLOUD_ID, "ONEDRIVE")));
	}

	/**
	 * A lastUpdatedTime of 0 marks an event never updated; the id, built from a Date where needed,
	 * carries the creation time in the ObjectId's embedded timestamp.
	 */
	private ObjectId saveEvent(ObjectId id, long lastUpdatedTime, String type, String actionBy) {
		EventHub event = event(DEV1, "alice", "START_BACKUP", type, "pg1");
		event.setId(id);
		event.setLastUpdatedTime(lastUpdatedTime);
		event.setActionBy(actionBy);
		return dao.saveEventHubAction(CLOUD_ID, event);
	}

	/**
	 * alice has an older COMPLETED batch and a QUEUED one 1 second old; bob has a SCANNING one 2
	 * seconds old. Only the QUEUED batch is handed out, and handing it out sets underProcessing,
	 * so a second call returns null until updateAllIncompleteBatchQueueStatus clears the flag.
	 */
	@Test
	public void ms6_backupBatchScheduler() {
		device(DEV1, "alice", "ONEDRIVE", 50);
		device(DEV2, "bob", "ONEDRIVE", 50);
		user("alice", "Finance");
		user("bob", "Sales");
		officePolicy("Finance", "OneDrive", "pg1", false);
		officePolicy("Sales", "OneDrive", "pg2", false);
		long now = System.currentTimeMillis();
		pcBatch(new ObjectId(), DEV1, "alice", "COMPLETED", now - 5000, false);
		BackupBatch queued = pcBatch(new ObjectId(), DEV1, "alice", "QUEUED", now - 1000, false);
		BackupBatch scanning = pcBatch(new ObjectId(), DEV2, "bob", "SCANNING", now - 2000, false);

		assertEquals(queued.getId(), dao.getIncompleteBatch(CLOUD_ID, "ONEDRIVE").getId());
		assertTrue(reload(queued).isUnderProcessing());
		assertNull(dao.getIncompleteBatch(CLOUD_ID, "ONEDRIVE"));
		dao.updateAllIncompleteBatchQueueStatus(CLOUD_ID, "ONEDRIVE");
		assertFalse(reload(queued).isUnderProcessing());
		// getAllIncompleteBatch is expected to list 1 batch after updateBatchQueue on scanning,
		// and 2 after updateQueueOrScanProcessing for DEV2.
		dao.updateBatchQueue(CLOUD_ID, scanning.getId());
		assertEquals(1, dao.getAllIncompleteBatch(CLOUD_ID, "ONEDRIVE").size());
		dao.updateQueueOrScanProcessing(CLOUD_ID, DEV2);
		assertEquals(2, dao.getAllIncompleteBatch(CLOUD_ID, "ONEDRIVE").size());

		// The full-backup flag and end time are written by separate calls; the last backup and the
		// failed-mailbox queue lookup for DEV1 both return queued, and DEV2 gets none.
		dao.updateFullBkpforBatch(CLOUD_ID, queued.getId().toString());
		queued.setBatchEndTimestamp(now);
		dao.updateBkpBatchDetailsEndTime(CLOUD_ID, queued);
		assertTrue(reload(queued).isFullBackup());
		assertEquals(now, reload(queued).getBatchEndTimestamp());
		assertEquals(queued.getId(), dao.getLastBackupOnly(CLOUD_ID, "alice", DEV1).getId());
		assertEquals(queued.getId(), dao.getQueueBatchForFailedMailBox(CLOUD_ID, DEV1).getId());
		assertNull(dao.getQueueBatchForFailedMailBox(CLOUD_ID, DEV2));

		// updateBkpBatchDetails is expected to mark the scan done, store noOfFiles 7 and set the
		// start to now while keeping SCANNING; the single QUEUED attempt keeps an end timestamp of
		// 0.
		BackupAttempt scanQueued = attempt(scanning.getId(), "QUEUED");
		scanning.setNoOfFiles(7);
		dao.updateBkpBatchDetails(CLOUD_ID, scanning, now);
		BackupBatch read = reload(scanning);
		assertTrue(read.isScanCompleted());
		assertEquals(Arrays.asList(7L, now, "SCANNING"),
				Arrays.asList(read.getNoOfFiles(), read.getBatchStartTimestamp(), read.getStatus()));
		assertEquals(0, paracloud().findById(scanQueued.getId(), BackupAttempt.class).getBatchEndTimestamp());
	}

	/**
	 * The stuck batch has been under processing for 120 minutes, past the 30-minute mark, and
	 * comes first in the list; busy, at 10 minutes, keeps its flag.
	 */
	@Test
	public void queuedBatchStuckInProcessingIsReleasedAfter30Minutes() {
		long now = System.currentTimeMillis();
		BackupBatch stuck = pcBatch(new ObjectId(), DEV1, "alice", "QUEUED", now - 120 * MINUTE, true);
		BackupBatch busy = pcBatch(new ObjectId(), DEV2, "bob", "QUEUED", now - 10 * MINUTE, true);
		pcBatch(new ObjectId(), DEV3, "carol", "QUEUED", now - 60 * MINUTE, false);

		List<BackupBatch> list = dao.getAllIncompleteBatch(CLOUD_ID, "ONEDRIVE");
		assertEquals(stuck.getId(), list.get(0).getId());
		assertTrue(reload(busy).isUnderProcessing());
	}

	/**
	 * Of two attempts for the same STARTED batch, only the last saved (SCANNING) is expected to
	 * receive an end timestamp; the earlier QUEUED one stays 0.
	 */
	@Test
	public void updateBkpBatchDetailsEndsTheLastAttemptOfTheBatch() {
		BackupBatch batch = pcBatch(new ObjectId(), DEV1, "alice", "STARTED", 100, false);
		BackupAttempt earlier = attempt(batch.getId(), "QUEUED");
		BackupAttempt last = attempt(batch.getId(), "SCANNING");

		dao.updateBkpBatchDetails(CLOUD_ID, batch, 200);
		assertEquals(0, paracloud().findById(earlier.getId(), BackupAttempt.class).getBatchEndTimestamp());
		assertTrue(paracloud().findById(last.getId(), BackupAttempt.class).getBatchEndTimestamp() > 0);
	}

	/**
	 * Two versions of i1 (modified 100 and 200), folder sub with child c.txt, folder "Photos
	 * (2019)" with a photo two levels down, and i3 saved ADDED then DELETED at 300.
	 */
	@Test
	public void ms7_backupImageCatalogueLookups() {
		BackUpImage older = image("a.txt", "/root", "i1", "ADDED", 100);
		older.setVersionId("1.2");
		paracloud().save(older, DEST);
		BackUpImage newer = image("a.txt", "/root", "i1", "ADDED", 200);
		newer.setVersionId("1.10");
		paracloud().save(newer, DEST);
		BackUpImage sub = folder("sub", "/root", "f1");
		BackUpImage child = image("c.txt", "/root/sub", "i2", "ADDED", 100);
		folder("Photos (2019)", "/root", "f2");
		BackUpImage photo = image("p.jpg", "/root/Photos (2019)/jan", "i4", "ADDED", 100);
		image("d.txt", "/root", "i3", "ADDED", 100);
		BackUpImage deleted = image("d.txt", "/root", "i3", "DELETED", 300);

		assertEquals("i1", dao.getBackupImageForItemId(CLOUD_ID, "i1", "/root", DEST, DEV1).getOdItemId());
		assertEquals(child.getId(), dao.getBackupImageForItemId(CLOUD_ID, "i2", DEST, DEV1).getId());
		assertEquals(child.getId(), dao.getBackupImageForItemIdWOStatus(CLOUD_ID, "i2", DEST, DEV1).getId());
		// getBackupImageForItemIdWOStatus returns nothing for i3, whose last saved version is
		// DELETED, while the CP variant still returns its ADDED row.
		assertNull(dao.getBackupImageForItemIdWOStatus(CLOUD_ID, "i3", DEST, DEV1));
		// Expected to return version "1.10", the newer image; a plain text ordering of version ids
		// would rank "1.2" higher.
		assertEquals("1.10", dao.getBackupImageForItemIdConversion(CLOUD_ID, "i1", DEST, DEV1).getVersionId());
		assertEquals(older.getId(), dao.getBackupImageForItemIdAndVersionId(CLOUD_ID, "i1", "1.2", DEST, DEV1).getId());
		assertEquals("ADDED", dao.getBackupImageForItemIdForCP(CLOUD_ID, "i3", DEST, DEV1).getStatus());
		assertEquals(newer.getId(), dao.getBackupImageFolderForItemId(CLOUD_ID, "i1", DEST).getId());
		assertEquals(deleted.getId(), dao.getBackupImageFolderForItemIdForModified(CLOUD_ID, "i3", DEST).getId());
		assertEquals(sub.getId(), dao.getBackupImageFolder(CLOUD_ID, "/root", "sub", DEST, DEV1).getId());
		assertNull(dao.getBackupImageFolder(CLOUD_ID, "/root", "c.txt", DEST, DEV1));

		// Six images sit directly in /root, but 4 children are expected: one per item id, with
		// newer for i1, sub, the Photos folder and deleted for i3.
		Set<ObjectId> children = dao.getChildrenByFolder(CLOUD_ID, "/root", DEV1, DEST).stream()
				.map(BackUpImage::getId).collect(Collectors.toSet());
		assertEquals(4, children.size());
		assertTrue(children.containsAll(Arrays.asList(newer.getId(), sub.getId(), deleted.getId())));
		// The sub-children of /root are c.txt and the photo. Parentheses are regex metacharacters,
		// so the single result for "/root/Photos (2019)" checks the path is matched as text.
		assertEquals(2, dao.getALLSubChildrenByFolder(CLOUD_ID, "/root", DEV1, DEST).size());
		List<BackUpImage> photos = dao.getALLSubChildrenByFolder(CLOUD_ID, "/root/Photos (2019)", DEV1, DEST);
		assertEquals(Arrays.asList(photo.getId()), photos.stream().map(BackUpImage::getId).collect(Collectors.toList()));
		assertEquals(deleted.getId(), dao.getDeletedBkpImageforPathandFile(CLOUD_ID, DEV1, "/root", "d.txt", DEST).getId());
		assertNull(dao.getDeletedBkpImageforPathandFile(CLOUD_ID, DEV1, "/root", "a.txt", DEST));
		assertTrue(dao.isLastVersionDeletedForItemId(CLOUD_ID, "i3", DEV1, DEST));
		assertFalse(dao.isLastVersionDeletedForItemId(CLOUD_ID, "i1", DEV1, DEST));
	}

	/**
	 * Deleting mails under /Inbox clears present on both Inbox images, leaves /Sent alone, and
	 * makes m2's last version a deletion.
	 */
	@Test
	public void ms8_deletionTombstonesAndPurge() {
		BackUpImage inbox1 = image("m1", "/Inbox", "m1", "ADDED", 100);
		BackUpImage inbox2 = image("m2", "/Inbox", "m2", "ADDED", 100);
		BackUpImage sent = image("m3", "/Sent", "m3", "ADDED", 100);
		dao.deleteMailsForPath(CLOUD_ID, "/Inbox", DEV1, DEST);
		assertFalse(reload(inbox1).isPresent());
		assertFalse(reload(inbox2).isPresent());
		assertTrue(reload(sent).isPresent());
		assertTrue(dao.isLastVersionDeletedForItemId(CLOUD_ID, "m2", DEV1, DEST));

		// Deleting under /root reaches i2 in the nested /root/sub but not i3 in /other.
		image("a.txt", "/root", "i1", "ADDED", 100);
		folder("sub", "/root", "f1");
		image("c.txt", "/root/sub", "i2", "ADDED", 100);
		image("x.txt", "/other", "i3", "ADDED", 100);
		dao.deleteAllFilesUnderFolder(CLOUD_ID, "/root", DEV1, DEST);
		assertTrue(dao.isLastVersionDeletedForItemId(CLOUD_ID, "i1", DEV1, DEST));
		assertTrue(dao.isLastVersionDeletedForItemId(CLOUD_ID, "i2", DEV1, DEST));
		assertFalse(dao.isLastVersionDeletedForItemId(CLOUD_ID, "i3", DEV1, DEST));

		// A tombstone at 300 for m3, which was ADDED at 100, makes its last version a deletion.
		dao.deleteBackupImageForItemId(CLOUD_ID, "i3", DEST);
		assertNull(dao.getBackupImageForItemIdWOStatus(CLOUD_ID, "i3", DEST, DEV1));
		BackUpImage tombstone = new BackUpImage();
		tombstone.setDeviceUUID(DEV1);
		tombstone.setOdItemId("m3");
		tombstone.setStatus("DELETED");
		tombstone.setLastServerModifiedTime(300);
		dao.saveDeletedBackupImage(CLOUD_ID, tombstone, DEST);
		assertTrue(dao.isLastVersionDeletedForItemId(CLOUD_ID, "m3", DEV1, DEST));

		// Two capacity-management copies, m3 and m9; checkAndDeleteCPFile for m3 with type OUTLOOK
		// removes only the m3 copy. After the loop archived holds the m9 copy, which the final
		// assertion compares with the one left.
		CMBackUpImage archived = null;
		for (String itemId : new String[] { "m3", "m9" }) {
			archived = new CMBackUpImage();
			archived.setDeviceUUID(DEV1);
			archived.setOdItemId(itemId);
			paracloud().save(archived, "CAPACITY_MGMT_BACKUP_OUTLOOK");
		}
		dao.checkAndDeleteCPFile(CLOUD_ID, "m3", DEV1, "OUTLOOK", tombstone, DEST);
		assertEquals(Arrays.asList("m9"), paracloud().findAll(CMBackUpImage.class, "CAPACITY_MGMT_BACKUP_OUTLOOK")
				.stream().map(CMBackUpImage::getOdItemId).collect(Collectors.toList()));
		assertEquals(Arrays.asList(archived), paracloud().findAll(CMBackUpImage.class, "CAPACITY_MGMT_BACKUP_OUTLOOK"));
	}

	/**
	 * Saving a path and user again replaces the token (d1 becomes d3), an unknown user gives an
	 * empty string, and deleting /Sent leaves alice 1 entry. Task tokens are also kept per list,
	 * and site tokens per site and list, with list ids returned in save order.
	 */
	@Test
	public void ms9_deltaTokenTracking() {
		dao.updateDeltaForPathAndUser("/Inbox", "alice", "d1");
		dao.updateDeltaForPathAndUser("/Sent", "alice", "d2");
		dao.updateDeltaForPathAndUser("/Inbox", "alice", "d3");
		assertEquals("d3", dao.getDeltaLinkForPathAndUser("/Inbox", "alice"));
		assertEquals("", dao.getDeltaLinkForPathAndUser("/Inbox", "bob"));
		dao.deletedeltPathForUser("/Sent", "alice");
		assertEquals(1, dao.getAllDeltaLinkUser("alice").size());

		dao.updateDeltaForPathAndUserTasks("/Tasks", "list1", "alice", "t1");
		dao.updateDeltaForPathAndUserTasks("/Tasks", "list2", "alice", "t2");
		dao.updateDeltaForPathAndUserTasks("/Tasks", "list1", "alice", "t3");
		assertEquals("t3", dao.getDeltaLinkForPathAndUserTasks("/Tasks", "alice", "list1"));
		assertEquals("t2", dao.getDeltaLinkForPathAndUserTasks("/Tasks", "alice", "list2"));

		dao.updateDeltaTokenForSiteAndList("site1", "listA", "s1", "Sales");
		dao.updateDeltaTokenForSiteAndList("site1", "listB", "s2", "Sales");
		dao.updateDeltaTokenForSiteAndList("site1", "listA", "s3", "Sales");
		assertEquals("s3", dao.getDeltaTokenForSiteAndList("site1", "listA").getDeltaToken());
		assertEquals(Arrays.asList("listA", "listB"), dao.getListIdsForSiteId("site1"));
		dao.deleteDeltaTokenForSiteAndList("site1", "listA");
		List<SiteDeltaPath> left = dao.getDeltaTokenForSite("site1");
		assertEquals(1, left.size());
		assertEquals("s2", left.get(0).getDeltaToken());
	}

	/**
	 * Four tokens are saved only in the msg database. Reading them through the DAO returns the old
	 * values and leaves 0 in msg and 4 in the paracloud store, and a later update replaces old1
	 * rather than adding a row.
	 */
	@Test
	public void deltaTokensLeftInTheMsgDatabaseAreMovedToTheCloud() {
		msg.save(deltaPath("/Inbox", "alice", null, "old1"));
		msg.save(deltaPath("/Tasks", "alice", "list1", "old2"));
		msg.save(deltaPath("/Inbox", "bob", null, "old3"));
		msg.save(deltaPath("/Sent", "bob", null, "old4"));

		assertEquals("old1", dao.getDeltaLinkForPathAndUser("/Inbox", "alice"));
		assertEquals("old2", dao.getDeltaLinkForPathAndUserTasks("/Tasks", "alice", "list1"));
		assertEquals(2, dao.getAllDeltaLinkUser("bob").size());
		assertEquals(0, msg.count(new Query(), DeltaPath.class));
		assertEquals(4, paracloud().count(new Query(), DeltaPath.class));
		dao.updateDeltaForPathAndUser("/Inbox", "alice", "new1");
		assertEquals("new1", dao.getDeltaLinkForPathAndUser("/Inbox", "alice"));
	}

	/**
	 * Built unsaved; taskListId is null for the path-only tokens and set for task-list tokens.
	 */
	private static DeltaPath deltaPath(String path, String userName, String taskListId, String deltaLink) {
		DeltaPath deltaPath = new DeltaPath();
		deltaPath.setPath(path);
		deltaPath.setUserName(userName);
		deltaPath.setTaskListId(taskListId);
		deltaPath.setDeltaLink(deltaLink);
		return deltaPath;
	}

	/**
	 * Blocking DEV1 sets the flag on its device and its overview only. Passing "ALICE" deactivates
	 * the user stored as "alice", so the name match ignores case, and disables backup, while bob
	 * stays active.
	 */
	@Test
	public void ms10_deviceAndUserBlocking() {
		device(DEV1, "alice", "ONEDRIVE", 50);
		device(DEV2, "bob", "OUTLOOK", 50);
		user("alice", "Finance");
		user("bob", "Sales");
		for (String uuid : new String[] { DEV1, DEV2 }) {
			DeviceBackupOverView overView = new DeviceBackupOverView();
			overView.setDeviceUUID(uuid);
			paracloud().save(overView);
		}

		dao.blockUnblockDevice(CLOUD_ID, dao.getDeviceInfoByUUID(CLOUD_ID, DEV1), true);
		assertTrue(dao.getDeviceInfoByUUID(CLOUD_ID, DEV1).isBlocked());
		assertFalse(dao.getDeviceInfoByUUID(CLOUD_ID, DEV2).isBlocked());
		assertTrue(overView(DEV1).isDeviceBolcked());
		assertFalse(overView(DEV2).isDeviceBolcked());

		dao.blockOrUnblockUser(CLOUD_ID, "ALICE", false);
		User alice = paracloud().findOne(new Query(Criteria.where("userName").is("alice")), User.class);
		assertFalse(alice.isActive());
		assertFalse(alice.isBackupEnabled());
		assertTrue(paracloud().findOne(new Query(Criteria.where("userName").is("bob")), User.class).isActive());

		// The status code 503 is stored as the string "503" in reason and the scan status as
		// lastBkpStatus, for DEV2 only.
		dao.updateOverViewStatus(CLOUD_ID, DEV2, 503);
		dao.updateOverViewStatusScan(CLOUD_ID, DEV2, "SCANNING");
		assertEquals(Arrays.asList("503", "SCANNING"), Arrays.asList(overView(DEV2).getReason(), overView(DEV2).getLastBkpStatus()));
		assertNull(overView(DEV1).getReason());
	}

	/**
	 * Finds the overview by device UUID in the paracloud store, where ms10 saved one per device.
	 */
	private static DeviceBackupOverView overView(String deviceUUID) {
		return paracloud().findOne(new Query(Criteria.where("deviceUUID").is(deviceUUID)), DeviceBackupOverView.class);
	}

	/**
	 * The first getThreadSize call returns 0 and is expected to leave an OPWS_TESTCLOUD
	 * collection; once an OPWS with thread size 6 is saved there it returns 6, and another cloud
	 * name still gives 0.
	 */
	@Test
	public void ms11_settingsTokensAndAudit() {
		assertEquals(0, dao.getThreadSize(CLOUD_ID, CLOUD_NAME));
		assertTrue(paracloud().collectionExists("OPWS_TESTCLOUD"));
		OPWS opws = new OPWS();
		opws.setThreadSize(6);
		paracloud().save(opws, "OPWS_TESTCLOUD");
		assertEquals(6, dao.getThreadSize(CLOUD_ID, CLOUD_NAME));
		assertEquals(0, dao.getThreadSize(CLOUD_ID, "other"));

		// Two EWS setting saves keep only the latest row, and its detail read is expected to carry
		// the tenant id from the separately saved MSAppSetting.
		MSAppSetting msAppSetting = new MSAppSetting();
		msAppSetting.setTenantId("tenant-1");
		paracloud().save(msAppSetting);
		dao.saveEwsAppSetting(CLOUD_ID, new EWSAppSetting());
		EWSAppSetting latest = new EWSAppSetting();
		dao.saveEwsAppSetting(CLOUD_ID, latest);
		assertEquals(1, paracloud().count(new Query(), EWSAppSetting.class));
		assertEquals(latest.getId(), dao.getEwsAppSettingDetail(CLOUD_ID).getId());
		assertEquals("tenant-1", dao.getEwsAppSettingDetail(CLOUD_ID).getTenantId());

		// No stored token yields an empty string rather than null.
		assertEquals("", dao.getEWSToken(CLOUD_ID));
		EWSToken token = new EWSToken();
		token.setToken("ews-token");
		paracloud().save(token);
		assertEquals("ews-token", dao.getEWSToken(CLOUD_ID));

		// Audit saves are not merged: two admins give 2 rows.
		for (String admin : new String[] { "admin1", "admin2" }) {
			AuditHistory audit = new AuditHistory();
			audit.setActionByUserName(admin);
			dao.saveStatisticToDatabase(CLOUD_ID, audit);
		}
		assertEquals(2, paracloud().count(new Query(), AuditHistory.class));
	}

}
