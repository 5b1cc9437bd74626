/*
 * Checks UtilDaoImpl against Mongo templates supplied by DaoTestSupport. Each test seeds
 * documents, either directly through paracloud() or through the DAO's own save methods, then
 * asserts what the DAO's queries return or what its updates leave stored. wire() runs before every
 * test and builds a fresh DAO bound to three named templates. Small factory helpers build and
 * persist entities, and the id/ids/names/set helpers turn results into values assertEquals can
 * compare. Many assertions depend on the DAO matching user names regardless of case, and on
 * findAll returning documents in the order they were saved.
 */
package com.pg.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.pg.domain.BackupAttempt;
import com.pg.domain.MailRestoreFileInfo;
import com.pg.domain.OfficeRestoreFileInfo;
import com.pg.factory.DaoTestSupport;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.Attachment;
import com.zallavia.pcbd.domain.AuditHistory;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.BackupFile;
import com.zallavia.pcbd.domain.BackupPolicy;
import com.zallavia.pcbd.domain.BlockedDeviceUser;
import com.zallavia.pcbd.domain.BluKryptStorageMapping;
import com.zallavia.pcbd.domain.C2CAppSettings;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.CPBackupBatch;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.CloudSettings;
import com.zallavia.pcbd.domain.DeletedBackupFile;
import com.zallavia.pcbd.domain.DeletedUser;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupJob;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.EWSToken;
import com.zallavia.pcbd.domain.EncryptionKey;
import com.zallavia.pcbd.domain.EventHub;
import com.zallavia.pcbd.domain.FailedFileInfo;
import com.zallavia.pcbd.domain.FailedFileReason;
import com.zallavia.pcbd.domain.MSAppSetting;
import com.zallavia.pcbd.domain.MailBackupBatch;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.OTPValidation;
import com.zallavia.pcbd.domain.OfficeBackupPolicy;
import com.zallavia.pcbd.domain.PciAuthorizationTokens;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.PstBatch;
import com.zallavia.pcbd.domain.PstBatchDetail;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoreEvents;
import com.zallavia.pcbd.domain.RestoreHistory;
import com.zallavia.pcbd.domain.RestoreProgressEvents;
import com.zallavia.pcbd.domain.SIEMCredentials;
import com.zallavia.pcbd.domain.SIEMHistory;
import com.zallavia.pcbd.domain.SuperAdminAuditHistory;
import com.zallavia.pcbd.domain.SyncPolicy;
import com.zallavia.pcbd.domain.User;
import com.zallavia.pcbd.domain.UserDefinedFolders;

/**
 * The base class supplies template(), paracloud(), CLOUD_ID, CLOUD_NAME and the factory utils.
 * Exact counts in the assertions assume each collection holds only what the current test saved.
 */
public class UtilDaoImplTest extends DaoTestSupport {

	/**
	 * Rebuilt by wire() before every test, so DAO state does not carry from one test to the next.
	 */
	private UtilDaoImpl utilDao;

	/**
	 * The "paracloud" template handed to the DAO as its main store. ut10 and ut12 also save
	 * PstBatch, PstBatchDetail and SIEMCredentials straight through it.
	 */
	private MongoTemplate ops;

	/**
	 * The "paracloudaudit" template. ut12 reads SuperAdminAuditHistory back from it to see where
	 * saveAudit routed a super-admin entry.
	 */
	private MongoTemplate auditOps;

	/**
	 * Injects every dependency through setters rather than a container, so each template the DAO
	 * touches must be set here before any test calls it.
	 */
	@Before
	public void wire() {
		utilDao = new UtilDaoImpl();
		utilDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
		ops = template("paracloud");
		auditOps = template("paracloudaudit");
		utilDao.setMongoOps(ops);
		utilDao.setMongoAuditOps(auditOps);
		// The third template is the one getBlukrypytMongoTemplate hands back in ut5, where
		// black-list rows are inserted as raw Documents.
		utilDao.setBlukrypytMongoTemplate(template("blukrypt"));
	}

	/**
	 * Returns the same instance after saving, so callers can read the id that MongoTemplate.save
	 * assigns to the object.
	 */
	private static <T> T saved(T entity) {
		paracloud().save(entity);
		return entity;
	}

	/**
	 * Variant for entities whose collection is picked per device, user or hash bucket, such as
	 * BACKUP_D1 or a CHUNK_DETAIL_ bucket.
	 */
	private static <T> T saved(T entity, String collection) {
		paracloud().save(entity, collection);
		return entity;
	}

	/**
	 * Results come back in natural order. Tests that compare lists, such as the true,true,false
	 * overview flags, rely on that matching the save order.
	 */
	private static <T> List<T> all(Class<T> type) {
		return paracloud().findAll(type);
	}

	/**
	 * Saves through the DAO's saveUser rather than directly, so fields the DAO fills in get set;
	 * ut1 expects a non-null last-modified timestamp on the result. The lowercase copy of the name
	 * is stored alongside the name as given.
	 */
	private User user(String userName, boolean deleted, boolean superAdmin) {
		User user = new User();
		user.setUserName(userName);
		user.setUserNameLowerCase(userName.toLowerCase());
		user.setDeleted(deleted);
		user.setSuperAdmin(superAdmin);
		// The returned user carries the generated userId that later lookups and token seeding
		// read.
		return utilDao.saveUser(CLOUD_ID, user);
	}

	/**
	 * The destCollection given here is where getVersions, getParentBackupImageForMd5 and
	 * getAllChildFilesOfFolder look for this device's images.
	 */
	private static Device device(String deviceUUID, String userName, String destCollection) {
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setUserName(userName);
		device.setDestCollection(destCollection);
		return saved(device);
	}

	/**
	 * The msAppBluKrypt value decides which gateway's policy list getPolicyForBluKrypt includes
	 * the policy in.
	 */
	private static OfficeBackupPolicy officePolicy(String policyName, String msAppBluKrypt) {
		OfficeBackupPolicy policy = new OfficeBackupPolicy();
		policy.setPolicyName(policyName);
		policy.setMsAppBluKrypt(msAppBluKrypt);
		return saved(policy);
	}

	private static UserDefinedFolders folder(String userName, String deviceUUID, String folderType) {
		UserDefinedFolders folder = new UserDefinedFolders();
		folder.setUserName(userName);
		folder.setDeviceUUID(deviceUUID);
		folder.setFolderType(folderType);
		return saved(folder);
	}

	/**
	 * Passing null for lastBkpStatus leaves the status unset, so a test can see which overviews a
	 * later update touched.
	 */
	private static DeviceBackupOverView overView(String deviceUUID, String lastBkpStatus) {
		DeviceBackupOverView overView = new DeviceBackupOverView();
		overView.setDeviceUUID(deviceUUID);
		overView.setLastBkpStatus(lastBkpStatus);
		return saved(overView);
	}

	/**
	 * Maps folders to their folder type, so a query result can be checked as a list of types.
	 */
	private static List<String> names(List<UserDefinedFolders> folders) {
		return folders.stream().map(UserDefinedFolders::getFolderType).collect(Collectors.toList());
	}

