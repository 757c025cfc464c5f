/*
 * Drives the add, get configuration and remove synchroniser commands and the defaults query
 * through the command factory, against the shared InMemory repository. Each test makes its own
 * numbered repository folders and local roots under a temporary directory. The after-each hook
 * removes both names used here, so a synchroniser left by a failed test does not block the next
 * add.
 */
package com.selnelor.edrive.commands;

import static com.selnelor.edrive.TestRepository.command;
import static com.selnelor.edrive.TestRepository.folder;
import static com.selnelor.edrive.TestRepository.synchroniser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SynchroniserCommandsTest {
	@TempDir
	Path dir;

	@AfterEach
	void removeAll() {
		// Both names are removed whether or not the test added them, and the responses are
		// ignored, so an error for an absent name has no effect.
		for (String name : new String[] {"first", "second"}) {
			command("remove synchroniser {\"name\":\"" + name + "\"}");
		}
	}

	private JSONObject add(String name, Path root, String repositoryRoot) throws Exception {
		// The local root is created before the add request.
		Files.createDirectories(root);
		return command("add synchroniser " + synchroniser(name, root, repositoryRoot));
	}

	@Test
	void addGetAndRemoveSynchroniser() throws Exception {
		String repositoryRoot = folder("first").getPath();
		JSONObject added = add("first", dir.resolve("first"), repositoryRoot);
		assertEquals("OK", added.get("status"), added.toString());

		JSONObject one = (JSONObject) command("get configuration {\"name\":\"first\"}").get("result");
		assertEquals(repositoryRoot, one.get("repositoryRoot"));
		JSONArray all = (JSONArray) ((JSONObject) command("get configuration").get("result")).get("edrive");
		// The configuration fetched by name appears as an element of the full list under edrive.
		assertTrue(all.contains(one));

		assertEquals("OK", command("remove synchroniser {\"name\":\"first\"}").get("status"));
		// After removal, fetching the configuration by that name fails.
		assertEquals("EXCEPTION", command("get configuration {\"name\":\"first\"}").get("status"));
	}

	@Test
	void getDefaults() {
		JSONObject defaults = (JSONObject) command("get defaults").get("result");
		assertEquals("BI_DIRECTIONAL", defaults.get("syncDirection"));
		assertEquals(false, defaults.get("deleteEnabled"));
		assertTrue(((Number) defaults.get("inboundSyncSeconds")).longValue() > 0);
	}

	@Test
	void addRefusesTakenNamesOverlapsAndUnreachableRepositories() throws Exception {
		String repositoryRoot = folder("first").getPath();
		JSONObject added = add("first", dir.resolve("first"), repositoryRoot);
		assertEquals("OK", added.get("status"), added.toString());

		// A taken name is refused even with a new local root and repository folder.
		JSONObject taken = add("first", dir.resolve("other"), folder("other").getPath());
		assertTrue(((String) taken.get("result")).contains("already exists"), taken.toString());

		// A local root nested inside first's root is refused on the file system path.
		JSONObject inside = add("second", dir.resolve("first").resolve("inner"), folder("inner").getPath());
		assertTrue(((String) inside.get("result")).contains("FileSystem Path"), inside.toString());

		// Reusing first's repository folder is refused on the repository path.
		JSONObject sameRepository = add("second", dir.resolve("second"), repositoryRoot);
		assertTrue(((String) sameRepository.get("result")).contains("Repository Path"), sameRepository.toString());

		// A repository that cannot be reached fails the add, and no synchroniser named second is
		// left registered.
		JSONObject unreachable = synchroniser("second", dir.resolve("second"), "/");
		unreachable.put("repositoryUrl", "http://127.0.0.1:1/inmemory/services11");
		JSONObject error = command("add synchroniser " + unreachable);
		assertEquals("EXCEPTION", error.get("status"));
		assertTrue(((String) error.get("result")).contains("cannot reach"), error.toString());
		assertEquals(null, com.selnelor.edrive.service.EDrive.getEDrive().getSynchroniser("second"));
	}
}
