/*
 * Integration tests that drive BackUpImageDaoImpl against the in-memory MongoDB started by
 * DaoTestSupport, which drops every database before each test. Helpers build Device, BackUpImage,
 * statistics, overview, user and batch records, save them through the DAO or straight through the
 * tenant template, and then compare what each DAO query returns with hand-built expectations.
 * Results are turned into "path/name@time" strings so whole lists can be compared at once. The
 * laptop fixture keeps its files in its own collection and the desktop fixture uses the default
 * one, so many tests check both storage paths.
 */
package com.zallavia.pcbd.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;

import com.pg.factory.DaoTestSupport;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.paracloud.element.KeyValueElement;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.BackUpImageStatistics;
import com.zallavia.pcbd.domain.BackupBatch;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.DeviceBackupOverView;
import com.zallavia.pcbd.domain.User;

/**
 * Each test builds its data from scratch, so no test relies on records left by another, and the
 * expected counts hold in any run order.
 */
public class BackUpImageDaoImplTest extends DaoTestSupport {

	/**
	 * Collection named as the laptop's destination; tests read it directly through the tenant
	 * template to check where the DAO wrote.
	 */
	private static final String LAPTOP_COLLECTION = "BACKUP_LAPTOP";

	private BackUpImageDaoImpl backUpImageDao;

	/** Stores its files in its own collection. */
	private Device laptop;

	/** Stores its files in the shared BACKUP collection. */
	private Device desktop;

	@Before
	public void wire() {
		// A new DAO per test, wired only with the shared factory utilities, so no DAO state
		// carries between tests.
		backUpImageDao = new BackUpImageDaoImpl();
		backUpImageDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
		laptop = device("laptop-uuid", "Laptop", "alice", LAPTOP_COLLECTION, "WINDOWS");
		desktop = device("desktop-uuid", "Desktop", "alice", null, "WINDOWS");
	}

	/**
	 * Saves the device to the tenant so that DAO lookups by device id, name or user can find it;
	 * the fixed created date shows up in the device history rows checked in bi8.
	 */
	private Device device(String deviceUUID, String deviceName, String userName, String destCollection,
			String deviceType) {
		Device device = new Device();
		device.setDeviceUUID(deviceUUID);
		device.setDeviceName(deviceName);
		device.setUserName(userName);
		device.setDestCollection(destCollection);
		device.setDeviceType(deviceType);
		device.setDeviceCreatedDate("2024-01-01");
		paracloud().save(device);
		return device;
	}

	/**
	 * Builds an unsaved record whose status follows the present flag (ADDED or DELETED), with a
	 * fixed size of 100; callers pick which DAO method or template stores it.
	 */
	private BackUpImage file(Device device, String devicePath, String fileName, long time, boolean present,
			String md5) {
		BackUpImage image = new BackUpImage();
		image.setDevice(device);
		image.setDeviceUUID(device.getDeviceUUID());
		image.setUserName(device.getUserName());
		image.setDevicePath(devicePath);
		image.setFileName(fileName);
		image.setLastServerModifiedTime(time);
		image.setPresent(present);
		image.setStatus(present ? "ADDED" : "DELETED");
		image.setMd5Checksum(md5);
		image.setSize(100);
		return image;
	}

	/**
	 * Saves through saveImageToBackUp with the device, so the record goes where the DAO routes
	 * that device; the tests read the id back from this same object afterwards.
	 */
	private BackUpImage backUp(Device device, String devicePath, String fileName, long time, boolean present,
			String md5) {
		BackUpImage image = file(device, devicePath, fileName, time, present, md5);
		backUpImageDao.saveImageToBackUp(CLOUD_ID, image, device);
		return image;
	}

	/**
	 * A folder is a present record with no checksum and the folder flag set; a null path places it
	 * at the device root.
	 */
	private BackUpImage folder(Device device, String devicePath, String fileName, long time) {
		BackUpImage image = file(device, devicePath, fileName, time, true, null);
		image.setFolder(true);
		backUpImageDao.saveImageToBackUp(CLOUD_ID, image, device);
		return image;
	}

	/** Folders docs and docs/old, three versions of report.txt, a deleted notes.txt and two versions of a root file. */
	private Map<String, BackUpImage> tree(Device device) {
		// Keyed by key() so tests can fetch one exact version, for example
		// "/docs/report.txt@2000".
		Map<String, BackUpImage> tree = new HashMap<>();
		for (BackUpImage image : Arrays.asList(folder(device, null, "docs", 900), folder(device, "/docs", "old", 950),
				backUp(device, "/docs", "report.txt", 1000, true, "md5-report-1"),
				backUp(device, "/docs", "report.txt", 2000, true, "md5-report-2"),
				backUp(device, "/docs", "report.txt", 3000, true, "md5-report-3"),
				backUp(device, "/docs", "notes.txt", 1500, true, "md5-notes"),
				backUp(device, "/docs", "notes.txt", 2500, false, "md5-notes"),
				backUp(device, "/docs/old", "plan.txt", 1300, true, "md5-plan"),
				backUp(device, "/pics", "cat.jpg", 1200, true, "md5-cat"),
				backUp(device, null, "readme.md", 1100, true, "md5-readme-1"),
				backUp(device, null, "readme.md", 2100, true, "md5-readme-2"))) {
			// The map keys come from the in-memory objects, not from a read-back, so they match
			// what the DAO was handed.
			tree.put(key(image), image);
		}
		return tree;
	}

	/**
	 * A null path counts as empty, so the root file readme.md at 1100 becomes "/readme.md@1100"
	 * and folder docs at 900 becomes "/docs@900"; records that are not present get a " deleted"
	 * suffix.
	 */
	private static String key(BackUpImage image) {
		return Objects.toString(image.getDevicePath(), "") + "/" + image.getFileName() + "@"
				+ image.getLastServerModifiedTime() + (image.isPresent() ? "" : " deleted");
	}

	/**
	 * Sorted, so a test can compare a set of results without relying on the order the DAO returns
	 * them in.
	 */
	private static List<String> keys(List<BackUpImage> images) {
		return images.stream().map(BackUpImageDaoImplTest::key).sorted().collect(Collectors.toList());
	}

