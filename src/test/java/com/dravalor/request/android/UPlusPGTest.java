/*
 * Drives the UPlusPG singleton against the serial reader and a WiFi reader. startWatching sends a
 * framed read command. A magnetic frame with status 0 gives codes 2, 5, 7, and one with status
 * 0x02 gives 2, 4, 6. The bundle holds Track2Data, read with the length at frame byte 7, and the
 * remaining bytes as EncryptedData. The getters return the same card data until loadDevice or
 * destoryDevice clears it. stopWatching gives 8, and if it comes while waiting, a cancel command
 * is sent and then a status request.
 */
package com.dravalor.request.android;

import static com.dravalor.PrinterEnd.b;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UPlusPGTest extends CardReaderTestBase {
	private static final byte[] READ_COMMAND = commandFrame(b('6', '1', '3', '0', '1'));
	private UPlusPG pg;

	@Before
	public void setUp() {
		pg = UPlusPG.getInstance();
		pg.setHandler(handler);
		// The time-out is 1000 ms, yet the split reply below pauses 1500 ms between its halves and
		// still gives a card.
		pg.setTimeOut(1000);
	}

	@After
	public void release() throws Exception {
		pg.releaseInstance();
	}

	/** Byte 7 is the track-2 length; the track and the encrypted data follow. */
	private static byte[] cardFrame(int status) {
		// A track length of 5, the track 123=4, and three encrypted bytes.
		return frame('M', status, b(0, 0, 5, '1', '2', '3', '=', '4', 0xe1, 0xe2, 0xe3));
	}

	@Test
	public void magneticCardGivesTrack2AndEncryptedData() throws Exception {
		assertEquals(0, pg.startWatching());
		reader.await(READ_COMMAND);
		// the reply arrives in two parts
		byte[] card = cardFrame(0x00);
		// The first half is STX, the two length bytes, the tag, the status and the first body
		// byte.
		reader.reply(Arrays.copyOf(card, 6));
		Thread.sleep(1500);
		reader.reply(Arrays.copyOfRange(card, 6, card.length));
		assertEquals(codes(2, 5, 7), awaitMessages(3));
		Bundle data = last().getData();
		assertEquals("123=4", data.getString("Track2Data"));
		assertArrayEquals(b(0xe1, 0xe2, 0xe3), data.getByteArray("EncryptedData"));
		// The getters return the same values as the bundle.
		assertEquals("123=4", pg.getDisplayCardNumber());
		assertEquals(5, pg.getCardLength());
		assertArrayEquals(b(0xe1, 0xe2, 0xe3), pg.getRsaEncryptTrack2());

		// loadDevice returns 0 and clears the card length and number.
		assertEquals(0, pg.loadDevice());
		assertEquals(0, pg.getCardLength());
		assertNull(pg.getDisplayCardNumber());
	}

	@Test
	public void readerOnAConnectionDeliversTheCard() throws Exception {
		UPlusPG onWiFi = new UPlusPG(readerOnWiFi());
		onWiFi.setHandler(handler);
		assertEquals(0, onWiFi.startWatching());
		wifiReader.reply(cardFrame(0x00));
		assertEquals(codes(6), awaitMessages(1));
		assertEquals("123=4", last().getData().getString("Track2Data"));
	}

	@Test
	public void icCardGives6AndStopSends8() throws Exception {
		pg.startWatching();
		reader.await(READ_COMMAND);
		reader.reply(cardFrame(0x02));
		assertEquals(codes(2, 4, 6), awaitMessages(3));
		assertEquals(5, pg.getCardLength());
		// destoryDevice returns 0 and also clears the card length.
		assertEquals(0, pg.destoryDevice());
		assertEquals(0, pg.getCardLength());
		// After a card has been delivered, stopWatching still posts 8.
		pg.stopWatching();
		assertEquals(codes(2, 4, 6, 8), awaitMessages(4));
	}

	@Test
	public void stopWhileWaitingCancelsTheReader() throws Exception {
		pg.startWatching();
		reader.await(READ_COMMAND);
		// Answers the cancel command 62 with an A frame once that command arrives.
		reader.replyOn(commandFrame(b('6', '2')), frame('A', 0x00));
		pg.stopWatching();
		assertEquals(codes(2, 8), awaitMessages(2));
		// the status request that makes the printer leave ICR mode
		reader.await(b(0x10, 0x04, 0x01));
	}

	@Test
	public void errorReplyGives9WithItsCode() throws Exception {
		pg.startWatching();
		reader.await(READ_COMMAND);
		reader.reply(frame('N', 0x00, b(0, 0, 0x80, 0x9c)));
		assertEquals(codes(2, 9), awaitMessages(2));
		// 0x80 0x9c becomes 0x809c in arg1, with no sign carried over from the high bit.
		assertEquals(0x809c, last().arg1);
	}

	@Test
	public void userCommandIsFramedAndReplyRead() throws Exception {
		// The single command byte goes out in the same command frame as StandardPG uses.
		assertEquals(0, pg.userWrite(b(0x41)));
		reader.await(commandFrame(b(0x41)));
		byte[] reply = frame('A', 0x00, b('O', 'K'));
		reader.reply(reply);
		byte[] data = new byte[64];
		assertEquals(reply.length, pg.userRead(data));
		assertArrayEquals(reply, Arrays.copyOf(data, reply.length));
	}
}
