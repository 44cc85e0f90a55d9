/*
 * Drives a printer over a Bluetooth RFCOMM socket, or over a supplied Wi-Fi or USB
 * DeviceConnection, by queueing command bytes on a RequestQueue and reading status replies back.
 * Connecting creates the socket, hands its streams to the shared PortMediator, starts a
 * RequestHandler thread and sends one status query. Output methods only enqueue bytes. Each status
 * method enqueues a query, sleeps briefly, then blocks in readByteData, which picks the read path
 * from the connection type; on the Bluetooth path a TimeOutChecker thread runs beside the read.
 * Drawing methods raise maxY, which Printer_checkResult uses to size the form header it sends with
 * the buffered form.
 */
package com.dravalor.jpos.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.dravalor.jpos.command.EPOST;
import com.dravalor.jpos.command.ESCPOS;
import com.dravalor.jpos.request.BlockingReadStatus;
import com.dravalor.jpos.request.RequestQueue;
import com.dravalor.jpos.request.TimeOutChecker;
import com.dravalor.port.PortMediator;
import com.dravalor.port.android.DeviceConnection;
import com.dravalor.port.android.USBPortConnection;
import com.dravalor.port.android.WiFiPortConnection;
import com.dravalor.request.android.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Builds on EPOST, which provides the charSet and requestQueue fields, the form buffer (getBuffer,
 * clearBuffer) and the drawing primitives called through super.
 */
public class EPOSTPrinter extends EPOST {
	/* default charSet */
	private static final String defaultCharset = "ISO-8859-1";

	/**
	 * Service UUID passed to both RFCOMM socket factory calls in setSecureSocket.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /* for IsValidAddress */
    private static final String[] btDevAddr = {
    	"00:12:6f",
    	"00:13:7b",
    	"74:f0:7d", 
    	"00:07:80",
    	"88:6b:0f"
    };

	/* private variables for bluetooth connection */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Holds the socket returned by the factory call before it is copied into socket.
	 */
	private BluetoothSocket tmp;
	/**
	 * The input and output streams come from the connected socket, are also handed to
	 * PortMediator, and are closed and nulled by disconnect and Printer_close.
	 */
	private InputStream is;
	private OutputStream os;
	/**
	 * Stays null until setBTSocket runs. connectCommon refuses to continue while it is null.
	 */
	private BluetoothSocket socket;
	private Vector<BluetoothDevice> remoteDevices;
	/**
	 * Becomes true only after socket.connect() returns and both streams are obtained. Each close
	 * path clears it.
	 */
	private boolean connected;


	/* private instance */
	private static EPOSTPrinter ePostPtr = null;
	private OLEPOSCommand olepos;
	protected ESCPOS escpos;
	/**
	 * Null means the Bluetooth path. readByteData then reads through BlockingReadStatus and status
	 * queries start a TimeOutChecker thread.
	 */
	private DeviceConnection connection;
	/**
	 * Shared AI table read by printGS1 and SearchNextAi.
	 */
	private GS1Command gs1cmd;
	/**
	 * A new RequestHandler thread is started on every successful connect, and every close path
	 * interrupts it.
	 */
	private Thread hThread;

	/* private variables */
	private StringBuffer gs1Buffer;
	/**
	 * Last decoded status. Most methods keep only the low nibble of the last reply byte,
	 * Printer_getState keeps the whole byte, and an FD FE reply stores 128. status() returns it.
	 */
	private int statusVal;
	/**
	 * Read timeout in milliseconds, used by BlockingReadStatus and the USB device timeout. Nearly
	 * every query method overwrites it, so a later read inherits the last value set.
	 */
	private int blockingTimeout = 5000;
	ArrayAdapter<String> adapter;
	private int pairedCount = 0;

	/**
	 * Printer_lineFeed queues this single byte once per requested feed.
	 */
	private final byte[] LF = {0x0a };

	/**
	 * absY and maxY describe the form height used by Printer_checkResult. Drawing calls raise
	 * maxY; open, close and checkResult reset both to 0.
	 */
	private int absY = 0;
	private int maxY = 0;
	private boolean contPaper = false;
	/**
	 * Set by setMedia: 0, 1 or 2, where 2 also sets contPaper.
	 */
	private int myPaperType = 1;

	/**
	 * For SDK_INT 10 and above this passes secure=false, so an insecure RFCOMM socket is created;
	 * below 10 a secure one is made.
	 */
	private void setBTSocket(BluetoothDevice device) throws IOException{
		if ( Build.VERSION.SDK_INT >= 10 )
			setSecureSocket(device, false);
		else
			setSecureSocket(device, true);
	}

	private void setSecureSocket(BluetoothDevice device, boolean secure) throws IOException {
		// true uses createRfcommSocketToServiceRecord, false uses
		// createInsecureRfcommSocketToServiceRecord. Both use MY_UUID.
		if (secure) {
			try {
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) { Log.e("Bluetooth", "create() failed", e);	}
			// A creation IOException is only logged, so socket receives whatever tmp holds after
			// the call.
			socket = tmp;
		} else {
			try {
				tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) { Log.e("Bluetooth", "create() failed", e);	}
			socket = tmp;
		}
	}