	/**
	 * Keeps the DAO's order; used for version lists, where the tests expect newest first.
	 */
	private static List<String> versions(List<BackUpImage> images) {
		return images.stream().map(BackUpImageDaoImplTest::key).collect(Collectors.toList());
	}

	@Test
	public void bi1_recordVersionsAndUploadState() {
		BackUpImage report = backUp(laptop, "/docs", "report.txt", 1000, true, "md5-report");
		backUpImageDao.saveImageToBackUpDao(CLOUD_ID, CLOUD_NAME, file(laptop, "/docs", "notes.txt", 1500, true, "md5-notes"),
				laptop);
		BackUpImage cat = file(desktop, "/pics", "cat.jpg", 1200, true, "md5-cat");
		backUpImageDao.saveImageToBackUp(CLOUD_ID, cat, desktop);
		BackUpImage dog = file(desktop, "/pics", "dog.jpg", 1300, true, "md5-dog");
		BackUpImage song = file(desktop, "/music", "song.mp3", 1400, true, "md5-song");
		backUpImageDao.saveBackupImageInBatch(CLOUD_ID, Arrays.asList(dog, song));
		backUpImageDao.saveSyncBackUpImageToDB(CLOUD_ID, file(desktop, "/sync", "todo.txt", 1600, true, "md5-todo"));

		assertEquals(Arrays.asList("/docs/notes.txt@1500", "/docs/report.txt@1000"),
				keys(paracloud().findAll(BackUpImage.class, LAPTOP_COLLECTION)));
		assertEquals(Arrays.asList("/music/song.mp3@1400", "/pics/cat.jpg@1200", "/pics/dog.jpg@1300", "/sync/todo.txt@1600"),
				keys(paracloud().findAll(BackUpImage.class)));

		song.setPresent(false);
		backUpImageDao.removeEntryFromTable(CLOUD_ID, CLOUD_NAME, song);
		backUpImageDao.updateBackupImageCR32(CLOUD_ID, dog.getId(), 42L);
		assertEquals(Arrays.asList("/pics/cat.jpg@1200", "/sync/todo.txt@1600"), keys(backUpImageDao
				.getAllFilesForExternalStorageUpload(CLOUD_ID, CLOUD_NAME, desktop.getId(), Arrays.asList(42L))));

		// The storage update must set both the place and a positive upload time on the laptop's
		// record in its own collection.
		backUpImageDao.updateAzureFileStatusinBackupImageTable(CLOUD_ID, CLOUD_NAME, report.getId(), "AZURE", laptop);
		BackUpImage uploaded = paracloud().findById(report.getId(), BackUpImage.class, LAPTOP_COLLECTION);
		assertEquals("AZURE", uploaded.getStoragePlace());
		assertTrue(uploaded.getLastCloudUploadedTime() > 0);
		backUpImageDao.updateGatewayInBackupImage(CLOUD_ID, cat.getId(), "gateway-2");
		assertEquals("gateway-2", backUpImageDao.getBackupFileForIDOnly(CLOUD_ID, cat.getId()).getGatewayName());
	}

	@Test
	public void bi2_browseBackedUpTree() {
		tree(laptop);
		BackUpImage disk = file(laptop, "/vm", "disk.vhd", 4000, true, "md5-disk");
		disk.setContainerName("vm-1");
		backUpImageDao.saveImageToBackUp(CLOUD_ID, disk, laptop);

		// notes.txt appears as its deleted 2500 version, since that is its newest record.
		assertEquals(Arrays.asList("/docs/notes.txt@2500 deleted", "/docs/old@950", "/docs/report.txt@3000"),
				keys(backUpImageDao.getChildrenByFolder(CLOUD_ID, CLOUD_NAME, "/docs", laptop)));
		// The agent listing with one flag shows notes.txt at its last present version, 1500,
		// instead of the deletion.
		assertEquals(Arrays.asList("/docs/notes.txt@1500", "/docs/old@950", "/docs/report.txt@3000"),
				keys(backUpImageDao.getChildrenByFolderForAgent(CLOUD_ID, CLOUD_NAME, "/docs", laptop, false)));
		// With the second flag false notes.txt is left out; with it true, the test expects the
		// 1500 version marked as deleted.
		assertEquals(Arrays.asList("/docs/old@950", "/docs/report.txt@3000"),
				keys(backUpImageDao.getChildrenByFolderForAgent(CLOUD_ID, CLOUD_NAME, "/docs", laptop, false, false)));
		assertEquals(Arrays.asList("/docs/notes.txt@1500 deleted", "/docs/old@950", "/docs/report.txt@3000"),
				keys(backUpImageDao.getChildrenByFolderForAgent(CLOUD_ID, CLOUD_NAME, "/docs", laptop, false, true)));
		// Only records with no path count as root children; cat.jpg has a path but no folder
		// record for /pics, so it does not show.
		assertEquals(Arrays.asList("/docs@900", "/readme.md@2100"),
				keys(backUpImageDao.getBaseChildrenByDevice(CLOUD_ID, CLOUD_NAME, laptop, false)));
		// With the time stamp "1000" both readme.md versions (1100 and 2100) are later, so only
		// the docs folder at 900 remains.
		assertEquals(Arrays.asList("/docs@900"),
				keys(backUpImageDao.getBaseChildrenByDeviceandTimeStamp(CLOUD_ID, CLOUD_NAME, laptop, "1000")));
		assertEquals(Arrays.asList("/docs@900"),
				keys(backUpImageDao.getLatestFoldersRecursive(CLOUD_ID, CLOUD_NAME, laptop, null)));
		assertEquals(Arrays.asList("/docs/old@950"),
				keys(backUpImageDao.getLatestFoldersRecursive(CLOUD_ID, CLOUD_NAME, laptop, "/docs")));
		// The container lookup finds only the record given container name "vm-1".
		assertEquals(Arrays.asList("/vm/disk.vhd@4000"),
				keys(backUpImageDao.getContainerChildren(CLOUD_ID, "vm-1", laptop)));

		// The desktop's tree plus one archive file makes twelve records in the default collection;
		// the two count methods are expected to give 12 and 11.
		tree(desktop);
		backUp(desktop, "/archive/docs", "report.txt", 500, true, "md5-archive");
		assertEquals(12, backUpImageDao.getAllBackUpDataForDevice(CLOUD_ID, CLOUD_NAME, desktop).size());
		assertEquals(11, backUpImageDao.getAllFilesForDeviceId(CLOUD_ID, CLOUD_NAME, desktop.getId()).size());
		// Unlike the browsing calls, this returns every version below /docs, including the deeper
		// plan.txt and the deleted notes record, but not /archive/docs.
		assertEquals(
				Arrays.asList("/docs/notes.txt@1500", "/docs/notes.txt@2500 deleted", "/docs/old/plan.txt@1300",
						"/docs/old@950", "/docs/report.txt@1000", "/docs/report.txt@2000", "/docs/report.txt@3000"),
				keys(backUpImageDao.getAllVersionsOfChildren(CLOUD_ID, CLOUD_NAME, "/docs", desktop.getId())));
	}

