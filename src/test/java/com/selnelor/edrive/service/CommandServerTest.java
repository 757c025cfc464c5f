/*
 * Starts the command server on a free loopback port and connects one socket. A single session then
 * walks through help, licence, a JSON request, plain-text requests, malformed ones and quit,
 * checking the greeting and each reply. The server is shut down in finally, so a failed assertion
 * still stops it.
 */
package com.selnelor.edrive.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class CommandServerTest {

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port, which is read and then released for the
		// server to take.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Reads lines until one holds the text, and returns them all. */
	static String read(BufferedReader in, String until) throws Exception {
		StringBuilder sb = new StringBuilder();
		String line;
		// Replies span several lines, so lines are gathered up to the one holding the marker; if
		// the stream ends first, the test fails with what was read.
		while ((line = in.readLine()) != null) {
			sb.append(line).append('\n');
			if (line.contains(until)) {
				return sb.toString();
			}
		}
		throw new AssertionError("Connection closed before [" + until + "]: " + sb);
	}

	@Test
	void sessionAnswersEachKindOfRequest() throws Exception {
		int port = freePort();
		EDriveCommandServer server = new EDriveCommandServer(port);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
			assertEquals("OK awaiting commands", in.readLine());
			out.println("help");
			assertTrue(read(in, "shutdown").contains("add synchroniser"));
			out.println("licence");
			assertTrue(read(in, "Apache License").contains("All rights reserved"));
			// A request may also be a JSON object with command and params keys instead of a plain
			// text line.
			out.println("{\"command\":\"get defaults\",\"params\":{}}");
			assertTrue(read(in, "status").contains("\"syncDirection\":\"BI_DIRECTIONAL\""));
			out.println("{\"command\":\"get configuration\",\"params\":{\"name\":\"none\"}}");
			assertTrue(read(in, "status").contains("No Synchroniser registered with name [none]"));
			out.println("fetch configuration");
			assertTrue(read(in, "status").contains("Unknown method [fetch]"));
			// A lone brace is taken as the method word and rejected as unknown.
			out.println("{");
			assertTrue(read(in, "status").contains("Unknown method [{]"));
			out.println("get nothing");
			assertTrue(read(in, "status").contains("Unknown command [nothing] for method [get]"));
			// Parameters given as a JSON array instead of an object are rejected.
			out.println("get configuration [1]");
			assertTrue(read(in, "status").contains("[1] is not a valid JSON Object."));
			out.println("quit");
			// quit answers a farewell and closes the connection, so the next read sees end of
			// stream.
			assertEquals("Good by...", in.readLine());
			assertEquals(null, in.readLine());
		} finally {
			server.shutdown();
		}
	}
}
