/*
 * Runs ConnectivityManager over USB and Wi-Fi Direct against UsbPrinter and WifiP2pPrinter. Before
 * each test the context is registered, the USB records are reset and Wi-Fi Direct groups are set
 * to form. After each test the connection is closed.
 */
package de.oblelia.posman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.fenvilia.connectivity.ConnectivityManager;
import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import jpos.POSPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ConnectivityManager over USB and Wi-Fi Direct, against the printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UsbWifiDirectTest {
	Context context = RuntimeEnvironment.getApplication();
	ConnectivityManager connectivity = ConnectivityManager.getInstance();
	CommonService service = new CommonService();
	BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();

	@Before
	public void setContext() {
		// Creating a POSPrinter stores the context in JavaPOSContext, where these buses look for
		// it.
		new POSPrinter(context);
		UsbPrinter.received.reset();
		UsbPrinter.transfers.clear();
		WifiP2pPrinter.groupForms = true;
	}

	@After
	public void disconnect() {
		connectivity.disconnect();
	}

	@Test
	public void usbWritesInChunksReadsRepliesAndDisconnects() throws Exception {
		UsbPrinter.attach(0x1504, 7);
		connectivity.connect(service, queue, "USB", "", 5000);
		assertEquals(ConnectivityManager.ConnectionType.USB, connectivity.getConnectionType());
		byte[] data = new byte[40000];
		Arrays.fill(data, (byte) 'x');
		// A different last byte checks that the whole buffer arrived in order.
		data[39999] = 'y';
		connectivity.write(data);
		// The 40000 bytes go in transfers of 16384, 16384 and 7232, which add up to 40000.
		assertEquals(Arrays.asList(16384, 16384, 7232), UsbPrinter.transfers);
		assertArrayEquals(data, UsbPrinter.received.toByteArray());
		UsbPrinter.reply("ok".getBytes());
		assertEquals("ok", new String(queue.poll(5, TimeUnit.SECONDS)));
		connectivity.disconnect();
		// The power state is set by the reader thread after the link ends, so the test waits up to
		// 100 × 10 ms for it.
		for (int i = 0; i < 100 && service.getProperties().getPowerState() != 2004; i++) {
			Thread.sleep(10);
		}
		assertEquals(2004, service.getProperties().getPowerState());
	}

	@Test
	public void usbWithoutMatchingPrinterFailsToOpen() throws Exception {
		// Each attached device differs from the first test's in one of the two numbers, so neither
		// matches.
		UsbPrinter.attach(0x1234, 7);
		UsbPrinter.attach(0x1504, 8);
		try {
			connectivity.connect(service, queue, "USB", "", 5000);
			fail("no printer");
		} catch (ExecutionException e) {
			assertEquals("open failed", e.getCause().getMessage());
		}
	}

	@Test
	public void wifiDirectConnectsToGroupOwnerWritesAndReads() throws Exception {
		try (ServerSocket listener = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
			// The address is the peer's device address, and the test expects the TCP link on port
			// 9100 of the group owner.
			connectivity.connect(service, queue, "Wi-Fi Direct", "02:11:22:33:44:55", 5000);
			assertEquals(ConnectivityManager.ConnectionType.WIFI_DIRECT, connectivity.getConnectionType());
			try (Socket printer = listener.accept()) {
				connectivity.write("abc".getBytes());
				byte[] got = new byte[3];
				assertEquals(3, printer.getInputStream().read(got));
				assertEquals("abc", new String(got));
				printer.getOutputStream().write("ok".getBytes());
				assertEquals("ok", new String(queue.poll(5, TimeUnit.SECONDS)));
				connectivity.disconnect();
				assertEquals(-1, printer.getInputStream().read());
			}
		}
	}

	@Test
	public void wifiDirectGroupThatNeverFormsTimesOut() throws Exception {
		// The group never forms, so the loop keeps asking until the 500 ms deadline ends it.
		WifiP2pPrinter.groupForms = false;
		long start = System.currentTimeMillis();
		try {
			connectivity.connect(service, queue, "Wi-Fi Direct", "02:11:22:33:44:55", 500);
			fail("no group");
		} catch (TimeoutException expected) {
		}
		// Well under 3 s shows that the single deadline bounded the whole connect.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}
}