	@Test
	public void bi3_buildRestoreLists() {
		BackUpImage cat = tree(desktop).get("/pics/cat.jpg@1200");
		// cat.jpg is the only record given a storage place, and the call with 1 below is expected
		// to return only it.
		cat.setStoragePlace("AZURE");
		paracloud().save(cat);
		Device bobsPc = device("pc-uuid", "PC", "bob", null, "WINDOWS");
		backUp(bobsPc, "/work", "budget.xlsx", 5000, true, "md5-budget");
		List<String> latestPresent = Arrays.asList("/docs/old/plan.txt@1300", "/docs/old@950", "/docs/report.txt@3000",
				"/docs@900", "/pics/cat.jpg@1200", "/readme.md@2100");
		List<String> latestInTenant = new ArrayList<>(latestPresent);
		latestInTenant.add("/work/budget.xlsx@5000");
		Collections.sort(latestInTenant);

		// With 0 the list holds the newest present version of each path, so notes.txt comes back
		// at 1500, before its deletion at 2500.
		assertEquals(Arrays.asList("/docs/notes.txt@1500", "/docs/old/plan.txt@1300", "/docs/old@950",
				"/docs/report.txt@3000", "/docs@900", "/pics/cat.jpg@1200", "/readme.md@2100"),
				keys(backUpImageDao.getLatestFiles(CLOUD_ID, CLOUD_NAME, desktop.getId(), 0)));
		assertEquals(Arrays.asList("/pics/cat.jpg@1200"),
				keys(backUpImageDao.getLatestFiles(CLOUD_ID, CLOUD_NAME, desktop.getId(), 1)));
		// The path form reaches down through /docs/old as well, and again gives notes.txt at 1500.
		assertEquals(Arrays.asList("/docs/notes.txt@1500", "/docs/old/plan.txt@1300", "/docs/old@950",
				"/docs/report.txt@3000"),
				keys(backUpImageDao.getLatestFiles(CLOUD_ID, CLOUD_NAME, desktop.getId(), "/docs", null, false)));
		// With true, notes.txt is dropped; with false, only its deleted 2500 record is returned.
		assertEquals(latestPresent, keys(backUpImageDao.getLatestFiles(CLOUD_ID, CLOUD_NAME, desktop.getId(), true)));
		assertEquals(Arrays.asList("/docs/notes.txt@2500 deleted"),
				keys(backUpImageDao.getLatestFiles(CLOUD_ID, CLOUD_NAME, desktop.getId(), false)));
		assertEquals(latestPresent, keys(backUpImageDao.getAllLatestFiles(CLOUD_ID, CLOUD_NAME, desktop.getId())));
		// Without a device id the result spans the tenant, so the other user's budget file joins
		// the list.
		assertEquals(latestInTenant, keys(backUpImageDao.getLatestFiles(CLOUD_ID, CLOUD_NAME)));
		assertEquals(latestInTenant, keys(backUpImageDao.getAllLatestFiles(CLOUD_ID, CLOUD_NAME)));
		// The user name is passed in upper case and still matches the lower-case name stored on
		// the records.
		assertEquals(10, backUpImageDao.getAllFilesForUserName(CLOUD_ID, CLOUD_NAME, "ALICE").size());
		// Matches records by exact server time: 1000 picks report.txt's first version and 2100 the
		// newer readme.md.
		assertEquals(Arrays.asList("/docs/report.txt@1000", "/readme.md@2100"), keys(
				backUpImageDao.getBackupImageForServerModifiedTime(CLOUD_ID, Arrays.asList(1000L, 2100L))));

		tree(laptop);
		// Restore for /docs with an empty cut-off gives the newest report.txt only; the folder and
		// plan.txt below it are not returned.
		assertEquals(Arrays.asList("/docs/report.txt@3000"), keys(backUpImageDao
				.getRestBackupFilesForGivenPathfromBackupImage(CLOUD_ID, CLOUD_NAME, "/docs", laptop, false, "", false)));
		// With the last flag true, notes.txt is added as its last present version (1500), marked
		// as deleted.
		assertEquals(Arrays.asList("/docs/notes.txt@1500 deleted", "/docs/report.txt@3000"), keys(backUpImageDao
				.getRestBackupFilesForGivenPathfromBackupImage(CLOUD_ID, CLOUD_NAME, "/docs", laptop, false, "", true)));
		// With cut-off "2000" each file is taken at its newest version up to that time: report.txt
		// at 2000, and notes.txt at 1500, still present because it was deleted later, at 2500.
		assertEquals(Arrays.asList("/docs/notes.txt@1500", "/docs/report.txt@2000"), keys(backUpImageDao
				.getRestBackupFilesForGivenPathfromBackupImage(CLOUD_ID, CLOUD_NAME, "/docs", laptop, false, "2000", false)));
	}

