/*
 * Reads one burst of bytes from the port mediator's input stream within a time limit, using a
 * worker that polls the stream while the caller waits. readData starts a new ReadICRThread for
 * each call and waits up to timeOut ms. If the worker is still running, it interrupts and joins
 * it, then copies whatever the worker stored into the caller's array. The worker and the outer
 * class share inputStream, timeOut and the startTime field.
 */
package com.dravalor.jpos.request;

import com.dravalor.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;

public class BlockingReadBleICR {
	private static final String TAG = "ReadICRThread RThread";
	private int timeOut;
	private long startTime = System.currentTimeMillis();
	private RequestQueue queue;
	private InputStream inputStream;

	public BlockingReadBleICR() {
		this(4000);
	}

	public BlockingReadBleICR(int timeOut) {
		this.timeOut = timeOut;
		queue = RequestQueue.getInstance();

		inputStream = PortMediator.getInstance().getIs();
	}

	public int readData(byte[] array) throws InterruptedException {

		int i = -1;

		ReadICRThread icrThread = new ReadICRThread();
		Thread t1 = new Thread(icrThread);

		t1.start();

		long startTime = System.currentTimeMillis();

		// Polls every 100 ms; with the default 4000 ms the caller gives up after about 4 s even if
		// the worker is still waiting.
		while (t1.isAlive() && (System.currentTimeMillis() - startTime <= timeOut)) {
			Thread.sleep(100);
		}

		if (t1 != null) {
			if (t1.isAlive()) {
				t1.interrupt();
				t1.join();
			}
		}

		int rsize = icrThread.getSize();

		// An empty result returns -1 after an extra 100 ms pause; otherwise array must hold at
		// least rsize bytes, which is at most 2062 here.
		if (rsize == 0) {
			Thread.sleep(100);
			i = -1;
		} else {
			System.arraycopy(icrThread.getBuffer(), 0, array, 0, rsize);
			i = rsize;
		}

		return i;
	}

	class ReadICRThread implements Runnable {
		private byte[] readData;
		byte[] finalBuffer = new byte[2062];
		int totalrin = 0;

		@Override
		public void run() {
			int rin;
			boolean loop = true;
			byte temp[] = new byte[2062];
			startTime = System.currentTimeMillis();
			try {
				Thread.sleep(100);
				while (loop) {
					// Stops at the first chunk seen, so totalrin equals that single read's count.
					if (inputStream.available() > 0) {
						if ((rin = inputStream.read(temp, 0, temp.length)) > 0) {
							setBuffer(temp, 0, rin);
							totalrin += rin;

						}
						// Only a single read is performed
						return;
					}

					long currentTime = System.currentTimeMillis();

					// The deadline counts from the start of this read.
					if ((currentTime - startTime) > timeOut) {
						loop = false;
					}
					Thread.sleep(125);
				}
			} catch (IOException | InterruptedException e) {
				// Do Nothing
			}
		}

		public synchronized byte[] getBuffer() {

			return finalBuffer;

		}

		public synchronized int getSize() {
			return totalrin;
		}

		// Appends the received bytes to finalBuffer after the data already stored
		public synchronized void setBuffer(byte[] bt, int off, int len) {

			readData = new byte[len - off];
			System.arraycopy(bt, off, readData, 0, len);

			System.arraycopy(readData, 0, finalBuffer, totalrin, readData.length);
		}
	}
}