	/**
	 * setBTSocket must run first. This method cancels discovery, connects, publishes the streams,
	 * starts the handler thread and then sends one status command.
	 */
	private void connectCommon() throws IOException {
		PortMediator pm = PortMediator.getInstance();
		
		if ( socket == null ) {
			throw new IOException("Bluetooth Socket is null.");
		}
		// This local adapter shadows the mBluetoothAdapter field.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery is cancelled before connect() because an ongoing scan slows down or disturbs
		// an RFCOMM connection.
		if (mBluetoothAdapter.isDiscovering())
			mBluetoothAdapter.cancelDiscovery();

		// Blocks until connected and throws IOException on failure, so connected stays false and
		// no handler thread starts.
		socket.connect();
		is = socket.getInputStream();	pm.setIs(is);
		os = socket.getOutputStream();	pm.setOs(os);
		this.connected = true;

		RequestHandler rh = new RequestHandler();
		hThread = new Thread(rh);
		hThread.start();

		// The status result is discarded, so connecting succeeds even if this read times out or
		// fails.
		checkResults(true);
	}

	/*
	 * Checks if the Vendor address is correct or not.
	 * */
	public boolean isValidAddress(String address)
	{
		// checkBluetoothAddress accepts only the upper-case colon form "XX:XX:XX:XX:XX:XX". The
		// first eight characters are then matched case-insensitively against btDevAddr. For
		// example, "00:12:6F:A1:B2:C3" matches "00:12:6f".
		if ( BluetoothAdapter.checkBluetoothAddress(address) ) {
			for ( int i=0 ; i < btDevAddr.length ; i++ ) {
				if ( btDevAddr[i].equalsIgnoreCase(address.substring(0, 8)) )
					return true;
			}
		}
		// Returned both for a malformed address and for a well-formed address whose prefix is not
		// listed.
		return false;
	}

	/**
	 * Input that contains any colon is only upper-cased. Otherwise the first 12 characters are
	 * split into pairs, so "00126fa1b2c3" becomes "00:12:6F:A1:B2:C3". Shorter input throws
	 * StringIndexOutOfBoundsException, and characters past the 12th are dropped.
	 */
	private String checkBTAddress(String address) {
		StringBuffer stringBuffer = new StringBuffer();
		String macAddress = null;
		if(address.indexOf(":")!=(-1))
		{
			macAddress = address.toUpperCase();
		}
		else
		{
			stringBuffer.append(address.charAt(0)).append(address.charAt(1)).append(':');
			stringBuffer.append(address.charAt(2)).append(address.charAt(3)).append(':');
			stringBuffer.append(address.charAt(4)).append(address.charAt(5)).append(':');
			stringBuffer.append(address.charAt(6)).append(address.charAt(7)).append(':');
			stringBuffer.append(address.charAt(8)).append(address.charAt(9)).append(':');
			stringBuffer.append(address.charAt(10)).append(address.charAt(11));

			macAddress = stringBuffer.toString().toUpperCase();
		}
		return macAddress;
	}
	/**
	 * Uses the singleton RequestQueue, so everything queued here shares one queue with any other
	 * user of it. The connection stays null, which selects Bluetooth reads.
	 */
	public EPOSTPrinter(String charSet) {
		super();
		this.charSet = charSet;
		escpos = new ESCPOS();
		requestQueue = RequestQueue.getInstance();
		olepos = new OLEPOSCommand(charSet, requestQueue);
		gs1cmd = GS1Command.getInstance();
	}

	public EPOSTPrinter(String charSet, DeviceConnection connection) {
		super();
		this.charSet = charSet;
		escpos = new ESCPOS();
		// Takes the queue from the connection, so all requests go to that port's queue rather than
		// the singleton.
		requestQueue = connection.getQueue();
		olepos = new OLEPOSCommand(charSet, requestQueue);
		this.connection = connection;
		gs1cmd = GS1Command.getInstance();
	}

	/*
	 * This function connects as SPP profile.
	 * */
	public void connect(String address, int timeout) throws IOException {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The address is normalised before getRemoteDevice, which throws IllegalArgumentException
		// for a malformed address before the vendor check below runs.
		String myAddress = checkBTAddress(address); 
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(myAddress);

		if ( mBluetoothAdapter.isDiscovering() )
			mBluetoothAdapter.cancelDiscovery();

		if ( isValidAddress(myAddress) == false ) {
			throw new IOException("Bluetooth Address is not valid.");
		}

		setBTSocket(device);
		connectCommon();
	}

	/**
	 * Same flow as connect(String, int), except the address comes from the device and no
	 * normalising is needed.
	 */
	public void connect(BluetoothDevice device) throws IOException {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String address = device.getAddress();

		if ( mBluetoothAdapter.isDiscovering() )
			mBluetoothAdapter.cancelDiscovery();

		if ( isValidAddress(address) == false ) {
			throw new IOException("Bluetooth Address is not valid.");
		}

		setBTSocket(device);
		connectCommon();
	}

	/*
	 * This function disconnects as SPP profile.
	 * */
	public void disconnect() throws IOException, InterruptedException {
		// Polls the singleton queue for up to ten one-second waits until it is empty, then waits a
		// fixed 2 s before stopping the thread and closing the output stream, input stream and
		// socket, in that order.
		RequestQueue rq = RequestQueue.getInstance();

		for ( int count = 0 ; !rq.isEmpty() && count < 10 ; count++ )
			Thread.sleep(1000);

		Thread.sleep(2000);

		if ( hThread != null && hThread.isAlive() ) {
			hThread.interrupt();
			hThread = null;
		}

		if ( os != null ) {
			os.close();
			os = null;
		}
		if ( is != null ) {
			is.close();
			is = null;
		}
		if ( socket != null ) {
			socket.close();
			socket = null;
		}
		connected = false;

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.cancelDiscovery();
	}

