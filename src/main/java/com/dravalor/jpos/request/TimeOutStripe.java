package com.dravalor.jpos.request;

/**
 * The TimeOutChecker of the card-reader exchanges.
 */
public class TimeOutStripe extends TimeOutChecker {

	public TimeOutStripe(byte[] command, int timeout) {
		super(command, timeout);
	}
}