	/**
	 * Covers user, device, folder, overview and policy lookups. Most lookups are given a different
	 * casing of the stored name to show that matching ignores case.
	 */
	@Test
	public void ut1_userDevicePolicyDirectory() {
		// Bob is saved as deleted; getAllUsers later returns only Alice and Carol, so deleted
		// users are left out.
		User alice = user("Alice", false, false);
		user("Bob", true, false);
		User carol = user("Carol", false, false);

		// getUserInfo takes the user id as a string, not as an ObjectId.
		assertEquals("Alice", utilDao.getUserInfo(CLOUD_ID, CLOUD_NAME, alice.getUserId().toString()).getUserName());
		assertEquals(carol.getUserId(), utilDao.getUserForName(CLOUD_ID, "Carol").getUserId());
		assertNotNull(alice.getLastModifiedTimestamp());
		assertEquals(new HashSet<>(Arrays.asList("Alice", "Carol")), utilDao.getAllUsers(CLOUD_ID).stream()
				.map(User::getUserName).collect(Collectors.toSet()));
		// The four updates use "ALICE", "alice", "aLiCe" and "Alice", and all of them land on
		// Alice's one record. Carol's record staying unset shows each update touches only the
		// matched user.
		utilDao.updateBkpTargetStatus(CLOUD_ID, "ALICE");
		utilDao.updateGDParentFolderId(CLOUD_ID, "alice", "gd-1");
		utilDao.updateSiteId(CLOUD_ID, "aLiCe", "site-1");
		utilDao.updateAzureProperties(CLOUD_ID, "Alice", "drive-1");
		User updated = utilDao.getUserForName(CLOUD_ID, "Alice");
		assertTrue(updated.isBackupTargetAssigned());
		assertEquals("gd-1", updated.getGdParentFolderId());
		assertEquals("site-1", updated.getSiteId());
		assertEquals("drive-1", updated.getOdbDriveid());
		User untouched = utilDao.getUserForName(CLOUD_ID, "Carol");
		assertFalse(untouched.isBackupTargetAssigned());
		assertNull(untouched.getSiteId());
		DeletedUser deletedBob = new DeletedUser();
		deletedBob.setUserName("Bob");
		saved(deletedBob);
		// "BOB" finds the deleted user saved as "Bob", while "Bo" returns null, so the match
		// covers the whole name regardless of case, not a prefix.
		assertEquals(deletedBob.getId(), utilDao.getDeletedUserForName(CLOUD_ID, "BOB").getId());
		assertNull(utilDao.getDeletedUserForName(CLOUD_ID, "Bo"));

		device("d1", "Alice", "BACKUP_D1");
		device("d2", "Alice", "BACKUP_D2");
		device("d3", "Carol", "BACKUP_D3");
		assertEquals(2, utilDao.getAllDevicesForUser(CLOUD_ID, "Alice").size());
		assertEquals("Carol", utilDao.getDeviceInfoByUUID(CLOUD_ID, "d3").getUserName());
		// Alice's d1 folders are saved under "Alice" and "alice", and a third folder is on d2.
		// Each query must filter on device, on folder type and on user name ignoring case to yield
		// exactly one entry.
		folder("Alice", "d1", "INCLUSION");
		folder("alice", "d1", "EXCLUSION");
		folder("Alice", "d2", "INCLUSION");
		assertEquals(Arrays.asList("INCLUSION"), names(utilDao.getAllUserDefinedInclusionFolders(CLOUD_ID, "d1", "ALICE")));
		assertEquals(Arrays.asList("EXCLUSION"), names(utilDao.getAllUserDefinedExclusionFolders(CLOUD_ID, "d1", "Alice")));
		// Two overviews share d1. updateUserLimitMailSent must set the flag on both d1 overviews,
		// not just the first, and leave d2's at false, giving true, true, false in save order.
		overView("d1", null);
		overView("d1", null);
		overView("d2", null);
		utilDao.updateUserLimitMailSent(CLOUD_ID, "d1", true);
		assertEquals(Arrays.asList(true, true, false), all(DeviceBackupOverView.class).stream()
				.map(DeviceBackupOverView::isStorageLimitMailSent).collect(Collectors.toList()));

		BackupPolicy finance = new BackupPolicy();
		finance.setPolicyName("Finance");
		saved(finance);
		BackupPolicy legal = new BackupPolicy();
		legal.setPolicyName("Legal");
		saved(legal);
		// Two policies exist, so the lookup by name must pick Legal, not just the first document.
		assertEquals(legal.getId(), utilDao.getBackupPolicy(CLOUD_ID, "Legal").getId());
		OfficeBackupPolicy odb = officePolicy("ODB-1", "pg1");
		OfficeBackupPolicy sp = officePolicy("SP-1", "pg2");
		OfficeBackupPolicy exchange = officePolicy("EX-1", "pg1");
		assertEquals(odb.getId(), utilDao.getODBBackupPolicy(CLOUD_ID, "ODB-1").getId());
		assertEquals(sp.getId(), utilDao.getSpBackupPolicy(CLOUD_ID, "SP-1").getId());
		// Only ODB-1 and EX-1, both with msAppBluKrypt "pg1", come back, in save order. SP-1
		// ("pg2") is left out although the call takes no gateway name.
		assertEquals(Arrays.asList(odb.getId(), exchange.getId()), utilDao.getPolicyForBluKrypt(CLOUD_ID).stream()
				.map(OfficeBackupPolicy::getId).collect(Collectors.toList()));
		SyncPolicy syncA = new SyncPolicy();
		syncA.setPolicyName("SyncA");
		saved(syncA);
		SyncPolicy syncB = new SyncPolicy();
		syncB.setPolicyName("SyncB");
		saved(syncB);
		assertEquals(syncB.getId(), utilDao.getSyncPolicyByPolicyName(CLOUD_ID, "SyncB").getId());
		saved(new PrivacyGateway());
		saved(new PrivacyGateway());
		// Both gateways are returned; the DAO applies no filter here.
		assertEquals(2, utilDao.getAllPrivacyGateways(CLOUD_ID).size());
	}

	/**
	 * An end timestamp of 0 marks a key that is still open; getEncryptionKey and getKeyForDecrypt
	 * both treat it that way.
	 */
	private static EncryptionKey key(String productType, long startTimestamp, long endTimestamp) {
		EncryptionKey key = new EncryptionKey();
		key.setProductType(productType);
		key.setStartTimestamp(startTimestamp);
		key.setEndTimestamp(endTimestamp);
		return saved(key);
	}

	/**
	 * Null-safe so a missing key compares as null in assertEquals instead of throwing.
	 */
	private static ObjectId id(EncryptionKey key) {
		return key == null ? null : key.getId();
	}

	/**
	 * Covers per-tenant singletons (settings, tokens, mappings, EWS token) and shows which ones
	 * are upserted in place rather than appended.
	 */
	@Test
	public void ut2_tenantSettingsKeysAndTokens() {
		User alice = user("alice", false, false);
		User bob = user("bob", false, false);
		// Tokens are stored against the user's id, not the name. The name lookups that follow must
		// go from name to user to token.
		for (User user : Arrays.asList(alice, bob)) {
			PciAuthorizationTokens tokens = new PciAuthorizationTokens();
			tokens.setUserId(user.getUserId());
			tokens.setAccessToken(user.getUserName() + "-token");
			saved(tokens);
		}
		assertEquals("bob-token", utilDao.getPciAuthorizationTokensForUserName(CLOUD_ID, "bob").getAccessToken());
		// "dave" has no user record, so the lookup yields null rather than throwing.
		assertNull(utilDao.getPciAuthorizationTokensForUserName(CLOUD_ID, "dave"));
		// With no user name given, the call returns Alice's token, the first one saved.
		assertEquals("alice-token", utilDao.getPciAuthorizationTokens(CLOUD_ID).getAccessToken());

		key("ODB", 1000, 2000);
		EncryptionKey current = key("ODB", 2000, 0);
		key("EXCHANGE", 1000, 0);
		// Of the two ODB keys, only the one ending at 0 is current. The EXCHANGE key, also open,
		// is excluded by product type.
		assertEquals(current.getId(), utilDao.getEncryptionKey(CLOUD_ID, "ODB").getId());

		// With no CloudSettings document stored the DAO returns 0; after one holding 5000 is saved
		// it returns 5000.
		assertEquals(0, utilDao.getDedupStartTime(CLOUD_ID));
		CloudSettings cloudSettings = new CloudSettings();
		cloudSettings.setDedupStartTime(5000);
		saved(cloudSettings);
		assertEquals(5000, utilDao.getDedupStartTime(CLOUD_ID));
		MSAppSetting msAppSetting = new MSAppSetting();
		msAppSetting.setTenantId("tenant-1");
		saved(msAppSetting);
		assertEquals("tenant-1", utilDao.getMSAppSettingsDetails(CLOUD_ID).getTenantId());
		C2CAppSettings c2c = saved(new C2CAppSettings());
		assertEquals(c2c.getId(), utilDao.getC2CAppSettingsDetails(CLOUD_ID).getId());

		// "pg1" is saved twice and "pg2" once, yet only two documents remain, so
		// saveBlukryptStorage replaces an existing mapping with the same name. The getter returns
		// the mapping named after PCHelperConstant.getComponentName().
		for (String gateway : Arrays.asList("pg1", "pg2", "pg1")) {
			BluKryptStorageMapping mapping = new BluKryptStorageMapping();
			mapping.setBlukrytName(gateway);
			utilDao.saveBlukryptStorage(CLOUD_ID, mapping);
		}
		BluKryptStorageMapping mapping = utilDao.getBluKryptStorageMapping(CLOUD_ID);
		assertEquals(PCHelperConstant.getComponentName(), mapping.getBlukrytName());
		assertEquals(2, all(BluKryptStorageMapping.class).size());
		OTPValidation first = new OTPValidation();
		first.setUniqueId("u1");
		saved(first);
		OTPValidation second = new OTPValidation();
		second.setUniqueId("u2");
		saved(second);
		assertEquals(second.getId(), utilDao.getOTPForUniqueId(CLOUD_ID, "u2").getId());
		// Returns an empty string, not null, when no token is stored. Two updates then leave a
		// single EWSToken document holding the latest value, "t2".
		assertEquals("", utilDao.getEWSToken(CLOUD_ID));
		utilDao.updateEWSToken(CLOUD_ID, "t1");
		utilDao.updateEWSToken(CLOUD_ID, "t2");
		assertEquals("t2", utilDao.getEWSToken(CLOUD_ID));
		assertEquals(1, all(EWSToken.class).size());
	}

	/**
	 * ODB keys cover 1000..2000 and 3000 onward, and an EXCHANGE key is open from 0. At 500
	 * nothing matches, because the EXCHANGE key is filtered out by product. At 1000 and 2000 the
	 * old key matches, so both bounds are inclusive. At 2500, in the gap, the result is null. At
	 * 9000 the current key matches because its end of 0 is treated as open.
	 */
	@Test
	public void keyForDecryptIsTheKeyValidAtTheTimestamp() {
		EncryptionKey old = key("ODB", 1000, 2000);
		EncryptionKey current = key("ODB", 3000, 0);
		key("EXCHANGE", 0, 0);

		assertNull(id(utilDao.getKeyForDecrypt(CLOUD_ID, 500, "ODB")));
		assertEquals(old.getId(), id(utilDao.getKeyForDecrypt(CLOUD_ID, 1000, "ODB")));
		assertEquals(old.getId(), id(utilDao.getKeyForDecrypt(CLOUD_ID, 2000, "ODB")));
		assertNull(id(utilDao.getKeyForDecrypt(CLOUD_ID, 2500, "ODB")));
		assertEquals(current.getId(), id(utilDao.getKeyForDecrypt(CLOUD_ID, 9000, "ODB")));
	}

	/**
	 * Every batch belongs to "alice". The total is a String because the entity stores progress as
	 * text such as "5/10". Saving through the DAO gives the batch the id that attempt() copies.
	 */
	private BackupBatch batch(String deviceUUID, String jobType, String status, long start, String total) {
		BackupBatch batch = new BackupBatch();
		batch.setUserName("alice");
		batch.setDeviceUUID(deviceUUID);
		batch.setJobType(jobType);
		batch.setStatus(status);
		batch.setBatchStartTimestamp(start);
		batch.setTotalNoOfFiles(total);
		utilDao.saveBackupBatch(CLOUD_ID, batch);
		return batch;
	}

	/**
	 * Links the attempt to its batch by the batch id's string form and copies the batch total; the
	 * DAO's attempt lookups key on that string.
	 */
	private BackupAttempt attempt(BackupBatch batch, String status) {
		BackupAttempt attempt = new BackupAttempt();
		attempt.setBatchId(batch.getId().toString());
		attempt.setStatus(status);
		attempt.setTotalNoOfFiles(batch.getTotalNoOfFiles());
		utilDao.saveBackupAttempt(CLOUD_ID, attempt);
		return attempt;
	}

