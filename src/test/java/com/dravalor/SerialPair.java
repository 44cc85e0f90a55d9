package com.dravalor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** A pseudo-terminal pair made by socat: the library opens path, the test plays the printer on the other end. */
public class SerialPair {
	public final String path;
	public final PrinterEnd printer;
	private final Process socat;

	public SerialPair() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		path = dir + "/port";
		File other = new File(dir, "printer");
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + other)
				.redirectErrorStream(true).start();
		for (int i = 0; i < 100 && !(new File(path).exists() && other.exists()); i++)
			Thread.sleep(50);
		assertTrue("socat made no pseudo-terminals", other.exists());
		printer = new PrinterEnd(new FileInputStream(other), new FileOutputStream(other));
	}

	public void close() {
		socat.destroy();
	}
}
