/*
 * Launches EDrive in a separate JVM with the test's own Java binary and classpath, then drives it
 * over a loopback socket with one command per line, parsing each reply as a JSON object. Service
 * owns that process and socket, and its constructor returns only once the greeting has arrived and
 * the configuration lists the expected number of synchronisers, so tests can send commands
 * straight away. config writes the synchroniser array to eDrive.json in the temp directory, and
 * each Service reads that file at startup. The tests cover loading, a save-and-restart round trip,
 * a clean shutdown, and a repository that is down at startup.
 */
package com.selnelor.edrive.service;

import static com.selnelor.edrive.TestRepository.folder;
import static com.selnelor.edrive.TestRepository.synchroniser;
import static com.selnelor.edrive.TestRepository.uncheck;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import cmis.InMemoryRepository;
import com.selnelor.edrive.TestRepository;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service as a user starts it: its own process, from EDrive.main.
 */
class ServiceTest {
	@TempDir
	Path dir;

	/** A started service, and a session with its command server. */
	static class Service implements AutoCloseable {
		final Process process;
		final Socket socket;
		final BufferedReader in;
		final PrintWriter out;

		/**
		 * Every extra property is added before the main class name, so the JVM reads it as a -D
		 * option rather than as a program argument. user.home is copied from the test JVM so both
		 * processes resolve the same home directory.
		 */
		Service(Path config, int synchronisers, Path log, String... properties) throws Exception {
			int port = CommandServerTest.freePort();
			ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
					"-Dedrive.server.port=" + port, "-Dedrive.config.file=" + config);
			pb.command().addAll(java.util.Arrays.asList(properties));
			pb.command().add("com.selnelor.edrive.service.EDrive");
			// stdout and stderr are merged into the log file, which some tests later search for
			// messages.
			process = pb.redirectErrorStream(true).redirectOutput(log.toFile()).start();
			Socket s = null;
			// Tries to connect up to 200 times with 100 ms between tries, so the child JVM gets
			// about 20 seconds to open its port.
			for (int i = 0; s == null && i < 200; i++) {
				try {
					s = new Socket(InetAddress.getLoopbackAddress(), port);
				} catch (java.io.IOException e) {
					Thread.sleep(100);
				}
			}
			socket = s;
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out = new PrintWriter(socket.getOutputStream(), true);
			assertEquals("OK awaiting commands", in.readLine());
			// A second greeting line follows and is read and discarded.
			in.readLine();
			// The command server starts before the config file is loaded.
			for (int i = 0; i < 300 && ((JSONArray) ((JSONObject) send("get configuration").get("result")).get("edrive")).size() < synchronisers; i++) {
				Thread.sleep(100);
			}
		}

		/**
		 * Callers read the "status" and "result" keys of the returned object.
		 */
		JSONObject send(String command) throws Exception {
			out.println(command);
			return (JSONObject) new JSONParser().parse(CommandServerTest.read(in, "status"));
		}

		/** Sends shutdown and returns the exit code. */
		int shutdown() throws Exception {
			out.println("shutdown");
			// exitValue may only be read after the process has ended, so this bounded wait comes
			// first.
			assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the service did not exit");
			return process.exitValue();
		}