	/**
	 * Re-reads from the store, because the DAO's update methods change the stored document, not
	 * the in-memory object the test holds.
	 */
	private static BackupBatch stored(BackupBatch batch) {
		return paracloud().findById(batch.getId(), BackupBatch.class);
	}

	private static BackupAttempt stored(BackupAttempt attempt) {
		return paracloud().findById(attempt.getId(), BackupAttempt.class);
	}

	/**
	 * Traces progress arithmetic on BackupBatch and BackupAttempt, which keep counts as
	 * "uploaded/total" strings and sizes as numeric strings.
	 */
	@Test
	public void ut3_backupBatchesAndAttempts() {
		long now = System.currentTimeMillis();
		BackupBatch first = batch("d1", "BACKUP", "STARTED", now, "10");
		BackupBatch second = batch("d2", "BACKUP", "STARTED", now, "4");
		BackupAttempt firstAttempt = attempt(first, "STARTED");
		attempt(second, "STARTED");
		String firstId = first.getId().toString();

		// The two calls add 3 and then 2 files against a total of 10, giving "5/10", and 100 plus
		// 50 bytes, giving "150". The extra argument 1 becomes the encrypted size. The latest
		// attempt of the batch receives the same figures.
		utilDao.updateBackBatch(CLOUD_ID, firstId, 3, 100L);
		utilDao.updateBackBatch(CLOUD_ID, firstId, 2, 50L, 1L);
		BackupBatch progressed = stored(first);
		assertEquals("5/10", progressed.getUploadedFiles());
		assertEquals("150", progressed.getUploadedSize());
		assertEquals(1, progressed.getEncryptedFilesSize());
		BackupAttempt attemptProgress = utilDao.getLastBackupAttemptById(CLOUD_ID, firstId);
		assertEquals("5/10", attemptProgress.getUploadedFiles());
		assertEquals("150", attemptProgress.getUploadedSize());
		assertEquals("10", attemptProgress.getTotalNoOfFiles());
		// The second batch was not passed to either call, so its progress stays unset.
		assertNull(stored(second).getUploadedFiles());
		// Recording one failed file lowers the denominator, so "5/10" becomes "5/9" while the
		// uploaded count stays at 5.
		utilDao.updateBackupBatchFailedFile(CLOUD_ID, firstId);
		assertEquals("5/9", stored(first).getUploadedFiles());
		utilDao.updateBackupBatchTotalCount(CLOUD_ID, firstId);
		assertEquals("8", stored(first).getTotalNoOfFiles());
		utilDao.updateBackBatch(CLOUD_ID, first.getId(), "COMPLETED");
		assertEquals("COMPLETED", stored(first).getStatus());

		String secondId = second.getId().toString();
		// After the total is set to 6, the restore-progress call records 2 files and 70 bytes,
		// giving "2/6" and "70".
		utilDao.updateTotalNoOFFiles(CLOUD_ID, secondId, 6);
		utilDao.updateBackBatchForRestore(CLOUD_ID, secondId, 2, 70L);
		assertEquals("2/6", stored(second).getUploadedFiles());
		assertEquals("70", stored(second).getUploadedSize());
		// The calls run in sequence on the second batch. The full-backup flag is set. The
		// status-and-size call sets the size to upload to 900 and the total to 7, so progress
		// reads "2/7". The abort resets uploaded size to "0" but keeps the file count. FAILED then
		// replaces SCANNING, and code 42 is stored as the string "42".
		utilDao.updateFullBkpForBatch(CLOUD_ID, second.getId());
		utilDao.updateBackupBatchStatusAndSize(CLOUD_ID, second.getId(), "SCANNING", 900L, 7L);
		utilDao.updateAbortBackBatch(CLOUD_ID, second.getId());
		utilDao.updateBackBatch(CLOUD_ID, second.getId(), "FAILED", 42);
		BackupBatch aborted = stored(second);
		assertTrue(aborted.isFullBackup());
		assertEquals(900, aborted.getTotalSizeToUpload());
		assertEquals("2/7", aborted.getUploadedFiles());
		assertEquals("0", aborted.getUploadedSize());
		assertEquals("FAILED", aborted.getStatus());
		assertEquals("42", aborted.getErrorCode());
		// A batch with no progress yet gets "0/5" on abort, built from its total of 5.
		BackupBatch unstarted = batch("d3", "BACKUP", "STARTED", now, "5");
		utilDao.updateAbortBackBatch(CLOUD_ID, unstarted.getId());
		assertEquals("0/5", stored(unstarted).getUploadedFiles());

		// The two newest attempts come back newest first; firstAttempt, the oldest, is not among
		// them.
		BackupAttempt retry = attempt(first, "STARTED");
		BackupAttempt lastRetry = attempt(first, "STARTED");
		assertEquals(Arrays.asList(lastRetry.getId(), retry.getId()), utilDao
				.getLastTwoBackupAttemptById(CLOUD_ID, firstId).stream().map(BackupAttempt::getId)
				.collect(Collectors.toList()));
		// Only the latest attempt of the batch receives the new progress string; the earlier retry
		// keeps null.
		utilDao.updateBackupAttempt(CLOUD_ID, "7/8", firstId);
		assertEquals("7/8", stored(lastRetry).getUploadedFiles());
		assertNull(stored(retry).getUploadedFiles());
		// Restart marks the attempt INTERRUPTED with the given code. With a null code the stored
		// value is "909".
		utilDao.updateAttemptForRestart(CLOUD_ID, retry.getId(), "1996");
		utilDao.updateAttemptForRestart(CLOUD_ID, firstAttempt.getId(), null);
		assertEquals("INTERRUPTED", stored(retry).getStatus());
		assertEquals("1996", stored(retry).getErrorCode());
		assertEquals("909", stored(firstAttempt).getErrorCode());
		// Once the newest attempt is removed, the previous retry becomes the latest for the batch.
		utilDao.removebkpAttempt(CLOUD_ID, lastRetry.getId());
		assertEquals(retry.getId(), utilDao.getLastBackupAttemptById(CLOUD_ID, firstId).getId());

		DeviceBackupJob job1 = new DeviceBackupJob();
		job1.setDeviceUUID("d1");
		utilDao.registerJob(job1, CLOUD_ID);
		DeviceBackupJob job2 = new DeviceBackupJob();
		job2.setDeviceUUID("d2");
		utilDao.registerJob(job2, CLOUD_ID);
		// Both device and job id must match: d1 with job2's id yields null.
		assertEquals(job2.getId(), utilDao.getDeviceBackupJob(CLOUD_ID, "d2", job2.getId()).getId());
		assertNull(utilDao.getDeviceBackupJob(CLOUD_ID, "d1", job2.getId()));
		// The same overview is passed twice. Only one document remains and it holds the second
		// status, so the update replaces the record for the device rather than adding one.
		DeviceBackupOverView overView = new DeviceBackupOverView();
		overView.setDeviceUUID("d1");
		utilDao.updateDeviceBackupOverView(CLOUD_ID, overView);
		overView.setLastBkpStatus("COMPLETED");
		utilDao.updateDeviceBackupOverView(CLOUD_ID, overView);
		assertEquals("COMPLETED", all(DeviceBackupOverView.class).get(0).getLastBkpStatus());
		assertEquals(1, all(DeviceBackupOverView.class).size());
	}

	/**
	 * Only d1's BACKUP batches in STARTED state that began before the inactivity window count as
	 * interrupted. The completed, restore, recent and other-device batches are controls that must
	 * stay as they were.
	 */
	@Test
	public void interruptedBatchDetectionMarksOnlyStaleStartedBackupsOfTheDevice() {
		long now = System.currentTimeMillis();
		// Starts one minute beyond PCHelperConstant.getPGOverLoadInactivityPeriod(), so the batch
		// is clearly stale whatever that period is.
		long stale = now - PCHelperConstant.getPGOverLoadInactivityPeriod() - 60000;
		BackupBatch staleBatch = batch("d1", "BACKUP", "STARTED", stale, "5");
		BackupBatch recentBatch = batch("d1", "BACKUP", "STARTED", now, "5");
		BackupBatch completedBatch = batch("d1", "BACKUP", "COMPLETED", stale, "5");
		BackupBatch restoreBatch = batch("d1", "RESTORE", "STARTED", stale, "5");
		BackupBatch otherDevice = batch("d2", "BACKUP", "STARTED", stale, "5");
		BackupAttempt staleAttempt = attempt(staleBatch, "STARTED");
		BackupAttempt recentAttempt = attempt(recentBatch, "STARTED");
		overView("d1", "STARTED");
		overView("d2", "STARTED");

		utilDao.updateInterruptedBackBatch(CLOUD_ID, "d1");

		assertEquals("INTERRUPTED", stored(staleBatch).getStatus());
		// The interrupted batch gets an end timestamp of at least the test start, set at the time
		// of the call.
		assertTrue(stored(staleBatch).getBatchEndTimestamp() >= now);
		assertEquals("STARTED", stored(recentBatch).getStatus());
		assertEquals("COMPLETED", stored(completedBatch).getStatus());
		assertEquals("STARTED", stored(restoreBatch).getStatus());
		assertEquals("STARTED", stored(otherDevice).getStatus());
		assertEquals("INTERRUPTED", stored(staleAttempt).getStatus());
		// The stale batch's attempt is marked too and gets the "909" code, while the recent
		// batch's attempt stays STARTED.
		assertEquals("909", stored(staleAttempt).getErrorCode());
		assertEquals("STARTED", stored(recentAttempt).getStatus());
		// d1's overview becomes INTERRUPTED and d2's stays STARTED, in save order.
		assertEquals(Arrays.asList("INTERRUPTED", "STARTED"), all(DeviceBackupOverView.class).stream()
				.map(DeviceBackupOverView::getLastBkpStatus).collect(Collectors.toList()));
	}