	@Test
	public void bi4_lookUpFileAndItsVersions() {
		BackUpImage laptopReport = tree(laptop).get("/docs/report.txt@2000");
		assertEquals("/docs/report.txt@3000",
				key(backUpImageDao.getBackUpImageForFile(CLOUD_ID, CLOUD_NAME, "report.txt", "/docs", laptop, false)));
		assertEquals("/readme.md@2100",
				key(backUpImageDao.getBackUpImageForFileWithNullPath(CLOUD_ID, CLOUD_NAME, "readme.md", laptop)));
		assertEquals(Arrays.asList("/docs/report.txt@3000", "/docs/report.txt@2000", "/docs/report.txt@1000"),
				versions(backUpImageDao.getVersions(CLOUD_ID, CLOUD_NAME, "report.txt", "/docs", laptop)));
		assertNull(backUpImageDao.getBackUpImageForFile(CLOUD_ID, CLOUD_NAME, "missing.txt", "/docs", laptop, false));

		assertEquals(laptopReport.getId(),
				backUpImageDao.getBackupFileForID(CLOUD_ID, laptopReport.getId(), "alice", laptop, false).getId());

		// The desktop tree goes into the default collection, the laptop's into its own, so the
		// desktop lookups below do not see the laptop's copies.
		BackUpImage firstReport = tree(desktop).get("/docs/report.txt@1000");
		assertEquals("/docs/report.txt@3000", key(
				backUpImageDao.getBackupImageForDeviceUUID(CLOUD_ID, CLOUD_NAME, "report.txt", "/docs", "desktop-uuid")));
		assertEquals(Arrays.asList("/readme.md@2100", "/readme.md@1100"),
				versions(backUpImageDao.getVersionsForNullPath(CLOUD_ID, CLOUD_NAME, "readme.md", desktop.getId())));
		assertEquals(firstReport.getId(), backUpImageDao.getBackupFileForIDOnly(CLOUD_ID, firstReport.getId()).getId());
		// A fresh id that was never stored; of the two ids passed, only this one is expected back
		// as deleted.
		ObjectId removed = new ObjectId();
		assertEquals(Arrays.asList(removed), backUpImageDao.getListOfDeletedBackupIds(CLOUD_ID, "alice",
				new ArrayList<>(Arrays.asList(firstReport.getId(), removed))));
		assertEquals("/docs/report.txt@1000", key(backUpImageDao.getBackupImageForTesting(CLOUD_ID)));
	}

	@Test
	public void bi4_rootFilesHaveNoDevicePath() {
		tree(laptop);
		backUp(laptop, "/docs", "readme.md", 3500, true, "md5-docs-readme");

		assertEquals("/readme.md@2100",
				key(backUpImageDao.getBackUpImageForFile(CLOUD_ID, CLOUD_NAME, "readme.md", "", laptop, false)));
		assertEquals("/readme.md@2100",
				key(backUpImageDao.getBackUpImageForFileWithNullPath(CLOUD_ID, CLOUD_NAME, "readme.md", laptop)));
		assertEquals(Arrays.asList("/readme.md@2100", "/readme.md@1100"),
				versions(backUpImageDao.getVersions(CLOUD_ID, CLOUD_NAME, "readme.md", null, laptop)));
	}

	@Test
	public void bi4_dedupifiedFileResolvesToItsParentInTheSameCloud() {
		int otherCloud = 2;
		ChunkFile chunk = new ChunkFile();
		chunk.setFileId("chunk-1");
		BackUpImage parent = file(laptop, "/docs", "report.txt", 1000, true, "md5-report");
		parent.setChunkFiles(Arrays.asList(chunk));
		BackUpImage copy = file(laptop, "/copies", "report.txt", 2000, true, "md5-report");
		copy.setStoragePlace("AZURE");
		backUpImageDao.saveImageToBackUp(otherCloud, parent, laptop);
		backUpImageDao.saveImageToBackUp(otherCloud, copy, laptop);

		BackUpImage resolved = backUpImageDao.getBackupFileForID(otherCloud, copy.getId(), "alice", laptop, false);
		assertEquals(parent.getId(), resolved.getId());
		assertEquals("chunk-1", resolved.getChunkFiles().get(0).getFileId());
	}

