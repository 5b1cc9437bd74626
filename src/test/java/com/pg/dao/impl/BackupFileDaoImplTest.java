/*
 * Exercises BackupFileDaoImpl against MongoDB, checking how backup images are counted, listed by
 * path and point in time, resolved by id, updated and removed. The @Before method stores images
 * for device dev-1: two versions of report.txt, one of notes.txt and three of cat.jpg. It also
 * stores one report.txt on dev-2 and three base folders, and each test adds whatever else it
 * needs. Every image is written twice, once through the DAO and once as a raw document in the OD
 * collection, so a test can tell chunk ids taken from the image apart from those found only in the
 * OD record. Results are compared as sorted sets of name@time keys or of names, so the order in
 * which the DAO returns them does not matter.
 */
package com.pg.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bson.Document;
import org.junit.Before;
import org.junit.Test;

import com.pg.domain.BackupFile;
import com.pg.factory.DaoTestSupport;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.PrivacyGateway;
import com.zallavia.pcbd.domain.ReBackUpImage;
import com.zallavia.pcbd.domain.RestoredFiles;
import com.zallavia.pcbd.domain.User;
import com.zallavia.query.util.BackupFileQueryElement;

public class BackupFileDaoImplTest extends DaoTestSupport {

	private static final String USER = "alice";

	/**
	 * image() writes a raw copy of each image to this collection, with chunk ids of the form
	 * od-<name><time>; listings of images saved without inline chunks are expected to report these
	 * ids.
	 */
	private static final String OD = "PRIVACY_GATEWAY_OD_TESTCLOUD_ALICE";

	private BackupFileDaoImpl dao;

	private Device device;

	private BackUpImage report200;

	private BackUpImage cat210;

	private BackUpImage cat310;

	/**
	 * The order of steps matters here: the device field must be set before folder() runs, because
	 * folder() reads it. The images saved without inline chunks, the two report.txt versions on
	 * dev-1, are the ones that later show OD chunk ids.
	 */
	@Before
	public void storeTwoFoldersWithVersions() {
		dao = new BackupFileDaoImpl();
		dao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
		dao.setMongoOps(template("paracloud"));
		device = device("dev-1", "BACKUP");
		image(device, "C:/docs", "report.txt", 100, false);
		report200 = image(device, "C:/docs", "report.txt", 200, false);
		image(device, "C:/docs", "notes.txt", 150, true);
		image(device, "C:/pics", "cat.jpg", 110, true);
		cat210 = image(device, "C:/pics", "cat.jpg", 210, true);
		cat310 = image(device, "C:/pics", "cat.jpg", 310, true);
		// A second device holds its own report.txt at 400, so every dev-1 count and listing below
		// must leave it out.
		image(device("dev-2", "BACKUP"), "C:/docs", "report.txt", 400, true);
		// Base folders C: and D: are present and E: is not; getBaseFoldersForDevice is expected to
		// return only the two present folders.
		folder("C:", true);
		folder("D:", true);
		folder("E:", false);
	}

	/**
	 * Worked counts for dev-1: all versions come to 2 report.txt + 1 notes.txt + 3 cat.jpg = 6,
	 * C:/docs alone gives 3, and report.txt alone gives 2. Latest records count once per file,
	 * giving 3 overall, 2 in C:/docs and 1 in C:/pics. Folders and the dev-2 file add nothing. The
	 * two method families take the user name at different argument positions.
	 */
	@Test
	public void bf1_countFileVersions() {
		assertEquals(6, dao.totalCountOfAllBackupFileVersions(CLOUD_ID, CLOUD_NAME, "dev-1", null, null, USER));
		assertEquals(3, dao.totalCountOfAllBackupFileVersions(CLOUD_ID, CLOUD_NAME, "dev-1", "C:/docs", null, USER));
		assertEquals(2,
				dao.totalCountOfAllBackupFileVersions(CLOUD_ID, CLOUD_NAME, "dev-1", "C:/docs", "report.txt", USER));
		assertEquals(6, dao.totalCountOfAllFileVersions(CLOUD_ID, CLOUD_NAME, USER, "dev-1", null, null));
		assertEquals(3, dao.totalCountOfAllFileVersions(CLOUD_ID, CLOUD_NAME, USER, "dev-1", "C:/pics", null));
		assertEquals(3, dao.countOfBackupFileLatestRecords(CLOUD_ID, CLOUD_NAME, "dev-1", null, null, USER));
		assertEquals(2, dao.countOfBackupFileLatestRecords(CLOUD_ID, CLOUD_NAME, "dev-1", "C:/docs", null, USER));
		assertEquals(3, dao.countOfLatestRecords(CLOUD_ID, CLOUD_NAME, USER, "dev-1", null, null));
		assertEquals(1, dao.countOfLatestRecords(CLOUD_ID, CLOUD_NAME, USER, "dev-1", "C:/pics", null));
	}

