/*
 * Connects LKSerialPort to the path of a SerialPair, whose printer end plays the device. An
 * EPLPrinter built without a connection argument still writes its label through the connected port
 * and reads its status back from it. The second test shows that connect returns -2 for a plain
 * temporary file and the port stays unconnected.
 */
package com.dravalor.port.serial.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravalor.SerialPair;
import com.dravalor.jpos.printer.EPLPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LKSerialPortTest {

	@Test
	public void labelGoesOutAndStatusComesBackOverThePort() throws Exception {
		SerialPair pair = new SerialPair();
		LKSerialPort port = new LKSerialPort();
		try {
			assertEquals(0, port.connect(pair.path, 115200));
			assertTrue(port.isConnected());

			EPLPrinter epl = new EPLPrinter();
			epl.printDeviceFont(1, 2, 0, 3, 1, 1, 0, "SERIAL");
			epl.endPage(1);
			pair.printer.await("1,2,0,3,1,1,,\"SERIAL\"\r\n1\r\n");

			// The four bytes are assembled least significant first, so 01 02 03 84 gives
			// 0x84030201.
			pair.printer.reply((byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x84);
			assertEquals(0x84030201, epl.getStatus());

			port.disconnect();
			assertFalse(port.isConnected());
		} finally {
			pair.close();
		}
	}

	@Test
	public void plainFileIsNoPort() throws Exception {
		File file = File.createTempFile("not-a-tty", null);
		LKSerialPort port = new LKSerialPort();
		// A regular file gives -2 instead of a connection.
		assertEquals(-2, port.connect(file.getPath(), 115200));
		assertFalse(port.isConnected());
		file.delete();
	}
}
