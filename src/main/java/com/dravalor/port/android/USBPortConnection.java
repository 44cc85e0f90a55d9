/*
 * Connects to a USB printer and runs two threads. A RequestHandler sends the connection's queue
 * through bulk OUT transfers, and a reader thread queues asynchronous bulk IN requests and appends
 * each received byte to a shared blocking queue. readData and read only take bytes from that queue
 * and never touch the device. connect must succeed before any read or write, and disconnect first
 * drains the outgoing queue, then stops reading and releases the device.
 */
package com.dravalor.port.android;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.dravalor.request.android.RequestHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A printer on the USB host port: its queue goes out through the bulk OUT endpoint, and what the
 * bulk IN endpoint brings is kept until it is read.
 */
public class USBPortConnection extends DeviceConnection {
	/**
	 * Milliseconds of silence that end a burst in readData.
	 */
	private static final int BURST_GAP = 20;
	private UsbDeviceConnection usbConnection;
	private UsbInterface usbInterface;
	private UsbEndpoint outEndpoint;
	private UsbEndpoint inEndpoint;
	private UsbRequest inRequest;
	private Thread readerThread;
	private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<Byte>();

	public void connect(UsbManager manager, UsbDevice device) throws IOException {
		if (!manager.hasPermission(device))
			throw new IOException("No permission for the USB device.");
		usbConnection = manager.openDevice(device);
		if (usbConnection == null)
			throw new IOException("USB device could not be opened.");
		// Only interface 0 is used; force true lets it be claimed even if another driver holds it.
		usbInterface = device.getInterface(0);
		usbConnection.claimInterface(usbInterface, true);
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			// The last bulk endpoint found in each direction is the one kept; other transfer types
			// are skipped.
			if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
				outEndpoint = ep;
			else
				inEndpoint = ep;
		}
		if (outEndpoint == null || inEndpoint == null) {
			usbConnection.close();
			usbConnection = null;
			throw new IOException("USB device has no bulk endpoints.");
		}

		handlerThread = new Thread(new RequestHandler(queue, new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// bulkTransfer takes its data from index 0, so the slice at off is copied first.
				// devTimeout is read on every write, so a later setDevTimeout applies.
				byte[] data = new byte[len];
				System.arraycopy(b, off, data, 0, len);
				if (usbConnection.bulkTransfer(outEndpoint, data, len, devTimeout) < 0)
					throw new IOException("USB bulk transfer failed.");
			}
		}));
		handlerThread.start();

		inRequest = new UsbRequest();
		inRequest.initialize(usbConnection, inEndpoint);
		readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ByteBuffer packet = ByteBuffer.allocate(Math.max(1, inEndpoint.getMaxPacketSize()));
				while (!Thread.currentThread().isInterrupted() && inRequest.queue(packet)) {
					// requestWait blocks until a queued request completes; any other result, such
					// as after inRequest is closed, ends the loop.
					if (usbConnection.requestWait() != inRequest)
						break;
					// position() is the count the transfer wrote, e.g. 4 for a four-byte status.
					for (int i = 0; i < packet.position(); i++)
						received.add(packet.get(i));
					packet.clear();
				}
			}
		});
		readerThread.start();
	}

	public void disconnect() throws InterruptedException {
		// Stopping the handler first lets queued requests go out before the device closes.
		stopHandler();
		if (inRequest != null) {
			inRequest.close();
			inRequest = null;
		}
		if (readerThread != null) {
			readerThread.interrupt();
			readerThread = null;
		}
		if (usbConnection != null) {
			usbConnection.releaseInterface(usbInterface);
			usbConnection.close();
			usbConnection = null;
		}
	}

	/**
	 * Waits up to the device timeout for the first byte, then takes the burst that follows it.
	 */
	@Override
	public int readData(byte[] buffer) throws InterruptedException {
		Byte b = received.poll(devTimeout, TimeUnit.MILLISECONDS);
		if (b == null)
			return -1;
		int count = 0;
		do {
			// E.g. four bytes arriving together fill buffer[0..3], then a 20 ms gap with nothing
			// returns 4; a full buffer also stops the loop.
			buffer[count++] = b;
		} while (count < buffer.length && (b = received.poll(BURST_GAP, TimeUnit.MILLISECONDS)) != null);
		return count;
	}

	@Override
	public int read(byte[] buffer) {
		int count = 0;
		Byte b;
		while (count < buffer.length && (b = received.poll()) != null)
			buffer[count++] = b;
		return count;
	}
}
