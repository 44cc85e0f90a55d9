package com.dravalor.port.android;

import com.dravalor.jpos.request.RequestQueue;

import java.io.IOException;

/**
 * A printer port with its own request queue.
 */
public abstract class DeviceConnection {
	protected final RequestQueue queue = new RequestQueue();
	protected int devTimeout = 4000;
	protected Thread handlerThread;

	public RequestQueue getQueue() {
		return queue;
	}

	public void setDevTimeout(int milliTime) {
		devTimeout = milliTime;
	}

	/**
	 * Waits up to the device timeout for data. Returns the count, or -1 when none came.
	 */
	public abstract int readData(byte[] buffer) throws IOException, InterruptedException;

	/**
	 * Returns what has arrived without waiting, 0 when nothing.
	 */
	public abstract int read(byte[] buffer) throws IOException, InterruptedException;

	/**
	 * Waits at most 10 s for the queue to empty, then stops the thread that sends it.
	 */
	protected void stopHandler() throws InterruptedException {
		for (int count = 0; !queue.isEmpty() && count < 100; count++)
			Thread.sleep(100);
		if (handlerThread != null) {
			handlerThread.interrupt();
			handlerThread.join(1000);
			handlerThread = null;
		}
	}
}
