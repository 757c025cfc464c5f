/*
 * Drives a single synchroniser named "sync" through the shared command helper against the InMemory
 * repository, then checks which files appear, change or disappear on each side. start creates the
 * local directory and a remote folder, merges the test's JSON settings into the default definition
 * and adds it. set adds the synchroniser's name to a command and requires an OK reply. remote,
 * content and read return null rather than throwing on a missing item, so they can be polled
 * inside await. Positive checks poll with await. Checks that something did not happen sleep a
 * fixed 1.5 to 2.5 seconds and then assert, which assumes passes run more often than that.
 */
package com.selnelor.esync;

import static com.selnelor.edrive.TestRepository.await;
import static com.selnelor.edrive.TestRepository.command;
import static com.selnelor.edrive.TestRepository.folder;
import static com.selnelor.edrive.TestRepository.session;
import static com.selnelor.edrive.TestRepository.synchroniser;
import static com.selnelor.edrive.TestRepository.uncheck;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The passes of a synchroniser against the InMemory repository, driven by the commands.
 */
class SyncTest {
	@TempDir
	Path dir;
	/**
	 * local and remote are set by start, so every test calls start before using them.
	 */
	Path local;
	Folder remote;

	@AfterEach
	void remove() {
		// Removing "sync" after each test frees the name, so the next test can add it again. The
		// reply is not checked.
		command("remove synchroniser {\"name\":\"sync\"}");
	}

	/** Adds the synchroniser "sync" with these settings, and waits for its first passes. */
	private JSONObject start(String settings) throws Exception {
		local = Files.createDirectories(dir.resolve("local"));
		remote = folder("sync");
		JSONObject sync = synchroniser("sync", local, remote.getPath());
		// The settings are parsed as JSON, and putAll overrides any default keys that the
		// synchroniser helper put in.
		sync.putAll((JSONObject) new org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser().parse(settings));
		JSONObject result = command("add synchroniser " + sync);
		// The whole reply is the failure message, so a rejected definition shows the service's
		// reason.
		assertEquals("OK", result.get("status"), result.toString());
		return result;
	}

	private void set(String command) {
		// The name is injected by text replacement. For example, set sync-direction
		// {"syncDirection":"X"} is sent as set sync-direction {"name":"sync","syncDirection":"X"}.
		JSONObject result = command(command.replace("{}", "{\"name\":\"sync\"}").replace("{\"", "{\"name\":\"sync\",\""));
		assertEquals("OK", result.get("status"), result.toString());
	}