	@Test
	public void bi5_contentDedupAndChunks() {
		Map<String, BackUpImage> tree = tree(laptop);
		backUp(laptop, "/copies", "report.txt", 4000, true, "md5-report-1");
		BackUpImage firstReport = tree.get("/docs/report.txt@1000");
		BackUpImage notes = tree.get("/docs/notes.txt@1500");
		List<String> md5s = Arrays.asList("md5-report-1", "md5-notes");

		// Each checksum is expected to resolve to its earliest record: report.txt at 1000 rather
		// than the /copies copy at 4000, and notes.txt at 1500.
		assertEquals(Arrays.asList("/docs/notes.txt@1500", "/docs/report.txt@1000"),
				keys(backUpImageDao.getBackupImageForMd5s(CLOUD_ID, "ALICE", md5s, laptop)));
		Map<String, String> idByMd5 = new HashMap<>();
		// The result comes back as key/value elements, checksum to id string, gathered into a map
		// to compare without order.
		for (KeyValueElement element : backUpImageDao.getBackupImageForDedupifiedFiles(CLOUD_ID, CLOUD_NAME, "alice",
				md5s, laptop)) {
			idByMd5.put(element.getKey(), element.getValue());
		}
		Map<String, String> expected = new HashMap<>();
		expected.put("md5-report-1", firstReport.getId().toString());
		expected.put("md5-notes", notes.getId().toString());
		assertEquals(expected, idByMd5);
		assertEquals(firstReport.getId(),
				backUpImageDao.getParentBackupFileForMd5(CLOUD_ID, "alice", "md5-report-1", laptop).getId());
		// Another user's name gives nothing, though the checksums exist.
		assertTrue(backUpImageDao.getBackupImageForMd5s(CLOUD_ID, "bob", md5s, laptop).isEmpty());

		Map<String, BackUpImage> desktopTree = tree(desktop);
		BackUpImage secondReport = desktopTree.get("/docs/report.txt@2000");
		// The laptop also holds a record with md5-report-2, but the expected id is the desktop's
		// one in the default collection; the mixed-case user name still matches.
		assertEquals(secondReport.getId(),
				backUpImageDao.getBackupIDForDedupifiedFile(CLOUD_ID, CLOUD_NAME, "Alice", "md5-report-2"));
		assertEquals(secondReport.getId().toString(), backUpImageDao.getBackupIDForMd5(CLOUD_ID, "alice", "md5-report-2"));
		assertEquals(Arrays.asList("/docs/notes.txt@1500", "/docs/notes.txt@2500 deleted"),
				keys(backUpImageDao.getBackupImageForMd5WithUserName(CLOUD_ID, "alice", Arrays.asList("md5-notes"))));

		// Setting a CR32 on one record removes it from the list of records awaiting one, so the
		// count goes from 9 to 8.
		assertEquals(9, backUpImageDao.getMd5ForUpdatingCr32(CLOUD_ID).size());
		backUpImageDao.updateBackupImageCR32(CLOUD_ID, secondReport.getId(), 7L);
		assertEquals(8, backUpImageDao.getMd5ForUpdatingCr32(CLOUD_ID).size());
		assertEquals(Arrays.asList("/docs/report.txt@2000"),
				keys(backUpImageDao.getBackupFileForCr32(CLOUD_ID, "alice", Arrays.asList(7L))));

		// Writes a raw document keyed by the report's id, with two chunk entries, straight into a
		// named collection, so the chunk read does not depend on any DAO write path.
		paracloud().getCollection("PRIVACY_GATEWAY_OD_TESTCLOUD_ALICE")
				.insertOne(new Document("_id", secondReport.getId()).append("chunkFiles",
						Arrays.asList(chunk("chunk-1", 64L).append("fSPath", "/fs/1"), chunk("chunk-2", null))));
		List<ChunkFile> chunks = backUpImageDao.getChunkFileNamesForId(CLOUD_ID, CLOUD_NAME, "alice",
				secondReport.getId().toString());
		// The first chunk carries a path and a size of 64; the second has no size field, so its
		// size stays null while its upload time of 11 from chunk() is still read.
		assertEquals(2, chunks.size());
		assertEquals("chunk-1", chunks.get(0).getFileName());
		assertEquals("/fs/1", chunks.get(0).getfSPath());
		assertEquals(Long.valueOf(64L), chunks.get(0).getSize());
		assertEquals(Long.valueOf(11L), chunks.get(1).getUploadedTimeStamp());
		assertNull(chunks.get(1).getSize());
	}

	@Test
	public void bi5_dedupMatchesTheUsersOwnContentOnly() {
		Device bobPc = device("bob-uuid", "BobPC", "bob", LAPTOP_COLLECTION, "WINDOWS");
		backUp(bobPc, "/docs", "bob.txt", 1000, true, "md5-bob");
		BackUpImage aliceFile = backUp(laptop, "/docs", "alice.txt", 1000, true, "md5-alice");

		assertEquals(aliceFile.getId(),
				backUpImageDao.getParentBackupFileForMd5(CLOUD_ID, "alice", "md5-alice", laptop).getId());
		assertEquals(Arrays.asList("/docs/alice.txt@1000"),
				keys(backUpImageDao.getBackupImageForMd5s(CLOUD_ID, "alice", Arrays.asList("md5-alice"), laptop)));
	}

	/**
	 * Builds a raw chunk entry; the size field is left out entirely when size is null, not stored
	 * as null.
	 */
	private static Document chunk(String fileName, Long size) {
		Document chunk = new Document("fileId", "id-" + fileName).append("fileName", fileName)
				.append("uploadedTimeStamp", 11L);
		return size == null ? chunk : chunk.append("size", size);
	}

	@Test
	public void bi6_deleteBackups() {
		Map<String, BackUpImage> tree = tree(laptop);
		backUpImageDao.deleteRevision(CLOUD_ID, CLOUD_NAME, tree.get("/docs/report.txt@2000"), laptop);
		backUpImageDao.deleteBackupFile(CLOUD_ID, CLOUD_NAME, tree.get("/docs/report.txt@1000").getId(), laptop);
		backUpImageDao.deleteBackupFile(CLOUD_ID, tree.get("/pics/cat.jpg@1200").getId(), laptop);
		assertEquals(Arrays.asList("/docs/report.txt@3000"),
				versions(backUpImageDao.getVersions(CLOUD_ID, CLOUD_NAME, "report.txt", "/docs", laptop)));
		assertNull(backUpImageDao.getBackUpImageForFile(CLOUD_ID, CLOUD_NAME, "cat.jpg", "/pics", laptop, false));
		assertEquals(8, paracloud().findAll(BackUpImage.class, LAPTOP_COLLECTION).size());

		tree(desktop);
		Device bobsPc = device("pc-uuid", "PC", "bob", null, "WINDOWS");
		backUp(bobsPc, "/work", "budget.xlsx", 5000, true, "md5-budget");
		// Deleting by the upper-case user name removes the whole desktop tree from the default
		// collection but keeps the other user's budget file.
		backUpImageDao.deleteBackupImagesForUser(CLOUD_ID, CLOUD_NAME, "ALICE");
		assertEquals(Arrays.asList("/work/budget.xlsx@5000"), keys(paracloud().findAll(BackUpImage.class)));

		statistics("alice", "txt", "Laptop", 10);
		statistics("bob", "txt", "PC", 20);
		backUpImageDao.deleteStatisticsForUser(CLOUD_ID, CLOUD_NAME, "Alice");
		// Empty user and device filters return every remaining statistics row; the first column
		// holds the user name.
		List<Object[]> left = backUpImageDao.getStatisticsForBackup(CLOUD_ID, CLOUD_NAME, "", "");
		assertEquals(1, left.size());
		assertEquals("bob", left.get(0)[0]);
	}

	/**
	 * Statistics go in through the DAO, not the template, so the save path is covered as well.
	 */
	private void statistics(String userName, String fileExtension, String deviceName, long size) {
		BackUpImageStatistics statistics = new BackUpImageStatistics();
		statistics.setUserName(userName);
		statistics.setFileExtension(fileExtension);
		statistics.setDeviceName(deviceName);
		statistics.setSize(size);
		backUpImageDao.saveBackupStatistics(CLOUD_ID, CLOUD_NAME, statistics);
	}

