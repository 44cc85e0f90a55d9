package com.dravalor.request.android;

import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.port.PortMediator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each request of a queue to an output stream, in order, until its thread is interrupted
 * or the stream fails.
 */
public class RequestHandler implements Runnable {
	private final RequestQueue queue;
	private final OutputStream os;

	public RequestHandler() {
		this(RequestQueue.getInstance(), PortMediator.getInstance().getOs());
	}

	public RequestHandler(RequestQueue queue, OutputStream os) {
		this.queue = queue;
		this.os = os;
	}

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				byte[] request = queue.getRequest();
				os.write(request);
				os.flush();
			}
		} catch (InterruptedException | IOException e) {
			// the port was closed
		}
	}
}