	/**
	 * With the fourth argument true, only the newest version of each file comes back; with false,
	 * every version does. The time "180" makes report.txt fall back from 200 to 100, because 200
	 * lies past 180, while notes.txt stays at 150. The path "C:" also matches files under C:/docs
	 * and C:/pics, and a non-null first argument ("yes") yields nothing.
	 */
	@Test
	public void bf2_browseRestorableFiles() {
		BackupFileQueryElement docs = query("C:/docs", null);
		assertEquals(keys("notes.txt@150", "report.txt@200"),
				keys(dao.getBackupFilesForGivenPathfromBackupImage(null, docs, device, true, null, true)));
		assertEquals(keys("notes.txt@150", "report.txt@100", "report.txt@200"),
				keys(dao.getBackupFilesForGivenPathfromBackupImage(null, docs, device, false, null, true)));
		assertEquals(keys("notes.txt@150", "report.txt@100"),
				keys(dao.getBackupFilesForGivenPathfromBackupImage(null, docs, device, true, "180", true)));
		assertEquals(keys("cat.jpg@310", "notes.txt@150", "report.txt@200"),
				keys(dao.getBackupFilesForGivenPathfromBackupImage(null, query("C:", null), device, true, null, true)));
		assertEquals(keys(),
				keys(dao.getBackupFilesForGivenPathfromBackupImage("yes", query("C:", null), device, true, null, true)));
		// The cases for 1000 and 180 mirror the device-based calls above and give the same sets.
		assertEquals(keys("notes.txt@150", "report.txt@200"),
				keys(dao.getLatestBackupFilesForGivenPathFromBackupImage(docs, null, "1000")));
		assertEquals(keys("notes.txt@150", "report.txt@100"),
				keys(dao.getLatestBackupFilesForGivenPathFromBackupImage(docs, null, "180")));
		assertEquals(keys("cat.jpg@110", "cat.jpg@210", "cat.jpg@310"),
				keys(dao.getAllVersionsFromBackupImage(CLOUD_ID, "C:/pics", "cat.jpg", device)));
		// Folders were saved without a server time, so their keys end in @0.
		assertEquals(keys("C:@0", "D:@0"), keys(dao.getBaseFoldersForDevice(CLOUD_ID, device)));
		Set<String> baseFolderNames = new TreeSet<>();
		dao.getBaseFoldersForDeviceLatest(CLOUD_ID, device).forEach(folder -> baseFolderNames.add(folder.getFileName()));
		assertEquals(keys("C:", "D:"), baseFolderNames);
	}

	/**
	 * old.txt@90 is first saved normally and then saved again with a null device UUID; the second
	 * save overwrites the same document, which keeps its device reference. The image stays hidden
	 * until a CloudProperties document with deviceQueryCheckEnabled is saved, and after that both
	 * listing calls include it. Being the only version of its file, it counts as the latest.
	 */
	@Test
	public void bf2_deviceQueryCheckAlsoListsImagesKnownOnlyByDeviceReference() {
		BackUpImage legacy = image(device, "C:/docs", "old.txt", 90, true);
		legacy.setDeviceUUID(null);
		dao.saveImageToBackUp(CLOUD_ID, legacy, device);
		BackupFileQueryElement docs = query("C:/docs", null);
		assertEquals(keys("notes.txt@150", "report.txt@200"),
				keys(dao.getBackupFilesForGivenPathfromBackupImage(null, docs, device, true, null, false)));
		CloudProperties cloudProperties = new CloudProperties();
		cloudProperties.setDeviceQueryCheckEnabled(true);
		dao.getMongoOps().save(cloudProperties);
		assertEquals(keys("notes.txt@150", "old.txt@90", "report.txt@200"),
				keys(dao.getBackupFilesForGivenPathfromBackupImage(null, docs, device, true, null, false)));
		assertEquals(keys("notes.txt@150", "old.txt@90", "report.txt@200"),
				keys(dao.getLatestBackupFilesForGivenPathFromBackupImage(docs, null, "1000")));
	}