	/**
	 * The device is linked by UUID, and the blocked flag is set through the setter as spelled on
	 * the domain class.
	 */
	private void overview(Device device, long storageUtilized, boolean blocked) {
		DeviceBackupOverView overview = new DeviceBackupOverView();
		overview.setDeviceUUID(device.getDeviceUUID());
		overview.setStorageUtilized(storageUtilized);
		overview.setDeviceBolcked(blocked);
		paracloud().save(overview);
	}

	private void user(String userName, boolean active) {
		User user = new User();
		user.setUserName(userName);
		user.setActive(active);
		paracloud().save(user);
	}

	@Test
	public void bi7_storageUsageAndDeviceInventory() {
		Device blockedPc = device("pc-uuid", "PC", "bob", null, "WINDOWS");
		blockedPc.setBlocked(true);
		paracloud().save(blockedPc);
		Device phone = device("phone-uuid", "Phone", "carol", null, "ANDROID");
		overview(laptop, 100, false);
		overview(desktop, 40, false);
		overview(blockedPc, 50, true);
		user("alice", true);
		user("carol", false);

		assertEquals(Long.valueOf(140), backUpImageDao.getTotalSizeUsed(CLOUD_ID, CLOUD_NAME));
		assertEquals(100, backUpImageDao.getStorageUsed(CLOUD_ID, CLOUD_NAME, null, laptop.getId()));
		// The blocked PC reports 0 even though its overview holds 50.
		assertEquals(0, backUpImageDao.getStorageUsed(CLOUD_ID, CLOUD_NAME, null, blockedPc.getId()));
		assertEquals(40, backUpImageDao.getStorageUsedForDevice(CLOUD_ID, CLOUD_NAME, "Desktop", "alice"));
		// The owner's two devices add up to 140; the other user has a device but no overview and
		// is inactive, and gets 0.
		assertEquals(140, backUpImageDao.getStorageUsedByUser(CLOUD_ID, "ALICE"));
		assertEquals(0, backUpImageDao.getStorageUsedByUser(CLOUD_ID, "carol"));
		assertEquals(40, backUpImageDao.getTotalSizeUsedByUserForDevice(CLOUD_ID, "alice", desktop.getId()));
		assertEquals(Arrays.asList("Desktop", "Laptop", "PC"), backUpImageDao.getAllBackedUpDevice(CLOUD_ID, CLOUD_NAME)
				.stream().map(Device::getDeviceName).sorted().collect(Collectors.toList()));
		// Three devices have overviews (the blocked PC among them); the phone has none and is not
		// counted.
		assertEquals(3, backUpImageDao.getCountOfBackupDevices(CLOUD_ID, CLOUD_NAME));
		// A device with backups validates to 1, and the phone without an overview gets null.
		assertEquals(Integer.valueOf(1), backUpImageDao.validateBackupDevice(CLOUD_ID, CLOUD_NAME, laptop.getId()));
		assertNull(backUpImageDao.validateBackupDevice(CLOUD_ID, CLOUD_NAME, phone.getId()));
	}

	/**
	 * Each row array becomes text such as "[0, Laptop, alice, …]" and the list is sorted, so rows
	 * compare regardless of query order.
	 */
	private static List<String> rows(List<Object[]> rows) {
		return rows.stream().map(Arrays::toString).sorted().collect(Collectors.toList());
	}

	@Test
	public void bi8_usageReportsAndStatistics() {
		Device blockedPc = device("pc-uuid", "PC", "bob", null, "WINDOWS");
		blockedPc.setBlocked(true);
		paracloud().save(blockedPc);
		device("phone-uuid", "Phone", "carol", null, "ANDROID");

		// The upper-case name "LAPTOP" still matches the device named Laptop.
		assertEquals(Arrays.asList("[0, Laptop, alice, 2024-01-01]"),
				rows(backUpImageDao.getDeviceHistoryElement(CLOUD_ID, CLOUD_NAME, "LAPTOP")));
		List<String> unblocked = Arrays.asList("[0, Desktop, alice, 2024-01-01]", "[0, Laptop, alice, 2024-01-01]",
				"[0, Phone, carol, 2024-01-01]");
		assertEquals(unblocked, rows(backUpImageDao.getDeviceHistoryElement(CLOUD_ID, CLOUD_NAME, "")));
		// A number of 0 or -99 gives the same rows as the call without it; 1 gives none.
		assertEquals(unblocked, rows(backUpImageDao.getDeviceHistoryElement(CLOUD_ID, CLOUD_NAME, "", 0)));
		assertEquals(unblocked, rows(backUpImageDao.getDeviceHistoryElement(CLOUD_ID, CLOUD_NAME, "", -99)));
		assertTrue(backUpImageDao.getDeviceHistoryElement(CLOUD_ID, CLOUD_NAME, "", 1).isEmpty());

		statistics("alice", "txt", "Laptop", 10);
		statistics("alice", "txt", "Laptop", 15);
		statistics("alice", "jpg", "Desktop", 30);
		statistics("bob", "txt", "PC", 20);
		// Rows with the same user, extension and device are summed: txt on Laptop is 10 + 15 = 25
		// over 2 rows, jpg on Desktop is 30 over 1.
		assertEquals(Arrays.asList("[alice, jpg, 30, Desktop, 1]", "[alice, txt, 25, Laptop, 2]"),
				rows(backUpImageDao.getStatisticsForBackup(CLOUD_ID, CLOUD_NAME, "Alice", "")));
		assertEquals(Arrays.asList("[alice, txt, 25, Laptop, 2]"),
				rows(backUpImageDao.getStatisticsForBackup(CLOUD_ID, CLOUD_NAME, "alice", "Laptop")));
		// With no filters the three groups remain: the owner's txt and jpg groups, and the other
		// user's txt group.
		assertEquals(3, backUpImageDao.getStatisticsForBackup(CLOUD_ID, CLOUD_NAME, "", "").size());
	}

