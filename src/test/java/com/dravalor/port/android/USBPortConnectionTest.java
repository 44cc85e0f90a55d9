/*
 * Connects USBPortConnection to a mocked UsbDevice whose first interface has a bulk OUT endpoint
 * and a bulk IN endpoint, with Robolectric's UsbManager shadow granting or refusing permission.
 * Bytes the library writes are read back from the shadow connection's outgoing stream, and status
 * replies are injected as incoming data. One test runs an EPL printer and an EPOST printer over
 * the same open connection. The other shows that a device without permission makes connect throw
 * an IOException.
 */
package com.dravalor.port.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dravalor.PrinterEnd;
import com.dravalor.jpos.printer.EPLPrinter;
import com.dravalor.jpos.printer.EPOSTPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class USBPortConnectionTest {
	private UsbManager manager;
	private UsbDevice device;

	/**
	 * A mock bulk endpoint with the given direction; any other call gets Mockito's default return
	 * value.
	 */
	private static UsbEndpoint bulk(int direction) {
		UsbEndpoint endpoint = mock(UsbEndpoint.class);
		when(endpoint.getType()).thenReturn(UsbConstants.USB_ENDPOINT_XFER_BULK);
		when(endpoint.getDirection()).thenReturn(direction);
		return endpoint;
	}

	@Before
	public void setUp() {
		manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		UsbInterface usbInterface = mock(UsbInterface.class);
		when(usbInterface.getEndpointCount()).thenReturn(2);
		UsbEndpoint out = bulk(UsbConstants.USB_DIR_OUT);
		UsbEndpoint in = bulk(UsbConstants.USB_DIR_IN);
		// Endpoint 0 is OUT and endpoint 1 is IN.
		when(usbInterface.getEndpoint(0)).thenReturn(out);
		when(usbInterface.getEndpoint(1)).thenReturn(in);
		device = mock(UsbDevice.class);
		when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
		when(device.getInterface(0)).thenReturn(usbInterface);
	}

	@Test
	public void labelGoesOutAndStatusComesIn() throws Exception {
		// true grants permission for the device.
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		USBPortConnection connection = new USBPortConnection();
		connection.connect(manager, device);
		// The private field is read to reach the shadow connection's data streams.
		UsbDeviceConnection usb = ReflectionHelpers.getField(connection, "usbConnection");
		// There is no input feeder; replies are injected with writeIncomingData instead.
		PrinterEnd printer = new PrinterEnd(shadowOf(usb).getOutgoingDataStream(), null);

		EPLPrinter epl = new EPLPrinter(connection);
		epl.printDeviceFont(1, 2, 0, 3, 1, 1, 0, "USB");
		epl.endPage(1);
		printer.await("1,2,0,3,1,1,,\"USB\"\r\n1\r\n");

		EPOSTPrinter epost = new EPOSTPrinter(connection);
		// The second byte of the two-byte reply, 6, becomes status().
		shadowOf(usb).writeIncomingData(new byte[] {0x00, 0x06});
		assertEquals(0, epost.printerCheck(1000));
		assertEquals(6, epost.status());
		printer.await((byte) 0x1b, (byte) 0x66);

		connection.disconnect();
	}

	@Test
	public void deviceWithoutPermissionDoesNotConnect() {
		shadowOf(manager).addOrUpdateUsbDevice(device, false);
		try {
			new USBPortConnection().connect(manager, device);
			fail("connected without permission");
		} catch (IOException e) {
			// refused
		}
	}
}
