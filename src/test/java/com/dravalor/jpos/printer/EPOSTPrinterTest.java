/*
 * Checks EPOSTPrinter's form building and reply decoding over the connection from WiFiTestBase,
 * where printer.reply queues bytes for the library to read and printer.await checks what the
 * library wrote. Drawing calls only add lines to a buffer. A result check then sends a header with
 * a label height, JOURNAL, the buffered commands, PRINT and the status request ESC f, and the
 * label height starts from zero again for the next form. Each status, result, state, battery and
 * model call turns its reply into an int code. A 0xfd 0xfe reply gives 128 and a read that finds
 * nothing gives 256 in the calls tested for both.
 */
package com.dravalor.jpos.printer;

import static org.junit.Assert.assertEquals;
import static com.dravalor.PrinterEnd.b;

import com.dravalor.WiFiTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EPOSTPrinterTest extends WiFiTestBase {
	/**
	 * ESC f, the status request that follows each form and each printerCheck.
	 */
	private static final byte[] ESC_F = {0x1b, 0x66};
	private EPOSTPrinter epost;

	@Before
	public void setUp() {
		epost = new EPOSTPrinter(connection);
	}

	@Test
	public void formArrivesWithLabelHeightAndStatusDecidesResult() throws Exception {
		// The expected header heights match the lowest y drawn plus 80. Here the line reaches y
		// 310, so 310 + 80 = 390; further down, a box ending at y 10 gives 90.
		epost.Printer_drawBox(10, 20, 100, 50, 2);
		epost.Printer_drawLine(0, 310, 200, 300, 1);
		epost.Printer_drawEllipse(50, 60, 30, 20, 1);
		// Data made of AI 01 with 14 digits and AI 10 with ABC is rewritten with bracketed AIs, as
		// the BOX and B lines awaited below show.
		assertEquals(0, epost.printGS1(0, "GS1-128", 2, 50, 40, 100, "0112345678901234" + "10ABC"));
		// The status byte is queued before the check so that the read finds 0x00 and gives result
		// 0.
		printer.reply((byte) 0x00);
		assertEquals(0, epost.Printer_checkResult(1000));

		printer.await("! 0 200 200 390 1\n");
		printer.await("JOURNAL\n");
		printer.await("BOX 10 20 110 70 2\nLINE 0 310 200 300 1\nELLIPSE 50 60 30 20 1\n"
				+ "B GS1-128 2 50 40 100 [01]12345678901234[10]ABC\n");
		printer.await("PRINT\n");
		printer.await(ESC_F);

		// the label height starts again from zero, and bit 3 of the reply gives 8
		epost.Printer_drawBox(0, 0, 10, 10, 1);
		printer.reply((byte) 0x08);
		assertEquals(8, epost.Printer_checkResult(1000));
		printer.await("! 0 200 200 90 1\n");
	}

	@Test
	public void gs1DataWithoutAiReturnsMinusOne() {
		// Data that does not begin with a recognised AI returns -1 and adds nothing to the buffer.
		assertEquals(-1, epost.printGS1(0, "GS1-128", 2, 50, 40, 100, "ZZ123"));
		// AI 91 takes exactly 17 characters
		assertEquals(-1, epost.printGS1(0, "GS1-128", 2, 50, 40, 100, "91ABC"));
		// Data already written with bracketed AIs is accepted as it stands.
		assertEquals(0, epost.printGS1(0, "GS1-128", 2, 50, 40, 100, "[00]1"));
		// a '+' in the data is taken as itself
		assertEquals(0, epost.printGS1(0, "GS1-128", 2, 40, 10, 10, "10AB+C"));
		// Only the two accepted barcodes are in the buffer, because nothing has been printed yet.
		assertEquals("B GS1-128 2 50 40 100 [00]1\nB GS1-128 2 40 10 10 [10]AB+C\n", epost.getBuffer().toString());
	}

	@Test
	public void printerCheckKeepsStatusAndMapsFdFeAndSilence() throws Exception {
		// In the two-byte status reply, the second byte, 5, is kept as status() and the result is
		// 0.
		printer.reply(b(0x10, 0x05));
		assertEquals(0, epost.printerCheck(1000));
		assertEquals(5, epost.status());
		printer.await(ESC_F);
		printer.reply(b(0xfd, 0xfe));
		// The 0xfd 0xfe reply maps to 128 and is also stored as status().
		assertEquals(128, epost.printerCheck());
		assertEquals(128, epost.status());
		// Nothing is left to read within 1000 ms, so the call gives 256.
		assertEquals(256, epost.printerCheck(1000));
	}

	@Test
	public void printFormWithResultMapsStatusBits() throws Exception {
		// With true, the raw text becomes a buffered line of its own.
		epost.userString("TEXT 4 0 10 10 HI", true);
		printer.reply(b(0x00));
		assertEquals(0, epost.printForm(true));
		printer.await("TEXT 4 0 10 10 HI\nPRINT\n");
		// Each pair is a reply byte and its result. When several bits are set only one code comes
		// out: 0x06 gives 4, and 0x0a gives 8.
		int[][] replies = {{0x02, 2}, {0x06, 4}, {0x04, 16}, {0x0a, 8}};
		for (int[] reply : replies) {
			printer.reply(b(reply[0]));
			assertEquals(reply[1], epost.printForm(true));
		}
		// bit 0 (printing) polls again until the next reply
		printer.reply(b(0x01));
		// The second reply is written 300 ms later, while printForm is still waiting after the
		// 0x01 reply.
		new Thread(() -> {
			try {
				Thread.sleep(300);
				printer.reply(b(0x00));
			} catch (Exception e) {
				// the test sees the missing reply
			}
		}).start();
		assertEquals(0, epost.printForm(true));
		// No reply is queued, so the call gives 256.
		assertEquals(256, epost.printForm(true));
	}

	@Test
	public void resultsAndCheckPrinterDecodeTheirReply() throws Exception {
		// Each reply is followed by the code it maps to. A 0x04 in byte 2 gives 32, a 0x20 in byte
		// 0 gives 16, and the nine-byte reply gives -1.
		printer.reply(b(0x37, 0, 0, 0, 0, 0x46, 0));
		assertEquals(0, epost.printerResults(1000));
		printer.reply(b(0, 0, 0x04, 0));
		assertEquals(32, epost.printerResults());
		printer.reply(b(0x20, 0, 0, 0));
		assertEquals(16, epost.printerResults(1000));
		printer.reply(b(0, 0, 0, 0x01, 0, 0, 0, 0x02, 0));
		assertEquals(-1, epost.printerResults(1000));
		printer.reply(b(0xfd, 0xfe));
		assertEquals(128, epost.printerResults(1000));
		assertEquals(256, epost.printerResults(1000));

		printer.reply(b(0, 0, 0x08, 0));
		// Printer_checkPrinter sends GS ( F and GS ( H, which are awaited below. A 0x08 in byte 2
		// gives 10, a 0x20 in byte 0 gives 11, and two zero bytes give 0.
		assertEquals(10, epost.Printer_checkPrinter());
		printer.await(b(0x1d, 0x28, 0x46));
		printer.await(b(0x1d, 0x28, 0x48));
		printer.reply(b(0x20, 0, 0, 0));
		assertEquals(11, epost.Printer_checkPrinter());
		printer.reply(b(0, 0));
		assertEquals(0, epost.Printer_checkPrinter());
	}

	@Test
	public void stateBatteryAndModelComeFromTheReply() throws Exception {
		// Each pair is a state reply byte and the Printer_getState code it gives. 0x47 gives 0.
		int[][] states = {{0x00, 0}, {0x08, 5}, {0x10, 11}, {0x20, 10}, {0x47, 0}};
		for (int[] state : states) {
			printer.reply(b(state[0]));
			assertEquals(state[1], epost.Printer_getState());
		}
		// The state request is 0x10 0x04 0x05.
		printer.await(b(0x10, 0x04, 0x05));
		printer.reply(b(0xfd, 0xfe));
		assertEquals(128, epost.Printer_getState());
		assertEquals(256, epost.Printer_getState());

		// 0x08 gives 0, 0x00 gives 1, and an empty read gives -1.
		printer.reply(b(0x08));
		assertEquals(0, epost.IsValidBatteryPower());
		printer.reply(b(0x00));
		assertEquals(1, epost.IsValidBatteryPower());
		assertEquals(-1, epost.IsValidBatteryPower());

		// The power value is read as decimal digits, with or without surrounding quotes, and -1
		// comes back when nothing arrives.
		printer.reply("85".getBytes());
		assertEquals(85, epost.GetPowerValue());
		printer.await(b(0x1b, 0x42, 0x52, 0x42, 0x4c));
		printer.reply("\"42\"".getBytes());
		assertEquals(42, epost.GetPowerValue());
		assertEquals(-1, epost.GetPowerValue());

		// The reply byte is returned as the emulation. Two known model strings map to 2 and 1. Any
		// other name is returned as it is, and once nothing is left to read getModel gives -1 and
		// the model name is FAIL.
		printer.reply(b(0x01));
		assertEquals(1, epost.getEmulation());
		printer.reply("LK-P41".getBytes());
		assertEquals(2, epost.getModel());
		printer.reply("LK-B30".getBytes());
		assertEquals(1, epost.getModel());
		printer.reply("OTHER".getBytes());
		assertEquals("OTHER", epost.Printer_getModelName());
		assertEquals(-1, epost.getModel());
		assertEquals("FAIL", epost.Printer_getModelName());
	}
}