	/**
	 * Builds a COMPLETED batch with fixed start and end times and saves it through the DAO, so the
	 * history queries have known values to work from.
	 */
	private BackupBatch finished(String userName, String deviceUUID, String jobType, long start, long end) {
		BackupBatch batch = new BackupBatch();
		batch.setUserName(userName);
		batch.setDeviceUUID(deviceUUID);
		batch.setDeviceName("Laptop");
		batch.setJobType(jobType);
		batch.setStatus("COMPLETED");
		batch.setBatchStartTimestamp(start);
		batch.setBatchEndTimestamp(end);
		utilDao.saveBackupBatch(CLOUD_ID, batch);
		return batch;
	}

	/**
	 * Writes the image into the named collection, normally a device's destCollection.
	 */
	private static BackUpImage image(String collection, String deviceUUID, String devicePath, String fileName,
			long lastServerModifiedTime) {
		BackUpImage image = new BackUpImage();
		image.setDeviceUUID(deviceUUID);
		image.setDevicePath(devicePath);
		image.setFileName(fileName);
		image.setLastServerModifiedTime(lastServerModifiedTime);
		return saved(image, collection);
	}

	/**
	 * Alice's d1 has completed backups at 1000..1500 and 2000..2600, restores at 2700..4000 and
	 * 4100..5000, and a STARTED backup at 3000 with "2/5". Alice's d2 and Bob's d1 batches must be
	 * excluded by every query.
	 */
	@Test
	public void ut4_backupHistoryAndReporting() {
		finished("alice", "d1", "BACKUP", 1000, 1500);
		finished("alice", "d1", "BACKUP", 2000, 2600);
		finished("alice", "d1", "RESTORE", 2700, 4000);
		BackupBatch lastRestore = finished("alice", "d1", "RESTORE", 4100, 5000);
		finished("alice", "d2", "BACKUP", 500, 900);
		finished("bob", "d1", "BACKUP", 3500, 3900);
		BackupBatch running = batch("d1", "BACKUP", "STARTED", 3000, "5");
		running.setUploadedFiles("2/5");
		utilDao.saveBackupBatch(CLOUD_ID, running);

		// 1500 is the end of Alice's earliest completed backup on d1. d2's 900 and Bob's 3900 do
		// not count.
		assertEquals(Long.valueOf(1500), utilDao.getFirstBackupEndDate(CLOUD_ID, "alice", "d1"));
		Object[] history = utilDao.getBackupDateHistoryElement(CLOUD_ID, CLOUD_NAME, "alice", "d1");
		// [0] is the latest completed backup end (2600) and [1] the first backup start (1000).
		// [2], [4] and [5] describe the running batch: STARTED, start 3000, total "5". [6] is "3",
		// the total 5 less the 2 already uploaded in "2/5".
		assertEquals(2600L, history[0]);
		assertEquals(1000L, history[1]);
		assertEquals("STARTED", history[2]);
		assertEquals(3000L, history[4]);
		assertEquals("5", history[5]);
		assertEquals("3", history[6]);
		// Both counts are 2. The running STARTED backup is not included, or the backup count would
		// be 3.
		Object[] counts = utilDao.getCountForJobType(CLOUD_ID, "d1", "alice");
		assertEquals(2L, counts[0]);
		assertEquals(2L, counts[1]);
		// The restore with the later start (4100) is returned.
		assertEquals(lastRestore.getId(), utilDao.getLastRestoreBatch(CLOUD_ID, "d1").getId());

		// The collection name is built from the upper-cased cloud and user names. Of two files the
		// later one is returned, and a user with no such collection gets null.
		saved(new BackupFile(), "PRIVACY_GATEWAY_OD_TESTCLOUD_ALICE");
		BackupFile latest = saved(new BackupFile(), "PRIVACY_GATEWAY_OD_TESTCLOUD_ALICE");
		assertEquals(latest.getId(), utilDao.getLastBackupFile(CLOUD_ID, CLOUD_NAME, "alice").getId());
		assertNull(utilDao.getLastBackupFile(CLOUD_ID, CLOUD_NAME, "bob"));

		Device device = device("d1", "alice", "BACKUP_D1");
		BackUpImage older = image("BACKUP_D1", "d1", "/docs", "a.txt", 100);
		BackUpImage newer = image("BACKUP_D1", "d1", "/docs", "a.txt", 200);
		image("BACKUP_D1", "d1", "/docs", "b.txt", 300);
		image("BACKUP_D1", "d2", "/docs", "a.txt", 400);
		// Only d1's a.txt in /docs qualifies. The result is ordered by lastServerModifiedTime,
		// newest first: 200, then 100.
		assertEquals(Arrays.asList(newer.getId(), older.getId()), utilDao
				.getVersions(CLOUD_ID, CLOUD_NAME, "a.txt", "/docs", device).stream().map(BackUpImage::getId)
				.collect(Collectors.toList()));
	}

	/**
	 * Saves through the DAO with an explicit gateway name, so tests can see which gateway each
	 * lookup filters on.
	 */
	private FailedFileInfo failed(String userName, String gatewayName) {
		FailedFileInfo failedFileInfo = new FailedFileInfo();
		failedFileInfo.setUserName(userName);
		failedFileInfo.setGatewayName(gatewayName);
		utilDao.saveFailedFile(CLOUD_ID, failedFileInfo);
		return failedFileInfo;
	}

	/**
	 * Sets no gateway name; ut5 expects the DAO to fill in "pg1" on save.
	 */
	private FailedFileInfo syncFailed(String userName) {
		FailedFileInfo failedFileInfo = new FailedFileInfo();
		failedFileInfo.setUserName(userName);
		utilDao.saveSyncFailedFile(CLOUD_ID, failedFileInfo);
		return failedFileInfo;
	}

	/**
	 * Compares results as sets where the order is not part of what the test checks.
	 */
	private static HashSet<String> set(List<String> values) {
		return new HashSet<>(values);
	}

	/**
	 * Failed-file lists are filtered by user ignoring case, plus a gateway; the distinct-user
	 * queries keep names exactly as stored.
	 */
	@Test
	public void ut5_failedFileTracking() {
		FailedFileInfo aliceFile = failed("Alice", "pg1");
		failed("alice", "pg1");
		failed("alice", "pg2");
		failed("bob", "pg1");
		// "Alice" and "alice" both on pg1 give 2. Alice's pg2 entry is excluded, so the gateway is
		// part of the filter.
		assertEquals(2, utilDao.getFailedFiles(CLOUD_ID, "ALICE").size());
		// With a null user name all four entries come back, including the pg2 one.
		assertEquals(4, utilDao.getFailedFiles(CLOUD_ID, null).size());
		// Distinct names keep their casing, so "Alice" and "alice" appear separately.
		assertEquals(set(Arrays.asList("Alice", "alice", "bob")), set(utilDao.getUnMappedUsersForOneDrive(CLOUD_ID)));
		// Removes the "Alice"/pg1 entry by id, leaving only "alice"/pg1 for the filtered lookup.
		utilDao.deleteFailedFile(CLOUD_ID, aliceFile.getId().toString());
		assertEquals(1, utilDao.getFailedFiles(CLOUD_ID, "alice").size());

		FailedFileInfo carolFile = syncFailed("carol");
		syncFailed("dave");
		// "CAROL" finds carol's entry, which now carries "pg1" although the test never set a
		// gateway.
		assertEquals("pg1", utilDao.getSyncFailedFiles(CLOUD_ID, "CAROL").get(0).getGatewayName());
		assertEquals(set(Arrays.asList("carol", "dave")), set(utilDao.getUnMappedSyncUsersForOneDrive(CLOUD_ID)));
		utilDao.deleteSyncFailedFile(CLOUD_ID, carolFile.getId().toString());
		assertTrue(utilDao.getSyncFailedFiles(CLOUD_ID, "carol").isEmpty());
		assertEquals(1, utilDao.getSyncFailedFiles(CLOUD_ID, "dave").size());

		utilDao.saveFailedFilesReason(CLOUD_ID, new FailedFileReason());
		utilDao.saveFailedFilesReason(CLOUD_ID, new FailedFileReason());
		assertEquals(2, all(FailedFileReason.class).size());
		for (String userName : Arrays.asList("erin", "erin", "frank")) {
			// Rows go straight into the black-list collection of the template returned by
			// getBlukrypytMongoTemplate. The duplicate "erin" checks that the DAO returns each
			// name once.
			utilDao.getBlukrypytMongoTemplate().getCollection("BLACK_LIST_TESTCLOUD_BKP")
					.insertOne(new Document("userName", userName));
		}
		assertEquals(set(Arrays.asList("erin", "frank")),
				set(utilDao.getAllUniqueBlackListUsersFromLocal(CLOUD_ID, CLOUD_NAME)));
	}

	/**
	 * Repeats the DAO's bucket choice so seeded chunks land where the DAO looks. abs is applied
	 * after %, so the index stays below CHUNK_TOTAL_DB_COUNT: a hash of -7 with a count of 5 gives
	 * -7 % 5 = -2, so the bucket is CHUNK_DETAIL_2.
	 */
	private static String bucket(String md5) {
		return "CHUNK_DETAIL_" + Math.abs(Arrays.hashCode(md5.getBytes()) % UtilDaoImpl.CHUNK_TOTAL_DB_COUNT);
	}

	/**
	 * Every seeded chunk starts with a reference count of 1. The creation time is what the dedup
	 * start time is compared with.
	 */
	private static ChunkDetail chunk(String md5, String userName, String deviceUUID, long chunkCreatedTime) {
		ChunkDetail chunkDetail = new ChunkDetail();
		chunkDetail.setMd5(md5);
		chunkDetail.setUserName(userName);
		chunkDetail.setDeviceUUID(deviceUUID);
		chunkDetail.setRefCount(1);
		chunkDetail.setChunkCreatedTime(chunkCreatedTime);
		return saved(chunkDetail, bucket(md5));
	}

	private static ObjectId id(ChunkDetail chunkDetail) {
		return chunkDetail == null ? null : chunkDetail.getId();
	}