	/**
	 * getBackupFilesForGivenPathfromBackup lists every version and shows one of the two report.txt
	 * versions as report(Version-2).txt. It also records a count of 2 in the query's version map,
	 * under the backslash form of the path joined straight onto the file name.
	 */
	@Test
	public void bf3_restoreListingWithChunks() {
		BackupFileQueryElement docs = query("C:/docs", null);
		List<BackupFile> files = dao.getBackupFilesForGivenPathfromBackup(docs);
		assertEquals(keys("notes.txt", "report(Version-2).txt", "report.txt"), names(files));
		assertEquals(2L, (long) docs.getFileVersionMap().get("C:\\docsreport.txt"));
		assertEquals("f-notes.txt150", chunkOf(files, "notes.txt"));

		// notes.txt keeps its inline chunk id, while report.txt, which was saved without inline
		// chunks, gets the od- id from the OD collection.
		files = dao.getLatestBackupFilesForGivenPathFromBackup(query("C:/docs", null));
		assertEquals(keys("notes.txt", "report.txt"), names(files));
		assertEquals("od-report.txt200", chunkOf(files, "report.txt"));
		assertEquals("f-notes.txt150", chunkOf(files, "notes.txt"));

		// The variant taking cloud, user and device with a trailing 0 gives the same listing. It
		// sets each file's backup id to the id of the image it came from, here report200.
		files = dao.getLatestBackupFilesForGivenPath(CLOUD_ID, CLOUD_NAME, USER, "dev-1", "C:/docs", null, 0);
		assertEquals(keys("notes.txt", "report.txt"), names(files));
		assertEquals("od-report.txt200", chunkOf(files, "report.txt"));
		assertEquals(report200.getId(), byName(files, "report.txt").getBackupId());
	}

	/**
	 * The dev-3 images are spread over two collections. w.doc and x.doc go through the DAO for a
	 * device whose destination collection is BACKUP_UUID2, while o.doc is written straight to
	 * BACKUP. With the static backup-collection flag on, the latest listing is expected to return
	 * all three. The flag is global, so the finally block turns it off again for the other tests.
	 */
	@Test
	public void bf3_latestListingKeepsTheFilesOfEachCollection() {
		Device second = device("dev-3", "BACKUP_UUID2");
		image(second, "C:/docs", "w.doc", 100, false);
		image(second, "C:/docs", "x.doc", 110, true);
		BackUpImage older = newImage("C:/docs", "o.doc", 90, "ACTIVE");
		older.setDevice(second);
		older.setDeviceUUID("dev-3");
		older.setChunkFiles(Arrays.asList(chunk("f-o.doc90")));
		paracloud().save(older, "BACKUP");
		BackupFileQueryElement docs = query("C:/docs", null);
		docs.setDeviceUUID("dev-3");
		PCHelperConstant.setBackupCollectionQueryRequired(true);
		try {
			assertEquals(keys("o.doc", "w.doc", "x.doc"), names(dao.getLatestBackupFilesForGivenPathFromBackup(docs)));
		} finally {
			PCHelperConstant.setBackupCollectionQueryRequired(false);
		}
	}