	/**
	 * Saved through the template; the DAO only reads batches in these tests.
	 */
	private BackupBatch batch(String deviceUUID, String jobType, long batchStartTimestamp, String status) {
		BackupBatch batch = new BackupBatch();
		batch.setDeviceUUID(deviceUUID);
		batch.setJobType(jobType);
		batch.setBatchStartTimestamp(batchStartTimestamp);
		batch.setStatus(status);
		paracloud().save(batch);
		return batch;
	}

	@Test
	public void bi9_backupAndRestoreBatches() {
		BackupBatch firstRestore = batch("laptop-uuid", "RESTORE", 100, "COMPLETED");
		batch("laptop-uuid", "RESTORE", 300, "STARTED");
		batch("laptop-uuid", "BACKUP", 400, "SCANNING");
		batch("desktop-uuid", "RESTORE", 500, "FAILED");

		assertEquals(firstRestore.getId(),
				backUpImageDao.getBackupBatchById(CLOUD_ID, firstRestore.getId().toString()).getId());
		assertEquals("COMPLETED", backUpImageDao.getBackupBatchStatusById(CLOUD_ID, firstRestore.getId().toString()));
		// An id that was never stored gives a null status.
		assertNull(backUpImageDao.getBackupBatchStatusById(CLOUD_ID, new ObjectId().toString()));
		// Of the laptop's two restore batches, the one started at 300 is expected over 100; the
		// desktop's later one at 500 belongs to another device.
		assertEquals("STARTED", backUpImageDao.getLastRestoreBatch(CLOUD_ID, "laptop-uuid").getStatus());
		assertEquals("SCANNING", backUpImageDao.getBackupBatchByDeviceUUID(CLOUD_ID, "laptop-uuid").getStatus());
	}

	/**
	 * Sets the same value as both the item id and the mail id, so one helper serves both the drive
	 * and the mailbox cases below.
	 */
	private BackUpImage item(Device device, String devicePath, String fileName, long time, boolean present, String md5,
			String itemId) {
		BackUpImage image = file(device, devicePath, fileName, time, present, md5);
		image.setOdItemId(itemId);
		image.setEwsId(itemId);
		backUpImageDao.saveImageToBackUp(CLOUD_ID, image, device);
		return image;
	}

	@Test
	public void bi10_officeItemVersions() {
		Device drive = device("drive-uuid", "OneDrive", "alice", "BACKUP_DRIVE", "ONEDRIVE");
		BackUpImage firstPlan = item(drive, "/Documents", "plan.docx", 1000, true, "md5-plan-1", "item-1");
		item(drive, "/Documents", "plan.docx", 2000, true, "md5-plan-2", "item-1");
		item(drive, "/Documents", "budget.xlsx", 1500, true, "md5-budget", "item-2");
		item(drive, "/Documents", "budget.xlsx", 2500, false, "md5-budget", "item-2");
		List<String> planVersions = Arrays.asList("/Documents/plan.docx@2000", "/Documents/plan.docx@1000");

		assertEquals(planVersions, versions(
				backUpImageDao.getVersionsBeforeInsert(CLOUD_ID, CLOUD_NAME, "plan.docx", "/Documents", drive, "item-1")));
		assertEquals(planVersions,
				versions(backUpImageDao.getVersionsBeforeInsertForItemId(CLOUD_ID, CLOUD_NAME, drive, "item-1")));
		// budget.xlsx's newest record for item-2 is its deletion at 2500.
		assertEquals("/Documents/budget.xlsx@2500 deleted",
				key(backUpImageDao.getDeletedVersionForPathAndItemId(CLOUD_ID, "/Documents", drive, "item-2")));
		// Updating one record of item-1 flags the link as deleted on both plan.docx versions,
		// while both budget.xlsx records keep false.
		backUpImageDao.updateOdItemId(CLOUD_ID, firstPlan.getId(), "item-1", "BACKUP_DRIVE");
		assertEquals(Arrays.asList("budget.xlsx false", "budget.xlsx false", "plan.docx true", "plan.docx true"),
				paracloud().findAll(BackUpImage.class, "BACKUP_DRIVE").stream()
						.map(image -> image.getFileName() + " " + image.isLinkDeleted()).sorted()
						.collect(Collectors.toList()));
		item(drive, null, "root.txt", 1200, true, "md5-root", "item-3");
		assertEquals(Arrays.asList("/root.txt@1200"), versions(
				backUpImageDao.getVersionsBeforeInsert(CLOUD_ID, CLOUD_NAME, "root.txt", null, drive, "item-3")));

		Device mailbox = device("mailbox-uuid", "Mailbox", "alice", "BACKUP_MAILBOX", "OUTLOOK");
		folder(mailbox, null, "Inbox", 900);
		BackUpImage hello = item(mailbox, "/Inbox", "Hello", 1000, true, "md5-hello", "ews-hello");
		item(mailbox, "/Inbox", "Hello", 1500, true, "md5-hello", "ews-hello");
		item(mailbox, "/Inbox", "Invoice", 1100, true, "md5-invoice", "ews-invoice");
		item(mailbox, "/Inbox", "Invoice", 2000, false, "md5-invoice", "ews-invoice");
		List<String> helloVersions = Arrays.asList("/Inbox/Hello@1500", "/Inbox/Hello@1000");

		assertEquals(helloVersions, versions(
				backUpImageDao.getVersionsEwsId(CLOUD_ID, CLOUD_NAME, "Hello", "/Inbox", mailbox, "ews-hello")));
		// With a null item id the lookup still finds both Hello versions by name and path.
		assertEquals(helloVersions,
				versions(backUpImageDao.getVersionsBeforeInsert(CLOUD_ID, CLOUD_NAME, "Hello", "/Inbox", mailbox, null)));
		assertEquals("/Inbox/Invoice@2000 deleted",
				key(backUpImageDao.getDeletedVersionForPathAndItemId(CLOUD_ID, "/Inbox", mailbox, null)));
		assertEquals(Arrays.asList("/Inbox@900"),
				keys(backUpImageDao.getLatestFoldersRecursiveForExchange(CLOUD_ID, CLOUD_NAME, mailbox, null, true)));
		// Only Hello is restored at its latest version; Invoice's newest record is a deletion, so
		// it is left out.
		assertEquals(Arrays.asList("/Inbox/Hello@1500"),
				keys(backUpImageDao.getRestBackupFilesForGivenPathfromBackupImageForExchange(CLOUD_ID, CLOUD_NAME,
						"/Inbox", mailbox, true, "", false, new AtomicInteger())));
		// Three present records exist under /Inbox; with cut-off 1200 only Hello at 1000 and
		// Invoice at 1100 remain, the same two the next call returns.
		assertEquals(3, backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(CLOUD_ID, CLOUD_NAME,
				"/Inbox", mailbox, true, 0L));
		assertEquals(2, backUpImageDao.getCountOfBackupFilesForGivenPathfromBackupImageForExchange(CLOUD_ID, CLOUD_NAME,
				"/Inbox", mailbox, true, 1200L));
		assertEquals(Arrays.asList("/Inbox/Hello@1000", "/Inbox/Invoice@1100"),
				keys(backUpImageDao.getRestBackupFilesForGivenPathfromBackupImageForExchange(CLOUD_ID, CLOUD_NAME,
						"/Inbox", mailbox, true, "1200", true, new AtomicInteger())));
		// Only the record with this id gets the mail link flag; the test checks that no other
		// mailbox record has it.
		backUpImageDao.updateLInkGen(hello.getId().toString(), "BACKUP_MAILBOX", true);
		assertEquals(Arrays.asList(hello.getId()), paracloud().findAll(BackUpImage.class, "BACKUP_MAILBOX").stream()
				.filter(BackUpImage::isMailLinkGenerated).map(BackUpImage::getId).collect(Collectors.toList()));
	}

