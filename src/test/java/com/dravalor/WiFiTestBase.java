/*
 * Gives each test a live TCP pair: the connection under test and a PrinterEnd on the accepted
 * server socket.
 */
package com.dravalor;

import com.dravalor.port.android.WiFiPortConnection;

import org.junit.After;
import org.junit.Before;

import java.net.InetAddress;
import java.net.ServerSocket;

/** A WiFiPortConnection to a ServerSocket on 127.0.0.1 that plays the printer. */
public abstract class WiFiTestBase {
	protected ServerSocket server;
	protected WiFiPortConnection connection;
	protected PrinterEnd printer;

	@Before
	public void connectPrinter() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		connection = new WiFiPortConnection();
		// connect returns once the handshake sits in the backlog, so accept can follow it.
		connection.connect("127.0.0.1", server.getLocalPort());
		printer = PrinterEnd.accept(server);
		// Reads that get no reply then fail after 1 s instead of 4.
		connection.setDevTimeout(1000);
	}

	@After
	public void disconnectPrinter() throws Exception {
		connection.disconnect();
		server.close();
	}
}
