/*
 * Joins the multicast group on a fixed port and, on a reader thread, parses every datagram into a
 * JSON event. It then starts the service through ServiceTest.Service with a one-synchroniser
 * configuration file, the multicast group and port passed as system properties. Next it makes
 * local and repository changes and waits for the events each should produce. heard matches
 * direction, action, stage and location; await polls it with the shared wait of about 30 seconds
 * and lists the events heard so far on timeout.
 */
package com.selnelor.edrive.service;

import static com.selnelor.edrive.TestRepository.folder;
import static com.selnelor.edrive.TestRepository.session;
import static com.selnelor.edrive.TestRepository.synchroniser;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The events of a service started with a multicast group, heard by a listener joined to it. The
 * group is interface-local, so nothing leaves this machine.
 */
class EventsTest {
	private static final String GROUP = "ff01::114";
	private static final int PORT = 41446;

	@TempDir
	Path dir;

	/**
	 * The reader thread adds events while the test thread streams and clears the list, so a
	 * copy-on-write list avoids concurrent modification.
	 */
	private final List<JSONObject> events = new CopyOnWriteArrayList<>();

	private boolean heard(String direction, String action, String stage, Path location) {
		// Locations are compared with the string form of the path.
		return events.stream().anyMatch(e -> direction.equals(e.get("direction")) && action.equals(e.get("action"))
				&& stage.equals(e.get("stage")) && location.toString().equals(e.get("location")));
	}

	private void await(String direction, String action, String stage, Path location) throws InterruptedException {
		com.selnelor.edrive.TestRepository.await(direction + " " + action + " " + stage + " at " + location + " in " + events,
				() -> heard(direction, action, stage, location));
	}

	@Test
	void syncStepsAreMulticastAsJson() throws Exception {
		InetAddress group = InetAddress.getByName(GROUP);
		// The listener joins before the service starts, so the first sync events are not missed.
		try (MulticastSocket listener = new MulticastSocket(PORT)) {
			listener.joinGroup(group);
			Thread reader = new Thread(() -> {
				// One buffer is reused for every packet; each string is built only from the
				// received length.
				byte[] buffer = new byte[65536];
				// Any exception ends the reader, including the one receive throws once the socket
				// closes at the end of the try block.
				while (!listener.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						listener.receive(packet);
						events.add((JSONObject) new JSONParser().parse(new String(packet.getData(), 0, packet.getLength())));
					} catch (Exception e) {
						return;
					}
				}
			});
			reader.start();

			Path local = Files.createDirectories(dir.resolve("local"));
			Folder remote = folder("events");
			JSONObject sync = synchroniser("events", local, remote.getPath());
			sync.put("defaultDocumentType", "VersionableType");
			JSONArray ja = new JSONArray();
			ja.add(sync);
			JSONObject config = new JSONObject();
			config.put("edrive", ja);
			// Written to disk as the configuration file the service is started with, holding the
			// one synchroniser under edrive.
			Path file = Files.write(dir.resolve("eDrive.json"), config.toJSONString().getBytes());

			try (ServiceTest.Service service = new ServiceTest.Service(file, 1, dir.resolve("log"),
					"-Dedrive.multicast.ip=" + GROUP, "-Dedrive.multicast.port=" + PORT)) {
				// Each direction reports a finished pass: outbound at the local root, inbound at
				// the repository root path.
				await("OUTBOUND", "SYNC", "FINISHED", local);
				await("INBOUND", "SYNC", "FINISHED", Path.of(remote.getPath()));
				// Events carry the synchroniser's name.
				assertEquals("events", events.get(0).get("name"));

				Files.createDirectories(local.resolve("sub"));
				// A new local folder is reported as added and then flagged syncing.
				await("OUTBOUND", "FOLDER-ADDED", "NONE", local.resolve("sub"));
				await("OUTBOUND", "FOLDER-SYNCING-TRUE", "NONE", local.resolve("sub"));

				Files.writeString(local.resolve("sub/new.txt"), "12345");
				await("OUTBOUND", "DOCUMENT-CREATE", "STARTED", local.resolve("sub/new.txt"));
				await("OUTBOUND", "DOCUMENT-CREATE", "FINISHED", local.resolve("sub/new.txt"));
				// The finished create event carries the file size, 5 for the five bytes written.
				assertEquals(5L, ((Number) events.stream().filter(e -> "FINISHED".equals(e.get("stage")) && "DOCUMENT-CREATE".equals(e.get("action"))
						&& local.resolve("sub/new.txt").toString().equals(e.get("location"))).findFirst().get().get("size")).longValue());

				Map<String, Object> p = new HashMap<>();
				p.put(PropertyIds.NAME, "remote.txt");
				p.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
				// A document made directly in the repository, through the test session, is
				// expected to arrive locally on an inbound pass.
				Document doc = remote.createDocument(p, session().getObjectFactory().createContentStream("remote.txt", 2, "text/plain", new ByteArrayInputStream("ab".getBytes())), VersioningState.NONE);
				await("INBOUND", "DOCUMENT-CREATE", "FINISHED", local.resolve("remote.txt"));

				// Cleared so the checks below see only events from the content change.
				events.clear();
				doc.setContentStream(session().getObjectFactory().createContentStream("remote.txt", 3, "text/plain", new ByteArrayInputStream("abc".getBytes())), true);
				await("INBOUND", "DOCUMENT-UPDATE", "FINISHED", local.resolve("remote.txt"));
				// A changed repository document yields an update event without a create.
				assertEquals(false, heard("INBOUND", "DOCUMENT-CREATE", "STARTED", local.resolve("remote.txt")), "an update is not also a create");

				// This checkout goes through the running service's command channel, with a path
				// relative to the local root.
				assertEquals("OK", service.send("checkout {\"name\":\"events\",\"path\":\"sub/new.txt\"}").get("status"));
				await("OUTBOUND", "DOCUMENT-CHECKOUT", "FINISHED", local.resolve("sub/new.txt"));
				service.shutdown();
			}
		}
	}
}
