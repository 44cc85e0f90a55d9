package com.dravalor.jpos.request;

import android.util.Log;

/**
 * Watchdog started beside a status read and interrupted when the read returns. When timeout ms
 * pass first, it logs that the printer did not answer the command.
 */
public class TimeOutChecker implements Runnable {
	private static final String TAG = "TimeOutChecker";
	private final byte[] command;
	private final int timeout;

	public TimeOutChecker(byte[] command, int timeout) {
		this.command = command;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			// the read returned in time
			return;
		}
		StringBuilder hex = new StringBuilder();
		if (command != null) {
			for (byte b : command)
				hex.append(String.format("%02X ", b & 0xff));
		}
		Log.w(TAG, "No answer to [" + hex.toString().trim() + "] within " + timeout + " ms");
	}
}