	/**
	 * The timeout makes a paging loop that never ends fail the test instead of hanging the build.
	 */
	@Test(timeout = 60000)
	public void bi10_exchangeRestoreTurnsPastAPageOfDeletedMails() {
		Device mailbox = device("mailbox-uuid", "Mailbox", "alice", "BACKUP_MAILBOX", "OUTLOOK");
		// Each of 25 mails gets a present version and a later deletion, so 50 records precede the
		// one live mail.
		for (int mail = 0; mail < 25; mail++) {
			item(mailbox, "/Inbox", "Old " + mail, 1000 + mail, true, "md5-old-" + mail, "ews-" + mail);
			item(mailbox, "/Inbox", "Old " + mail, 2000 + mail, false, "md5-old-" + mail, "ews-" + mail);
		}
		item(mailbox, "/Inbox", "New", 3000, true, "md5-new", "ews-new");
		AtomicInteger page = new AtomicInteger();

		assertEquals(Arrays.asList("/Inbox/New@3000"),
				keys(backUpImageDao.getRestBackupFilesForGivenPathfromBackupImageForExchange(CLOUD_ID, CLOUD_NAME,
						"/Inbox", mailbox, true, "", false, page)));
		// The page counter handed in is expected to stand at 1 once the call returns.
		assertEquals(1, page.get());
	}

	/**
	 * The cut-off 500 lies before every record in the tree (earliest 900), so the result must be
	 * empty; the timeout catches a search that never gives up.
	 */
	@Test(timeout = 20000)
	public void bi10_restoreWithNoFileBeforeTheCutOffEnds() {
		tree(laptop);

		assertTrue(backUpImageDao.getRestBackupFilesForGivenPathfromBackupImageForExchange(CLOUD_ID, CLOUD_NAME,
				"/docs", laptop, false, "500", false, new AtomicInteger()).isEmpty());
	}

	@Test
	public void ownCollectionAndBackupWhenBackupCollectionQueryRequired() {
		tree(laptop);
		BackUpImage oldest = file(laptop, "/docs", "report.txt", 500, true, "md5-report-0");
		BackUpImage memo = file(laptop, "/docs", "memo.txt", 800, true, "md5-memo");
		paracloud().save(oldest);
		paracloud().save(memo);
		tree(desktop);
		List<String> reportVersions = new ArrayList<>(
				Arrays.asList("/docs/report.txt@3000", "/docs/report.txt@2000", "/docs/report.txt@1000"));
		assertEquals(reportVersions,
				versions(backUpImageDao.getVersions(CLOUD_ID, CLOUD_NAME, "report.txt", "/docs", laptop)));
		assertTrue(backUpImageDao.getChildrenByFolder(CLOUD_ID, CLOUD_NAME, "/pics", desktop).isEmpty());

		// The flag is static and shared by every test, so it is reset in finally; otherwise a
		// failure here would change the results of later tests.
		PCHelperConstant.setBackupCollectionQueryRequired(true);
		try {
			// With the flag on, the version in the default collection (500) is listed after the
			// laptop collection's own three.
			reportVersions.add("/docs/report.txt@500");
			assertEquals(reportVersions,
					versions(backUpImageDao.getVersions(CLOUD_ID, CLOUD_NAME, "report.txt", "/docs", laptop)));
			assertEquals(Arrays.asList("/docs/memo.txt@800", "/docs/old@950", "/docs/report.txt@3000"), keys(
					backUpImageDao.getChildrenByFolderForAgent(CLOUD_ID, CLOUD_NAME, "/docs", laptop, false, false)));
			assertEquals(Arrays.asList("/pics/cat.jpg@1200"),
					keys(backUpImageDao.getChildrenByFolder(CLOUD_ID, CLOUD_NAME, "/pics", desktop)));
			assertEquals(memo.getId(),
					backUpImageDao.getBackupFileForID(CLOUD_ID, memo.getId(), "alice", laptop, false).getId());
			assertEquals(oldest.getId(),
					backUpImageDao.getParentBackupFileForMd5(CLOUD_ID, "alice", "md5-report-0", laptop).getId());
			// Deleting a revision held in the default collection must remove it there as well, so
			// the lookup by id then finds nothing.
			backUpImageDao.deleteRevision(CLOUD_ID, CLOUD_NAME, oldest, laptop);
			assertNull(backUpImageDao.getBackupFileForIDOnly(CLOUD_ID, oldest.getId()));
		} finally {
			PCHelperConstant.setBackupCollectionQueryRequired(false);
		}
	}

}
