/*
 * Checks the printer layer without any device. A fresh configuration file is read back through a
 * second loader, and printing and the network bus are tested against a local ServerSocket, whose
 * accepted socket shows the exact bytes sent. After each test the shared ConnectivityManager is
 * disconnected, so a link left open cannot reach the next test.
 */
package de.oblelia.posman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fenvilia.config.editor.BXLConfigLoader;
import com.fenvilia.connectivity.ConnectivityManager;
import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.POSPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The JavaPOS printer layer: its configuration file, the printer and the network bus. */
@RunWith(RobolectricTestRunner.class)
public class PrinterLayerTest {
	Context context = RuntimeEnvironment.getApplication();
	ConnectivityManager connectivity = ConnectivityManager.getInstance();

	@After
	public void disconnect() {
		connectivity.disconnect();
	}

	/**
	 * A single read may return fewer bytes than asked for, so this loops until n bytes have
	 * arrived.
	 */
	private static byte[] read(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			off += in.read(b, off, n - off);
		}
		return b;
	}

	@Test
	public void configFileReadsBackAndRefusesUnknownOrDoubleNames() throws Exception {
		BXLConfigLoader loader = new BXLConfigLoader(context);
		try {
			// Nothing has been saved yet, so FileReader fails with FileNotFoundException, which is
			// an IOException.
			loader.openFile();
			fail("no file yet");
		} catch (IOException expected) {
		}
		loader.newFile();
		loader.addEntry("TM", 2, "TM-T88", 1, "10.0.0.1");
		loader.addEntry("BT", 2, "SPP-R200", 0, "AA:BB:CC:DD:EE:FF");
		// modifyEntry reports true for a known name and false for "XX", leaving the map unchanged
		// in that case.
		assertTrue(loader.modifyEntry("TM", 3, ""));
		assertFalse(loader.modifyEntry("XX", 0, ""));
		try {
			loader.addEntry("BT", 2, "again", 0, "");
			fail("BT exists");
		} catch (IllegalArgumentException expected) {
		}
		loader.saveFile();
		BXLConfigLoader read = new BXLConfigLoader(context);
		read.openFile();
		// The entries come back in the order they were added, because the map is a LinkedHashMap.
		assertEquals("TM", read.getEntries().get(0).getLogicalName());
		assertEquals("BT", read.getEntries().get(1).getLogicalName());
		assertEquals("TM-T88", read.getProductName("TM"));
		// Code 3, set by modifyEntry, maps to "USB"; code 0 maps to "Bluetooth".
		assertEquals("USB", read.getDeviceBus("TM"));
		assertEquals("Bluetooth", read.getDeviceBus("BT"));
		assertEquals("AA:BB:CC:DD:EE:FF", read.getAddress("BT"));
		assertNull(read.getAddress("XX"));
	}

	@Test
	public void printerTurnsEscapesAndCodePageIntoBytesOnTheNetwork() throws Exception {
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			BXLConfigLoader loader = new BXLConfigLoader(context);
			loader.newFile();
			loader.addEntry("LAN", 2, "LAN", 1, "127.0.0.1:" + listener.getLocalPort());
			loader.saveFile();
			POSPrinter printer = new POSPrinter(context);
			try {
				printer.open("NONE");
				fail("unknown name");
			} catch (IllegalArgumentException expected) {
			}
			printer.open("LAN");
			// The listener's backlog of 1 lets the connect finish before accept is called.
			printer.claim(5000);
			try (Socket link = listener.accept()) {
				try {
					printer.printNormal(2, "x");
					fail("not enabled");
				} catch (IllegalStateException expected) {
				}
				printer.setDeviceEnabled(true);
				printer.printNormal(2, "Ä");
				printer.setCharacterSet(1252);
				printer.printNormal(2, "\u001b|2CÄ\u001b|1C€");
				// The default set 437 makes "Ä" 0x8e. After switching to 1252, "Ä" is 0xc4 and "€"
				// is 0x80, and the 2C and 1C escapes add 1d 21 10 and 1d 21 00.
				assertArrayEquals(new byte[] { (byte) 0x8e, 0x1d, 0x21, 0x10, (byte) 0xc4, 0x1d, 0x21, 0x00, (byte) 0x80 },
						read(link.getInputStream(), 9));
			}
		}
	}

	@Test
	public void networkBusWritesReadsAndDisconnects() throws Exception {
		CommonService service = new CommonService();
		BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			connectivity.connect(service, queue, "Ethernet", "127.0.0.1:" + listener.getLocalPort(), 5000);
			assertEquals(ConnectivityManager.ConnectionType.NETWORK, connectivity.getConnectionType());
			try (Socket link = listener.accept()) {
				connectivity.write("abc".getBytes());
				assertEquals("abc", new String(read(link.getInputStream(), 3)));
				link.getOutputStream().write("ok".getBytes());
				// The reader thread puts the two bytes that arrive into the queue given to
				// connect.
				assertEquals("ok", new String(queue.poll(5, TimeUnit.SECONDS)));
				connectivity.disconnect();
				assertEquals(ConnectivityManager.ConnectionType.NONE, connectivity.getConnectionType());
				// End of stream on the server side shows the socket was closed.
				assertEquals(-1, link.getInputStream().read());
				// The reader thread sets power state 2004 when the link ends.
				assertEquals(2004, service.getProperties().getPowerState());
			}
		}
	}

	@Test
	public void networkAddressWithoutPortUses9100AndBadPortFails() throws Exception {
		try (ServerSocket listener = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
			// With no port in the address, the test expects a connection on 9100.
			connectivity.connect(new CommonService(), new LinkedBlockingQueue<byte[]>(), "Wi-Fi", "127.0.0.1", 5000);
			listener.accept().close();
		}
		try {
			connectivity.connect(new CommonService(), new LinkedBlockingQueue<byte[]>(), "Ethernet", "127.0.0.1:lan", 5000);
			fail("port is no number");
		} catch (ExecutionException e) {
			// The test expects connect to report failures as an ExecutionException, here caused by
			// parsing "lan" as a port.
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
	}
}