		@Override
		public void close() throws Exception {
			// After a successful shutdown the process has already exited. When a test fails
			// earlier, destroyForcibly keeps the child JVM from outliving the test.
			socket.close();
			process.destroyForcibly();
		}
	}

	/**
	 * Each fileSystemRoot directory is created before the file is written. The file is overwritten
	 * on every call, so one test can write a new configuration between two runs.
	 */
	private Path config(JSONObject... synchronisers) throws Exception {
		JSONArray ja = new JSONArray();
		for (JSONObject s : synchronisers) {
			Files.createDirectories(Paths.get((String) s.get("fileSystemRoot")));
			ja.add(s);
		}
		JSONObject config = new JSONObject();
		config.put("edrive", ja);
		return Files.write(dir.resolve("eDrive.json"), config.toJSONString().getBytes());
	}

	@Test
	void startLoadsTheSynchronisersOfTheConfigFile() throws Exception {
		Path config = config(synchroniser("loaded", dir.resolve("loaded"), folder("loaded").getPath()));
		Path pass = dir.resolve("eDrive.pass");
		try (Service service = new Service(config, 1, dir.resolve("log"), "-Dedrive.passphrase.file=" + pass)) {
			JSONObject result = (JSONObject) service.send("get configuration {\"name\":\"loaded\"}").get("result");
			assertEquals(dir.resolve("loaded").toString(), result.get("fileSystemRoot"));
			// The pass phrase file does not exist before the start, so the service has to create
			// it.
			assertTrue(Files.exists(pass), "a missing pass phrase file is made with a random pass phrase");
			service.shutdown();
		}
	}

	@Test
	void saveThenRestartGivesTheSameSynchronisers() throws Exception {
		JSONObject sync = synchroniser("saved", dir.resolve("saved"), folder("saved").getPath());
		Path config = config(sync);
		JSONObject saved;
		try (Service service = new Service(config, 1, dir.resolve("log1"))) {
			service.send("set sync-direction {\"name\":\"saved\",\"syncDirection\":\"TO_REPOSITORY\"}");
			service.send("add mime-mapping {\"name\":\"saved\",\"documentType\":\"VersionableType\",\"mimeTypes\":\"text/plain\"}");
			service.send("set sync-path {\"name\":\"saved\",\"path\":\"private\",\"syncing\":false}");
			saved = (JSONObject) service.send("save").get("result");
			service.shutdown();
		}
		// The JSON returned by save must match the file on disk, and after a restart it must match
		// what the service reports.
		assertEquals(saved, new JSONParser().parse(Files.readString(config)));
		try (Service service = new Service(config, 1, dir.resolve("log2"))) {
			assertEquals(saved, service.send("get configuration").get("result"));
			service.shutdown();
		}
	}

	@Test
	void shutdownStopsSynchronisersAndExitsWithZero() throws Exception {
		JSONObject sync = synchroniser("stopped", dir.resolve("stopped"), folder("stopped").getPath());
		// The state file path comes from ESync.getSerFileName, built from the local root, the
		// repository root and the synchroniser's name.
		Path ser = Paths.get(com.selnelor.esync.ESync.getSerFileName(dir.resolve("stopped"), Paths.get((String) sync.get("repositoryRoot")), "stopped"));
		try (Service service = new Service(config(sync), 1, dir.resolve("log"), "-Dedrive.retry.seconds=1")) {
			assertEquals(0, service.shutdown());
			assertTrue(Files.exists(ser), "the synchroniser saved its state when it stopped");
			assertTrue(Files.readString(dir.resolve("log")).contains("Synchroniser [stopped] stopped."));
		}
	}

	@Test
	void aSynchroniserWhoseRepositoryWasDownStartsOnceItIsBack() throws Exception {
		int port = CommandServerTest.freePort();
		// A fixed free port is used so the repository can be stopped and later started again at
		// the same URL.
		String url = "http://127.0.0.1:" + port + "/inmemory/services11";
		JSONObject known = synchroniser("known", dir.resolve("known"), "/");
		known.put("repositoryUrl", url);
		JSONObject fresh = synchroniser("fresh", dir.resolve("fresh"), "/fresh");
		fresh.put("repositoryUrl", url);

		Server repository = InMemoryRepository.start(port);
		try (Service service = new Service(config(known), 1, dir.resolve("log1"))) {
			service.shutdown();
		}
		repository.stop();

		Path log = dir.resolve("log2");
		// The count is 0 because the repository is down and neither synchroniser can load, so the
		// constructor must not wait for them.
		try (Service service = new Service(config(known, fresh), 0, log, "-Dedrive.retry.seconds=1")) {
			TestRepository.await("the new synchroniser dropped", () -> uncheck(() -> Files.readString(log)).contains("newly defined Synchroniser [fresh]"));
			repository = InMemoryRepository.start(port);
			TestRepository.await("the known synchroniser started", () -> "OK".equals(uncheck(() -> service.send("get configuration {\"name\":\"known\"}")).get("status")));
			// This is longer than the 1-second retry interval, so a retry of fresh would have had
			// its chance. fresh must still answer EXCEPTION because it was dropped rather than
			// retried.
			Thread.sleep(1500);
			assertEquals("EXCEPTION", service.send("get configuration {\"name\":\"fresh\"}").get("status"));
			assertEquals(0, service.shutdown());
		} finally {
			repository.stop();
		}
	}
}
