package com.dravalor.jpos.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * Turns an image into gray levels, int[width][height], 0 black to 255 white.
 */
public class ImageLoader {
	private static final int THRESHOLD = 128;

	/**
	 * Returns the gray levels of the image file, or null when it can't be decoded.
	 */
	public int[][] imageLoad(String path) {
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp == null)
			return null;
		return getByteArray(bmp);
	}

	/**
	 * Transparent dots count as white.
	 */
	public int[][] getByteArray(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);

		int[][] img = new int[width][height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = pixels[y * width + x];
				int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
				int alpha = Color.alpha(p);
				img[x][y] = (gray * alpha + 255 * (255 - alpha)) / 255;
			}
		}
		return img;
	}

	/**
	 * A dot darker than this prints.
	 */
	public int getThresHoldValue() {
		return THRESHOLD;
	}
}
