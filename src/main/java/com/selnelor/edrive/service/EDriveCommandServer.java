package com.selnelor.edrive.service;

import com.selnelor.edrive.commands.CommandFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ESync external Command Server.
 * 
 */
public class EDriveCommandServer extends Thread {

	private static final Logger logger = LoggerFactory
			.getLogger(EDriveCommandServer.class);

	private ServerSocket serverSocket;

	private int port = 0;

	/**
	 * Default constructor simply initializes the server socket on the
	 * supplied port and starts the listening thread.
	 * 
	 * @param port
	 */
	public EDriveCommandServer(int port) {
		try {
			serverSocket = new ServerSocket(port);
			this.port = serverSocket.getLocalPort();
		} catch (IOException e) {
			logger.error("Unable to start the ESyncServer. No external command connection possible...");
			logger.error(e.getLocalizedMessage(), e);
			throw new RuntimeException(e);
		}

		start();
	}

	/**
	 * Main activity thread that keeps accepting incoming connections and
	 * delegates their processing to a separate thread with
	 * {@link #processRequests(Socket)} to process commands sent from that
	 * individual client.
	 */
	@Override
	public void run() {
		logger.info("Listening on port [{}] for connections...", port);

		// Each client thread takes its socket out again when its session ends.
		List<Socket> clients = new CopyOnWriteArrayList<Socket>();
		Socket clientSocket = null;

		while (!Thread.currentThread().isInterrupted()) {
			try {
				clientSocket = serverSocket.accept();

				// Copy the socket reference in a final so we can refer to it in
				// the anonymous thread below.
				final Socket _clientSocket = clientSocket;

				Thread t = new Thread(new Runnable() {
					public void run() {
						processRequests(_clientSocket);
						clients.remove(_clientSocket);
					}
				});

				clients.add(_clientSocket);

				// start a new thread for each client.
				// this gives the ability to serve each client
				// over a persistent socket
				t.start();
			} catch (IOException ioe) {
				if (!serverSocket.isClosed()) {
					logger.error("Error while waiting for client connection...",
							ioe);
				} else {
					break;
				}
			}
		}

		if (!clients.isEmpty()) {
			logger.warn("Terminating client connections...");

			for (Socket s : clients) {
				try {
					s.close();
				} catch (IOException ioe) {
					// ignore it...
				}
			}
			logger.warn("Terminated client connections...");
		}
	}

	/**
	 * Shuts this ESyncServer instance.
	 */
	protected void shutdown() {
		logger.warn("Terminating...");
		try {
			serverSocket.close();
		} catch (IOException ioe) {
			logger.error("Exception while closing the ServerSocket.", ioe);
		}
		logger.warn("Terminated...");
	}

	/**
	 * Main command processing driver method. The flow works as follows:
	 * <ul>
	 * <li>Check if command can be unJSONed. If it can, get command and
	 * parameter.</li>
	 * <li>Check if command is "quit". If so, close connection.</li>
	 * <li>Check if command is "help", "licence" and return appropriate action.</li>
	 * <li>If command fails all of the above then forward to any registered
	 * command handler.</li>
	 * </ul>
	 * 
	 * @param clientSocket
	 */
	private void processRequests(Socket clientSocket) {
		JSONParser parser = new JSONParser();
		logger.info("Accepted connection from client [{}].", clientSocket
				.getInetAddress().getHostAddress());

		BufferedReader in = null;
		PrintWriter out = null;

		try {
			in = new BufferedReader(new InputStreamReader(clientSocket
					.getInputStream()));
			out = new PrintWriter(new OutputStreamWriter(clientSocket
					.getOutputStream()));

			out.println("OK awaiting commands");
			out.println();
			out.flush();

			String s, result;

			while ((s = in.readLine()) != null) {
				if (s == null || s.trim().length() == 0) {
					continue;
				}

				s = s.trim();

				s = unJSONCommand(parser, s);

				if (logger.isDebugEnabled()) {
					logger.debug("Client [{}] requested [{}]", clientSocket
							.getInetAddress().getHostAddress(), s);
				}

				if (s.equalsIgnoreCase("quit")) {
					result = quit();
				} else if (s.equalsIgnoreCase("help")) {
					result = help();
				} else if (s.equalsIgnoreCase("licence")) {
					result = licence();
				} else {
					result = CommandFactory.getInstance().processRequest(
							parser, s).toString();
				}

				out.println(result);
				out.flush();

				if (result.startsWith("Good by")) {
					break;
				}
			}
		} catch (SocketException se) {
			logger.info("Socket for client connection [{}] has been forcefully closed...",
					clientSocket.getInetAddress().getHostAddress());
		} catch (IOException ioe) {
			logger.error(
					"Error while processing commands for client [{}]. Shutting down connection...",
					clientSocket.getInetAddress().getHostAddress(), ioe);

			out.println(CommandFactory.generateExceptionResponse(ioe));
			out.println("Good by...");
			out.flush();
		} finally {
			if (!clientSocket.isClosed()) {
				try {
					out.close();
					in.close();
					clientSocket.close();
				} catch (IOException ioe) {
					logger.error(ioe.getLocalizedMessage(), ioe);
				}
			}
		}

		logger.info("Connection with client [{}] closed ...", clientSocket
				.getInetAddress().getHostAddress());

	}

	private String unJSONCommand(JSONParser parser, String s) {
		try {
			JSONObject obj = (JSONObject) parser.parse(s);
			String command = (String) obj.get("command");
			JSONObject params = (JSONObject) obj.get("params");

			s = command + (params == null ? "" : " " + params.toString());
		} catch (Exception e) {
			// Just ignore and keep rolling...
		}

		return s;
	}

	/**
	 * Returns the contents of the licence file to the client.
	 * 
	 * @return a String containing the contents of the licence file
	 */
	private String licence() {
		String licenceFileName = EDrive.getEDrive().getResourceString(
				"edrive.licence.file");

		BufferedReader br = null;

		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			// A file missing from the classpath gives a null stream, which the reader refuses.
			br = new BufferedReader(new InputStreamReader(getClass()
					.getClassLoader().getResourceAsStream(licenceFileName)));
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n\r");
			}
		} catch (IOException | NullPointerException ioe) {
			return "Problem reading licence file [" + licenceFileName
					+ "] from classpath.  "
					+ "Make sure the edrive.licence.file entry in the "
					+ "EDrive.properties file is correct.";
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the contents of the help file to the client.
	 * 
	 * @return a String containing the contents of the help file
	 */
	private String help() {
		String helpFileName = EDrive.getEDrive().getResourceString(
				"edrive.help.file");

		BufferedReader br = null;

		StringBuilder sb = new StringBuilder();
		String line = null;

		try {
			// A file missing from the classpath gives a null stream, which the reader refuses.
			br = new BufferedReader(new InputStreamReader(getClass()
					.getClassLoader().getResourceAsStream(helpFileName)));
			while ((line = br.readLine()) != null) {
				sb.append(line).append("\n\r");
			}
		} catch (IOException | NullPointerException ioe) {
			return "Problem reading help file [" + helpFileName
					+ "] from classpath. "
					+ "Make sure the edrive.help.file entry in the "
					+ "EDrive.properties file is correct.";
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}

		return sb.toString();
	}

	/**
	 * Sends back a feedback message to the client that this server is going to
	 * disconnect.
	 * 
	 * @return a String saying good by
	 */
	private String quit() {
		return "Good by...";
	}

}
