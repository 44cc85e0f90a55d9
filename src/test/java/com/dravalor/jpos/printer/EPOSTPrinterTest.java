package com.dravalor.jpos.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravalor.WiFiTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EPOSTPrinterTest extends WiFiTestBase {
	private static final byte[] ESC_F = {0x1b, 0x66};
	private EPOSTPrinter epost;

	@Before
	public void setUp() {
		epost = new EPOSTPrinter(connection);
	}

	@Test
	public void formArrivesWithLabelHeightAndStatusDecidesResult() throws Exception {
		epost.Printer_drawBox(10, 20, 100, 50, 2);
		epost.Printer_drawLine(0, 310, 200, 300, 1);
		epost.Printer_drawEllipse(50, 60, 30, 20, 1);
		assertEquals(0, epost.printGS1(0, "GS1-128", 2, 50, 40, 100, "0112345678901234" + "10ABC"));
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
		assertEquals(-1, epost.printGS1(0, "GS1-128", 2, 50, 40, 100, "ZZ123"));
		assertEquals(0, epost.printGS1(0, "GS1-128", 2, 50, 40, 100, "[00]1"));
		assertEquals("B GS1-128 2 50 40 100 [00]1\n", epost.getBuffer().toString());
	}
}