	/**
	 * Chunk documents live in md5-hashed buckets, with older ones in the plain CHUNK_DETAIL
	 * collection. Updates must find either, and deletion goes through a separate deleted-chunk
	 * collection.
	 */
	@Test
	public void ut6_dedupChunkRegistryAndPurge() {
		ChunkDetail aliceChunk = chunk("md5-a", "alice", "d1", 100);
		ChunkDetail bobChunk = chunk("md5-b", "bob", "d2", 100);
		ChunkDetail bobOther = chunk("md5-c", "bob", "d2", 100);
		ChunkDetail legacy = new ChunkDetail();
		legacy.setMd5("md5-l");
		saved(legacy, UtilDaoImpl.CHUNK_DETAIL);

		// Under USER scope, "ALICE" finds Alice's chunk only when the last flag is true, and "bob"
		// never does. The dedup test shows lowercase "alice" matching with that flag false. With a
		// null scope the owner is not checked, so "bob" gets Alice's chunk.
		assertEquals(aliceChunk.getId(), id(utilDao.getChunkDetailForMd5ForRestore(CLOUD_ID, "md5-a", "USER", "ALICE", false, true)));
		assertNull(id(utilDao.getChunkDetailForMd5ForRestore(CLOUD_ID, "md5-a", "USER", "ALICE", false, false)));
		assertNull(id(utilDao.getChunkDetailForMd5ForRestore(CLOUD_ID, "md5-a", "USER", "bob", false, true)));
		assertEquals(aliceChunk.getId(), id(utilDao.getChunkDetailForMd5ForRestore(CLOUD_ID, "md5-a", null, "bob", false, false)));
		aliceChunk.setRefCount(3);
		// The DAO writes the new count into the md5 bucket, and for the legacy chunk into
		// CHUNK_DETAIL, so it must locate whichever collection holds the document.
		utilDao.updateChunkDetail(CLOUD_ID, aliceChunk);
		assertEquals(3, paracloud().findById(aliceChunk.getId(), ChunkDetail.class, bucket("md5-a")).getRefCount());
		legacy.setRefCount(2);
		utilDao.updateChunkDetail(CLOUD_ID, legacy);
		assertEquals(2, paracloud().findById(legacy.getId(), ChunkDetail.class, UtilDaoImpl.CHUNK_DETAIL).getRefCount());

		// Moving removes the chunk from its bucket; the deleted-chunk lookup then returns it.
		utilDao.moveChunkDetailToDeleteCollection(CLOUD_ID, bobChunk);
		assertNull(paracloud().findById(bobChunk.getId(), ChunkDetail.class, bucket("md5-b")));
		assertEquals(bobChunk.getId(), utilDao.getDeletedChunkDetail(CLOUD_ID).getId());
		// Alice gets a chunk with the same md5 as Bob's in the same bucket. Deleting Bob's entry
		// must leave hers, so the delete does not match on md5 alone.
		chunk("md5-c", "alice", "d1", 100);
		utilDao.deleteChunkEntries(CLOUD_ID, bobOther, bucket("md5-c"));
		assertEquals(Arrays.asList("alice"), paracloud().findAll(ChunkDetail.class, bucket("md5-c")).stream()
				.map(ChunkDetail::getUserName).collect(Collectors.toList()));
		// The final delete clears the deleted-chunk collection, so the lookup returns null.
		utilDao.deleteChunkEntriesFinal(CLOUD_ID, bobChunk);
		assertNull(utilDao.getDeletedChunkDetail(CLOUD_ID));
	}

	/**
	 * The dedup start time is 2000. The chunk from 1000 is Alice's and the one from 3000 is Bob's.
	 */
	@Test
	public void dedupStartTimeKeepsOnlyChunksCreatedAfterItOnUpload() {
		ChunkDetail before = chunk("md5-x", "alice", "d1", 1000);
		ChunkDetail after = chunk("md5-x", "bob", "d2", 3000);
		CloudSettings cloudSettings = new CloudSettings();
		cloudSettings.setDedupStartTime(2000);
		saved(cloudSettings);

		// With the fourth flag true, chunks created before the dedup start are skipped. Under
		// GLOBAL scope Bob's newer chunk is returned. Under USER scope Alice has nothing newer, so
		// the result is null. With the flag false the start time is ignored and Alice's older
		// chunk is found.
		assertEquals(after.getId(), id(utilDao.getChunkDetailForMd5ForRestore(CLOUD_ID, "md5-x", "GLOBAL", "alice", true, false)));
		assertNull(id(utilDao.getChunkDetailForMd5ForRestore(CLOUD_ID, "md5-x", "USER", "alice", true, false)));
		assertEquals(before.getId(), id(utilDao.getChunkDetailForMd5ForRestore(CLOUD_ID, "md5-x", "USER", "alice", false, false)));
	}

	/**
	 * A null storage place gives an empty chunk list. ut7 uses this to show that an image without
	 * chunks cannot serve as the parent for its md5.
	 */
	private static BackUpImage withChunks(BackUpImage image, String md5, String storagePlace, String collection) {
		image.setMd5Checksum(md5);
		image.setStoragePlace(storagePlace);
		image.setChunkFiles(storagePlace == null ? Collections.emptyList() : Arrays.asList(new ChunkFile()));
		return saved(image, collection);
	}

	/**
	 * Covers image lookups by md5 and folder, id and attachment edits, the sync file lookup, and
	 * blocked-device progress records.
	 */
	@Test
	public void ut7_backupImageLookupsAndEdits() {
		Device device = device("d1", "alice", "BACKUP_D1");
		// Both d1 images share md5 m1, but only b.txt has a storage place and chunks, so b.txt is
		// returned as the parent. An unknown md5 gives null.
		withChunks(image("BACKUP_D1", "d1", "/docs", "a.txt", 100), "m1", null, "BACKUP_D1");
		BackUpImage parent = withChunks(image("BACKUP_D1", "d1", "/docs", "b.txt", 200), "m1", "azure", "BACKUP_D1");
		assertEquals(parent.getId(), utilDao.getParentBackupImageForMd5(CLOUD_ID, "m1", device).getId());
		assertNull(utilDao.getParentBackupImageForMd5(CLOUD_ID, "m9", device));
		User user = new User();
		user.setSyncDestinationCollection("SYNC_ALICE");
		MiniCloud miniCloud = new MiniCloud();
		miniCloud.setSyncDestinationCollection("SYNC_MINI");
		BackUpImage userSync = withChunks(new BackUpImage(), "m2", "azure", "SYNC_ALICE");
		BackUpImage miniSync = withChunks(new BackUpImage(), "m2", "azure", "SYNC_MINI");
		// With a user given, the user's sync collection is searched. With a null user, the mini
		// cloud's collection is searched instead.
		assertEquals(userSync.getId(), utilDao.getSyncParentBackUpImageForMd5(CLOUD_ID, "m2", user, miniCloud).getId());
		assertEquals(miniSync.getId(), utilDao.getSyncParentBackUpImageForMd5(CLOUD_ID, "m2", null, miniCloud).getId());

		utilDao.saveReBackupImage(CLOUD_ID, new ReBackUpImage());
		utilDao.saveReBackupImage(CLOUD_ID, new ReBackUpImage());
		assertEquals(2, all(ReBackUpImage.class).size());
		DeletedBackupFile deletedFolder = new DeletedBackupFile();
		deletedFolder.setFolder(true);
		saved(deletedFolder);
		saved(new DeletedBackupFile());
		// Passing true returns only entries flagged as folders. After that one is deleted, the
		// folder list is empty and the other entry is still there.
		List<DeletedBackupFile> folders = utilDao.getAllDeletedBackupFiles(CLOUD_ID, true);
		assertEquals(1, folders.size());
		utilDao.deleteBackupFile(CLOUD_ID, folders.get(0));
		assertTrue(utilDao.getAllDeletedBackupFiles(CLOUD_ID, true).isEmpty());
		assertEquals(1, utilDao.getAllDeletedBackupFiles(CLOUD_ID, false).size());
		image("BACKUP_D1", "d1", "/pics", "c.jpg", 300);
		// The two /docs files count; c.jpg, in /pics, does not.
		assertEquals(2, utilDao.getAllChildFilesOfFolder(CLOUD_ID, "/docs", device).size());

		BackUpImage mail = image("BACKUP_D1", "d1", "/inbox", "m1.eml", 400);
		BackUpImage mailVersion = image("BACKUP_D1", "d1", "/inbox", "m1.eml", 500);
		BackUpImage otherMail = image("BACKUP_D1", "d1", "/inbox", "m2.eml", 500);
		// m1.eml and its later version share ewsId e1 and item o1; m2.eml has e9 and o9. Saving
		// each again writes the ids into the stored documents.
		for (BackUpImage image : Arrays.asList(mail, mailVersion, otherMail)) {
			image.setEwsId(image == otherMail ? "e9" : "e1");
			image.setOdItemId(image == otherMail ? "o9" : "o1");
			paracloud().save(image, "BACKUP_D1");
		}
		// Only mail's id is passed, yet mailVersion also ends up with e2 and o2, while m2.eml
		// keeps e9. So every image sharing the old ids is updated.
		utilDao.updateEwsId(CLOUD_ID, mail.getId().toString(), "e2", "o2", "BACKUP_D1");
		BackUpImage moved = paracloud().findById(mailVersion.getId(), BackUpImage.class, "BACKUP_D1");
		assertEquals("e2", moved.getEwsId());
		assertEquals("o2", moved.getOdItemId());
		assertEquals("e9", paracloud().findById(otherMail.getId(), BackUpImage.class, "BACKUP_D1").getEwsId());
		BackUpImage withAttachment = new BackUpImage();
		withAttachment.setDeviceUUID("d1");
		withAttachment.setOdItemId("o9");
		// The new image carries d1, item o9 and one attachment. After the save, the stored o9
		// image holds that attachment while m1.eml still has none.
		withAttachment.setAttachments(Arrays.asList(new Attachment()));
		utilDao.saveBackupImage(CLOUD_ID, withAttachment, "BACKUP_D1");
		assertEquals(1, paracloud().findById(otherMail.getId(), BackUpImage.class, "BACKUP_D1").getAttachments().size());
		assertNull(paracloud().findById(mail.getId(), BackUpImage.class, "BACKUP_D1").getAttachments());

		for (String fileName : Arrays.asList("a.txt", "b.txt")) {
			BackupFile syncFile = new BackupFile();
			syncFile.setUserName("alice");
			syncFile.setFilePath("/docs");
			syncFile.setFileName(fileName);
			saved(syncFile, "PRIVACY_GATEWAY_SYNC_TESTCLOUD");
		}
		// Lookup needs user, file name and path together. Bob has no entry under /docs, so null
		// comes back.
		assertEquals("b.txt", utilDao.getSyncFileByUserNameFileNameandFilePath(CLOUD_ID, CLOUD_NAME, "alice", "b.txt",
				"/docs").getFileName());
		assertNull(utilDao.getSyncFileByUserNameFileNameandFilePath(CLOUD_ID, CLOUD_NAME, "bob", "b.txt", "/docs"));

		// Nothing is seeded, yet both calls return a record. The repeat call for d1 returns the
		// same id, so the record is created once and reused.
		BlockedDeviceUser blocked = utilDao.getBlockedDeviceUser(CLOUD_ID, "d1", "alice");
		BlockedDeviceUser otherBlocked = utilDao.getBlockedDeviceUser(CLOUD_ID, "d2", "alice");
		assertEquals(blocked.getId(), utilDao.getBlockedDeviceUser(CLOUD_ID, "d1", "alice").getId());
		// Both flags are set on d1/alice's record along with a positive last-modified time; the d2
		// record keeps its data flag false.
		utilDao.updateBlockedDeviceDataProgress(CLOUD_ID, "d1", "alice", true);
		utilDao.updateBlockedDeviceDBProgress(CLOUD_ID, "d1", "alice", true);
		BlockedDeviceUser progressed = paracloud().findById(blocked.getId(), BlockedDeviceUser.class);
		assertTrue(progressed.isDataDeleted());
		assertTrue(progressed.isDbRecDeleted());
		assertTrue(progressed.getLastModifiedTimestamp() > 0);
		assertFalse(paracloud().findById(otherBlocked.getId(), BlockedDeviceUser.class).isDataDeleted());
	}

