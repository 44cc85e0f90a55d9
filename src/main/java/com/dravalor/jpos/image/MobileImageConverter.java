package com.dravalor.jpos.image;

/**
 * Converts gray levels to printer rasters.
 */
public class MobileImageConverter {
	private int xL, xH, yL, yH;

	public int getByteWidth(int dots) {
		return (dots + 7) / 8;
	}

	/**
	 * EPL's GW raster: rows top to bottom, the leftmost dot in the high bit, 0 = black (darker
	 * than threshold), 1 = white and padding.
	 */
	public byte[] convertBitImageEPL(int[][] img, int threshold) {
		int width = img.length;
		int height = img[0].length;
		int byteWidth = getByteWidth(width);
		byte[] raster = new byte[byteWidth * height];

		java.util.Arrays.fill(raster, (byte) 0xff);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (img[x][y] < threshold)
					raster[y * byteWidth + x / 8] &= ~(0x80 >> (x % 8));
			}
		}
		xL = byteWidth & 0xff;
		xH = (byteWidth >> 8) & 0xff;
		yL = height & 0xff;
		yH = (height >> 8) & 0xff;
		return raster;
	}

	public int getxL() {
		return xL;
	}

	public int getxH() {
		return xH;
	}

	public int getyL() {
		return yL;
	}

	public int getyH() {
		return yH;
	}
}
