package de.oblelia.posman;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for a Wi-Fi Direct receipt printer's group, on Robolectric's WifiP2pManager shadow: a
 * connect forms a group whose owner is this machine (127.0.0.1), as Android then reports it for that
 * channel; with groupForms false the group never forms. The printer itself is a TCP listener on this
 * machine at the port that is asked for.
 */
@Implements(WifiP2pManager.class)
public class WifiP2pPrinter extends ShadowWifiP2pManager
{
	public static volatile boolean groupForms = true;

	@Implementation
	protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		if (groupForms) {
			WifiP2pInfo info = new WifiP2pInfo();
			info.groupFormed = true;
			info.groupOwnerAddress = InetAddress.getLoopbackAddress();
			setConnectionInfo(channel, info);
		}
		super.connect(channel, config, listener);
	}
}
