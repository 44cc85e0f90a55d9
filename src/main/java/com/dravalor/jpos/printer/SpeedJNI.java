/*
 * Compresses a byte range with java.util.zip's Deflater in zlib format and keeps the result
 * between calls. CopyLength must therefore follow CheckLength and come before ClearLength.
 */
package com.dravalor.jpos.printer;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * The compressor of EPLPrinter.printGraphicZ: CheckLength compresses, CopyLength hands the
 * result over, ClearLength drops it.
 */
public class SpeedJNI {
	private byte[] compressed;

	public int CheckLength(byte[] data, int length) {
		Deflater deflater = new Deflater();
		deflater.setInput(data, 0, length);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// deflate fills at most one 4096-byte chunk a call, so this loops until all the input is
		// out.
		while (!deflater.finished())
			out.write(chunk, 0, deflater.deflate(chunk));
		deflater.end();
		compressed = out.toByteArray();
		return compressed.length;
	}

	public void CopyLength(byte[] dest, int length) {
		System.arraycopy(compressed, 0, dest, 0, length);
	}

	public void ClearLength() {
		compressed = null;
	}
}
