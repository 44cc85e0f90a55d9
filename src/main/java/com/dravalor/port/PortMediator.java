package com.dravalor.port;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the streams of the port that is open now. LKSerialPort and EPOSTPrinter set them on
 * connect; the BlockingRead readers read the input and RequestHandler writes the output.
 */
public class PortMediator {
	private static PortMediator portMediator;
	private volatile InputStream is;
	private volatile OutputStream os;

	private PortMediator() {
	}

	public static synchronized PortMediator getInstance() {
		if (portMediator == null)
			portMediator = new PortMediator();
		return portMediator;
	}

	public InputStream getIs() {
		return is;
	}

	public void setIs(InputStream is) {
		this.is = is;
	}

	public OutputStream getOs() {
		return os;
	}

	public void setOs(OutputStream os) {
		this.os = os;
	}
}