	/**
	 * notes-copy.txt has no inline chunks but shares the md5 of notes.txt, so resolving it by id
	 * returns f-notes.txt150, the chunk of the image with that md5, rather than an od- id. For
	 * cat.jpg@310 the uploaded timestamp is 311, which matches the client time that newImage sets
	 * to the server time + 1.
	 */
	@Test
	public void bf4_resolveOneBackupFile() {
		BackUpImage copy = image(device, "C:/pics", "notes-copy.txt", 160, false);
		copy.setMd5Checksum("md5-notes.txt150");
		dao.saveImageToBackUp(CLOUD_ID, copy, device);
		BackupFile file = dao.getBackupFilesForId(CLOUD_ID, CLOUD_NAME, USER, device, cat310.getId().toString(), false);
		assertEquals("cat.jpg", file.getFileName());
		assertEquals("md5-cat.jpg310", file.getMd5());
		assertEquals(311L, (long) file.getUploadedTimestamp());
		assertEquals("f-cat.jpg310", file.getChunkFiles().get(0).getFileId());
		file = dao.getBackupFilesForId(CLOUD_ID, CLOUD_NAME, USER, device, copy.getId().toString(), false);
		assertEquals("f-notes.txt150", file.getChunkFiles().get(0).getFileId());

		assertEquals(310L, dao.getBackupFileForIDOnly(CLOUD_ID, cat310.getId()).getLastServerModifiedTime());
		assertEquals("cat.jpg", dao.getBkpFileByIdAndDevice(CLOUD_ID, cat210.getId(), device).getFileName());
		assertEquals(cat210.getId(), dao.getBackupImageForMd5(CLOUD_ID, device, "md5-cat.jpg210").getId());
		assertEquals("notes.txt", dao.getParentBackupImageForMd5(CLOUD_ID, "md5-notes.txt150", device).getFileName());
		// A User document for alice is saved before getDeviceUUIDForId, which the test expects to
		// report dev-1 for cat.jpg@210.
		User user = new User();
		user.setUserName(USER);
		paracloud().save(user);
		assertEquals("dev-1", dao.getDeviceUUIDForId(CLOUD_ID, CLOUD_NAME, USER, cat210.getId().toString()));

		// Sync lookups search the user's sync destination collection and the MiniCloud's. plan.doc
		// is found in SYNC_ALICE, and an id that exists only in the backup collection gives null.
		// With a user who has no destination set, mini.doc is still found in SYNC_MINI.
		User syncUser = new User();
		syncUser.setSyncDestinationCollection("SYNC_ALICE");
		MiniCloud miniCloud = new MiniCloud();
		miniCloud.setSyncDestinationCollection("SYNC_MINI");
		BackUpImage synced = syncImage("SYNC_ALICE", "plan.doc", 500, "ACTIVE");
		BackUpImage onMiniCloud = syncImage("SYNC_MINI", "mini.doc", 510, "ACTIVE");
		file = dao.getSyncBackupFileForId(CLOUD_ID, CLOUD_NAME, syncUser, miniCloud, synced.getId().toString(), false);
		assertEquals("plan.doc", file.getFileName());
		assertEquals("md5-plan.doc500", file.getMd5());
		assertEquals(501L, (long) file.getUploadedTimestamp());
		assertEquals("f-plan.doc500", file.getChunkFiles().get(0).getFileId());
		assertNull(dao.getSyncBackupFileForId(CLOUD_ID, CLOUD_NAME, syncUser, miniCloud, cat310.getId().toString(),
				false));
		file = dao.getSyncBackupFileForId(CLOUD_ID, CLOUD_NAME, user, miniCloud, onMiniCloud.getId().toString(), false);
		assertEquals("mini.doc", file.getFileName());
	}

