/*
 * Connects to a printer over TCP. Queued requests are written to the socket by a RequestHandler
 * thread, and replies are read straight from the socket's input stream. connect must come before
 * any read.
 */
package com.dravalor.port.android;

import com.dravalor.request.android.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A printer on the network, reached over TCP.
 */
public class WiFiPortConnection extends DeviceConnection {
	private Socket socket;
	private InputStream is;

	public void connect(String address, int port) throws IOException {
		socket = new Socket();
		// devTimeout also bounds the connect, so calling setDevTimeout before connect changes it.
		socket.connect(new InetSocketAddress(address, port), devTimeout);
		is = socket.getInputStream();
		handlerThread = new Thread(new RequestHandler(queue, socket.getOutputStream()));
		handlerThread.start();
	}

	public void disconnect() throws IOException, InterruptedException {
		stopHandler();
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public int readData(byte[] buffer) throws IOException {
		// Set on each call so a changed devTimeout applies; both end of stream and a timeout give
		// -1.
		socket.setSoTimeout(devTimeout);
		try {
			int rin = is.read(buffer);
			return rin > 0 ? rin : -1;
		} catch (SocketTimeoutException e) {
			return -1;
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return is.available() > 0 ? is.read(buffer) : 0;
	}
}