	/**
	 * Same as disconnect(), except that the final wait is waitTimeout ms. A negative value makes
	 * Thread.sleep throw IllegalArgumentException before anything is closed.
	 */
	public void disconnect(int waitTimeout) throws IOException, InterruptedException {
		RequestQueue rq = RequestQueue.getInstance();

		for ( int count = 0 ; !rq.isEmpty() && count < 10 ; count++ )
			Thread.sleep(1000);

		Thread.sleep(waitTimeout);

		if ( hThread != null && hThread.isAlive() ) {
			hThread.interrupt();
			hThread = null;
		}

		if ( os != null ) {
			os.close();
			os = null;
		}
		if ( is != null ) {
			is.close();
			is = null;
		}
		if ( socket != null ) {
			socket.close();
			socket = null;
		}
		connected = false;

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.cancelDiscovery();
	}

	/*
	 * This function check socket connection was successful 
	 * */
	public boolean isConnected() {
		return connected;
	}

	/* get a DRAVALORPrinting instance */
	public static EPOSTPrinter getInstance() {
		if (ePostPtr == null) {
			ePostPtr = new EPOSTPrinter();
		}
		return ePostPtr;
	}

	/* get a DRAVALORPrinting instance */
	public static EPOSTPrinter getInstance(String charSet) {
		if (ePostPtr == null) {
			ePostPtr = new EPOSTPrinter(charSet);
		}
		return ePostPtr;
	}

	/* default constructor */
	public EPOSTPrinter() {
		this(defaultCharset);
	}

	public EPOSTPrinter(DeviceConnection connection) {
		this(defaultCharset, connection);
	}

	/*
	 * @parm none
	 * return none
	 * @brief does nothing
	 */
	@Deprecated
	public void sendPrinter() throws UnsupportedEncodingException {
	}

	/*
	 * @parm byte[]
	 * return none
	 * @brief input data into Queue
	 */
	public void write(byte[] arg0) {
		// write and sendByte differ only in the boolean flag passed to addRequest.
		requestQueue.addRequest(arg0, true);
	}

	/*
	 * @parm byte[]
	 * return none
	 * @brief send data to bt printer
	 */
	public void sendByte(byte[] dataBuffer) {
		requestQueue.addRequest(dataBuffer, false);
	}

	/**
	 * The read path depends on the connection: Bluetooth uses BlockingReadStatus with
	 * blockingTimeout, Wi-Fi reads without setting a timeout, and USB sets the device timeout
	 * first. Any other connection type returns -1 without reading.
	 */
	private int readByteData(byte[] dataBuffer) throws IOException, InterruptedException {
		int rLen = -1;
		if (connection == null) {
			BlockingReadStatus blockingReadStatus = new BlockingReadStatus(blockingTimeout);
			rLen = blockingReadStatus.readData(dataBuffer);
		}
		else if (connection instanceof WiFiPortConnection) {
			rLen = connection.readData(dataBuffer);
		} else if (connection instanceof USBPortConnection) {
			connection.setDevTimeout(blockingTimeout);
			rLen = connection.readData(dataBuffer);		
		}
		return rLen;
	}

	/*
	 * @parm byte[]
	 * return int
	 * @brief receive data from bt printer
	 */
	public int receiveByte(byte[] dataBuffer) throws IOException, InterruptedException {
		return readByteData(dataBuffer);
	}

	/*
	 * @Override
	 * @parm none
	 * return none
	 * @brief send the form buffer to the printer
	 */
	@Override
	public void printForm() throws UnsupportedEncodingException {
		// The buffer is encoded with the current charSet and queued before it is cleared. Clearing
		// first would queue an empty form.
		super.printForm();
		requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
		clearBuffer();
	}

	/*
	 * @parm int
	 * return int
	 * @brief check printer status
	 */
	public int printerCheck(int timeout) {
		Thread tThread = null;
		byte[] status = new byte[8];
		byte[] checkCMD = new byte[] {0x1b, 0x66};
		blockingTimeout = timeout;

		requestQueue.addRequest(checkCMD);

		try {
			Thread.sleep(100);

			if ( connection == null ) {
				// The timer thread runs only on the Bluetooth path. It is interrupted after the
				// read if it is still alive.
				tThread = new Thread(new TimeOutChecker(checkCMD, timeout));
				try {
					tThread.start();
				} catch (Exception e) {
					return -1;
				}
			}

			int rv = readByteData(status);

			if ( tThread != null && tThread.isAlive() )
				tThread.interrupt();

			if ( rv > 0 ) {
				if (rv >= 2 ) {
					// Both ends are checked because the buffer can hold several bytes, with the
					// pair at either end.
					if ( (status[0] & 0xFF) == 0xFD && (status[1] & 0xFF) == 0xFE || 
						(status[rv-2] & 0xFF) == 0xFD && (status[rv-1] & 0xFF) == 0xFE ) {
						statusVal = 128;
						return 128;
					}
					else {
						statusVal = status[rv-1];
						statusVal &= 0x0f;
					}
				}
				else {
					statusVal = status[rv-1];
					statusVal &= 0x0f;
				}
			}

			return rv < 0 ? 256 : rv == 0 ? -1 : 0;
		}
		catch(Exception e) {
		}
		return -1;
	}

	/**
	 * printerCheck(5000) sets blockingTimeout itself as well.
	 */
	public int printerCheck() {
		blockingTimeout = 5000;
		return printerCheck(5000);
	}

	public int printerResults() {
		blockingTimeout = 5000;
		return printerResults(5000);
	}

	public int status() {
		return statusVal;
	}