	@Test
	public void bf4_deletedVersionsFallBackToTheLatestLiveVersion() {
		cat310.setStatus("DELETED");
		dao.saveImageToBackUp(CLOUD_ID, cat310, device);
		BackupFile file = dao.getBackupFilesForId(CLOUD_ID, CLOUD_NAME, USER, device, cat310.getId().toString(), false);
		assertEquals(cat210.getId(), file.getBackupId());
		assertEquals("f-cat.jpg210", file.getChunkFiles().get(0).getFileId());

		User syncUser = new User();
		syncUser.setSyncDestinationCollection("SYNC_ALICE");
		BackUpImage live = syncImage("SYNC_ALICE", "plan.doc", 500, "ACTIVE");
		BackUpImage restored = syncImage("SYNC_ALICE", "plan.doc", 600, "RESTORED");
		syncImage("SYNC_ALICE", "plan.doc", 700, "DELETED");
		file = dao.getSyncBackupFileForId(CLOUD_ID, CLOUD_NAME, syncUser, null, restored.getId().toString(), false);
		assertEquals(live.getId(), file.getBackupId());

		BackUpImage gone = image(device, "C:/docs", "gone.txt", 500, true);
		gone.setStatus("DELETED");
		dao.saveImageToBackUp(CLOUD_ID, gone, device);
		file = dao.getBackupFilesForId(CLOUD_ID, CLOUD_NAME, USER, device, gone.getId().toString(), false);
		assertEquals(gone.getId(), file.getBackupId());
		BackUpImage syncGone = syncImage("SYNC_ALICE", "gone.doc", 800, "DELETED");
		file = dao.getSyncBackupFileForId(CLOUD_ID, CLOUD_NAME, syncUser, null, syncGone.getId().toString(), false);
		assertEquals(syncGone.getId(), file.getBackupId());
	}

	/**
	 * The dev-3 images go to BACKUP_DEV3, so looking up a.bin with the dev-1 device yields null.
	 * a.bin is saved once by image() and again after its item id is set; the second save updates
	 * the same document, so a.bin@700 remains a single version.
	 */
	@Test
	public void bf5_backupImageMaintenance() {
		Device other = device("dev-3", "BACKUP_DEV3");
		BackUpImage image = image(other, "D:/x", "a.bin", 700, true);
		image.setOdItemId("od-7");
		dao.saveImageToBackUp(CLOUD_ID, image, other);
		assertEquals("od-7", dao.getBkpFileByIdAndDevice(CLOUD_ID, image.getId(), other).getOdItemId());
		assertNull(dao.getBkpFileByIdAndDevice(CLOUD_ID, image.getId(), device));
		BackUpImage sameItem = image(other, "D:/x", "a.bin", 800, true);
		sameItem.setOdItemId("od-7");
		dao.saveImageToBackUp(CLOUD_ID, sameItem, other);
		BackUpImage byId = image(other, "D:/x", "b.bin", 900, true);
		BackUpImage stray = image(other, "D:/x", "c.bin", 950, true);
		stray.setOdItemId("od-8");
		dao.saveImageToBackUp(CLOUD_ID, stray, other);

		// This call passes the id of b.bin and the item id od-7. Afterwards b.bin@900 and both
		// a.bin versions carrying od-7 are marked link-generated, while c.bin, which has od-8, is
		// not.
		dao.updateFileLinkGen(byId.getId().toString(), "BACKUP_DEV3", true, "od-7");
		assertEquals(keys("a.bin@700", "a.bin@800"),
				keys(dao.getAllVersionsFromBackupImage(CLOUD_ID, "D:/x", "a.bin", other)));
		List<BackUpImage> stored = paracloud().findAll(BackUpImage.class, "BACKUP_DEV3");
		stored.removeIf(each -> !each.isLinkGenerated());
		assertEquals(keys("a.bin@700", "a.bin@800", "b.bin@900"), keys(stored));

		// Of the two ReBackUpImage documents, only the one whose id is passed is deleted, and the
		// call reports true.
		ReBackUpImage first = new ReBackUpImage();
		ReBackUpImage second = new ReBackUpImage();
		paracloud().save(first);
		paracloud().save(second);
		assertTrue(dao.deleteBackupFileForIDFromReBackup(CLOUD_ID, first.getId()));
		List<ReBackUpImage> left = paracloud().findAll(ReBackUpImage.class);
		assertEquals(1, left.size());
		assertEquals(second.getId(), left.get(0).getId());
	}

