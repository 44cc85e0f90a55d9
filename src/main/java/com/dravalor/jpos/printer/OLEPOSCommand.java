package com.dravalor.jpos.printer;

import com.dravalor.jpos.request.RequestQueue;

/**
 * Keeps the character set and the queue that EPOSTPrinter built it with.
 */
public class OLEPOSCommand {
	private final String charSet;
	private final RequestQueue requestQueue;

	public OLEPOSCommand(String charSet, RequestQueue requestQueue) {
		this.charSet = charSet;
		this.requestQueue = requestQueue;
	}
}
