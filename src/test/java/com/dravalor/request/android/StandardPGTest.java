/*
 * Drives the StandardPG singleton against the serial card reader from CardReaderTestBase, and in
 * one test against a reader on a WiFi connection. After readICR sends the bypass command, the
 * reader's framed replies decide which message codes reach the handler: 2, 5, 7 for a magnetic
 * card, 2, 3, 4, 6 for an IC card, 11 for a bad BCC, 9 for an error, and 8 for a cancel. Each test
 * ends with releaseInstance, so the next getInstance returns a new object. userWrite frames a
 * command unless true is passed, and userRead returns the raw reply.
 */
package com.dravalor.request.android;

import static com.dravalor.PrinterEnd.b;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StandardPGTest extends CardReaderTestBase {
	private StandardPG pg;

	@Before
	public void setUp() {
		pg = StandardPG.getInstance();
		pg.setHandler(handler);
		// Sets the time-out to 500 ms, which getTimeOut reads back.
		pg.setTimeOut(500);
	}

	@After
	public void release() throws Exception {
		pg.releaseInstance();
	}

	@Test
	public void magneticCardGivesRawData() throws Exception {
		assertEquals(500, pg.getTimeOut());
		assertEquals(0, pg.readICR());
		reader.await(BYPASS_ON);
		// The raw data is the body from byte 7 onward with ETX added: 0 A 1 0 B 2 03.
		reader.reply(frame('M', 0x00, b(0, 0, 0, 0, 0, 0, 0, 0, 'A', '1', 0, 'B', '2')));
		assertEquals(codes(2, 5, 7), awaitMessages(3));
		byte[] raw = last().getData().getByteArray(StandardPG.rawData);
		assertArrayEquals(b(0, 'A', '1', 0, 'B', '2', 0x03), raw);
		assertEquals(raw.length, last().getData().getInt(StandardPG.rawDataSize));
	}

	@Test
	public void readerOnAConnectionDeliversWhatItReads() throws Exception {
		// On a WiFi connection no bypass command is awaited. The bytes read come back unchanged
		// with code 6, and their count is in arg1.
		StandardPG onWiFi = new StandardPG(readerOnWiFi());
		onWiFi.setHandler(handler);
		assertEquals(0, onWiFi.readICR());
		byte[] tracks = b(0, 'A', '1', 0, 'B', '2', 0x03);
		wifiReader.reply(tracks);
		assertEquals(codes(6), awaitMessages(1));
		assertArrayEquals(tracks, last().getData().getByteArray(StandardPG.rawData));
		assertEquals(tracks.length, last().arg1);
	}

	/**
	 * A status of 0x02 in the S frame is followed by the library sending the framed command 43,
	 * which is awaited before the card reply is sent.
	 */
	private void icCard(byte[] cardReply) throws Exception {
		assertEquals(0, pg.readICR());
		reader.await(BYPASS_ON);
		reader.reply(frame('S', 0x02));
		reader.await(commandFrame(b('4', '3')));
		reader.reply(cardReply);
	}

	@Test
	public void icCardGoesThroughItsExchanges() throws Exception {
		icCard(frame('I', 0x02, b(0, 0, '4', '7', '6', '1')));
		// After the IC reply the library sends command 41, and an A frame completes the exchange.
		reader.await(commandFrame(b('4', '1')));
		reader.reply(frame('A', 0x02));
		assertEquals(codes(2, 3, 4, 6), awaitMessages(4));
		assertArrayEquals(b(0, 0, '4', '7', '6', '1', 0, 0, 0x03), last().getData().getByteArray(StandardPG.rawData));
	}

	@Test
	public void icCardWithBadBccGives11() throws Exception {
		byte[] reply = frame('I', 0x02, b(0, 0, '4', '7'));
		// Flips bits in the BCC so that the check fails.
		reply[reply.length - 1] ^= 0x55;
		icCard(reply);
		assertEquals(codes(2, 3, 4, 11), awaitMessages(4));
	}

	@Test
	public void errorReplyGives9WithItsCode() throws Exception {
		pg.readICR();
		reader.await(BYPASS_ON);
		reader.reply(frame('N', 0x00, b(0, 0, 0x02, 0x9c)));
		assertEquals(codes(2, 9), awaitMessages(2));
		// The last two body bytes, 0x02 0x9c, are read big-endian into arg1.
		assertEquals(0x029c, last().arg1);
	}

	@Test
	public void cancelWhileWaitingGives8() throws Exception {
		pg.readICR();
		reader.await(BYPASS_ON);
		pg.cancelICR();
		assertEquals(codes(2, 8), awaitMessages(2));
		pg.releaseInstance();
		// After releaseInstance, getInstance returns a different object.
		assertNotSame(pg, StandardPG.getInstance());
	}

	@Test
	public void userCommandIsFramedAndReplyRead() throws Exception {
		// The command goes out as ESC [ B, the lengths, STX, 0, the length, the command, ETX and a
		// BCC taken from STX onward.
		assertEquals(0, pg.userWrite(b(0x31, 0x32)));
		reader.await(commandFrame(b(0x31, 0x32)));
		// With true, the bytes are sent unframed.
		pg.userWrite(b(0x7e), true);
		reader.await(b(0x7e));
		byte[] reply = frame('A', 0x00, b('O', 'K'));
		reader.reply(reply);
		byte[] data = new byte[64];
		// userRead copies the whole reply frame and returns its length.
		assertEquals(reply.length, pg.userRead(data));
		assertArrayEquals(reply, Arrays.copyOf(data, reply.length));
	}
}