	/**
	 * Every event is saved with status QUEUE and action by "alice". Its source device, destination
	 * device and path, and office policy are what the queue lookups filter on.
	 */
	private RestoreEvents restoreEvent(String actionOnDeviceUUID, String destinationDeviceUUID, String destinationPath,
			String officePolicyName) {
		RestoreEvents restoreEvents = new RestoreEvents();
		restoreEvents.setActionBy("alice");
		restoreEvents.setActionOnDeviceUUID(actionOnDeviceUUID);
		restoreEvents.setDestinationDeviceUUID(destinationDeviceUUID);
		restoreEvents.setDestinationPath(destinationPath);
		restoreEvents.setOfficePolicyName(officePolicyName);
		restoreEvents.setStatus("QUEUE");
		utilDao.saveRestoreEvents(CLOUD_ID, restoreEvents);
		return restoreEvents;
	}

	private static ObjectId id(RestoreEvents restoreEvents) {
		return restoreEvents == null ? null : restoreEvents.getId();
	}

	/**
	 * Keeps result order, so list assertions also check ordering.
	 */
	private static List<ObjectId> ids(List<RestoreEvents> restoreEvents) {
		return restoreEvents.stream().map(RestoreEvents::getId).collect(Collectors.toList());
	}

	/**
	 * first restores d1 onto itself, second restores d2 onto d3 at C:/other, and third is d4 with
	 * an empty destination. first and second share policy ODB-1; third uses EX-1.
	 */
	@Test
	public void ut8_restoreEventQueue() throws Exception {
		RestoreEvents first = restoreEvent("d1", "d1", "C:/restore", "ODB-1");
		RestoreEvents second = restoreEvent("d2", "d3", "C:/other", "ODB-1");
		RestoreEvents third = restoreEvent("d4", "", "", "EX-1");
		// Nothing but the events was saved, yet a progress record for source device d2 and user
		// alice exists, so saving an event also creates progress for it.
		assertEquals("alice", utilDao.getRestoreProgresByDeviceUUID(CLOUD_ID, "d2", "alice").getUserName());
		// A matching destination and folder give second and the wrong folder gives null. A null
		// folder skips the folder check.
		assertEquals(second.getId(), id(utilDao.getRestoreEventsByDestUUIDAndFolder(CLOUD_ID, "d3", "C:/other")));
		assertNull(utilDao.getRestoreEventsByDestUUIDAndFolder(CLOUD_ID, "d3", "C:/restore"));
		assertEquals(second.getId(), id(utilDao.getRestoreEventsByDestUUIDAndFolder(CLOUD_ID, "d3", null)));
		// The PST lookup uses the source device (d2) with the path, unlike the lookup above, which
		// uses the destination.
		assertEquals(second.getId(), id(utilDao.getRestoreEventsByDestUUIDForPst(CLOUD_ID, "d2", "C:/other")));
		assertNull(utilDao.getRestoreEventsByDestUUIDForPst(CLOUD_ID, "d2", "C:/restore"));
		assertEquals(Arrays.asList(first.getId(), second.getId()), ids(utilDao.getRestoreEventsList(CLOUD_ID, "ODB-1")));
		assertEquals(second.getId(), id(utilDao.getRestoreEventByUUID(CLOUD_ID, "d2")));
		assertEquals(third.getId(), id(utilDao.getRestoreEvents(CLOUD_ID, "d4")));
		assertEquals(third.getId(), id(utilDao.getRestoreEventByID(CLOUD_ID, third.getId())));

		// Before any claim, pg1 with true lists only first. Claiming first sets it STARTED under
		// pg1, and it stays in that list. pg1 with false lists second, pg2 with true lists third,
		// and pg3 gets nothing.
		assertEquals(Arrays.asList(first.getId()), ids(utilDao.getRestoreEventsForBlukrypt(CLOUD_ID, "pg1", true)));
		RestoreEvents claimed = utilDao.getupdatedRestoreEventStatus(CLOUD_ID, first);
		assertEquals("STARTED", claimed.getStatus());
		assertEquals("pg1", claimed.getComponentName());
		assertEquals(Arrays.asList(first.getId()), ids(utilDao.getRestoreEventsForBlukrypt(CLOUD_ID, "pg1", true)));
		assertEquals(Arrays.asList(second.getId()), ids(utilDao.getRestoreEventsForBlukrypt(CLOUD_ID, "pg1", false)));
		assertEquals(Arrays.asList(third.getId()), ids(utilDao.getRestoreEventsForBlukrypt(CLOUD_ID, "pg2", true)));
		assertEquals("pg2", utilDao.getupdatedRestoreEventStatus(CLOUD_ID, third).getComponentName());
		assertTrue(utilDao.getRestoreEventsForBlukrypt(CLOUD_ID, "pg3", true).isEmpty());

		// The events are removed by id, by destination device and then by source device with
		// policy, emptying the collection one step at a time.
		utilDao.deleteRestoreEventForPst(CLOUD_ID, third.getId());
		utilDao.deleteRestoreEventsByDestUUID(CLOUD_ID, "d3");
		assertEquals(Arrays.asList(first.getId()), ids(all(RestoreEvents.class)));
		utilDao.deleteRestoreEventForDeviceUUID(CLOUD_ID, "d1", "ODB-1");
		assertTrue(all(RestoreEvents.class).isEmpty());

		RestoreHistory firstHistory = new RestoreHistory();
		utilDao.saveRestoreHistory(CLOUD_ID, firstHistory);
		RestoreHistory secondHistory = new RestoreHistory();
		utilDao.saveRestoreHistory(CLOUD_ID, secondHistory);
		assertEquals(secondHistory.getId(), utilDao.getRestoreHistoryById(CLOUD_ID, secondHistory.getId()).getId());
	}

	/**
	 * Every record is on device d1. The restore event id and folder path are what the listing and
	 * progress-path calls count.
	 */
	private OfficeRestoreFileInfo officeRestoreFile(String restoreEventId, String filePath) {
		OfficeRestoreFileInfo fileInfo = new OfficeRestoreFileInfo();
		fileInfo.setRestoreEventId(restoreEventId);
		fileInfo.setDeviceUUID("d1");
		fileInfo.setFilePath(filePath);
		utilDao.saveOfficeRestoreFileInfo(CLOUD_ID, fileInfo);
		return fileInfo;
	}