	/**
	 * The path is relative to the synchroniser's remote folder. A missing object gives null, and
	 * any other failure is rethrown unchecked, so the lambdas passed to await need no throws
	 * clause.
	 */
	private CmisObject remote(String path) {
		try {
			return session().getObjectByPath(remote.getPath() + "/" + path);
		} catch (CmisObjectNotFoundException e) {
			return null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String content(String path) throws Exception {
		CmisObject obj = remote(path);
		// The cast to Document assumes the path names a document, not a folder. The bytes are
		// decoded with the platform charset.
		return obj == null ? null : new String(((Document) obj).getContentStream().getStream().readAllBytes());
	}

	private Document upload(Folder folder, String name, String content) throws Exception {
		Map<String, Object> p = new HashMap<>();
		p.put(PropertyIds.NAME, name);
		p.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		byte[] bytes = content.getBytes();
		// Uploads a plain cmis:document as text/plain with no versioning.
		return folder.createDocument(p, session().getObjectFactory().createContentStream(name, bytes.length, "text/plain", new ByteArrayInputStream(bytes)), VersioningState.NONE);
	}

	/**
	 * A missing or unreadable file gives null, so a poll that catches a file mid-write simply
	 * tries again.
	 */
	private static String read(Path path) {
		try {
			return Files.exists(path) ? Files.readString(path) : null;
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	void outboundSendsCreatesChangesAndDeletes() throws Exception {
		start("{\"syncDirection\":\"TO_REPOSITORY\",\"deleteEnabled\":true}");
		Files.createDirectories(local.resolve("a/b"));
		Files.writeString(local.resolve("a/b/one.txt"), "one");
		await("the nested file uploaded", () -> "one".equals(uncheck(() -> content("a/b/one.txt"))));
		// The intermediate local directories must arrive as CMIS folders, not only the document.
		assertTrue(remote("a/b") instanceof Folder);

		Files.writeString(local.resolve("a/b/one.txt"), "one changed");
		await("the change uploaded", () -> "one changed".equals(uncheck(() -> content("a/b/one.txt"))));

		Files.delete(local.resolve("a/b/one.txt"));
		await("the delete sent", () -> remote("a/b/one.txt") == null);
	}

	@Test
	void inboundBringsCreatesChangesAndDeletes() throws Exception {
		start("{\"syncDirection\":\"FROM_REPOSITORY\"}");
		Map<String, Object> p = new HashMap<>();
		p.put(PropertyIds.NAME, "x");
		p.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		// The document goes into a new remote folder x, so the download has to create that folder
		// locally.
		Document doc = upload(remote.createFolder(p), "two.txt", "two");
		await("the document downloaded", () -> "two".equals(read(local.resolve("x/two.txt"))));

		byte[] bytes = "two changed".getBytes();
		// The second argument true overwrites the existing content stream.
		doc.setContentStream(session().getObjectFactory().createContentStream("two.txt", bytes.length, "text/plain", new ByteArrayInputStream(bytes)), true);
		await("the change downloaded", () -> "two changed".equals(read(local.resolve("x/two.txt"))));

		doc.delete();
		await("the delete brought", () -> !Files.exists(local.resolve("x/two.txt")));
		// Only the document is deleted, so the local folder x must remain.
		assertTrue(Files.isDirectory(local.resolve("x")));
	}

	@Test
	void syncDirectionDecidesWhichPassesRun() throws Exception {
		// With NO_SYNC, neither the local file nor the remote document may move within the sleep.
		start("{\"syncDirection\":\"NO_SYNC\"}");
		Files.writeString(local.resolve("kept.txt"), "kept");
		upload(remote, "remote.txt", "remote");
		Thread.sleep(2500);
		assertEquals(null, remote("kept.txt"));
		assertFalse(Files.exists(local.resolve("remote.txt")));

		set("set sync-direction {\"syncDirection\":\"FROM_REPOSITORY\"}");
		await("the document downloaded", () -> Files.exists(local.resolve("remote.txt")));
		// FROM_REPOSITORY downloads only, so kept.txt still has not been uploaded.
		assertEquals(null, remote("kept.txt"));

		set("set sync-direction {\"syncDirection\":\"TO_REPOSITORY_DELETE_SOURCE\"}");
		await("the source deleted", () -> !Files.exists(local.resolve("kept.txt")));
		// In this mode kept.txt is uploaded and then removed locally. remote.txt, which is also
		// local by now, must survive in the repository.
		assertEquals("kept", content("kept.txt"));
		assertEquals("remote", content("remote.txt"), "the delete of a source is not sent on");
	}

	@Test
	void localDeletesFollowTheDeleteAndUnfilingFlags() throws Exception {
		start("{\"syncDirection\":\"TO_REPOSITORY\"}");
		for (String name : new String[] {"kept.txt", "deleted.txt", "unfiled.txt"}) {
			Files.writeString(local.resolve(name), name);
		}
		await("the files uploaded", () -> remote("unfiled.txt") != null && remote("deleted.txt") != null);
		// The id is kept because an unfiled document has no path and can only be found by id
		// afterwards.
		String unfiledId = remote("unfiled.txt").getId();

		Files.delete(local.resolve("kept.txt"));
		Thread.sleep(2500);
		// With neither repository delete nor unfiling enabled, deleting a local file leaves the
		// remote document in place.
		assertTrue(remote("kept.txt") != null, "without delete or unfiling the repository keeps it");

		set("set repository-delete {\"repositoryDeleteEnabled\":true}");
		Files.delete(local.resolve("deleted.txt"));
		await("the document deleted", () -> remote("deleted.txt") == null);

		set("set enable-unfiling {\"unfilingEnabled\":true}");
		Files.delete(local.resolve("unfiled.txt"));
		await("the document unfiled", () -> remote("unfiled.txt") == null);
		// The unfiled document still exists, but it has no parent folder.
		assertTrue(((Document) uncheck(() -> session().getObject(unfiledId))).getParents().isEmpty());
	}

	@Test
	void ignorePatternsAreNeitherUploadedNorDownloaded() throws Exception {
		start("{}");
		// The pattern is the regular expression .*\.tmp, sent base64-encoded.
		String pattern = Base64.encodeBase64String(".*\\.tmp".getBytes());
		set("add ignore-pattern {\"base64\":\"" + pattern + "\"}");
		Files.writeString(local.resolve("skip.tmp"), "skip");
		upload(remote, "remote.tmp", "remote");
		Files.writeString(local.resolve("sent.txt"), "sent");
		// The upload of sent.txt shows that passes are running. The extra 1.5 seconds gives the
		// ignored files the same chance to move before asserting that they did not.
		await("the other file uploaded", () -> remote("sent.txt") != null);
		Thread.sleep(1500);
		assertEquals(null, remote("skip.tmp"));
		assertFalse(Files.exists(local.resolve("remote.tmp")));

		set("remove ignore-pattern {\"base64\":\"" + pattern + "\"}");
		// Once the pattern is removed, both ignored files must move: one up and one down.
		await("the file uploaded once the pattern is gone", () -> remote("skip.tmp") != null && Files.exists(local.resolve("remote.tmp")));
	}

	@Test
	void mimeMappingsAndDefaultTypesChooseTheTypes() throws Exception {
		start("{\"syncDirection\":\"TO_REPOSITORY\"}");
		set("add mime-mapping {\"documentType\":\"VersionableType\",\"mimeTypes\":\"text/plain\"}");
		Files.writeString(local.resolve("mapped.txt"), "mapped");
		await("the mapped file uploaded", () -> remote("mapped.txt") != null);
		assertEquals("VersionableType", remote("mapped.txt").getType().getId());
		// A document created as VersionableType is expected to be a major version.
		assertTrue(((Document) remote("mapped.txt")).isMajorVersion());

		set("remove mime-mapping {\"documentType\":\"VersionableType\",\"mimeTypes\":\"text/plain\"}");
		set("set default-type {\"defaultDocumentType\":\"ComplexType\"}");
		Files.writeString(local.resolve("default.txt"), "default");
		await("the other file uploaded", () -> remote("default.txt") != null);
		// After the mapping is removed, text/plain falls through to the default type that was just
		// set.
		assertEquals("ComplexType", remote("default.txt").getType().getId());
	}

	@Test
	void folderFlagsSelectWhatSyncs() throws Exception {
		// The private folder is marked as not syncing, which must also exclude everything nested
		// below it.
		start("{\"paths\":[{\"path\":\"private\",\"syncing\":false}]}");
		Files.createDirectories(local.resolve("private/inner"));
		Files.writeString(local.resolve("private/inner/secret.txt"), "secret");
		Files.createDirectories(local.resolve("public"));
		Files.writeString(local.resolve("public/open.txt"), "open");
		await("the syncing folder uploaded", () -> remote("public/open.txt") != null);
		assertEquals(null, remote("private"));

		set("toggle {\"path\":\"private\"}");
		await("the toggled folder uploaded", () -> remote("private/inner/secret.txt") != null);

		set("set sync-path {\"path\":\"" + local.resolve("public") + "\",\"syncing\":false}");
		set("set toggle {\"path\":\"private\"}");
		Files.writeString(local.resolve("public/later.txt"), "later");
		Files.writeString(local.resolve("private/later.txt"), "later");
		Thread.sleep(2500);
		// Files written after both folders are switched off must not be uploaded.
		assertEquals(null, remote("public/later.txt"));
		assertEquals(null, remote("private/later.txt"));
	}

	@Test
	void disableSyncSecondsAndConfigurationCommandsSteerThePasses() throws Exception {
		start("{\"syncDirection\":\"TO_REPOSITORY\"}");
		set("disable {}");
		Files.writeString(local.resolve("waiting.txt"), "waiting");
		Thread.sleep(2500);
		assertEquals(null, remote("waiting.txt"));
		set("enable {}");
		await("the file uploaded once enabled", () -> remote("waiting.txt") != null);

		set("set sync-seconds {\"outboundSyncSeconds\":3600}");
		Thread.sleep(1500);
		Files.writeString(local.resolve("slow.txt"), "slow");
		Thread.sleep(2500);
		assertEquals(null, remote("slow.txt"));

		set("update configuration {\"outboundSyncSeconds\":1,\"ignorePatterns\":[{\"base64\":\"" + Base64.encodeBase64String("fast.*".getBytes()) + "\"}]}");
		Files.writeString(local.resolve("fast.txt"), "fast");
		await("the slow file uploaded", () -> remote("slow.txt") != null);
		assertEquals(null, remote("fast.txt"));
		JSONObject config = (JSONObject) command("get configuration {\"name\":\"sync\"}").get("result");
		assertEquals("TO_REPOSITORY", config.get("syncDirection"), "update changes only what it names");

		set("set configuration {\"outboundSyncSeconds\":1,\"inboundSyncSeconds\":1}");
		await("the file uploaded once the pattern is reset", () -> remote("fast.txt") != null);
		config = (JSONObject) command("get configuration {\"name\":\"sync\"}").get("result");
		assertEquals("BI_DIRECTIONAL", config.get("syncDirection"), "set returns what it omits to the defaults");
	}

	@Test
	void setProxyOpensTheSessionAgainAndSyncGoesOn() throws Exception {
		start("{\"syncDirection\":\"TO_REPOSITORY\"}");
		set("set proxy {\"proxyUserName\":\"proxy\",\"proxyPassword\":\"secret\"}");
		// The proxy user appears in the configuration, and a later upload shows that syncing
		// continues after the change.
		assertEquals("proxy", ((JSONObject) command("get configuration {\"name\":\"sync\"}").get("result")).get("proxyUserName"));
		Files.writeString(local.resolve("after.txt"), "after");
		await("the file uploaded", () -> remote("after.txt") != null);
	}

	@Test
	void aRestartKeepsDeletesAsDeletes() throws Exception {
		start("{}");
		Files.writeString(local.resolve("gone.txt"), "gone");
		await("the file uploaded", () -> remote("gone.txt") != null);
		// The pause after the upload gives the synchroniser time before it is removed. The remote
		// document is then deleted while no synchroniser is running.
		Thread.sleep(1500);
		set("remove synchroniser {}");
		remote("gone.txt").delete();

		// The same local and remote roots are used again. The state the synchroniser kept must
		// identify gone.txt as a file it already knew, so it is deleted locally rather than
		// uploaded as new.
		JSONObject sync = synchroniser("sync", local, remote.getPath());
		assertEquals("OK", command("add synchroniser " + sync).get("status"));
		await("the delete brought", () -> !Files.exists(local.resolve("gone.txt")));
		Thread.sleep(1500);
		assertEquals(null, remote("gone.txt"), "the local file is not sent again as new");
	}
}
