package de.oblelia.posman;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for a USB receipt printer, on Robolectric's USB shadows: attach() plugs in a device with
 * one interface with a bulk OUT and a bulk IN endpoint. What is sent to OUT arrives in received,
 * each transfer's size in transfers; what reply() gives comes out of IN, and an IN transfer with
 * nothing to read waits until there is, or until the connection is closed (-1).
 */
public class UsbPrinter
{
	public static final ByteArrayOutputStream received = new ByteArrayOutputStream();
	public static final List<Integer> transfers = new CopyOnWriteArrayList<Integer>();
	private static final LinkedBlockingDeque<byte[]> replies = new LinkedBlockingDeque<byte[]>();

	/** Plugs in a printer of this vendor whose interface has this class, subclass 1, protocol 2. */
	public static UsbDevice attach(int vendorId, int interfaceClass) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
		usbInterface.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(UsbConstants.USB_DIR_IN | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0100, 0, 0, 0, "stand-in",
				"USB printer", "1.0", new UsbConfiguration[] { configuration }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(device, true);
		return device;
	}

	/** The printer sends these bytes back. */
	public static void reply(byte[] bytes) {
		replies.add(bytes);
	}

	@Implements(UsbDeviceConnection.class)
	public static class Connection extends ShadowUsbDeviceConnection {
		private volatile boolean closed;

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				received.write(buffer, 0, length);
				transfers.add(length);
				return length;
			}
			long end = System.currentTimeMillis() + (timeout > 0 ? timeout : Integer.MAX_VALUE);
			try {
				while (!closed && System.currentTimeMillis() < end) {
					byte[] reply = replies.poll(10, TimeUnit.MILLISECONDS);
					if (reply != null) {
						int n = Math.min(length, reply.length);
						System.arraycopy(reply, 0, buffer, 0, n);
						if (n < reply.length) {
							replies.addFirst(Arrays.copyOfRange(reply, n, reply.length));
						}
						return n;
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return -1;
		}

		@Implementation
		protected void close() {
			closed = true;
		}
	}
}
