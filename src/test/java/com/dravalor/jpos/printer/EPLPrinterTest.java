package com.dravalor.jpos.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertEquals(0, epl.printGS1(1, 2, 0, 3, 4, 5, 6, "0112345678901234" + "10ABC"));
		printer.await("\"[01]12345678901234[10]ABC\"\r\n");
		assertEquals(0, epl.printGS1(1, 2, 0, 3, 4, 5, 6, 7, "17261231" + "21SERIAL"));
		printer.await("6,7,\"[17]261231[21]SERIAL\"\r\n");
		assertEquals(0, epl.printGS1(1, 2, 0, 3, 4, 5, 6, "[01]9"));
		printer.await("\"[01]9\"\r\n");
		assertEquals(-1, epl.printGS1(1, 2, 0, 3, 4, 5, 6, "ZZ123"));
		assertEquals(-1, epl.printGS1(1, 2, 0, 3, 4, 5, 6, 7, "ZZ123"));
	}
}
