/*
 * Drives EPLPrinter over a loopback socket. Each call's text must arrive at the fake printer in
 * call order, and bad arguments must return their own negative codes. Replies fed by PrinterEnd
 * must turn into model, status, buffer and result values. A read with no reply waits out the 1 s
 * device timeout, then returns -1, or 0 for endPage.
 */
package com.dravalor.jpos.printer;

import static org.junit.Assert.assertEquals;

import com.dravalor.WiFiTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EPLPrinterTest extends WiFiTestBase {
	private EPLPrinter epl;

	@Before
	public void setUp() {
		epl = new EPLPrinter(connection);
	}

	@Test
	public void labelArrivesInCallOrder() throws Exception {
		assertEquals(0, epl.setupPrinter("100", "50", 0, "3", "2", 8, 4, 0));
		// Each await starts after the last match, so these strings also check the order.
		printer.await("800\r\n3\r\n");
		printer.await("9\r\n");
		printer.await("400,24+16\r\n");

		assertEquals(0, epl.printDeviceFont(10, 20, 90, 3, 1, 2, 0, "HELLO"));
		assertEquals(0, epl.printBarCode(30, 40, 0, "1", 2, 4, 50, 1, "12345"));
		assertEquals(0, epl.printLine(5, 6, 7, 8));
		assertEquals(0, epl.printBox(1, 2, 3, 4, 5));
		assertEquals(0, epl.endPage(2));

		printer.await("10,20,1,3,1,2,,\"HELLO\"\r\n");
		printer.await("30,40,0,1,2,4,50,,\"12345\"\r\n");
		printer.await("5,6,7,8\r\n");
		printer.await("1,2,3,4,5\r\n");
		printer.await("2\r\n");
	}

	@Test
	public void setupPrinterRejectsEachBadValueWithItsCode() {
		// Each call breaks one argument of an otherwise valid setup, e.g. a first argument of "19"
		// gives -2 and a sixth argument of 16 gives -7.
		assertEquals(-2, epl.setupPrinter("19", "50", 0, "3", "0", 8, 4, 0));
		assertEquals(-3, epl.setupPrinter("100", "3501", 0, "3", "0", 8, 4, 0));
		assertEquals(-4, epl.setupPrinter("100", "50", 3, "3", "0", 8, 4, 0));
		assertEquals(-5, epl.setupPrinter("100", "50", 0, "0", "0", 8, 4, 0));
		assertEquals(-6, epl.setupPrinter("100", "50", 0, "3", "-1", 8, 4, 0));
		assertEquals(-7, epl.setupPrinter("100", "50", 0, "3", "0", 16, 4, 0));
		assertEquals(-8, epl.setupPrinter("100", "50", 0, "3", "0", 8, 7, 0));
		assertEquals(-9, epl.setupPrinter("100", "50", 0, "3", "0", 8, 4, 2));
		// media type 1 takes a negative offset
		assertEquals(0, epl.setupPrinter("100", "50", 1, "3", "-2", 8, 4, 1));
	}

	@Test
	public void qrCodeRejectsBadModelAndLevel() throws Exception {
		assertEquals(-2, epl.printQRCode(0, 0, 2, 5, 0, "x"));
		assertEquals(-3, epl.printQRCode(0, 0, 0, 5, 4, "x"));
		assertEquals(0, epl.printQRCode(7, 8, 1, 5, 2, "QRDATA"));
		printer.await("7,8,,2,5,,\"QRDATA\"\r\n");
	}

	@Test
	public void gs1DataBecomesBracketedAis() throws Exception {
		// The expected text matches GS1Command's table: 01 takes 14 digits, 12345678901234, and 10
		// is variable, so it takes ABC.
		assertEquals(0, epl.printGS1(1, 2, 0, 3, 4, 5, 6, "0112345678901234" + "10ABC"));
		printer.await("\"[01]12345678901234[10]ABC\"\r\n");
		assertEquals(0, epl.printGS1(1, 2, 0, 3, 4, 5, 6, 7, "17261231" + "21SERIAL"));
		printer.await("6,7,\"[17]261231[21]SERIAL\"\r\n");
		// Data already in brackets arrives as given.
		assertEquals(0, epl.printGS1(1, 2, 0, 3, 4, 5, 6, "[01]9"));
		// a refused field leaves nothing for the next command
		assertEquals(-1, epl.printGS1(1, 2, 0, 3, 4, 5, 6, "ZZ123"));
		assertEquals(0, epl.printLine(10, 20, 300, 4));
		assertEquals(-1, epl.printGS1(1, 2, 0, 3, 4, 5, 6, 7, "ZZ123"));
		assertEquals(0, epl.printLine(10, 20, 300, 4));
		// The two lines follow "[01]9" directly, so neither refused ZZ call sent any part.
		printer.await("\"[01]9\"\r\n10,20,300,4\r\n10,20,300,4\r\n");
	}

	@Test
	public void modelStatusAndBufferComeFromTheReply() throws Exception {
		printer.reply("MODEL".getBytes());
		// The second call gets no reply and waits out the 1 s timeout.
		assertEquals(1, epl.getModel());
		assertEquals(-1, epl.getModel());

		printer.reply(new byte[] {0x01, 0x02, 0x03, 0x04});
		// Four reply bytes are read little-endian, so 01 02 03 04 become 0x04030201; one byte
		// alone gives -10.
		assertEquals(0x04030201, epl.getStatus());
		printer.reply(new byte[] {0x01});
		assertEquals(-10, epl.getStatus());
		assertEquals(-1, epl.getStatus());

		printer.reply(new byte[] {0, 0, 0x08, 0});
		// A third byte of 0x08 gives -2, and 0x07 gives 0.
		assertEquals(-2, epl.CheckBufferFull());
		printer.reply(new byte[] {0, 0, 0x07, 0});
		assertEquals(0, epl.CheckBufferFull());
		assertEquals(-1, epl.CheckBufferFull());
		epl.asbEnable();
	}

	@Test
	public void printerCheckMapsStatusBitsAndPollsAfterCopies() throws Exception {
		printer.reply(new byte[] {0x00, 0x00, 0x00, 0x00});
		assertEquals(0, epl.printerCheck());
		printer.reply(new byte[] {0x1f, 0x01, 0x00, 0x00});
		// 0x1f and 0x01 are expected to map to 0x3f, while 0x20 in the second byte alone gives 8.
		assertEquals(4 | 2 | 0x10 | 0x20 | 1 | 8, epl.printerCheck());
		printer.reply(new byte[] {0x00, 0x20, 0x00, 0x00});
		assertEquals(8, epl.printerCheck());
		assertEquals(-1, epl.printerCheck());

		// after two copies it polls while the printer reports printing without an error
		epl.endPage(2);
		// Twelve bytes make three 4-byte statuses, and the expected result is 2.
		printer.reply(new byte[] {0, 0, 0, 0,  0, 0, 0x01, 0,  0x02, 0, 0x02, 0});
		assertEquals(2, epl.printerCheck());
		printer.reply(new byte[] {0, 0, 0, 0,  0, 0, 0, 0});
		assertEquals(0, epl.printerCheck());
	}

	@Test(timeout = 30000)
	public void endPageWithStatusWaitsForTheResult() throws Exception {
		printer.reply(new byte[] {0x04});
		// With status on, the one-byte reply is the result: 0x04 gives 4, 0x0a gives 2, 0x08 gives
		// 8, and silence gives 0.
		assertEquals(4, epl.endPage(1, true));
		printer.reply(new byte[] {0x0a});
		assertEquals(2, epl.endPage(1, true));
		printer.reply(new byte[] {0x08});
		assertEquals(8, epl.endPage(1, true));
		assertEquals(0, epl.endPage(1, true));
		// printing, then silence: the wait ends
		printer.reply(new byte[] {0x01});
		assertEquals(0, epl.endPage(1, true));
	}
}
