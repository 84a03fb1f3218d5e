package de.oblelia.posman;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for a Bluetooth receipt printer, on Robolectric's Bluetooth shadows: each connect gets
 * a fresh socket (Robolectric's own hands out one per run, which can't connect again once closed),
 * the printer shows what it receives (text in code page 1252, commands as hex) and keeps it in
 * received, and closing the socket ends its input stream, as a real link does.
 */
public class BluetoothPrinter
{
	public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

	/** The address of the printer of the last connect. */
	public static volatile String address;

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice device;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			address = device.getAddress();
			ShadowPosmanJni.say("Bluetooth printer " + address);
			return Shadow.newInstanceOf(BluetoothSocket.class);
		}
	}

	@Implements(BluetoothSocket.class)
	public static class Socket extends ShadowBluetoothSocket {
		private final OutputStream printer = new OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				received.write(b, off, len);
				ShadowPosmanJni.say("printer received: " + show(b, off, len));
			}
		};

		@Implementation
		protected OutputStream getOutputStream() {
			return printer;
		}

		@Implementation
		protected void close() throws IOException {
			super.close();
			getInputStreamFeeder().close();
		}
	}

	static String show(byte[] b, int off, int len) {
		StringBuilder s = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			int c = b[i] & 0xff;
			if (c < 0x20 && c != '\n') {
				s.append(String.format("<%02X>", c));
			} else {
				s.append(new String(b, i, 1, Charset.forName("windows-1252")));
			}
		}
		return s.toString().replace("\n", "\\n");
	}
}
