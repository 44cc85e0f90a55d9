package com.dravalor;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/** The printer's side of a port in a test: keeps all it receives and sends the replies given. */
public class PrinterEnd {
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final OutputStream out;
	private int mark = 0;

	public PrinterEnd(InputStream in, OutputStream out) {
		this.out = out;
		Thread reader = new Thread(() -> {
			byte[] chunk = new byte[4096];
			try {
				for (int n; (n = in.read(chunk)) >= 0; ) {
					synchronized (received) {
						received.write(chunk, 0, n);
					}
				}
			} catch (IOException e) {
				// port closed
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public static PrinterEnd accept(ServerSocket server) throws IOException {
		java.net.Socket s = server.accept();
		return new PrinterEnd(s.getInputStream(), s.getOutputStream());
	}

	public byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	public String text() {
		return new String(received(), StandardCharsets.ISO_8859_1);
	}

	/** Waits for expected at or after from and returns its index. */
	private int find(String expected, int from) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			int at = text().indexOf(expected, from);
			if (at >= 0)
				return at;
			Thread.sleep(10);
		}
		fail("printer did not receive " + expected + " in " + text());
		return -1;
	}

	/** Waits for expected after the last match and returns its index. */
	public int await(String expected) throws InterruptedException {
		int at = find(expected, mark);
		mark = at + expected.length();
		return at;
	}

	public int await(byte... expected) throws InterruptedException {
		return await(new String(expected, StandardCharsets.ISO_8859_1));
	}

	public static byte[] b(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = (byte) values[i];
		return bytes;
	}

	public void reply(byte... data) throws IOException {
		out.write(data);
		out.flush();
	}

	/** Sends the reply once trigger arrives, from another thread, while the caller blocks. */
	public void replyOn(byte[] trigger, byte... data) {
		new Thread(() -> {
			try {
				find(new String(trigger, StandardCharsets.ISO_8859_1), mark);
				reply(data);
			} catch (Exception e) {
				// the test sees the missing reply
			}
		}).start();
	}
}
