/*
 * Drives FileDaoImpl through its queues and lookups against a local gateway database, a message
 * database and the paracloud database. The paracloud database is reached both directly and through
 * a ParacloudStandIn server. Files move between an upload queue, failed queues, black lists and
 * sync queues, and each test checks where a FileInfo ends up by reading the queues back as lists
 * of ids. Other tests cover metadata fetched from paracloud, per-file chunk tables, drive item
 * work lists, capacity management archive queues and ransomware sample records. A fresh DAO is
 * wired before each test, while the server and the paracloud URL it needs are set up once per
 * class.
 */
package com.pg.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.pg.domain.BackupFile;
import com.pg.domain.ChunkFile;
import com.pg.domain.ContentChunkFile;
import com.pg.domain.DriveFileInfo;
import com.pg.domain.FileInfo;
import com.pg.factory.DaoTestSupport;
import com.pg.helper.constant.PCHelperConstant;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkDetail;
import com.zallavia.pcbd.domain.CMBackUpImage;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.ConsolidatedImage;
import com.zallavia.pcbd.domain.Device;
import com.zallavia.pcbd.domain.FileRevision;
import com.zallavia.pcbd.domain.RwSampleFileInfo;
import com.zallavia.pcbd.domain.RwSampleFileInfoNames;

import standin.ParacloudStandIn;

public class FileDaoImplTest extends DaoTestSupport {

	/**
	 * The tests read this black list collection directly from the local database to see which
	 * files were blocked.
	 */
	private static final String BLACK_LIST = "BLACK_LIST_TESTCLOUD_BKP";

	private static final String LOCAL_DB = "blukrypt";

	private static final String MSG_DB = "parablumsg";

	/**
	 * Captured at class load so that stopParacloud can restore the configured URL.
	 */
	private static final String PARACLOUD_URL = PCHelperConstant.getPropertyFileValueForParacloudUrl();

	private static ParacloudStandIn paracloudStandIn;

	private FileDaoImpl fileDao;

	@BeforeClass
	public static void startParacloud() throws IOException {
		paracloudStandIn = ParacloudStandIn.start(0, MONGO_URI, paracloud().getDb().getName());
		PCHelperConstant.setPropertyFileValueForParacloudUrl("http://127.0.0.1:" + paracloudStandIn.getPort());
	}

	@AfterClass
	public static void stopParacloud() {
		PCHelperConstant.setPropertyFileValueForParacloudUrl(PARACLOUD_URL);
		paracloudStandIn.stop();
	}

	/**
	 * The message database template serves as both the message template and the Odb template.
	 */
	@Before
	public void wire() {
		fileDao = new FileDaoImpl();
		fileDao.setBlukryptMongoFactoryUtils(BLUKRYPT_MONGO_FACTORY_UTILS);
		fileDao.setBlukrypytMongoTemplate(template(LOCAL_DB));
		fileDao.setMsgMongoTemplate(template(MSG_DB));
		fileDao.setBlukrypytOdbTemplate(template(MSG_DB));
	}

