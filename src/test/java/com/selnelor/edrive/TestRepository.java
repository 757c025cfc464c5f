/*
 * Starts one InMemory repository server lazily, on the first call to url(), and shares it across
 * every test in the JVM. Alongside it is one browser-binding session that tests use to inspect the
 * repository directly. folder() creates uniquely numbered folders under the repository root so
 * tests do not collide. synchroniser() builds the parameters of an add synchroniser request that
 * points at that server, and command() sends a request line through the command factory. await and
 * uncheck let tests poll conditions that call methods throwing checked exceptions.
 */
package com.selnelor.edrive;

import cmis.InMemoryRepository;
import com.selnelor.edrive.commands.CommandFactory;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.eclipse.jetty.server.Server;

/**
 * The InMemory repository of stubs/, started once for all tests, and the helpers that drive the
 * service as a front end does.
 */
public final class TestRepository {
	/**
	 * The counter is shared by every folder() call, so names never repeat: the first call anywhere
	 * with docs gives docs1, and a later one gives docs2 or higher.
	 */
	private static final AtomicInteger count = new AtomicInteger();
	private static Server server;
	private static Session session;

	/**
	 * Synchronized, so concurrent first callers start a single server; later calls only answer its
	 * URL.
	 */
	public static synchronized String url() throws Exception {
		if (server == null) {
			server = InMemoryRepository.start(0);
		}
		return InMemoryRepository.url(server);
	}

	/** A session of the test's own, through the browser binding, to look at the repository side. */
	public static synchronized Session session() throws Exception {
		if (session == null) {
			Map<String, String> p = new HashMap<>();
			p.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
			// The browser binding URL comes from the server URL by swapping its services11 segment
			// for browser.
			p.put(SessionParameter.BROWSER_URL, url().replace("services11", "browser"));
			p.put(SessionParameter.USER, "dummyuser");
			p.put(SessionParameter.PASSWORD, "dummysecret");
			p.put(SessionParameter.REPOSITORY_ID, "A1");
			session = SessionFactoryImpl.newInstance().createSession(p);
			// Caching is off, so each lookup reflects the repository as it is now, which tests
			// polling for sync results depend on.
			session.getDefaultContext().setCacheEnabled(false);
		}
		return session;
	}

	/** A new folder under the repository root, for one synchroniser. */
	public static Folder folder(String name) throws Exception {
		Map<String, Object> p = new HashMap<>();
		p.put(PropertyIds.NAME, name + count.incrementAndGet());
		p.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		return session().getRootFolder().createFolder(p);
	}

	/** The add synchroniser parameters of a synchroniser that passes every second. */
	public static JSONObject synchroniser(String name, Path fileSystemRoot, String repositoryRoot) throws Exception {
		JSONObject o = new JSONObject();
		o.put("name", name);
		o.put("fileSystemRoot", fileSystemRoot.toString());
		o.put("repositoryRoot", repositoryRoot);
		o.put("repositoryUrl", url());
		o.put("repositoryUserName", "dummyuser");
		o.put("repositoryPassword", "dummysecret");
		o.put("repositoryId", "A1");
		// Passes run every second in both directions, well inside await's polling window.
		o.put("inboundSyncSeconds", 1L);
		o.put("outboundSyncSeconds", 1L);
		o.put("paths", new org.apache.chemistry.opencmis.commons.impl.json.JSONArray());
		return o;
	}

	public static JSONObject command(String request) {
		return CommandFactory.getInstance().processRequest(new JSONParser(), request);
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times at 100 ms, about 30 seconds, stopping as soon as the condition
		// holds.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// The condition is checked once more, so a success after the last sleep still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("Timed out waiting for " + what);
		}
	}

	/**
	 * Like Callable, so lambdas that throw checked exceptions can be passed to uncheck.
	 */
	public interface Call<T> {
		T call() throws Exception;
	}

	public static <T> T uncheck(Call<T> call) {
		try {
			return call.call();
		} catch (Exception e) {
			// Checked exceptions are wrapped so they can leave a BooleanSupplier. await does not
			// catch them, so a throwing check ends the test instead of being retried.
			throw new IllegalStateException(e);
		}
	}
}