	/**
	 * Lookups match on user, path, file name and restore id, so cat.jpg is not found under C:/docs
	 * because it was saved under C:/pics. Deleting skip value 1 for C:/docs and r42 removes only
	 * notes.txt there. report.txt (skip 0), cat.jpg (a different path) and notes.txt under r43 all
	 * remain.
	 */
	@Test
	public void bf6_restoredFileBookkeeping() {
		dao.saveRestoredFiles(CLOUD_ID, restored("C:/docs", "report.txt", 0), "r42");
		dao.saveRestoredFiles(CLOUD_ID, restored("C:/docs", "notes.txt", 1), "r42");
		dao.saveRestoredFiles(CLOUD_ID, restored("C:/pics", "cat.jpg", 1), "r42");
		dao.saveRestoredFiles(CLOUD_ID, restored("C:/docs", "notes.txt", 1), "r43");
		assertEquals(1L, dao.getRestoredFiles(CLOUD_ID, USER, "C:/docs", "notes.txt", "r42").getSkipValue());
		assertNull(dao.getRestoredFiles(CLOUD_ID, USER, "C:/docs", "cat.jpg", "r42"));

		dao.deleteRestoredFilesBySkipValue(CLOUD_ID, USER, "C:/docs", 1, "r42");
		assertNull(dao.getRestoredFiles(CLOUD_ID, USER, "C:/docs", "notes.txt", "r42"));
		assertEquals("report.txt", dao.getRestoredFiles(CLOUD_ID, USER, "C:/docs", "report.txt", "r42").getFileName());
		assertEquals("cat.jpg", dao.getRestoredFiles(CLOUD_ID, USER, "C:/pics", "cat.jpg", "r42").getFileName());
		assertEquals("notes.txt", dao.getRestoredFiles(CLOUD_ID, USER, "C:/docs", "notes.txt", "r43").getFileName());
	}

	/**
	 * getBackupBatch finds a batch by its id string and returns null for the id of an image.
	 * getAllUsers is expected to return only users who are both active and backup-enabled: cy is
	 * inactive and dee has backup off, which leaves ann and bob.
	 */
	@Test
	public void bf7_batchUserAndGatewayLookups() {
		BackupBatch first = new BackupBatch();
		first.setDeviceUUID("dev-1");
		BackupBatch second = new BackupBatch();
		second.setDeviceUUID("dev-2");
		paracloud().save(first);
		paracloud().save(second);
		assertEquals("dev-2", dao.getBackupBatch(CLOUD_ID, CLOUD_NAME, second.getId().toString()).getDeviceUUID());
		assertNull(dao.getBackupBatch(CLOUD_ID, CLOUD_NAME, cat310.getId().toString()));

		for (String name : new String[] { "ann", "bob", "cy", "dee" }) {
			User user = new User();
			user.setUserName(name);
			user.setActive(!"cy".equals(name));
			user.setBackupEnabled(!"dee".equals(name));
			paracloud().save(user);
		}
		Set<String> userNames = new TreeSet<>();
		dao.getAllUsers(CLOUD_ID).forEach(user -> userNames.add(user.getUserName()));
		assertEquals(keys("ann", "bob"), userNames);

		for (String name : new String[] { "pg1", "pg2" }) {
			PrivacyGateway gateway = new PrivacyGateway();
			gateway.setGatewayName(name);
			paracloud().save(gateway);
		}
		assertEquals(2, dao.getAllGateways(CLOUD_ID).size());
	}

	/**
	 * Saves a Windows device owned by alice; the tests give each device its own destination
	 * collection name.
	 */
	private Device device(String deviceUUID, String destCollection) {
		Device stored = new Device();
		stored.setDeviceUUID(deviceUUID);
		stored.setUserName(USER);
		stored.setOsType("Windows");
		stored.setDestCollection(destCollection);
		paracloud().save(stored);
		return stored;
	}

	/**
	 * Builds an unsaved image whose client time is one past its server time and whose md5 is
	 * md5-<name><time>; the tests check these values after a lookup.
	 */
	private BackUpImage newImage(String path, String name, long time, String status) {
		BackUpImage image = new BackUpImage();
		image.setUserName(USER);
		image.setDevicePath(path);
		image.setFileName(name);
		image.setLastServerModifiedTime(time);
		image.setLastClientModifiedTime(time + 1);
		image.setPresent(true);
		image.setStatus(status);
		image.setStoragePlace("CLOUD");
		image.setMd5Checksum("md5-" + name + time);
		return image;
	}