	/**
	 * Each call gives a fresh hex ObjectId. The size decides the order of the upload queue,
	 * largest first, as fd1 shows.
	 */
	private static FileInfo file(String userName, long size) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(new ObjectId().toHexString());
		fileInfo.setUserName(userName);
		fileInfo.setSize(size);
		fileInfo.setFileName(userName + size + ".txt");
		fileInfo.setGatewayName("pg1");
		return fileInfo;
	}

	/**
	 * Fails the test at once if saveFileInfo reports false.
	 */
	private FileInfo queued(FileInfo fileInfo) {
		assertTrue(fileDao.saveFileInfo(fileInfo, CLOUD_NAME, fileInfo.getUserName()));
		return fileInfo;
	}

	private static Cloud cloud() {
		Cloud cloud = new Cloud();
		cloud.setCloudId(CLOUD_ID);
		cloud.setCloudName(CLOUD_NAME);
		return cloud;
	}

	/**
	 * Keeps the DAO's order, so list comparisons also check the queue order.
	 */
	private static List<String> ids(List<FileInfo> files) {
		List<String> ids = new ArrayList<String>();
		files.forEach(fileInfo -> ids.add(fileInfo.getId()));
		return ids;
	}

	private static List<String> ids(FileInfo... files) {
		return ids(Arrays.asList(files));
	}

	private static Set<String> idSet(List<FileInfo> files) {
		return new HashSet<String>(ids(files));
	}

	/**
	 * Reads the local database directly rather than through the DAO.
	 */
	private static List<String> blackListed(String collectionName) {
		return ids(template(LOCAL_DB).findAll(FileInfo.class, collectionName));
	}

	/**
	 * Reads without resetting busy flags, so busy files are left out of the result.
	 */
	private List<String> uploadQueue() {
		return ids(fileDao.getFilesForUpload(CLOUD_NAME, false));
	}

	/**
	 * The upload queue is ordered by size, largest first: 30, 20, 10, and a busy file drops out of
	 * it. Two size updates of 512 and 256 add up to 768 stored in the cloud.
	 */
	@Test
	public void fd1_backupUploadQueue() {
		FileInfo small = queued(file("alice", 10));
		FileInfo big = queued(file("alice", 30));
		FileInfo middle = file("bob", 20);
		middle.setBatchId("batch2");
		queued(middle);

		assertEquals(ids(big, middle, small), uploadQueue());
		fileDao.saveFileInfoBusy(big, CLOUD_NAME);
		assertEquals(ids(middle, small), uploadQueue());
		assertEquals(middle.getId(), fileDao.getFileInfoForBatch("batch2", CLOUD_NAME).getId());

		ChunkFile chunk = new ChunkFile();
		chunk.setFileName("c1");
		Map<String, ChunkFile> uploaded = Collections.singletonMap("c1", chunk);
		fileDao.updateUploadedChunks(CLOUD_NAME, uploaded, small);
		fileDao.updateUploadedChunksAndSize(cloud(), 512L, middle, uploaded);
		fileDao.updateUploadedChunksAndSize(cloud(), 256L, middle, uploaded);
		assertEquals("c1", fileDao.getFileFromPG(CLOUD_NAME, small.getId()).getUploadedChunks().get("c1").getFileName());
		assertEquals(768L, fileDao.getFileFromPG(CLOUD_NAME, middle.getId()).getStorageUtilizedInCloud());

		// The paracloud BACKUP_PG collection also holds the queued files. After updateFileInfo,
		// small's copy there shows size 40, and removeBackupFromTempDb removes middle's copy while
		// small's stays.
		small.setSize(40);
		fileDao.updateFileInfo(CLOUD_NAME, "pg1", small);
		assertEquals(40L, fileDao.getFileFromPG(CLOUD_NAME, small.getId()).getSize());
		fileDao.deleteFile(middle, CLOUD_NAME);
		assertNull(fileDao.getFileFromPG(CLOUD_NAME, middle.getId()));
		fileDao.removeBackupFromTempDb(CLOUD_ID, "", new ObjectId(middle.getId()), true);
		assertNull(paracloud().findById(middle.getId(), FileInfo.class, "BACKUP_PG"));
		assertEquals(40L, paracloud().findById(small.getId(), FileInfo.class, "BACKUP_PG").getSize());
		assertEquals(0L, fileDao.getThreadSize(CLOUD_NAME));
	}

	/**
	 * With both files busy, the plain read is empty. Passing true to getFilesForUpload returns
	 * them, 20 before 10, and clears their busy flags, so the next plain read sees them too.
	 * resetBusyFlag also frees every busy file and reports true.
	 */
	@Test
	public void fd1_busyFilesAreFreedOnFirstPickAndOnReset() {
		FileInfo first = queued(file("alice", 10));
		FileInfo second = queued(file("bob", 20));
		fileDao.saveFileInfoBusy(first, CLOUD_NAME);
		fileDao.saveFileInfoBusy(second, CLOUD_NAME);
		assertTrue(uploadQueue().isEmpty());

		assertEquals(ids(second, first), ids(fileDao.getFilesForUpload(CLOUD_NAME, true)));
		assertEquals(ids(second, first), uploadQueue());

		fileDao.saveFileInfoBusy(first, CLOUD_NAME);
		fileDao.saveFileInfoBusy(second, CLOUD_NAME);
		assertTrue(fileDao.resetBusyFlag(CLOUD_NAME));
		assertEquals(ids(second, first), uploadQueue());
	}

	/**
	 * The boolean arguments decide where a failed file goes: (false, true) sends it to the failed
	 * queue and (true, true) to the black list, and both take it out of the upload queue.
	 * getPgFileCount is expected to give 1 for pg1 and 0 for pg2, a gateway that no file uses.
	 */
	@Test
	public void fd2_failedAndBlackListQueues() {
		FileInfo failed = queued(file("alice", 10));
		FileInfo blocked = queued(file("mallory", 20));
		FileInfo blocked2 = queued(file("mallory", 30));
		FileInfo other = queued(file("bob", 5));
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocal(failed, CLOUD_NAME, false, true, false);
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocal(blocked, CLOUD_NAME, true, true, false);
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocal(blocked2, CLOUD_NAME, true, true, false);

		assertEquals(ids(other), uploadQueue());
		assertEquals(ids(failed), ids(fileDao.getFaileFilesForReUpload(CLOUD_NAME)));
		assertEquals(1L, fileDao.getPgFileCount(CLOUD_ID, CLOUD_NAME, "pg1"));
		assertEquals(0L, fileDao.getPgFileCount(CLOUD_ID, CLOUD_NAME, "pg2"));
		assertEquals(ids(blocked, blocked2), blackListed(BLACK_LIST));

		// Passed again with the second flag false, the same failed file leaves the failed queue.
		// Restoring one of the black-listed user's files and then the rest empties the black list.
		// The upload queue ends up holding all four files, compared as sets because the order
		// follows size.
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocal(failed, CLOUD_NAME, false, false, false);
		assertTrue(fileDao.getFaileFilesForReUpload(CLOUD_NAME).isEmpty());
		assertTrue(fileDao.restoreOneFileForBlackListUser("mallory", cloud()));
		assertEquals(1, blackListed(BLACK_LIST).size());
		fileDao.restoreMultiFileForBlackListUser("mallory", cloud());
		assertTrue(blackListed(BLACK_LIST).isEmpty());
		assertEquals(new HashSet<String>(ids(failed, blocked, blocked2, other)), new HashSet<String>(uploadQueue()));
	}

	/**
	 * The Diff variant puts black-listed files in BLACK_LIST_FAILED_BKP, separate from the black
	 * list that moveFailedFilesToBkpQueue fills. moveFailedFilesToBkpQueue also accepts files that
	 * were never queued, and restoreQueue moves a failed file back into the upload queue.
	 */
	@Test
	public void fd2_failedFilesMoveToTheQueueOfTheirKind() {
		FileInfo failed = queued(file("alice", 10));
		FileInfo blocked = queued(file("mallory", 20));
		fileDao.moveFailedFilesToDiffQueueAndDeleteInLocal(failed, CLOUD_NAME, false);
		fileDao.moveFailedFilesToDiffQueueAndDeleteInLocal(blocked, CLOUD_NAME, true);
		assertTrue(uploadQueue().isEmpty());
		assertEquals(ids(blocked), blackListed("BLACK_LIST_FAILED_BKP"));

		FileInfo retried = file("bob", 5);
		FileInfo blocked2 = file("mallory", 6);
		fileDao.moveFailedFilesToBkpQueue(retried, CLOUD_NAME, false);
		fileDao.moveFailedFilesToBkpQueue(blocked2, CLOUD_NAME, true);
		assertEquals(ids(failed, retried), ids(fileDao.getFaileFilesForReUpload(CLOUD_NAME)));
		assertEquals(ids(blocked2), blackListed(BLACK_LIST));

		assertTrue(fileDao.restoreQueue(retried, cloud()));
		assertEquals(ids(retried), uploadQueue());
	}

	/**
	 * Sync files live in their own queue and never show up in the upload queue. A failed sync file
	 * passed with true goes to the sync failed queue, and the same call with false removes it from
	 * there. Both forms of deleteSyncFile, with and without the gateway name, remove a file.
	 * moveSyncFailedFilesToBkpQueue and restoreSyncQueue then carry notes back through the failed
	 * queue to the sync queue.
	 */
	@Test
	public void fd3_syncUploadQueue() {
		FileInfo notes = file("alice", 10);
		FileInfo sheet = file("bob", 20);
		assertTrue(fileDao.saveFileInfoForSync(notes, CLOUD_NAME, "pg1"));
		assertTrue(fileDao.saveFileInfoForSync(sheet, CLOUD_NAME, "pg1"));
		assertEquals(idSet(Arrays.asList(notes, sheet)), idSet(fileDao.getFilesForSyncUpload(CLOUD_NAME)));
		assertTrue(uploadQueue().isEmpty());

		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocalForSync(sheet, CLOUD_NAME, true);
		assertEquals(ids(notes), ids(fileDao.getFilesForSyncUpload(CLOUD_NAME)));
		assertEquals(ids(sheet), ids(fileDao.getSyncFailFilesForReUpload(CLOUD_NAME)));
		fileDao.moveFailedFilesToBkpQueueAndDeleteInLocalForSync(sheet, CLOUD_NAME, false);
		assertTrue(fileDao.getSyncFailFilesForReUpload(CLOUD_NAME).isEmpty());

		fileDao.deleteSyncFile(notes, CLOUD_NAME, "pg1");
		fileDao.deleteSyncFile(sheet, CLOUD_NAME);
		assertTrue(fileDao.getFilesForSyncUpload(CLOUD_NAME).isEmpty());

		fileDao.moveSyncFailedFilesToBkpQueue(notes, CLOUD_NAME);
		assertEquals(ids(notes), ids(fileDao.getSyncFailFilesForReUpload(CLOUD_NAME)));
		assertTrue(fileDao.restoreSyncQueue(notes, cloud()));
		assertEquals(ids(notes), ids(fileDao.getFilesForSyncUpload(CLOUD_NAME)));
	}

	@Test
	public void queuesReportALocalSaveThatFails() {
		MongoClient closedClient = MongoClients.create(MONGO_URI);
		closedClient.close();
		fileDao.setBlukrypytMongoTemplate(new MongoTemplate(closedClient, LOCAL_DB));
		FileInfo backup = file("alice", 10);
		FileInfo sync = file("bob", 20);

		assertFalse(fileDao.saveFileInfo(backup, true, CLOUD_NAME));
		assertFalse(fileDao.saveFileInfoForSync(sync, CLOUD_NAME, "pg1"));
		assertTrue(paracloud().findAll(FileInfo.class, "BACKUP_PG").isEmpty());
		assertFalse(fileDao.restoreQueue(backup, cloud()));
		assertFalse(fileDao.restoreSyncQueue(sync, cloud()));
	}

	/**
	 * Saves the image to the default BackUpImage collection with the chunk ids as given and chunk
	 * names <id>.part. The domain ChunkFile is written with its full name because the other
	 * ChunkFile class is imported.
	 */
	private static BackUpImage image(String fileName, String... chunkIds) {
		BackUpImage image = new BackUpImage();
		image.setFileName(fileName);
		image.setDevicePath("/docs");
		image.setDeviceUUID("dev1");
		image.setMd5Checksum("md5-" + fileName);
		for (String chunkId : chunkIds) {
			com.zallavia.pcbd.domain.ChunkFile chunkFile = new com.zallavia.pcbd.domain.ChunkFile();
			chunkFile.setFileId(chunkId);
			chunkFile.setFileName(chunkId + ".part");
			image.getChunkFiles().add(chunkFile);
		}
		paracloud().save(image);
		return image;
	}

	private static List<String> chunkIds(List<ChunkFile> chunkFiles) {
		List<String> chunkIds = new ArrayList<String>();
		chunkFiles.forEach(chunkFile -> chunkIds.add(chunkFile.getFileId()));
		return chunkIds;
	}

	/**
	 * getBackupFile returns the image's id, name and chunks in order, and null for an unknown id.
	 * getFileInfo maps the device path to filePath and also carries the md5 and the chunk names.
	 * getBackupFileIfExists gives an empty list for an image without chunks, and getSyncFile reads
	 * a document inserted straight into the FileRevision collection.
	 */
	@Test
	public void fd4_fetchFileMetadataFromParacloud() {
		BackUpImage report = image("report.pdf", "c1", "c2");
		BackUpImage empty = image("empty.txt");
		String reportId = report.getId().toHexString();

		BackupFile backupFile = fileDao.getBackupFile("alice", CLOUD_NAME, reportId, "pg1");
		assertEquals(report.getId(), backupFile.getBackupId());
		assertEquals("report.pdf", backupFile.getFileName());
		assertEquals(Arrays.asList("c1", "c2"), chunkIds(backupFile.getChunkFiles()));
		assertNull(fileDao.getBackupFile("alice", CLOUD_NAME, new ObjectId().toHexString(), "pg1"));

		FileInfo fileInfo = fileDao.getFileInfo(CLOUD_NAME, "alice", "pg1", reportId);
		assertEquals("/docs", fileInfo.getFilePath());
		assertEquals("md5-report.pdf", fileInfo.getMd5());
		assertEquals(Arrays.asList("c1.part", "c2.part"), fileInfo.getChunkFiles());
		assertEquals(Arrays.asList("c1", "c2"), chunkIds(fileDao.getBackupFileIfExists("alice", CLOUD_NAME, reportId, "pg1")));
		assertTrue(fileDao.getBackupFileIfExists("alice", CLOUD_NAME, empty.getId().toHexString(), "pg1").isEmpty());

		Document revision = new Document("fileName", "notes.txt").append("chunkFiles",
				Arrays.asList(new Document("fileId", "s1"), new Document("fileId", "s2")));
		paracloud().getCollection("FileRevision").insertOne(revision);
		BackupFile syncFile = fileDao.getSyncFile("alice", CLOUD_NAME, revision.getObjectId("_id").toHexString(), "pg1");
		assertEquals("notes.txt", syncFile.getFileName());
		assertEquals(Arrays.asList("s1", "s2"), chunkIds(syncFile.getChunkFiles()));

		fileDao.deleteBackupFile("alice", CLOUD_NAME, empty.getId().toHexString(), "token");
		assertEquals(2, paracloud().findAll(BackUpImage.class).size());
	}

	/**
	 * Files sit in four places: the local upload queue, the failed backup queue, the failed sync
	 * queue and a paracloud gateway collection. getPgFileFromMongo with true finds the file in the
	 * gateway collection, and with false it finds the failed sync file, which is not found with
	 * true.
	 */
	@Test
	public void fd4_fileMetadataFromTheGatewayDatabases() {
		FileInfo queued = queued(file("alice", 10));
		FileInfo failed = file("alice", 20);
		failed.setChunkFiles(Arrays.asList("c1", "c2"));
		fileDao.moveFailedFilesToBkpQueue(failed, CLOUD_NAME, false);
		FileInfo failedSync = file("bob", 30);
		fileDao.moveSyncFailedFilesToBkpQueue(failedSync, CLOUD_NAME);
		FileInfo uploaded = file("carol", 40);
		paracloud().save(uploaded, "PRIVACY_GATEWAY_BACKUP_TESTCLOUD_PG");

		assertEquals(queued.getId(), fileDao.getFileFromPG("alice", CLOUD_NAME, queued.getId(), false).getId());
		assertEquals(queued.getId(), fileDao.getFileFromMainMongoDb(CLOUD_ID, CLOUD_NAME, queued.getId()).getId());
		assertEquals(failed.getId(), fileDao.getBackupFileInfo(CLOUD_NAME, "alice", "pg1", failed.getId()).getId());
		assertEquals(uploaded.getId(), fileDao.getPgFileFromMongo(CLOUD_ID, CLOUD_NAME, uploaded.getId(), true).getId());
		assertEquals(failedSync.getId(), fileDao.getPgFileFromMongo(CLOUD_ID, CLOUD_NAME, failedSync.getId(), false).getId());
		assertNull(fileDao.getPgFileFromMongo(CLOUD_ID, CLOUD_NAME, failedSync.getId(), true));

		// With the URL pointed at /gone on the server, getBackupFileIfExists still returns c1 and
		// c2 from the failed queue record, while getBackupFile and getSyncFile return null. The
		// finally block puts the working URL back for later tests.
		PCHelperConstant.setPropertyFileValueForParacloudUrl("http://127.0.0.1:" + paracloudStandIn.getPort() + "/gone");
		try {
			assertEquals(Arrays.asList("c1", "c2"), chunkIds(fileDao.getBackupFileIfExists("alice", CLOUD_NAME, failed.getId(), "pg1")));
			assertNull(fileDao.getBackupFile("alice", CLOUD_NAME, failed.getId(), "pg1"));
			assertNull(fileDao.getSyncFile("alice", CLOUD_NAME, failed.getId(), "pg1"));
		} finally {
			PCHelperConstant.setPropertyFileValueForParacloudUrl("http://127.0.0.1:" + paracloudStandIn.getPort());
		}
	}

	private static ConsolidatedImage consolidated(String userName) {
		ConsolidatedImage consolidatedImage = new ConsolidatedImage();
		consolidatedImage.setFileName("notes.txt");
		consolidatedImage.setDevicePath("/docs");
		consolidatedImage.setUserName(userName);
		paracloud().save(consolidatedImage);
		return consolidatedImage;
	}

	/**
	 * Each revision links to its consolidated image and carries a modification time, which decides
	 * which revision counts as the newest.
	 */
	private static FileRevision revision(ConsolidatedImage consolidatedImage, long lastModifiedTime) {
		FileRevision fileRevision = new FileRevision();
		fileRevision.setConsolidatedImage(consolidatedImage);
		fileRevision.setLastModifiedTime(lastModifiedTime);
		paracloud().save(fileRevision);
		return fileRevision;
	}

	/**
	 * The two consolidated images share a name and path but belong to different users, and the
	 * lookup returns alice's. The revision picked is the newest for that image, 200 over 100,
	 * while bob's 300 is ignored. removeSyncFile deletes the given revision and the consolidated
	 * image, after which the older revision is picked. An image with no revisions yields an empty
	 * string.
	 */
	@Test
	public void fd5_syncRevisionLookupAndRemoval() {
		ConsolidatedImage notes = consolidated("alice");
		ConsolidatedImage bobsNotes = consolidated("bob");
		FileRevision older = revision(notes, 100);
		FileRevision newer = revision(notes, 200);
		revision(bobsNotes, 300);

		ConsolidatedImage found = fileDao.getConsolImgbyFilenameDevicepathandUsername(CLOUD_ID, "notes.txt", "/docs", "alice");
		assertEquals(notes.getId(), found.getId());
		assertEquals(newer.getId().toHexString(), fileDao.getRevisionFileByconsolidatedImageId(CLOUD_ID, found));

		fileDao.removeSyncFile(CLOUD_ID, newer.getId().toHexString(), notes.getId().toHexString());
		assertNull(fileDao.getConsolImgbyFilenameDevicepathandUsername(CLOUD_ID, "notes.txt", "/docs", "alice"));
		assertEquals(older.getId().toHexString(), fileDao.getRevisionFileByconsolidatedImageId(CLOUD_ID, notes));
		assertEquals("", fileDao.getRevisionFileByconsolidatedImageId(CLOUD_ID, consolidated("carol")));

		// removeSyncBackUpImageFile removes only the image with the given id.
		BackUpImage syncImage = image("notes.txt");
		BackUpImage kept = image("sheet.txt");
		fileDao.removeSyncBackUpImageFile(CLOUD_ID, syncImage.getId().toHexString());
		assertEquals(kept.getId(), paracloud().findAll(BackUpImage.class).get(0).getId());
		assertEquals(1, paracloud().findAll(BackUpImage.class).size());
	}

	/**
	 * Saves the image in the DEST collection; a null storage place is allowed.
	 */
	private static BackUpImage deviceImage(String deviceUUID, String storagePlace, boolean folder) {
		BackUpImage image = new BackUpImage();
		image.setDeviceUUID(deviceUUID);
		image.setStoragePlace(storagePlace);
		image.setFolder(folder);
		paracloud().save(image, "DEST");
		return image;
	}

	/**
	 * Gives the FileInfo the image's id so that queue entries can be matched to images.
	 */
	private static FileInfo fileFor(BackUpImage image) {
		FileInfo fileInfo = file("alice", 1);
		fileInfo.setId(image.getId().toHexString());
		return fileInfo;
	}

	/**
	 * The purge for dev1 removes its non-folder images stored in PG or with no storage place. It
	 * keeps the CLOUD image, the folder and dev2's image. It also empties the upload queue, the
	 * black list and BACKUP_PG, sets filesDelStorageIssue on the device, and returns true.
	 * removeBackupFile then takes dev2's image out of DEST, leaving 2.
	 */
	@Test
	public void fd6_deviceDataPurge() {
		Device device = new Device();
		device.setDeviceUUID("dev1");
		paracloud().save(device);
		BackUpImage queuedImage = deviceImage("dev1", "PG", false);
		BackUpImage blockedImage = deviceImage("dev1", null, false);
		BackUpImage inCloud = deviceImage("dev1", "CLOUD", false);
		BackUpImage folder = deviceImage("dev1", "PG", true);
		BackUpImage otherDevice = deviceImage("dev2", "PG", false);
		queued(fileFor(queuedImage));
		fileDao.moveFailedFilesToBkpQueue(fileFor(blockedImage), CLOUD_NAME, true);

		assertTrue(fileDao.deleteAllBlukryptDbForDeviceUUID(cloud(), "dev1", "alice", "DEST"));
		Set<ObjectId> left = new HashSet<ObjectId>();
		paracloud().findAll(BackUpImage.class, "DEST").forEach(image -> left.add(image.getId()));
		assertEquals(new HashSet<ObjectId>(Arrays.asList(inCloud.getId(), folder.getId(), otherDevice.getId())), left);
		assertTrue(uploadQueue().isEmpty());
		assertTrue(blackListed(BLACK_LIST).isEmpty());
		assertTrue(paracloud().findAll(FileInfo.class, "BACKUP_PG").isEmpty());
		assertTrue(paracloud().findById(device.getId(), Device.class).isFilesDelStorageIssue());

		fileDao.removeBackupFile(CLOUD_ID, otherDevice.getId().toHexString(), "DEST");
		assertEquals(2, paracloud().findAll(BackUpImage.class, "DEST").size());
	}

	/**
	 * Each drive item gets its own ObjectId, and the DAO calls take its hex string.
	 */
	private static DriveFileInfo driveItem(String itemId, String deviceUUID) {
		DriveFileInfo driveFileInfo = new DriveFileInfo();
		driveFileInfo.setId(new ObjectId());
		driveFileInfo.setItemId(itemId);
		driveFileInfo.setDeviceUUID(deviceUUID);
		return driveFileInfo;
	}

	private static List<String> itemIds(String collectionName) {
		List<String> itemIds = new ArrayList<String>();
		template(MSG_DB).findAll(DriveFileInfo.class, collectionName).forEach(item -> itemIds.add(item.getItemId()));
		return itemIds;
	}

	/**
	 * saveFileInfoForODB queues the file for upload and removes its drive item, item1, which
	 * leaves item2 in DRIVE_FILE_INFO. The remove calls then clear item2 and the previous delta
	 * item, item3. getFailedFiles filters failed items by device, returning item4 for dev1 but not
	 * dev2's item5.
	 */
	@Test
	public void fd7_driveItemWorkQueue() {
		MongoTemplate msg = template(MSG_DB);
		DriveFileInfo first = driveItem("item1", "dev1");
		DriveFileInfo second = driveItem("item2", "dev1");
		DriveFileInfo previous = driveItem("item3", "dev1");
		msg.save(first);
		msg.save(second);
		msg.save(previous, "PREV_DELTA_ITEMS");

		FileInfo fileInfo = file("alice", 10);
		assertTrue(fileDao.saveFileInfoForODB(CLOUD_NAME, "alice", fileInfo, first.getId().toHexString(), false));
		assertEquals(ids(fileInfo), uploadQueue());
		assertEquals(Arrays.asList("item2"), itemIds("DRIVE_FILE_INFO"));
		fileDao.removeFileInfoForAlreadyExists(second.getId().toHexString(), true);
		assertTrue(itemIds("DRIVE_FILE_INFO").isEmpty());
		fileDao.removeFileInfoForPrevDeltaItem(previous.getId().toHexString());
		assertTrue(itemIds("PREV_DELTA_ITEMS").isEmpty());

		fileDao.addFailedFiles(driveItem("item4", "dev1"), "Gold");
		fileDao.addFailedFiles(driveItem("item5", "dev2"), "Gold");
		List<DriveFileInfo> failed = fileDao.getFailedFiles("dev1");
		assertEquals(1, failed.size());
		assertEquals("item4", failed.get(0).getItemId());
	}

	private static ContentChunkFile contentChunk(String fileName) {
		ContentChunkFile contentChunkFile = new ContentChunkFile();
		contentChunkFile.setFileName(fileName);
		return contentChunkFile;
	}

	private static ChunkDetail chunkDetail(String md5) {
		ChunkDetail chunkDetail = new ChunkDetail();
		chunkDetail.setMd5(md5);
		return chunkDetail;
	}

	/**
	 * Saving a.txt again with the last flag true replaces the earlier a.txt, so the table holds
	 * two records and the lookup by name returns the replacement's id. The status read returns
	 * both records with 0 as its third argument and a single record with 1.
	 */
	@Test
	public void fd8_localChunkTables() {
		String table = "file1_crc1";
		assertTrue(fileDao.saveContentChunkFileInfoInMongo(contentChunk("a.txt"), table, CLOUD_NAME, false));
		assertTrue(fileDao.saveContentChunkFileInfoInMongo(contentChunk("b.txt"), table, CLOUD_NAME, false));
		ContentChunkFile replaced = contentChunk("a.txt");
		assertTrue(fileDao.saveContentChunkFileInfoInMongo(replaced, table, CLOUD_NAME, true));
		assertTrue(fileDao.isCollExists(table));
		assertEquals(2, fileDao.getFilesForContentChunkStatus(table, "", 0).size());
		assertEquals(1, fileDao.getFilesForContentChunkStatus(table, "", 1).size());
		assertEquals(replaced.getId(), fileDao.getContentChunkFileInfoInMongo(table, "a.txt", CLOUD_NAME).getId());
		assertTrue(fileDao.removeContentChunkFileInfoInMongo(replaced, table, CLOUD_NAME));
		assertTrue(fileDao.removeContentChunkFileByName("b.txt", table, CLOUD_NAME));
		assertTrue(fileDao.getFilesForContentChunkStatus(table, "", 0).isEmpty());

		// Chunk details go to a separate collection, listed as CHUNK_DETAIL__FILE1_CRC1. The last
		// argument of the drop call chooses which collection is dropped; after contentChunk is
		// dropped, isCollExists reports the table gone.
		fileDao.saveChunkDetailFromLocalMongo(table, chunkDetail("m1"));
		fileDao.saveChunkDetailFromLocalMongo(table, chunkDetail("m2"));
		assertEquals("m2", fileDao.getChunkDetailFromLocalMongo(table, "m2").getMd5());
		assertNull(fileDao.getChunkDetailFromLocalMongo(table, "m3"));
		assertEquals(2, fileDao.getAllChunkDetailsFromLocalMongo(table).size());
		assertTrue(fileDao.getBluKyptCollections().contains("CHUNK_DETAIL__FILE1_CRC1"));

		assertTrue(fileDao.dropContentChunkFileCollectionInMongo(table, CLOUD_NAME, "chunkDetail"));
		assertTrue(fileDao.getAllChunkDetailsFromLocalMongo(table).isEmpty());
		assertTrue(fileDao.dropContentChunkFileCollectionInMongo(table, CLOUD_NAME, "contentChunk"));
		assertFalse(fileDao.isCollExists(table));
	}

	/**
	 * delCollIfSameNameExists, given file1_crc2, drops file1_crc1, keeps file1_crc2 itself and
	 * leaves file2_crc1 alone. dropBluCollBasedonBatchstatus takes the full upper-case collection
	 * name, CONTENT_CHUNK_FILE2_CRC1.
	 */
	@Test
	public void fd8_olderTablesOfTheSameFileAreDropped() {
		for (String table : new String[] { "file1_crc1", "file1_crc2", "file2_crc1" }) {
			fileDao.saveContentChunkFileInfoInMongo(contentChunk("a.txt"), table, CLOUD_NAME, false);
		}
		fileDao.delCollIfSameNameExists("file1_crc2");
		assertFalse(fileDao.isCollExists("file1_crc1"));
		assertTrue(fileDao.isCollExists("file1_crc2"));
		assertTrue(fileDao.isCollExists("file2_crc1"));
		fileDao.dropBluCollBasedonBatchstatus("CONTENT_CHUNK_FILE2_CRC1");
		assertFalse(fileDao.getBluKyptCollections().contains("CONTENT_CHUNK_FILE2_CRC1"));
	}

	/**
	 * Saves the entry into the named collection. The file name joins the collection name and the
	 * last-record flag, so entries stay distinct.
	 */
	private static CMBackUpImage cmImage(String collectionName, String deviceType, boolean lastRecordForBatch) {
		CMBackUpImage image = new CMBackUpImage();
		image.setFileName(collectionName + lastRecordForBatch);
		image.setDeviceType(deviceType);
		image.setLastRecordForBatch(lastRecordForBatch);
		paracloud().save(image, collectionName);
		return image;
	}

	private static Set<ObjectId> cmIds(List<CMBackUpImage> images) {
		Set<ObjectId> ids = new HashSet<ObjectId>();
		images.forEach(image -> ids.add(image.getId()));
		return ids;
	}

	/**
	 * With true, the SharePoint pick also returns the entry from FAILED_CAPACITY_MGMT_BACKUP_SP
	 * and empties that collection. A busy mark shows when the entry is read again, and both
	 * moveCPMgtImage and deleteCPMgtImage put an entry out of reach of getCMBackupImage. The later
	 * pick with false returns two entries, none of them marked as a batch's last record.
	 */
	@Test
	public void fd9_capacityManagementArchiveQueue() {
		CMBackUpImage first = cmImage("CAPACITY_MGMT_BACKUP_SP", "SHAREPOINT", false);
		CMBackUpImage last = cmImage("CAPACITY_MGMT_BACKUP_SP", "SHAREPOINT", true);
		CMBackUpImage failed = cmImage("FAILED_CAPACITY_MGMT_BACKUP_SP", "SHAREPOINT", false);

		List<CMBackUpImage> queue = fileDao.getFilesForArchiving(CLOUD_NAME, true, "SHAREPOINT");
		assertEquals(new HashSet<ObjectId>(Arrays.asList(first.getId(), last.getId(), failed.getId())), cmIds(queue));
		assertEquals(0, paracloud().count(new Query(), "FAILED_CAPACITY_MGMT_BACKUP_SP"));

		fileDao.saveFileInfoBusy(CLOUD_NAME, "alice", first);
		assertTrue(fileDao.getCMBackupImage(CLOUD_NAME, first.getId().toHexString(), "SHAREPOINT").isBusy());
		fileDao.moveCPMgtImage(CLOUD_ID, last, "SHAREPOINT");
		assertNull(fileDao.getCMBackupImage(CLOUD_NAME, last.getId().toHexString(), "SHAREPOINT"));
		fileDao.deleteCPMgtImage(CLOUD_ID, first.getId(), "SHAREPOINT");
		assertNull(fileDao.getCMBackupImage(CLOUD_NAME, first.getId().toHexString(), "SHAREPOINT"));

		queue = fileDao.getFilesForArchiving(CLOUD_NAME, false, "SHAREPOINT");
		assertEquals(2, queue.size());
		queue.forEach(image -> assertFalse(image.isLastRecordForBatch()));
		assertEquals(2, paracloud().count(new Query(), "CAPACITY_MGMT_BACKUP_SP"));
	}

	/**
	 * The product type selects the collection. ONEDRIVE reads CAPACITY_MGMT_BACKUP_ODB, and
	 * OUTLOOK finds the entry stored only in FAILED_CAPACITY_MGMT_BACKUP_OUTLOOK. A SHAREPOINT
	 * lookup cannot see the ONEDRIVE entry, and deleting the ONEDRIVE id under OUTLOOK leaves
	 * CAPACITY_MGMT_BACKUP_ODB with its one document.
	 */
	@Test
	public void fd9_productTypeChoosesTheArchiveCollection() {
		CMBackUpImage oneDrive = cmImage("CAPACITY_MGMT_BACKUP_ODB", "ONEDRIVE", false);
		CMBackUpImage outlook = cmImage("FAILED_CAPACITY_MGMT_BACKUP_OUTLOOK", "OUTLOOK", false);
		cmImage("CAPACITY_MGMT_BACKUP_SP", "SHAREPOINT", false);

		assertEquals(Collections.singleton(oneDrive.getId()), cmIds(fileDao.getFilesForArchiving(CLOUD_NAME, false, "ONEDRIVE")));
		assertEquals(Collections.singleton(outlook.getId()), cmIds(fileDao.getFilesForArchiving(CLOUD_NAME, false, "OUTLOOK")));
		assertNull(fileDao.getCMBackupImage(CLOUD_NAME, oneDrive.getId().toHexString(), "SHAREPOINT"));

		fileDao.saveFileInfoBusy(CLOUD_NAME, "alice", oneDrive);
		fileDao.saveFileInfoBusy(CLOUD_NAME, "alice", outlook);
		assertTrue(fileDao.getCMBackupImage(CLOUD_NAME, oneDrive.getId().toHexString(), "ONEDRIVE").isBusy());
		assertTrue(fileDao.getCMBackupImage(CLOUD_NAME, outlook.getId().toHexString(), "OUTLOOK").isBusy());

		fileDao.deleteCPMgtImage(CLOUD_ID, oneDrive.getId(), "OUTLOOK");
		assertEquals(1, paracloud().count(new Query(), "CAPACITY_MGMT_BACKUP_ODB"));
	}

	private static RwSampleFileInfo rwSample(String md5Checksum) {
		RwSampleFileInfo rwSampleFileInfo = new RwSampleFileInfo();
		rwSampleFileInfo.setMd5Checksum(md5Checksum);
		return rwSampleFileInfo;
	}

	/**
	 * Two saved samples give a count of 2 and a list of their md5 values. The names list comes
	 * from the RwSampleFileInfoNames documents saved straight to paracloud.
	 */
	@Test
	public void fd10_ransomwareSampleFiles() {
		fileDao.saveRWSampleFiles(CLOUD_ID, rwSample("md5a"));
		fileDao.saveRWSampleFiles(CLOUD_ID, rwSample("md5b"));
		for (String fileName : new String[] { "locky.exe", "wannacry.exe" }) {
			RwSampleFileInfoNames names = new RwSampleFileInfoNames();
			names.setFileName(fileName);
			paracloud().save(names);
		}

		assertEquals(2L, fileDao.getRWSampleFilesCount(CLOUD_ID));
		assertEquals(new HashSet<String>(Arrays.asList("md5a", "md5b")), new HashSet<String>(fileDao.getRWSampleFilesList(CLOUD_ID)));
		assertEquals(new HashSet<String>(Arrays.asList("locky.exe", "wannacry.exe")),
				new HashSet<String>(fileDao.getRWSampleFilesListNew(CLOUD_ID)));
	}

}
