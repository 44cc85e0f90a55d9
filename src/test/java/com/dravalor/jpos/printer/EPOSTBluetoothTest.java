/*
 * Runs EPOSTPrinter over Robolectric's shadowed Bluetooth adapter and socket, with a background
 * thread acting as the printer end of the socket that connect creates. Each test first enables the
 * default adapter and builds a fresh EPOSTPrinter. The connecting tests start answerAsb before
 * connecting, so the GS a FF request sent on the new socket gets its four-byte answer. A third
 * test shows that an address outside the accepted prefix is refused with an IOException and leaves
 * the printer disconnected.
 */
package com.dravalor.jpos.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.dravalor.PrinterEnd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class EPOSTBluetoothTest {
	/**
	 * A one-element array lets the lambda in answerAsb hand the PrinterEnd it builds back to the
	 * test methods; it stays null if that thread fails.
	 */
	private final PrinterEnd[] printer = new PrinterEnd[1];
	private EPOSTPrinter epost;

	@Before
	public void enableAdapter() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		epost = new EPOSTPrinter();
	}

	/** Plays the printer on the socket that connect makes: answers the ASB request (GS a FF). */
	private void answerAsb() {
		new Thread(() -> {
			try {
				BluetoothSocket socket;
				// Polls the private socket field every 5 ms, because the socket exists only after
				// connect has started on the test thread.
				while ((socket = ReflectionHelpers.getField(epost, "socket")) == null)
					Thread.sleep(5);
				ShadowBluetoothSocket shadow = shadowOf(socket);
				printer[0] = new PrinterEnd(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
				printer[0].await((byte) 0x1d, (byte) 0x61, (byte) 0xff);
				// Four zero bytes are the answer to the request.
				printer[0].reply(new byte[4]);
			} catch (Exception e) {
				// the test sees no printer
			}
		}).start();
	}

	@Test
	public void formGoesOverSppAndDisconnectCloses() throws Exception {
		answerAsb();
		epost.connect("00126f123456", 1000);
		assertTrue(epost.isConnected());

		epost.Printer_drawBox(1, 2, 3, 4, 5);
		epost.printForm();
		// The third and fourth drawBox arguments come out added to the first two: 1 + 3 = 4 and 2
		// + 4 = 6.
		printer[0].await("BOX 1 2 4 6 5\nPRINT\n");

		epost.disconnect();
		assertFalse(epost.isConnected());
	}

	@Test
	public void openByDeviceAndClose() throws Exception {
		answerAsb();
		// Printer_open with a BluetoothDevice returns 0 when the connection is made.
		assertEquals(0, epost.Printer_open(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:13:7B:00:00:01")));
		assertTrue(epost.isConnected());
		epost.Printer_lineFeed(1);
		printer[0].await("\n");
		assertEquals(0, epost.Printer_close());
		assertFalse(epost.isConnected());
	}

	@Test
	public void addressOfAnotherVendorIsRefused() {
		assertFalse(epost.isValidAddress("11:22:33:44:55:66"));
		try {
			epost.connect("112233445566", 1000);
			fail("connected to another vendor's address");
		} catch (IOException e) {
			// connect throws an IOException with exactly this message.
			assertEquals("Bluetooth Address is not valid.", e.getMessage());
		}
		assertFalse(epost.isConnected());
	}
}
