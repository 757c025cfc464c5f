/*
 * Each test starts a synchroniser named docs whose new documents use VersionableType, writes one
 * file into its local root and waits until the repository holds it. It then drives the document
 * commands through the command factory and checks both the responses and the repository side,
 * through the test session. The ok and error helpers assert the response status and hand back its
 * result, so each request also acts as an assertion. The synchroniser is removed after every test,
 * so the next test can add the same name with a fresh repository folder.
 */
package com.selnelor.edrive.commands;

import static com.selnelor.edrive.TestRepository.await;
import static com.selnelor.edrive.TestRepository.command;
import static com.selnelor.edrive.TestRepository.folder;
import static com.selnelor.edrive.TestRepository.session;
import static com.selnelor.edrive.TestRepository.synchroniser;
import static com.selnelor.edrive.TestRepository.uncheck;
import static com.selnelor.edrive.TestRepository.url;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checkout, checkin, documents, versions, thumbnails and connection tests, on synced documents.
 */
class DocumentsTest {
	@TempDir
	Path dir;
	/**
	 * Set by sync; tests address a document by relative, absolute local or repository path to
	 * check that each form is accepted.
	 */
	Path local;
	String remote;

	@AfterEach
	void remove() {
		// Runs even after a failed test and ignores the response, so docs is free for the next
		// add.
		command("remove synchroniser {\"name\":\"docs\"}");
	}

	/** Starts the synchroniser "docs" with versionable uploads, and syncs one file. */
	private Document sync(String name, byte[] content) throws Exception {
		local = Files.createDirectories(dir.resolve("local"));
		// A new numbered repository folder per test, such as docs1, so documents left by earlier
		// tests cannot interfere.
		remote = folder("docs").getPath();
		JSONObject sync = synchroniser("docs", local, remote);
		sync.put("defaultDocumentType", "VersionableType");
		assertEquals("OK", command("add synchroniser " + sync).get("status"));
		Files.write(local.resolve(name), content);
		// The upload happens on an outbound pass, so the repository path is polled until it
		// exists.
		await("the file uploaded", () -> uncheck(() -> session().existsPath(remote + "/" + name)));
		return (Document) session().getObjectByPath(remote + "/" + name);
	}

	private JSONObject ok(String request) {
		JSONObject response = command(request);
		// The whole response is the failure message, so a failed check shows both status and
		// result.
		assertEquals("OK", response.get("status"), response.toString());
		return (JSONObject) response.get("result");
	}

	private String error(String request) {
		JSONObject response = command(request);
		assertEquals("EXCEPTION", response.get("status"), response.toString());
		// An error result is the message string, which the tests search for expected text.
		return (String) response.get("result");
	}

	@Test
	void checkoutEditAndCheckinMajorGivesANewVersion() throws Exception {
		sync("report.txt", "first".getBytes());
		ok("checkout {\"name\":\"docs\",\"path\":\"report.txt\"}");
		// A second checkout of the same document is refused as already checked out.
		assertTrue(error("checkout {\"name\":\"docs\",\"path\":\"report.txt\"}").contains("already Checked Out"));

		Files.writeString(local.resolve("report.txt"), "second");
		// The absolute local path is used here. MAJOR makes the new version 2.0, where the next
		// test's checkin without a version gives 1.1.
		ok("checkin {\"name\":\"docs\",\"path\":\"" + local.resolve("report.txt") + "\",\"version\":\"MAJOR\",\"comment\":\"Second draft\"}");

		JSONArray versions = (JSONArray) ok("get version-history {\"name\":\"docs\",\"path\":\"report.txt\"}").get("versions");
		// Newest first: the original upload and this checkin make two entries.
		assertEquals(2, versions.size());
		JSONObject latest = (JSONObject) versions.get(0);
		assertEquals("2.0", latest.get("versionLabel"));
		assertEquals("Second draft", latest.get("checkinComment"));
		Document doc = (Document) session().getObjectByPath(remote + "/report.txt");
		assertEquals("second", new String(doc.getContentStream().getStream().readAllBytes()));
	}

	@Test
	void checkinWithoutCommentNamesTheSynchronisersUser() throws Exception {
		sync("plain.txt", "first".getBytes());
		ok("checkout {\"name\":\"docs\",\"path\":\"plain.txt\"}");
		// With neither version nor comment, the checkin is minor and its comment names the
		// synchroniser's repository user.
		ok("checkin {\"name\":\"docs\",\"path\":\"plain.txt\"}");
		JSONObject latest = (JSONObject) ((JSONArray) ok("get version-history {\"name\":\"docs\",\"path\":\"plain.txt\"}").get("versions")).get(0);
		assertEquals("eDrive - Version checked in by [dummyuser]", latest.get("checkinComment"));
		assertEquals("1.1", latest.get("versionLabel"));
	}