	/*
	 * @parm boolean
	 * return int
	 * @brief check printer result at the end of printing
	 */
	public int printForm(boolean bCheckResult) throws UnsupportedEncodingException {
		super.printForm();
		requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
		clearBuffer();

		if ( bCheckResult ) {
			Thread tThread = null;
			byte[] status = new byte[8];
			byte[] checkCMD = new byte[] {0x1b, 0x66};
			blockingTimeout = 5000;

			long startTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - startTime < blockingTimeout ) {
				requestQueue.addRequest(checkCMD);
				try {
					status[0] = 0x0f;
					Thread.sleep(100);
					if ( connection == null ) {
						tThread = new Thread(new TimeOutChecker(checkCMD, blockingTimeout));
						tThread.start();
					}

					int rv = readByteData(status);

					if ( tThread != null && tThread.isAlive() ) {
						tThread.interrupt();
						tThread = null;
					}

					if ( rv > 0 ) {
						statusVal = status[rv-1];
						statusVal &= 0x0f;
					}
					else
						return 256;

					if ( (statusVal & 1) > 0 ) {
						// Restarting the window means a printer that keeps reporting bit 0 keeps
						// this loop running with no upper bound.
						startTime = System.currentTimeMillis();
						Thread.sleep(500);
					}
					else {
						if ( (statusVal & 0x0e) > 0 )
							return (statusVal & 8) > 0 ? 8 :
								(statusVal & 4) > 0 && (statusVal & 2) > 0 ? 4 : 
								(statusVal & 2) > 0 ? 2 : 16;
					}
					// Reached with a nonzero nibble only when bit 0 is set, because the other
					// nonzero cases have already returned.
					if ( (statusVal & 0x0f) != 0 ) continue;
					break;
				}
				catch(Exception e) {
					return -1;
				}
			}
			return 0;
		}
		else {
			return 0;
		}
	}

	/*
	* @parm int
	* return none
	* @brief sensor type setting
	*/
	public void setMedia(int mode) {
		if ( mode == 2 ) {
			myPaperType = 2;
			contPaper = true;
		}
		else {
			if ( mode == 0 )
				myPaperType = 0;
			else if ( mode == 1 )
				myPaperType = 1;
			
			contPaper = false;
		}
	}

	/*
	 * @parm String
	 * return int
	 * @brief open the printer by SPP
	 */
	public int Printer_open(String address, int timeout) throws IOException {
		// Same flow as connect(String, int), plus a reset of the form coordinates. It always
		// returns 0 and reports failure only by throwing. The getName() result is discarded.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String myAddress = checkBTAddress(address);
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(myAddress);

		if ( mBluetoothAdapter.isDiscovering() )
			mBluetoothAdapter.cancelDiscovery();

		if ( isValidAddress(myAddress) == false )
			throw new IOException("Bluetooth Address is not valid.");

		device.getName();
		setBTSocket(device);
		connectCommon();

		absY = 0;
		maxY = 0;

		return 0;
	}

	/*
	 * @parm BluetoothDevice
	 * return int
	 * @brief open the printer by SPP
	 */
	public int Printer_open(BluetoothDevice device) throws IOException {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		String address = device.getAddress();

		if ( mBluetoothAdapter.isDiscovering() )
			mBluetoothAdapter.cancelDiscovery();

		if ( isValidAddress(address) == false )
			throw new IOException("Bluetooth Address is not valid.");

		setBTSocket(device);
		connectCommon();
		absY = 0;
		maxY = 0;

		return 0;
	}

	/*
	 * @parm none
	 * return int
	 * @brief close the printer by SPP
	 */
	public int Printer_close() throws IOException, InterruptedException {
		RequestQueue rq = RequestQueue.getInstance();

		for ( int count = 0 ; !rq.isEmpty() && count < 10 ; count++ )
			Thread.sleep(1000);

		Thread.sleep(2000);

		if ( hThread != null && hThread.isAlive() ) {
			hThread.interrupt();
			hThread = null;
		}

		if ( os != null ) {
			os.close();
			os = null;
		}
		if ( is != null ) {
			is.close();
			is = null;
		}
		if ( socket != null ) {
			socket.close();
			socket = null;
		}
		connected = false;

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothAdapter.cancelDiscovery();

		absY = 0;
		maxY = 0;

		return 0;
	}

	/*
	 * @parm int
	 * return int
	 * @brief Character set set
	 */
	public int Printer_setCharacterSet(int nCodePage) {
		// Codes 255 and every unlisted value select EUC-KR. The new name only affects later
		// getBytes(charSet) calls in this class.
		switch(nCodePage) {
			case 0:	charSet = "ISO-8859-1";	break;
			case 1:	charSet = "BIG5";		break;
			case 2:	charSet = "GB2312";		break;
			case 3:	charSet = "Shift_JIS";	break;
			case 255:	charSet = "EUC-KR";		break;
			default: charSet = "EUC-KR";	break;
		}
		return 0;
	}

	/*
	 * @parm none
	 * return none
	 * @brief does nothing
	 */
	public void Printer_moveToStartLine() {
	}

	public int Printer_lineFeed(int nFeed) {
		// A zero or negative nFeed queues nothing. Each feed is queued as its own request.
		for ( int i = 0 ; i < nFeed ; i++ )
			requestQueue.addRequest(LF);

		return 0;
	}

	/*
	 * @parm String, int, int, int
	 * return none
	 * @brief print text information
	 */
	public void Printer_printText(String data, int alignment, int attribute, int textSize) throws UnsupportedEncodingException {
		// Alignment, size, ESC_E and ESC_HYPHEN are queued on every call, so styles from earlier
		// text do not carry over. Attribute bit 0 selects ESC_E(1), bit 1 selects ESC_HYPHEN(1).
		// No line feed is added after the text.
		requestQueue.addRequest(escpos.ESC_a(alignment));
		requestQueue.addRequest(escpos.GS_EXCLAMATION(textSize));

		if ( (attribute & 1) > 0 )
			requestQueue.addRequest(escpos.ESC_E(1));
		else
			requestQueue.addRequest(escpos.ESC_E(0));

		if ( (attribute & 2) > 0 )
			requestQueue.addRequest(escpos.ESC_HYPHEN(1));
		else
			requestQueue.addRequest(escpos.ESC_HYPHEN(0));

		requestQueue.addRequest(data.getBytes(charSet));
	}

	/*
	 * @parm int, int, int, int, Bitmap
	 * return int
	 * @brief print bitmap data
	 */
	public int Printer_printBitmap(int x, int y, int width, int height, Bitmap bmp) {
		// Scaled to exactly width by height, without keeping the aspect ratio, and with filtering
		// off. maxY grows only if printBitmap does not throw.
		Bitmap resizeBitmap = Bitmap.createScaledBitmap(bmp, width, height, false);

		try {
			super.printBitmap(resizeBitmap, x, y);
			if ( (y+height) > maxY )
				maxY = y+height;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/*
	 * @parm int, int, int, int, int
	 * return int
	 * @brief draw line in printer
	 */
	public int Printer_drawLine(int x1, int y1, int x2, int y2, int thickness) {
		// maxY grows to the larger of the two endpoints' y values.
		super.printLine(x1, y1, x2, y2, thickness);

		if ( y1 > y2 ) {
			if ( y1 > maxY )
				maxY = y1;
		}
		else {
			if ( y2 > maxY )
				maxY = y2;
		}

		return 0;
	}

	/*
	 * @parm int, int, int, int, int
	 * return int
	 * @brief draw box in printer
	 */
	public int Printer_drawBox(int x, int y, int width, int height, int thickness) {
		// Width and height are turned into corner coordinates. For example, x=10, y=20, width=100,
		// height=50 gives the box (10,20)-(110,70), and maxY becomes at least 70.
		super.printBox(x, y, x+width, y+height, thickness);

		if ( (y+height) > maxY )
			maxY = y+height;

		return 0;
	}

	/*
	 * @parm int, int, int, int, int
	 * return int
	 * @brief draw ellipse in printer
	 */
	public int Printer_drawEllipse(int x, int y, int radiusW, int radiusH, int thickness) {
		super.printEllipse(x, y, radiusW, radiusH, thickness);

		// Only y+radiusH is compared, so the vertical extent is taken as radiusH below y.
		if ( (y+radiusH) > maxY )
			maxY = y+radiusH;

		return 0;
	}

	/**
	 * Returns 256 for a negative or empty read, 128 for an FD FE reply, -1 on exception. For 7 or
	 * more bytes that are not a multiple of 7, returns 32 if the second-last byte has any of bits
	 * 0x1c, else 16 if the fourth-last has 0x20, else -1. A multiple of 7 returns 0 only when the
	 * two marker bytes match. Every other case ends at -2.
	 */
	public int printerResults(int timeout) {
		byte[] resultsCommand = {0x1d, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30, 0x46, 0x46, 0x46, 0x46 };
		Thread tThread = null;

		blockingTimeout = timeout;
		byte[] pstatus = new byte[64];
		requestQueue.addRequest(resultsCommand, false);

		try {
			Thread.sleep(200);

			if ( connection == null ) {
				tThread = new Thread(new TimeOutChecker(resultsCommand, blockingTimeout));
				tThread.start();
			}

			int rv = readByteData(pstatus);

			if ( tThread != null && tThread.isAlive() )
				tThread.interrupt();

			if ( rv < 0 )
				return 256;

			if (rv >= 2 ) {
				if ( (pstatus[0] & 0xFF) == 0xFD && (pstatus[1] & 0xFF) == 0xFE || 
					(pstatus[rv-2] & 0xFF) == 0xFD && (pstatus[rv-1] & 0xFF) == 0xFE ) {
					return 128;
				}
			}

			if ( rv >= 7 ) {
				int remain = rv%7;

				if ( remain == 0 ) {
					// For rv=14 this compares pstatus[12] and pstatus[7], the second and seventh
					// bytes from the end.
					if ( pstatus[rv-2] == 0x46 && pstatus[rv-7] == 0x37 )
						return 0;
				}
				else {
					return (pstatus[rv-2] & 0x1c) > 0 ? 32 : (pstatus[rv-4] & 0x20) > 0 ? 16 : -1;
				}
			}
			else {
				if ( rv >= 4 ) {
					if ( (pstatus[rv-2] & 0x1c) > 0 )
						return 32;
					if ( (pstatus[rv-4] & 0x20) > 0 )
						return 16;
				}
				if ( rv == 0 )
					return 256;
			}
		}
		catch(Exception e) {
			return -1;
		}
		return -2;
	}

	/**
	 * With true, sends the three-byte command ending 0xff, waits for a reply using the current
	 * blockingTimeout, and returns 256, -2 for fewer than 4 bytes, 32, 16 or 0. With false, it
	 * sends the variant ending 0x00 and returns 0 without reading.
	 */
	private int checkResults(boolean bOnOff) {
		byte[] asbCommand = new byte[3];
		int iStatus = 0;
		asbCommand[0] = 0x1d;
		asbCommand[1] = 0x61;
		if(bOnOff == true) {
			Thread tThread = null;
			asbCommand[2] = (byte)0xff;
			byte[] pstatus = new byte[64];
			requestQueue.addRequest(asbCommand, false);
			try {
				Thread.sleep(200);
				if ( connection == null ) {
					tThread = new Thread(new TimeOutChecker(asbCommand, blockingTimeout));
					tThread.start();
				}
				int rv = readByteData(pstatus);
				if ( tThread != null && tThread.isAlive() )
					tThread.interrupt();
				if ( rv < 0 )
					return 256;
				if ( rv < 4 )
					return -2;
				/* check status bits */
				iStatus = (pstatus[rv-2] & 0x1c) > 0 ? 32 : (pstatus[rv-4] & 0x20) > 0 ? 16 : 0;
			}
			catch(Exception e) {
				return -1;
			}
		}
		else {
			asbCommand[2] = 0x00;
			requestQueue.addRequest(asbCommand, false);
		}
		return iStatus;
	}

	/*
	 * @parm none
	 * return int
	 * @brief feed to the mark and check the printing result
	 */
	public int Printer_checkPrinter() {
		// Both commands are queued back to back and only one reply is read, using a 6 s timeout.
		// Decoding follows printerResults, but returns 10 instead of 32, 11 instead of 16, and
		// falls through to 0 instead of -2.
		byte[] bmCheckAndFeed = {0x1d, 0x28, 0x46, 0x00, 0x00, 0x00,	0x00, 0x00, 0x02, 0x1d, 0x0c};
		byte[] resultsCommand = {0x1d, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30, 0x46, 0x46, 0x46, 0x46 };
		Thread tThread = null;

		blockingTimeout = 6000;
		byte[] pstatus = new byte[64];

		requestQueue.addRequest(bmCheckAndFeed, false);
		requestQueue.addRequest(resultsCommand, false);

		try {
			Thread.sleep(200);

			if ( connection == null ) {
				tThread = new Thread(new TimeOutChecker(resultsCommand, blockingTimeout));
				tThread.start();
			}

			int rv = readByteData(pstatus);

			if ( tThread != null && tThread.isAlive() )
				tThread.interrupt();

			if ( rv < 0 )
				return 256;

			if (rv >= 2 ) {
				if ( (pstatus[0] & 0xFF) == 0xFD && (pstatus[1] & 0xFF) == 0xFE || 
					(pstatus[rv-2] & 0xFF) == 0xFD && (pstatus[rv-1] & 0xFF) == 0xFE ) {
					return 128;
				}
			}

			if ( rv >= 7 ) {
				int remain = rv%7;

				if ( remain == 0 ) {
					if ( pstatus[rv-2] == 0x46 && pstatus[rv-7] == 0x37 )
						return 0;
				}
				else {
					return (pstatus[rv-2] & 0x1c) > 0 ? 10 : (pstatus[rv-4] & 0x20) > 0 ? 11 : -1;
				}
			}
			else {
				if ( rv >= 4 ) {
					if ( (pstatus[rv-2] & 0x1c) > 0 )
						return 10;
					if ( (pstatus[rv-4] & 0x20) > 0 )
						return 11;
				}
				if ( rv == 0 )
					return 256;
			}
		}
		catch(Exception e) {
			return -1;
		}
		return 0;
	}

	/*
	 * @parm none
	 * return int
	 * @brief get printer status
	 */
	public int Printer_getState() {
		Thread tThread = null;

		blockingTimeout = 5000;
		// statusVal is cleared first so a failed query does not leave an older value behind.
		statusVal = 0;

		byte[] status = new byte[64];
		// The TimeOutChecker below builds DLE_EOT(5) again, so it gets the same bytes as the
		// queued request.
		requestQueue.addRequest(escpos.DLE_EOT(5), false);

		try {
			Thread.sleep(200);

			if ( connection == null ) {
				tThread = new Thread(new TimeOutChecker(escpos.DLE_EOT(5), blockingTimeout));
				tThread.start();
			}

			int rv = readByteData(status);

			if ( tThread != null && tThread.isAlive() )
				tThread.interrupt();

			if ( rv < 0 ) return 256;
			else if ( rv > 0 ) {
				if (rv >= 2 ) {
					if ( (status[0] & 0xFF) == 0xFD && (status[1] & 0xFF) == 0xFE || 
						(status[rv-2] & 0xFF) == 0xFD && (status[rv-1] & 0xFF) == 0xFE ) {
						statusVal = 128;
						return 128;
					}
					else
						statusVal = status[rv-1]; 
				}
				else
					statusVal = status[rv-1];

				// Bit 3 gives 5, bit 4 gives 11, bit 5 gives 10, checked in that order. Any other
				// nonzero byte gives 0.
				if ( statusVal == 0x00 ) return 0;
				else return (statusVal & 0x08) > 0 ? 5 : (statusVal & 0x10) > 0 ? 11 :
							(statusVal & 0x20) > 0 ? 10 : 0;
			}
			else {
				statusVal = 0x00;
				return -1;
			}
		}
		catch(Exception e) {
			return -1;
		}
	}

	public int Printer_checkResult(int timeout) {
		Thread tThread = null;
		byte[] status = new byte[8];
		byte[] checkCMD = new byte[] {0x1b, 0x66};

		try {
			String initialCmd;
			// The form height is the larger of absY and maxY plus 80. For example, maxY 400 sends
			// "! 0 200 200 480 1\n".
			if (absY > maxY)
			{
				long totalLen = absY + 80;
				initialCmd = "! 0 200 200 " + totalLen + " 1\n";
			}
			else
			{
				long totalLen = maxY + 80;
				initialCmd = "! 0 200 200 " + totalLen + " 1\n";
			}
			requestQueue.addRequest(initialCmd.getBytes(charSet));
			// The coordinates are reset before the buffer is queued. If encoding throws before
			// clearBuffer, the buffer is kept but polling still runs.
			absY = maxY = 0;
			requestQueue.addRequest("JOURNAL\n".getBytes(charSet));
			requestQueue.addRequest(getBuffer().toString().getBytes(charSet));
			requestQueue.addRequest("PRINT\n".getBytes(charSet));
			clearBuffer();
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		blockingTimeout = timeout;
        // startTime is taken before the 1500 ms sleep, so the +1500 in the loop bound leaves about
        // timeout ms of actual polling.
        long startTime = System.currentTimeMillis();

		try {
			Thread.sleep(1500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		while (System.currentTimeMillis() - startTime < blockingTimeout+1500 ) {
			requestQueue.addRequest(checkCMD);
			try {
				status[0] = 0x0f;
				Thread.sleep(100);
				if ( connection == null ) {
					tThread = new Thread(new TimeOutChecker(checkCMD, timeout));
					tThread.start();
				}

				int rv = readByteData(status);

				if ( tThread != null && tThread.isAlive() ) {
					tThread.interrupt();
					tThread = null;
				}

				if ( rv > 0 ) {
					statusVal = status[rv-1];
					statusVal &= 0x0f;
				}
				else
					return 256;

				// Unlike printForm(true), a busy bit waits 1000 ms without restarting the window,
				// so polling stops once the window ends and returns 0.
				if ( (statusVal & 1) > 0 ) {
					Thread.sleep(1000);
				}
				else {
					if ( (statusVal & 0x0e) > 0 )
						return (statusVal & 8) > 0 ? 8 :
							(statusVal & 4) > 0 && (statusVal & 2) > 0 ? 4 : 
							(statusVal & 2) > 0 ? 2 : 16;
				}
				if ( (statusVal & 0x0f) != 0 ) continue;
				break;
			}
			catch(Exception e) {
				return -1;
			}
		}

		return 0;
	}

	public String Printer_getModelName() {
		byte[] szRep = new byte[256];

		requestQueue.addRequest(new byte[]{0x1b, 0x76});
		String s = "ERROR";

		try {
			Thread.sleep(100);
			// There is no TimeOutChecker here, so the read is bounded only by the current
			// blockingTimeout or the connection's own timeout.
			int iLen = readByteData(szRep);
			// Decoded with the platform default charset. The result is "FAIL" for an empty or
			// negative read and "ERROR" when an exception occurs.
			s = iLen > 0 ? new String(szRep, 0, iLen) : "FAIL";
		} catch (Exception e) {
		}
		return s;
	}

	public String Printer_getCompanyCode() {
		return "A.EXAMPLE";
	}

	public int IsValidBatteryPower() {
		Thread tThread = null;
		byte[] status = new byte[8];
		byte[] checkCMD = new byte[] {0x1b, 0x66};
		// The read waits 3000 ms while the timer thread is given 4500 ms.
		blockingTimeout = 3000;

		requestQueue.addRequest(checkCMD);
		try {
			Thread.sleep(100);

			if ( connection == null ) {
				tThread = new Thread(new TimeOutChecker(checkCMD, blockingTimeout+1500));
				tThread.start();
			}

			int rv = readByteData(status);

			if ( tThread != null && tThread.isAlive() )
				tThread.interrupt();

			int stateValue = 0;
			if ( rv > 0) {
				stateValue = status[rv-1];
				stateValue &= 0x0f;
			}
			// Returns 0 when bit 3 of the reply's low nibble is set, 1 when it is clear, and -1
			// for no reply or any exception.
			return rv < 0 ? -1 : rv > 0 ? (stateValue & 0x08) > 0 ? 0 : 1 : -1;
		}
		catch(Exception e) {
		}

		return -1;
	}

	public int GetPowerValue() {
		Thread tThread = null;
		byte[] status = new byte[8];
		byte[] checkCMD = new byte[] {0x1b, 0x42, 0x52, 0x42, 0x4c};
		blockingTimeout = 3000;

		requestQueue.addRequest(checkCMD);
		try {
			Thread.sleep(100);

			if ( connection == null ) {
				tThread = new Thread(new TimeOutChecker(checkCMD, blockingTimeout+1500));
				tThread.start();
			}

			int rv = readByteData(status);

			if ( tThread != null && tThread.isAlive() )
				tThread.interrupt();

			int stateValue = 0;
			if ( rv > 0) {
				// Decoded with the default charset from at most 8 bytes.
				String buffersArrayString = new String(status, 0, rv);
				Log.e("KKKK", "Battery(1) value" + buffersArrayString);
				String finalValue = buffersArrayString.replace("\"", "");
				Log.e("KKKK", "Battery(2) value" + finalValue);
				// Integer.parseInt does not trim, so a reply with spaces or a line ending throws
				// and the catch returns -1. For example, "\"87\"" becomes 87.
				stateValue = Integer.parseInt(finalValue);
			}
			return rv < 0 ? -1 : rv > 0 ? stateValue : -1;
		}
		catch(Exception e) {
		}
		return -1;
	}

	public int getEmulation() {
		byte[] status = new byte[8];
		byte[] checkCMD = new byte[] {0x1C, 0x45, 0x43};

		requestQueue.addRequest(checkCMD);
		int stateValue = -1;

		try {
			Thread.sleep(100);
			int rin = readByteData(status);
			// An empty or negative read makes this index invalid. The exception is caught and -1
			// is returned. Otherwise the signed last byte is returned.
			stateValue = status[rin-1];
		}
		catch(Exception e) {
		}

		return stateValue;
	}

	public int getModel() {
		byte[] szRep = new byte[256];
		requestQueue.addRequest(new byte[]{0x1b, 0x76});

		try {
			Thread.sleep(100);
			int iLen = readByteData(szRep);
			if (iLen > 0) {
				String strModel = new String(szRep, 0, iLen);
				// Returns 1 or 2 depending on which model substring the reply contains, checked in
				// that order, and 0 for neither.
				return (strModel.indexOf("LK-B30") != -1) ? 1 : (strModel.indexOf("LK-P") != -1) ? 2 : 0;
			}
		} catch (Exception e) {
			return -1;
		}

		return -1;
	}

	/**
	 * Returns the smallest index of 4 or more at which any AI string first occurs, or the whole
	 * length when none does. indexOf finds only the first occurrence, so an AI seen first at index
	 * 2 is ignored even if it occurs again later. A hit at index 200 or beyond never counts.
	 */
	private int SearchNextAi(String temp) {
		int rPos, oldPos;
		int k;

		oldPos = 200;
		for(k=0;k<gs1cmd.getAiTotalLength();k++) {
			rPos = temp.indexOf(gs1cmd.getAiString(k));
			if(rPos == 0 || rPos == -1 || rPos < 4) continue;
			else {
				if(rPos < oldPos)
					oldPos = rPos;
			}
		}

		if(oldPos == 200) oldPos = temp.length();
		return oldPos;
	}

	public int printGS1(int rotation, String barcodeSymbology, int unitWidth, int unitHeight, int printX, int printY, String barData) {
		String rsCommand = null;
		String tempBarData = null;
		String tempData = null;
		int i, remainLen;
		int imaxCount = 0;

		// Input starting with "[" is taken as already bracketed and passed through unchanged.
		if(barData.startsWith("[") == false) {
			gs1Buffer = new StringBuffer();
			tempBarData = barData;
			remainLen = tempBarData.length();
			while(remainLen > 0) {
				for(i=0;i<gs1cmd.getAiTotalLength();i++) {
					if(tempBarData.startsWith(gs1cmd.getAiString(i))) {
						// A data length of 100 marks a variable-length AI. "91" needs the whole
						// remaining string to be 19 characters and takes the 17 after the AI.
						// Others take data up to the next AI that SearchNextAi finds.
						if(gs1cmd.getAiDataLength(i) == 100) {
							if(tempBarData.startsWith("91")) {
								if(tempBarData.length() == 19) {
									tempData = tempBarData.substring(0, gs1cmd.getAiStringLength(i));
									gs1Buffer.append("[" + tempData + "]");
									// tempData is a prefix here, so replacing its first literal
									// occurrence strips it from the start. Pattern.quote keeps its
									// characters from being read as a regex.
									tempBarData = tempBarData.replaceFirst(Pattern.quote(tempData), "");
									tempData = tempBarData.substring(0, 17);
								}
								else
									return -1;
							}
							else {
								tempData = tempBarData.substring(0, gs1cmd.getAiStringLength(i));
								gs1Buffer.append("[" + tempData + "]");
								tempBarData = tempBarData.replaceFirst(Pattern.quote(tempData), "");
								int nexti = SearchNextAi(tempBarData);
								tempData = tempBarData.substring(0, nexti);
							}
							gs1Buffer.append(tempData);
							tempBarData = tempBarData.replaceFirst(Pattern.quote(tempData), "");
							remainLen = tempBarData.length();
						}
						else {
							tempData = tempBarData.substring(0, gs1cmd.getAiStringLength(i));
							// Fixed-length data is bracketed only when AI plus data fit. Otherwise
							// the rest is appended raw and remainLen drops to 0, ending the loop.
							if((tempData.length() + gs1cmd.getAiDataLength(i)) <= tempBarData.length()) {
								gs1Buffer.append("[" + tempData + "]");
								tempBarData = tempBarData.replaceFirst(Pattern.quote(tempData), "");
								tempData = tempBarData.substring(0, gs1cmd.getAiDataLength(i));
								gs1Buffer.append(tempData);
								tempBarData = tempBarData.replaceFirst(Pattern.quote(tempData), "");
								remainLen = tempBarData.length();
							}
							else {
								gs1Buffer.append(tempBarData);
								remainLen -= tempBarData.length();
							}
						}
						break;
					}
				}
				imaxCount++;
				// Also ends input whose start matches no AI, since such a pass changes nothing and
				// would otherwise repeat.
				if(imaxCount > 20)
					return -1;
			}

			// The command is "B", symbology, unit width, unit height, x and y, separated by spaces
			// and followed by the bracketed data.
			rsCommand = "B" + " " + barcodeSymbology + " " + unitWidth + " " + unitHeight + " " + printX + " " + printY + " " + gs1Buffer;
			super.userString(rsCommand, true);
		}
		else {
			rsCommand = "B" + " " + barcodeSymbology + " " + unitWidth + " " + unitHeight + " " + printX + " " + printY + " " + barData;
			super.userString(rsCommand, true);
		}
		return 0;
	}
}
