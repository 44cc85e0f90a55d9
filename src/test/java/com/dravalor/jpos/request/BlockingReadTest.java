/*
 * Connects a loopback TCP pair, hands the client side's input stream to the PortMediator
 * singleton, and builds three blocking readers, each with an 800 ms time-out. The test then waits
 * 900 ms, which is longer than that time-out, before reading. Each reader still receives a byte
 * written 300 ms after its read starts, so time spent before the read does not use up the
 * time-out.
 */
package com.dravalor.jpos.request;

import static org.junit.Assert.assertEquals;

import com.dravalor.port.PortMediator;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class BlockingReadTest {
	/**
	 * The server side of the loopback pair, written by replyLater.
	 */
	private OutputStream printer;

	/** The printer answers 300 ms after the read begins. */
	private void replyLater(int value) {
		new Thread(() -> {
			try {
				Thread.sleep(300);
				printer.write(value);
				printer.flush();
			} catch (Exception e) {
				// the test sees the missing reply
			}
		}).start();
	}

	@Test
	public void readersBuiltEarlierStillWaitTheirTimeOut() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket port = new Socket("127.0.0.1", server.getLocalPort());
		printer = server.accept().getOutputStream();
		// The readers below get the bytes written to printer through this stream.
		PortMediator.getInstance().setIs(port.getInputStream());
		BlockingReadStatus status = new BlockingReadStatus(800);
		BlockingReadICR icr = new BlockingReadICR(800);
		BlockingReadBleICR bleIcr = new BlockingReadBleICR(800);
		// This wait is longer than the 800 ms time-out given to each reader.
		Thread.sleep(900);
		byte[] data = new byte[8];
		replyLater(0x11);
		assertEquals(1, status.readData(data));
		replyLater(0x22);
		assertEquals(1, icr.readData(data));
		replyLater(0x33);
		assertEquals(1, bleIcr.readData(data));
		assertEquals(0x33, data[0]);
		port.close();
		server.close();
	}
}