	/**
	 * A restore event for d1 seeds Alice's progress record. Bob's d2 progress is added directly,
	 * as a control the d1 updates must not touch.
	 */
	@Test
	public void ut9_restoreProgressTracking() {
		RestoreEvents restore = restoreEvent("d1", "d1", "C:/restore", "ODB-1");
		RestoreProgressEvents bobProgress = new RestoreProgressEvents();
		bobProgress.setDeviceUUID("d2");
		bobProgress.setUserName("bob");
		utilDao.saveRestoreProgressForDevice(CLOUD_ID, bobProgress);
		// The arguments land as restoredFiles 5, size 500, restoredFilesForFolder 2, folder path
		// /docs and subject "Re: report", on the record for d1 and alice.
		utilDao.updateRestoreProgress(CLOUD_ID, 5, 500, 2, "/docs", "d1", "Re: report", "alice");
		RestoreProgressEvents progress = utilDao.getRestoreEventProgressByUUID(CLOUD_ID, "d1", "alice");
		assertEquals(5, progress.getRestoredFiles());
		assertEquals(500, progress.getSize());
		assertEquals("/docs", progress.getCurrentFolderPath());
		assertEquals(2, progress.getRestoredFilesForFolder());
		assertEquals("Re: report", progress.getSubject());
		assertEquals(bobProgress.getId(), utilDao.getRestoreProgresByDeviceUUID(CLOUD_ID, "d2", "bob").getId());
		// The user must match as well: d2 with "alice" finds nothing, although Bob's d2 record
		// exists.
		assertNull(utilDao.getRestoreEventProgressByUUID(CLOUD_ID, "d2", "alice"));

		String restoreId = restore.getId().toString();
		OfficeRestoreFileInfo firstDoc = officeRestoreFile(restoreId, "/docs");
		officeRestoreFile(restoreId, "/docs");
		officeRestoreFile(restoreId, "/pics");
		officeRestoreFile(new ObjectId().toString(), "/docs");
		// Three records belong to this restore and one belongs to a random id. Removing the first
		// /docs record by id leaves 2.
		assertEquals(3, utilDao.getOfficeRestoreFileInfoFromListForBatchId(CLOUD_ID, restoreId).size());
		utilDao.removeOfficeRestoreDriveItem(CLOUD_ID, firstDoc.getId());
		assertEquals(2, utilDao.getOfficeRestoreFileInfoFromListForBatchId(CLOUD_ID, restoreId).size());
		// Moving to a folder resets the per-folder restored count to 0; the test expects a folder
		// total of 2.
		utilDao.updateCurrentRestoreProgressPath(CLOUD_ID, 4, "/docs", "d1");
		progress = utilDao.getProgressEvent(CLOUD_ID, "d1");
		assertEquals(0, progress.getRestoredFilesForFolder());
		assertEquals(2, progress.getTotalNoOfRestoreFilesForFolder());

		// d1 already has progress, so its totals are updated in place and restoredFiles stays 5.
		// d5 has none, so a new record is created.
		for (String deviceUUID : Arrays.asList("d1", "d5")) {
			RestoreProgressEvents endPoint = new RestoreProgressEvents();
			endPoint.setDeviceUUID(deviceUUID);
			endPoint.setTotalsize(1000);
			endPoint.setTotalNoOfFilesForRestore(10);
			utilDao.saveOrUpdateRestoreForEndPoint(CLOUD_ID, endPoint);
		}
		progress = utilDao.getProgressEvent(CLOUD_ID, "d1");
		assertEquals(1000, progress.getTotalsize());
		assertEquals(10, progress.getTotalNoOfFilesForRestore());
		assertEquals(5, progress.getRestoredFiles());
		assertEquals(1000, utilDao.getProgressEvent(CLOUD_ID, "d5").getTotalsize());

		// The rapid-restore status, file count and current file are written to d1's progress.
		utilDao.updateRapidRestoreProgress(CLOUD_ID, "d1", "alice", "a.txt", 3, "RUNNING");
		progress = utilDao.getProgressEvent(CLOUD_ID, "d1");
		assertEquals("RUNNING", progress.getRapidRestoreStatus());
		assertEquals(3, progress.getNoOfRapidRestoredFiles());
		assertEquals("a.txt", progress.getCurrentRapidRestoreFile());
		utilDao.updateRapidRestoreProgress(CLOUD_ID, "d2", "bob", "b.txt", 1, "RUNNING");
		assertNull(utilDao.getProgressEvent(CLOUD_ID, "d2"));
		// Removal is by device: d1's progress goes and d5's remains.
		utilDao.removeRestoreProgress(CLOUD_ID, "d1");
		assertNull(utilDao.getProgressEvent(CLOUD_ID, "d1"));
		assertNotNull(utilDao.getProgressEvent(CLOUD_ID, "d5"));
	}

	/**
	 * Builds an EventHub entry for "alice" on the given device without saving it. Tests save it or
	 * compare it against stored entries.
	 */
	private static EventHub eventHub(String deviceUUID, String action) {
		EventHub eventHub = new EventHub();
		eventHub.setActionToUserName("alice");
		eventHub.setActionToDeviceUUID(deviceUUID);
		eventHub.setAction(action);
		return eventHub;
	}

	/**
	 * Each mail batch is saved together with a RESTORE_CREATED event for its device, which is
	 * where the event-hub assertions in ut10 get their entries.
	 */
	private MailBackupBatch mailBatch(String deviceUUID, String status, String officePolicyName) {
		MailBackupBatch batch = new MailBackupBatch();
		batch.setDeviceUUID(deviceUUID);
		batch.setStatus(status);
		batch.setOfficePolicyName(officePolicyName);
		utilDao.saveMailBackupBatch(CLOUD_ID, batch, eventHub(deviceUUID, "RESTORE_CREATED"));
		return batch;
	}

	private void mailRestoreFile(MailBackupBatch batch, String backupId) {
		MailRestoreFileInfo fileInfo = new MailRestoreFileInfo();
		fileInfo.setMailBackupBatchId(batch.getId().toString());
		fileInfo.setBackupId(backupId);
		utilDao.saveRestoreFileInfo(CLOUD_ID, fileInfo);
	}

	/**
	 * Uses the domain BackupFile from com.pg.domain, not the imported one. Save and remove go
	 * through the DAO without a cloud id.
	 */
	private com.pg.domain.BackupFile pstFile(String ewsId, String batchId) {
		com.pg.domain.BackupFile backupFile = new com.pg.domain.BackupFile();
		backupFile.setEwsId(ewsId);
		utilDao.saveFileForPstDownload(backupFile, batchId);
		return backupFile;
	}

	/**
	 * Covers mail batches with their restore items, the event-hub entries saved with them, and the
	 * PST download queue.
	 */
	@Test
	public void ut10_mailBatchesEventHubAndPstDownload() {
		mailBatch("d1", "COMPLETED", "EX-1");
		MailBackupBatch started = mailBatch("d1", "STARTED", "EX-1");
		MailBackupBatch other = mailBatch("d2", "STARTED", "EX-2");
		// d1 has a COMPLETED and a STARTED batch; the lookup returns the STARTED one.
		assertEquals(started.getId(), utilDao.getMailBackupBatch(CLOUD_ID, "d1").getId());
		assertEquals(2, utilDao.getMailBatchList(CLOUD_ID, "EX-1").size());
		mailRestoreFile(started, "b1");
		mailRestoreFile(started, "b2");
		mailRestoreFile(other, "b1");
		String startedId = started.getId().toString();
		assertEquals(2, utilDao.getMailRestoreFileInfoFromListForBatchId(CLOUD_ID, startedId).size());
		// Removal needs both batch id and backup id. Only started's b1 goes; other's b1 stays.
		utilDao.removeMailRestoreItem(CLOUD_ID, started.getId(), "b1");
		List<MailRestoreFileInfo> left = utilDao.getMailRestoreFileInfoFromListForBatchId(CLOUD_ID, startedId);
		assertEquals(Arrays.asList("b2"), left.stream().map(MailRestoreFileInfo::getBackupId).collect(Collectors.toList()));
		assertEquals(1, utilDao.getMailRestoreFileInfoFromListForBatchId(CLOUD_ID, other.getId().toString()).size());
		// Deleting the batch leaves one EX-1 batch, while its restore events remain: d1 still has
		// two.
		utilDao.deleteMailRestoreBatch(CLOUD_ID, started.getId(), "EX-1");
		assertEquals(1, utilDao.getMailBatchList(CLOUD_ID, "EX-1").size());

		assertEquals(2, utilDao.getEventHubForDeviceUUID(CLOUD_ID, "d1").size());
		EventHub backupCreated = eventHub("d1", "BACKUP_CREATED");
		// Presence is judged on the device and action (the user is alice in both). d2 with
		// RESTORE_CREATED is found, while d1 with BACKUP_CREATED is not until it is saved.
		assertTrue(utilDao.checkActionIsPresent(CLOUD_ID, eventHub("d2", "RESTORE_CREATED")));
		assertFalse(utilDao.checkActionIsPresent(CLOUD_ID, backupCreated));
		utilDao.saveAction(CLOUD_ID, backupCreated);
		assertTrue(utilDao.checkActionIsPresent(CLOUD_ID, backupCreated));
		// Both RESTORE_CREATED entries for d1 are removed, leaving BACKUP_CREATED, and d2's entry
		// is untouched.
		utilDao.deleteEventHubRestoreForDeviceUUID(CLOUD_ID, "d1", "RESTORE_CREATED");
		assertEquals(Arrays.asList("BACKUP_CREATED"), utilDao.getEventHubForDeviceUUID(CLOUD_ID, "d1").stream()
				.map(EventHub::getAction).collect(Collectors.toList()));
		assertEquals(1, utilDao.getEventHubForDeviceUUID(CLOUD_ID, "d2").size());

		PstBatch pstBatch = new PstBatch();
		ops.save(pstBatch);
		ops.save(new PstBatch());
		for (String pstBatchId : Arrays.asList("p1", "p1", "p2")) {
			PstBatchDetail detail = new PstBatchDetail();
			detail.setPstBatchId(pstBatchId);
			ops.save(detail);
		}
		// The PST batch lookup takes the id as a string. The detail lookup matches pstBatchId, so
		// "p1" gives 2 of the 3 details.
		assertEquals(pstBatch.getId(), utilDao.getPstBatch(pstBatch.getId().toString()).getId());
		assertEquals(2, utilDao.getPstBatchDetails("p1").size());
		pstFile("e1", "batch-1");
		com.pg.domain.BackupFile second = pstFile("e2", "batch-1");
		pstFile("e3", "batch-1");
		pstFile("e4", "batch-2");
		assertEquals(3, utilDao.getFilesForMailBatchId(CLOUD_ID, "batch-1").size());
		// e1 is removed by batch and ews id, and e2 by document id, leaving e3 in batch-1.
		utilDao.removeFileForPstDownload("batch-1", "e1");
		utilDao.removeBackupFileFromBatch(CLOUD_ID, second.getId(), "batch-1");
		assertEquals(Arrays.asList("e3"), utilDao.getFilesForMailBatchId(CLOUD_ID, "batch-1").stream()
				.map(com.pg.domain.BackupFile::getEwsId).collect(Collectors.toList()));
		assertEquals(1, utilDao.countFilesForMailBatchId(CLOUD_ID, "batch-2"));
		// Deleting batch-2 removes its one file and leaves batch-1's count at 1.
		utilDao.deletePSTBatch(CLOUD_ID, "batch-2");
		assertEquals(0, utilDao.countFilesForMailBatchId(CLOUD_ID, "batch-2"));
		assertEquals(1, utilDao.countFilesForMailBatchId(CLOUD_ID, "batch-1"));
	}

