/*
 * Sends events as UDP datagrams to a multicast group. addEvent queues events from any thread, and
 * the server's own thread, started once the socket has joined the group, takes them one at a time
 * and sends each event's toString() bytes to the group address on the socket's own port. shutdown
 * interrupts that thread, which ends a blocked take, leaves the group and closes the socket.
 */
package com.selnelor.edrive.service;

import com.selnelor.edrive.events.EDriveEvent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDriveMulticastServer extends Thread {

	/**
	 * Holds at most 100 pending events between addEvent callers and the sending thread.
	 */
	private ArrayBlockingQueue<EDriveEvent> queue = new ArrayBlockingQueue<EDriveEvent>(
			100);

	private InetAddress ia = null;
	private int port = 0;
	private MulticastSocket ms = null;

	private static final Logger logger = LoggerFactory
			.getLogger(EDriveMulticastServer.class);

	public EDriveMulticastServer(EDrive eDrive, String multicastIP, int port) {
		try {
			ia = InetAddress.getByName(multicastIP);
			ms = new MulticastSocket(port);
			// Reads back the bound port, so a requested port of 0 still gives the real port, which
			// run also uses as the destination.
			this.port = ms.getLocalPort();
			// A time-to-live of 1 keeps the datagrams from being forwarded beyond the local
			// network.
			ms.setTimeToLive(1);
			ms.joinGroup(ia);
			start();
		} catch (UnknownHostException e) {
			logger.error(
					"Failed to configure Multicast Server on IP [{}] and port [{}]",
					multicastIP, port, e);
			throw new RuntimeException(e);
		} catch (IOException ioe) {
			logger.error(
					"Failed to configure Multicast Server on IP [{}] and port [{}]",
					multicastIP, port, ioe);
			if (ms != null) {
				ms.close();
			}
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Shuts this MulticastServer instance.
	 */
	public void shutdown() {
		logger.warn("Terminating...");
		interrupt();
		logger.warn("Terminated...");
	}

	@Override
	public void run() {
		logger.info("Multicast configured on IP [{}] and port [{}]...", ia
				.getHostAddress(), port);
		DatagramPacket dp = null;

		try {
			EDriveEvent event = null;

			while (!Thread.currentThread().isInterrupted()) {
				try {
					event = queue.take();
					byte[] data = event.toString().getBytes();
					dp = new DatagramPacket(data, data.length, ia, port);
					ms.send(dp);
				} catch (InterruptedException ie) {
					break;
				} catch (IOException ioe) {
					// A failed send loses that event only; the loop goes on.
					logger.error("Failed to send event [{}].", event, ioe);
				}
			}

			// Reached after an interrupt; a failure here falls to the outer catch and is only
			// logged.
			ms.leaveGroup(ia);
			ms.close();
		} catch (Exception e) {
			logger.error("Exception while running MulticastServer. Terminating...", e);
		}

	}

	/**
	 * An event that finds the queue full is dropped, so the step that made it goes on.
	 */
	protected void addEvent(EDriveEvent event) {
		queue.offer(event);
	}

}