	@Test
	void cancelCheckoutLeavesTheDocumentAsItWas() throws Exception {
		Document before = sync("note.txt", "note".getBytes());
		// Checkout is addressed here by repository path instead of a path relative to the local
		// root.
		ok("checkout {\"name\":\"docs\",\"path\":\"" + remote + "/note.txt\"}");
		Files.writeString(local.resolve("note.txt"), "draft");
		// An outbound pass sends the draft to the private working copy.
		await("the draft in the working copy", () -> uncheck(() -> "draft".equals(new String(((Document) session().getObject(
				((Document) session().getObjectByPath(remote + "/note.txt")).getVersionSeriesCheckedOutId())).getContentStream().getStream().readAllBytes()))));
		// Cancelling puts the local file back to the repository content, as the next assertion
		// reads.
		ok("cancel-checkout {\"name\":\"docs\",\"path\":\"note.txt\"}");
		assertEquals("note", Files.readString(local.resolve("note.txt")));
		// Waits through more than two one-second passes, so any pass that could resend the draft
		// has run before the checks.
		Thread.sleep(2500);
		Document after = (Document) session().getObjectByPath(remote + "/note.txt");
		// The same object id and the original content show that no version was made from the
		// draft.
		assertEquals(before.getId(), after.getId());
		assertEquals(false, after.isVersionSeriesCheckedOut());
		assertEquals("note", new String(after.getContentStream().getStream().readAllBytes()));
		assertEquals("note", Files.readString(local.resolve("note.txt")));

		// Once cancelled, both cancel and checkin fail as not checked out, and a path leaving the
		// local root through .. is refused.
		assertTrue(error("cancel-checkout {\"name\":\"docs\",\"path\":\"note.txt\"}").contains("is not Checked Out"));
		assertTrue(error("checkin {\"name\":\"docs\",\"path\":\"note.txt\"}").contains("is not Checked Out"));
		assertTrue(error("checkout {\"name\":\"docs\",\"path\":\"../outside.txt\"}").contains("is not within the fileSystemRoot"));
	}

	@Test
	void getDocumentAnswersTheContentInBase64() throws Exception {
		// Includes 0 and 255, so the Base64 round trip is checked on binary content.
		byte[] bytes = {0, 1, 2, (byte) 255, 'x'};
		Document doc = sync("data.bin", bytes);
		JSONObject result = ok("get document {\"name\":\"docs\",\"id\":\"" + doc.getId() + "\"}");
		assertArrayEquals(bytes, Base64.decodeBase64((String) result.get("dataBase64")));
		assertEquals("data.bin", result.get("name"));
		// Read through Number because the JSON parser chooses the numeric type; five bytes were
		// written.
		assertEquals(5L, ((Number) result.get("contentLength")).longValue());
	}

	@Test
	void versionHistoryOfAFolderAndByRepositoryPath() throws Exception {
		sync("one.txt", "one".getBytes());
		// A lookup by repository path answers the matching local path, and a lookup by local path
		// answers the matching repository path.
		JSONObject byRepositoryPath = ok("get version-history {\"name\":\"docs\",\"path\":\"" + remote + "/one.txt\"}");
		assertEquals(local.resolve("one.txt").toString(), byRepositoryPath.get("fileSystemPath"));
		JSONObject byLocalPath = ok("get version-history {\"name\":\"docs\",\"path\":\"" + local.resolve("one.txt") + "\"}");
		assertEquals(remote + "/one.txt", byLocalPath.get("repositoryPath"));

		// A folder also answers a history whose first entry is typed cmis:folder, while a path
		// with no object is reported as not found.
		JSONArray folder = (JSONArray) ok("get version-history {\"name\":\"docs\",\"path\":\"" + remote + "\"}").get("versions");
		assertEquals("cmis:folder", ((JSONObject) folder.get(0)).get("type"));
		assertTrue(error("get version-history {\"name\":\"docs\",\"path\":\"/elsewhere/x\"}").contains("Cannot be found"));
	}

	@Test
	void thumbNailsOfASyncedJpeg() throws Exception {
		// A blank 300 by 200 image, written as a JPEG; the first thumbnail is expected to be a
		// JPEG 100 pixels wide.
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		sync("photo.jpg", jpeg.toByteArray());
		JSONArray thumbs = (JSONArray) ok("get thumb-nails {\"name\":\"docs\",\"path\":\"photo.jpg\"}").get("thumbNails");
		assertEquals("image/jpeg", ((JSONObject) thumbs.get(0)).get("mimeType"));
		assertEquals(100L, ((Number) ((JSONObject) thumbs.get(0)).get("width")).longValue());
	}

	@Test
	void testConnectionListsRepositoriesAndFolders() throws Exception {
		// The credentials fragment is reused by every request below.
		String credentials = "\"repositoryUserName\":\"dummyuser\",\"repositoryPassword\":\"dummysecret\"";
		// Without getFolders, the repository entry carries no folders key.
		JSONObject repository = (JSONObject) ((JSONArray) ok("test connection {\"repositoryUrl\":\"" + url() + "\"," + credentials + "}").get("repositories")).get(0);
		assertEquals("A1", repository.get("id"));
		assertEquals(null, repository.get("folders"));

		String start = folder("start").getPath();
		// With getFolders and a start folder, the folders list holds an entry keyed by the start
		// folder's path.
		JSONObject withFolders = (JSONObject) ((JSONArray) ok("test connection {\"repositoryUrl\":\"" + url() + "\"," + credentials
				+ ",\"getFolders\":true,\"startFolder\":\"" + start + "\"}").get("repositories")).get(0);
		assertTrue(((JSONObject) ((JSONArray) withFolders.get("folders")).get(0)).containsKey(start));

		// Missing credentials are named in the error, and an unreachable repository URL is echoed
		// back in it.
		assertTrue(error("test connection {\"repositoryUrl\":\"" + url() + "\"}").contains("Missing required elements [repositoryUserName repositoryPassword]"));
		assertTrue(error("test connection {\"repositoryUrl\":\"http://127.0.0.1:1/x\"," + credentials + "}").contains("Repository URL [http://127.0.0.1:1/x]"));
	}
}