	/**
	 * The image is saved through the DAO first, because the raw OD document reuses the id that
	 * this save assigns. The OD copy stores the path with backslashes and a single chunk
	 * od-<name><time>. It is written whether or not the inline chunk f-<name><time> was set.
	 */
	private BackUpImage image(Device owner, String path, String name, long time, boolean inlineChunks) {
		BackUpImage image = newImage(path, name, time, "ACTIVE");
		image.setDevice(owner);
		image.setDeviceUUID(owner.getDeviceUUID());
		if (inlineChunks) {
			image.setChunkFiles(Arrays.asList(chunk("f-" + name + time)));
		}
		dao.saveImageToBackUp(CLOUD_ID, image, owner);
		Document chunk = new Document("fileId", "od-" + name + time).append("size", 10L).append("uploadedTimeStamp", time);
		paracloud().getCollection(OD)
				.insertOne(new Document("_id", image.getId()).append("deviceUUID", owner.getDeviceUUID())
						.append("filePath", path.replace('/', '\\')).append("fileName", name)
						.append("chunkFiles", Arrays.asList(chunk)));
		return image;
	}

	/**
	 * Writes the image straight to the named sync collection without going through the DAO, always
	 * with an inline chunk.
	 */
	private BackUpImage syncImage(String collection, String name, long time, String status) {
		BackUpImage image = newImage("C:/sync", name, time, status);
		image.setChunkFiles(Arrays.asList(chunk("f-" + name + time)));
		paracloud().save(image, collection);
		return image;
	}

	/**
	 * Folders get no server time, so they read back as 0, and they always belong to the device
	 * field.
	 */
	private void folder(String name, boolean present) {
		BackUpImage folder = new BackUpImage();
		folder.setDeviceUUID(device.getDeviceUUID());
		folder.setFileName(name);
		folder.setFolder(true);
		folder.setPresent(present);
		dao.saveImageToBackUp(CLOUD_ID, folder, device);
	}

	private static ChunkFile chunk(String fileId) {
		ChunkFile chunk = new ChunkFile();
		chunk.setFileId(fileId);
		chunk.setSize(10L);
		return chunk;
	}

	private static RestoredFiles restored(String path, String name, long skipValue) {
		RestoredFiles restored = new RestoredFiles();
		restored.setUserName(USER);
		restored.setDevicePath(path);
		restored.setFileName(name);
		restored.setSkipValue(skipValue);
		return restored;
	}

	/**
	 * Every query targets dev-1 under alice and carries an empty, mutable version map that some
	 * DAO calls fill in.
	 */
	private static BackupFileQueryElement query(String devicePath, String fileName) {
		BackupFileQueryElement query = new BackupFileQueryElement();
		query.setCloudId(CLOUD_ID);
		query.setCloudName(CLOUD_NAME);
		query.setUserName(USER);
		query.setDeviceUUID("dev-1");
		query.setDevicePath(devicePath);
		query.setFileName(fileName);
		query.setFileVersionMap(new HashMap<>());
		return query;
	}

	/**
	 * TreeSets make each comparison independent of the order in which the DAO returns results; a
	 * duplicate name@time key collapses into one entry.
	 */
	private static Set<String> keys(String... keys) {
		return new TreeSet<>(Arrays.asList(keys));
	}

	private static Set<String> keys(Collection<BackUpImage> images) {
		Set<String> keys = new TreeSet<>();
		images.forEach(image -> keys.add(image.getFileName() + "@" + image.getLastServerModifiedTime()));
		return keys;
	}

	private static Set<String> names(List<BackupFile> files) {
		Set<String> names = new TreeSet<>();
		files.forEach(file -> names.add(file.getFileName()));
		return names;
	}

	/**
	 * Throws NoSuchElementException when no file has that name, which fails the test.
	 */
	private static BackupFile byName(List<BackupFile> files, String name) {
		return files.stream().filter(file -> name.equals(file.getFileName())).findFirst().get();
	}

	private static String chunkOf(List<BackupFile> files, String name) {
		return byName(files, name).getChunkFiles().get(0).getFileId();
	}

}