	/**
	 * Builds a capacity-management image without saving it, so tests can route it through
	 * saveCapacityMgmtImage.
	 */
	private static CMBackUpImage cmImage(String deviceUUID, String odItemId, long lastModifiedTime) {
		CMBackUpImage image = new CMBackUpImage();
		image.setDeviceUUID(deviceUUID);
		image.setOdItemId(odItemId);
		image.setLastModifiedTime(lastModifiedTime);
		return image;
	}

	/**
	 * Checks that the returned string is the id the save assigned to the batch.
	 */
	private CPBackupBatch cpBatch(String productType, String status, long start) {
		CPBackupBatch batch = new CPBackupBatch();
		batch.setProductType(productType);
		batch.setStatus(status);
		batch.setBatchStartTimestamp(start);
		batch.setTotalNoOfFiles("5");
		String id = utilDao.saveCPBackupBatch(CLOUD_ID, batch);
		assertEquals(batch.getId().toString(), id);
		return batch;
	}

	/**
	 * Covers capacity-management images, which go to a collection per product, the running size
	 * totals on device overviews, and CP backup batches.
	 */
	@Test
	public void ut11_capacityManagementBatchesAndImages() {
		// SHAREPOINT and "sharepoint" both go to CAPACITY_MGMT_BACKUP_SP. ONEDRIVE goes to ..._ODB
		// and OUTLOOK to ..._OUTLOOK. d1/o1 is saved twice but stored once, with the later time
		// 200, so SP holds 200 and 300. Each image records its destCollection.
		utilDao.saveCapacityMgmtImage(CLOUD_ID, cmImage("d1", "o1", 100), "BACKUP_D1", "SHAREPOINT");
		utilDao.saveCapacityMgmtImage(CLOUD_ID, cmImage("d1", "o1", 200), "BACKUP_D1", "SHAREPOINT");
		utilDao.saveCapacityMgmtImage(CLOUD_ID, cmImage("d1", "o2", 300), "BACKUP_D1", "sharepoint");
		utilDao.saveCapacityMgmtImage(CLOUD_ID, cmImage("d2", "o3", 100), "BACKUP_D2", "ONEDRIVE");
		utilDao.saveCapacityMgmtImage(CLOUD_ID, cmImage("d3", "o4", 100), "BACKUP_D3", "OUTLOOK");
		List<CMBackUpImage> sp = paracloud().findAll(CMBackUpImage.class, "CAPACITY_MGMT_BACKUP_SP");
		assertEquals(Arrays.asList(200L, 300L), sp.stream().map(CMBackUpImage::getLastModifiedTime)
				.collect(Collectors.toList()));
		assertEquals("BACKUP_D1", sp.get(0).getDestCollection());
		assertEquals(1, paracloud().findAll(CMBackUpImage.class, "CAPACITY_MGMT_BACKUP_OUTLOOK").size());

		BackUpImage byId = new BackUpImage();
		byId.setId(sp.get(0).getId());
		// The first delete matches the image id. The second has a fresh id that matches nothing,
		// yet it removes the ODB image by device and item id.
		utilDao.deleteCPMgtImage(CLOUD_ID, byId, "BACKUP_D1", "SHAREPOINT");
		assertEquals(1, paracloud().findAll(CMBackUpImage.class, "CAPACITY_MGMT_BACKUP_SP").size());
		BackUpImage byItem = new BackUpImage();
		byItem.setId(new ObjectId());
		byItem.setDeviceUUID("d2");
		byItem.setOdItemId("o3");
		utilDao.deleteCPMgtImage(CLOUD_ID, byItem, "BACKUP_D2", "ONEDRIVE");
		assertTrue(paracloud().findAll(CMBackUpImage.class, "CAPACITY_MGMT_BACKUP_ODB").isEmpty());

		overView("d1", null);
		overView("d2", null);
		// Two calls of 100 and 40 add up to 200 and 80 on d1's overview; d2's stays 0.
		utilDao.updateCapacityMgmt(CLOUD_ID, "d1", 100, 40);
		utilDao.updateCapacityMgmt(CLOUD_ID, "d1", 100, 40);
		List<DeviceBackupOverView> overViews = all(DeviceBackupOverView.class);
		assertEquals(200, overViews.get(0).getCpActualFileSize());
		assertEquals(80, overViews.get(0).getCpCompressedStorage());
		assertEquals(0, overViews.get(1).getCpActualFileSize());

		CPBackupBatch started = cpBatch("ONEDRIVE", "STARTED", 1000);
		cpBatch("OUTLOOK", "STARTED", 1500);
		CPBackupBatch completed = cpBatch("ONEDRIVE", "COMPLETED", 2000);
		// The plain lookup returns the STARTED ONEDRIVE batch (start 1000). The latest lookup
		// returns the one with the later start (2000), whatever its status.
		assertEquals(started.getId(), utilDao.getCPBackupBatch(CLOUD_ID, "ONEDRIVE").getId());
		assertEquals(completed.getId(), utilDao.getLatestCPBackupBatch(CLOUD_ID, "ONEDRIVE").getId());
		// 2 files and then 1 file over a total of 5 give "3/5", and 300 plus 0 bytes gives "300".
		// The expected converted-file count is 1.
		utilDao.updateCPBackupBatch(CLOUD_ID, started.getId().toString(), 2, 300);
		utilDao.updateCPBackupBatch(CLOUD_ID, started.getId().toString(), 1, 0);
		CPBackupBatch progressed = utilDao.getCPBackupBatchById(CLOUD_ID, started.getId().toString());
		assertEquals("3/5", progressed.getUploadedFiles());
		assertEquals("300", progressed.getUploadedSize());
		assertEquals(1, progressed.getCpConvFiles());
	}

	/**
	 * Item ids are derived from the time, so each image is distinct. The images go straight into
	 * the ODB collection with the last-record flag as given.
	 */
	private static CMBackUpImage odbImage(long lastModifiedTime, boolean lastRecordForBatch) {
		CMBackUpImage image = cmImage("d1", "o" + lastModifiedTime, lastModifiedTime);
		image.setLastRecordForBatch(lastRecordForBatch);
		return saved(image, "CAPACITY_MGMT_BACKUP_ODB");
	}

	/**
	 * Three ODB images exist and the one at 100 holds the last-record flag. Two calls leave one
	 * ONEDRIVE batch, STARTED with total "3". The flag moves to the newest image (300), and only
	 * that image has it.
	 */
	@Test
	public void createCPBackupBatchCountsImagesAndMovesTheLastRecordMark() {
		odbImage(200, false);
		odbImage(100, true);
		CMBackUpImage newest = odbImage(300, false);

		utilDao.createCPBackupBatch(CLOUD_ID, "ODB", false);
		utilDao.createCPBackupBatch(CLOUD_ID, "ODB", true);

		List<CPBackupBatch> batches = all(CPBackupBatch.class);
		assertEquals(1, batches.size());
		assertEquals("ONEDRIVE", batches.get(0).getProductType());
		assertEquals("STARTED", batches.get(0).getStatus());
		assertEquals("3", batches.get(0).getTotalNoOfFiles());
		Query marked = new Query(Criteria.where("lastRecordForBatch").is(true));
		assertEquals(Arrays.asList(newest.getId()), paracloud().find(marked, CMBackUpImage.class,
				"CAPACITY_MGMT_BACKUP_ODB").stream().map(CMBackUpImage::getId).collect(Collectors.toList()));
		// The default CMBackUpImage collection stays empty, so the images are only in the product
		// collection.
		assertTrue(all(CMBackUpImage.class).isEmpty());
	}

	/**
	 * Builds an audit entry without saving it; saveAudit decides where it is stored.
	 */
	private static AuditHistory audit(String actionByUserName, long timestamp) {
		AuditHistory audit = new AuditHistory();
		audit.setActionByUserName(actionByUserName);
		audit.setTimestamp(timestamp);
		return audit;
	}

	/**
	 * "root" is a super admin, saved by that name in lowercase. The audits come from "ROOT",
	 * "alice" and "bob" at 100, 200 and 300.
	 */
	@Test
	public void ut12_auditAndSiemExport() {
		user("root", false, true);
		user("alice", false, false);
		// "ROOT" matches the super admin ignoring case, so that entry is written to
		// SuperAdminAuditHistory in the audit template.
		utilDao.saveAudit(CLOUD_ID, audit("ROOT", 100));
		utilDao.saveAudit(CLOUD_ID, audit("alice", 200));
		utilDao.saveAudit(CLOUD_ID, audit("bob", 300));
		List<SuperAdminAuditHistory> superAdminAudits = auditOps.findAll(SuperAdminAuditHistory.class);
		assertEquals(1, superAdminAudits.size());
		assertEquals("ROOT", superAdminAudits.get(0).getActionByUserName());
		assertEquals(100, superAdminAudits.get(0).getTimestamp());

		assertEquals(0, utilDao.getLastUploadedTimestampForSIEM());
		// The range query from 0 returns 2 entries, alice's and bob's. Root's entry at 100 would
		// make it 3, so it went only to the super-admin collection.
		assertEquals(2, utilDao.getAuditHistoryForRange(0).size());
		utilDao.updateLastUploadedTimestamp(200);
		assertEquals(200, utilDao.getLastUploadedTimestampForSIEM());
		// Only bob's entry at 300 is returned, so the range starts strictly after the given
		// timestamp of 200.
		assertEquals(Arrays.asList("bob"), utilDao.getAuditHistoryForRange(200).stream()
				.map(AuditHistory::getActionByUserName).collect(Collectors.toList()));
		utilDao.updateLastUploadedTimestamp(300);
		assertEquals(300, utilDao.getLastUploadedTimestampForSIEM());
		// Two updates leave a single SIEMHistory document, holding the latest timestamp, 300.
		assertEquals(1, all(SIEMHistory.class).size());
		SIEMCredentials credentials = new SIEMCredentials();
		ops.save(credentials);
		assertEquals(credentials.getId(), utilDao.getSIEMCredentials().getId());
	}

}
