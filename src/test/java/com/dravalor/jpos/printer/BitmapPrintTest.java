/*
 * Checks that a 16 x 8 test image with a black square reaches the printer as the expected raster,
 * whether sent plain or compressed, from a file or from a Bitmap. It also checks that rendered
 * text yields dark dots and that an EPOST bitmap becomes an EG line. The native graphics mode
 * gives ImageLoader real pixel data.
 */
package com.dravalor.jpos.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import com.dravalor.WiFiTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPrintTest extends WiFiTestBase {
	// 16 x 8 dots, white, with a black square at x 4..11, y 2..5: 0 bits where the square is
	private static final byte[] RASTER = {
		-1, -1, -1, -1, (byte) 0xf0, 0x0f, (byte) 0xf0, 0x0f,
		(byte) 0xf0, 0x0f, (byte) 0xf0, 0x0f, -1, -1, -1, -1};
	private Bitmap square;
	private File png;
	private EPLPrinter epl;

	@Before
	public void setUp() throws Exception {
		square = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.WHITE);
		for (int y = 2; y <= 5; y++)
			for (int x = 4; x <= 11; x++)
				square.setPixel(x, y, Color.BLACK);
		png = File.createTempFile("square", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			square.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		epl = new EPLPrinter(connection);
	}

	/** Waits for the number that follows prefix in the header. */
	private int headerValue(String prefix) throws Exception {
		// PrinterEnd's mark moves past the prefix and then past the comma, so the number lies
		// between the two.
		int at = printer.await(prefix) + prefix.length();
		int end = printer.await(",");
		return Integer.parseInt(printer.text().substring(at, end));
	}

	/** Waits for the graphic whose header ends with prefix and returns its payload. */
	private byte[] payload(String prefix, int length) throws Exception {
		int at = printer.await(prefix) + prefix.length();
		// Polls for up to about 5 s until length bytes past the prefix have arrived.
		for (int i = 0; i < 500 && printer.received().length < at + length; i++)
			Thread.sleep(10);
		return Arrays.copyOfRange(printer.received(), at, at + length);
	}

	@Test
	public void pngFilePrintsAsRasterPlainAndCompressed() throws Exception {
		assertEquals(0, epl.printBitmap(png.getPath(), 10, 20));
		assertArrayEquals(RASTER, payload("10,20,2,8,", 16));

		assertEquals(0, epl.printBitmap(png.getPath(), 30, 40, true));
		int size = headerValue("30,40,2,8,");
		// An empty prefix starts the payload right after the comma that ended the size.
		byte[] compressed = payload("", size);
		// An Inflater with no arguments reads the zlib format that SpeedJNI's Deflater writes; 16
		// bytes come back, 2 a row times 8 rows.
		Inflater inflater = new Inflater();
		inflater.setInput(compressed);
		byte[] raster = new byte[16];
		assertEquals(16, inflater.inflate(raster));
		assertArrayEquals(RASTER, raster);

		epl.printBitmap(square, 1, 2);
		assertArrayEquals(RASTER, payload("1,2,2,8,", 16));

		// An empty file can't be decoded, so ImageLoader gives null and printBitmap returns -1.
		File notImage = File.createTempFile("not-an-image", ".png");
		assertEquals(-1, epl.printBitmap(notImage.getPath(), 0, 0, false));
	}

	@Test
	public void textRendersToDarkDots() throws Exception {
		epl.printAndroidFont(Typeface.DEFAULT, true, true, true, "Hi", 200, 32, 10, 1);
		// In the expected header, 25 bytes a row are 200 dots over 8.
		int height = headerValue("0,10,25,");
		byte[] raster = payload("", 25 * height);
		int dark = 0;
		for (byte b : raster)
			dark += Integer.bitCount(~b & 0xff);
		assertTrue("no dark dots in " + dark, dark > 20);

		assertEquals(0, epl.printAndroidFont(5, 6, "Hi", 200, 32));
		// an unknown alignment draws from the left
		epl.printAndroidFont("Hi", 200, 32, 10, 3);
		assertEquals(-1, epl.printAndroidFont(5, 6, Typeface.SERIF, "much wider than the paper", 40, 32));
	}

	@Test
	public void epostBitmapIsAnEgLineAndRaisesTheLabel() throws Exception {
		EPOSTPrinter epost = new EPOSTPrinter(connection);
		assertEquals(0, epost.Printer_printBitmap(5, 6, 16, 8, square));
		// Rows 0, 1, 6 and 7 are white, 00 for each byte; rows 2 to 5 give 0FF0, the square's x 4
		// to 11 as 1 bits.
		assertEquals("EG 2 8 5 6 00000000" + "0FF00FF00FF00FF0" + "00000000\n", epost.getBuffer().toString());
		printer.reply((byte) 0);
		assertEquals(0, epost.Printer_checkResult(1000));
		printer.await("! 0 200 200 94 1\n");
	}
}
