package com.dravalor.request.android;

import static com.dravalor.PrinterEnd.b;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dravalor.PrinterEnd;
import com.dravalor.SerialPair;
import com.dravalor.port.android.WiFiPortConnection;
import com.dravalor.port.serial.jni.LKSerialPort;

import org.junit.After;
import org.junit.Before;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A printer on the serial pty with a card reader behind it that the test plays, and an app's Handler. */
public abstract class CardReaderTestBase {
	protected static final byte[] BYPASS_ON = {0x1b, 0x5b, 0x49, 0x01};
	protected final List<Message> messages = new ArrayList<Message>();
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Message copy = Message.obtain(msg);
			copy.setData(new Bundle(msg.getData()));
			messages.add(copy);
		}
	};
	protected SerialPair pair;
	protected PrinterEnd reader;
	private LKSerialPort port;
	private WiFiPortConnection wifi;
	protected PrinterEnd wifiReader;

	@Before
	public void connectPrinter() throws Exception {
		pair = new SerialPair();
		reader = pair.printer;
		port = new LKSerialPort();
		assertEquals(0, port.connect(pair.path, 115200));
	}

	@After
	public void disconnectPrinter() throws Exception {
		if (wifi != null)
			wifi.disconnect();
		port.disconnect();
		pair.close();
	}

	/** A reader reached over TCP, played by wifiReader. */
	protected WiFiPortConnection readerOnWiFi() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			wifi = new WiFiPortConnection();
			wifi.connect("127.0.0.1", server.getLocalPort());
			wifiReader = PrinterEnd.accept(server);
		}
		return wifi;
	}

	/** STX, length, tag, status, body, ETX and the BCC of all after STX. */
	protected static byte[] frame(char tag, int status, byte... body) {
		byte[] frame = new byte[body.length + 7];
		frame[0] = 0x02;
		frame[1] = (byte) ((body.length + 2) >> 8);
		frame[2] = (byte) (body.length + 2);
		frame[3] = (byte) tag;
		frame[4] = (byte) status;
		System.arraycopy(body, 0, frame, 5, body.length);
		frame[frame.length - 2] = 0x03;
		for (int i = 1; i < frame.length - 1; i++)
			frame[frame.length - 1] ^= frame[i];
		return frame;
	}

	/** The frame that the library sends for a command: ESC [ B, lengths, STX, command, ETX, BCC. */
	protected static byte[] commandFrame(byte... command) {
		byte[] frame = new byte[command.length + 10];
		System.arraycopy(b(0x1b, 0x5b, 0x42, 0, command.length + 5, 0x02, 0, command.length), 0, frame, 0, 8);
		System.arraycopy(command, 0, frame, 8, command.length);
		frame[frame.length - 2] = 0x03;
		for (int i = 6; i < frame.length - 1; i++)
			frame[frame.length - 1] ^= frame[i];
		return frame;
	}

	/** Runs the main looper until count messages arrived and returns their codes. */
	protected List<Integer> awaitMessages(int count) throws InterruptedException {
		for (int i = 0; i < 1000 && messages.size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		List<Integer> codes = new ArrayList<Integer>();
		for (Message m : messages)
			codes.add(m.what);
		return codes;
	}

	protected Message last() {
		return messages.get(messages.size() - 1);
	}

	protected static List<Integer> codes(Integer... codes) {
		return Arrays.asList(codes);
	}
}
