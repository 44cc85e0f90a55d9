package com.dravalor.jpos.command;

import android.graphics.Bitmap;

import com.dravalor.jpos.image.ImageLoader;
import com.dravalor.jpos.image.MobileImageConverter;
import com.dravalor.jpos.request.RequestQueue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The buffer of an EPOST form: one command a line, words parted by single spaces, each line
 * ending in "\n".
 */
public class EPOST {
	protected String charSet;
	protected RequestQueue requestQueue;
	private StringBuffer buffer = new StringBuffer();

	public EPOST() {
	}

	public StringBuffer getBuffer() {
		return buffer;
	}

	public void clearBuffer() {
		buffer = new StringBuffer();
	}

	public void printForm() throws UnsupportedEncodingException {
		userString("PRINT", true);
	}

	public void userString(String data, boolean bLineEnd) {
		buffer.append(data);
		if (bLineEnd)
			buffer.append("\n");
	}

	public void printLine(int x0, int y0, int x1, int y1, int width) {
		userString("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width, true);
	}

	public void printBox(int x0, int y0, int x1, int y1, int width) {
		userString("BOX " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width, true);
	}

	public void printEllipse(int x, int y, int radiusW, int radiusH, int width) {
		userString("ELLIPSE " + x + " " + y + " " + radiusW + " " + radiusH + " " + width, true);
	}

	/**
	 * Adds "EG byteWidth height x y" and the dots in hex, row by row, 1 = black.
	 */
	public void printBitmap(Bitmap bmp, int x, int y) throws IOException {
		ImageLoader loader = new ImageLoader();
		MobileImageConverter converter = new MobileImageConverter();
		int[][] img = loader.getByteArray(bmp);
		// the EPL raster has 0 for black and 1 for white and padding: inverted, it is the EG data
		byte[] raster = converter.convertBitImageEPL(img, loader.getThresHoldValue());
		StringBuilder hex = new StringBuilder();
		for (byte b : raster)
			hex.append(String.format("%02X", ~b & 0xff));
		userString("EG " + converter.getByteWidth(img.length) + " " + img[0].length + " " + x + " " + y + " " + hex, true);
	}
}
