/*
 * Drives the UPlusVAN singleton against the serial reader and a WiFi reader. startWatching sends a
 * fixed check-card frame. A 0xd8 state reply carrying 0x31 gives codes 3, 2, 4 and sends the
 * caller's bytes in a frame; carrying 0x30, it gives 14 and 11. After that, each reader frame is
 * reported as code 6 with ReceivedData and ReceivedDataSize, one message per frame even when
 * frames arrive together, until a read times out with 12. stopWatching gives 8. userWrite puts the
 * bypass command in front of each write and frames the data unless true is passed.
 */
package com.dravalor.request.android;

import static com.dravalor.PrinterEnd.b;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UPlusVANTest extends CardReaderTestBase {
	/**
	 * This is ESC [ B, the length 0 6, and then vanFrame(0xd7) with no data; its BCC is 0xd7 ^
	 * 0x00 ^ 0x04 ^ 0x03 = 0xd0.
	 */
	private static final byte[] CHECK_CARD = b(0x1b, 0x5b, 0x42, 0, 6, 0x02, 0xd7, 0, 0x04, 0x03, 0xd0);
	private UPlusVAN van;

	@Before
	public void setUp() {
		van = UPlusVAN.getInstance();
		van.setHandler(handler);
		van.setTimeOut(500);
	}

	@After
	public void release() throws Exception {
		van.releaseInstance();
	}

	/** STX, command, length of all but ETX and BCC, data, ETX, BCC. */
	private static byte[] vanFrame(int command, int... values) {
		byte[] data = b(values);
		byte[] frame = new byte[data.length + 6];
		frame[0] = 0x02;
		frame[1] = (byte) command;
		frame[3] = (byte) (data.length + 4);
		System.arraycopy(data, 0, frame, 4, data.length);
		frame[frame.length - 2] = 0x03;
		for (int i = 1; i < frame.length - 1; i++)
			frame[frame.length - 1] ^= frame[i];
		return frame;
	}

	@Test
	public void insertedCardThenOneMessagePerReplyFrame() throws Exception {
		assertEquals(0, van.startWatching(b(0x11, 0x22)));
		reader.await(CHECK_CARD);
		reader.reply(vanFrame(0xd8, 0x31));
		// The caller's 11 22 are wrapped with the length 5 = 2 + 3. The BCC here leaves out STX:
		// 0x11 ^ 0x22 ^ 0x03 = 0x30.
		reader.await(b(0x1b, 0x5b, 0x42, 0, 5, 0x02, 0x11, 0x22, 0x03, 0x30));
		byte[] first = vanFrame(0xa1, 'x', 'y');
		byte[] second = vanFrame(0xa2, 'z');
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		reader.reply(both);
		// Codes 3, 2, 4 come first, then one 6 for each of the two frames in the single reply.
		assertEquals(codes(3, 2, 4, 6, 6), awaitMessages(5));
		assertArrayEquals(first, messages.get(3).getData().getByteArray("ReceivedData"));
		assertArrayEquals(second, last().getData().getByteArray("ReceivedData"));
		// a later burst also gives one message per frame, each with its own size
		reader.reply(both);
		assertEquals(codes(3, 2, 4, 6, 6, 6, 6), awaitMessages(7));
		// ReceivedDataSize is the size of that one frame, 8, not of the whole burst.
		assertEquals(first.length, messages.get(5).getData().getInt("ReceivedDataSize"));
		// the reader keeps listening until a read times out
		assertEquals(12, (int) awaitMessages(8).get(7));
		van.stopWatching();
		// stopWatching posts 8 after the time-out message.
		assertEquals(8, (int) awaitMessages(9).get(8));
	}

	@Test
	public void cardNotInsertedGives14() throws Exception {
		van.startWatching(new byte[0]);
		reader.await(CHECK_CARD);
		// the reply arrives in two parts
		byte[] state = vanFrame(0xd8, 0x30);
		// The first five bytes end with the state byte 0x30, and the pause is longer than the 500
		// ms time-out.
		reader.reply(Arrays.copyOf(state, 5));
		Thread.sleep(1500);
		reader.reply(Arrays.copyOfRange(state, 5, state.length));
		assertEquals(codes(14, 11), awaitMessages(2));
	}

	@Test
	public void readerOnAConnectionReportsEachFrame() throws Exception {
		UPlusVAN onWiFi = new UPlusVAN(readerOnWiFi());
		onWiFi.setHandler(handler);
		assertEquals(0, onWiFi.startWatching(new byte[0]));
		byte[] state = vanFrame(0xd8, 0x31);
		byte[] data = vanFrame(0xa1, 'x', 'y');
		byte[] both = Arrays.copyOf(state, state.length + data.length);
		System.arraycopy(data, 0, both, state.length, data.length);
		wifiReader.reply(both);
		// Over the connection, the state frame gives 3 and the data frame gives 6, with no 2 or 4
		// in between.
		assertEquals(codes(3, 6), awaitMessages(2));
		assertArrayEquals(data, last().getData().getByteArray("ReceivedData"));
	}

	@Test
	public void userWriteFrameIsExactAndUserReadReturnsTheReply() throws Exception {
		assertEquals(0, van.userWrite(b(0x11, 0x22)));
		// ESC [ I 1 comes before the framed bytes, which are built as in startWatching.
		reader.await(b(0x1b, 0x5b, 0x49, 0x01, 0x1b, 0x5b, 0x42, 0, 5, 0x02, 0x11, 0x22, 0x03, 0x30));
		assertEquals(0, van.userWrite(b(0x33), true));
		// With true, the bytes follow the bypass command unframed.
		reader.await(b(0x1b, 0x5b, 0x49, 0x01, 0x33));
		byte[] reply = vanFrame(0xa1, 'o', 'k');
		reader.reply(reply);
		byte[] data = new byte[64];
		// userRead returns the whole reply frame and its length.
		assertEquals(reply.length, van.userRead(data));
		assertArrayEquals(reply, Arrays.copyOf(data, reply.length));
	}
}
