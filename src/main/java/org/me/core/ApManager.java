package org.me.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The access point that the preview joins: whether it is the connected network, and leaving it.
 */
public class ApManager {

	private final String mSsid;

	public ApManager() {
		this(null);
	}

	public ApManager(String ssid) {
		mSsid = ssid;
	}

	public String getSsid() {
		return mSsid;
	}

	private static WifiManager getWifi(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * True when the connected Wi-Fi network is this access point.
	 */
	public boolean isApConnected(Context context) {
		WifiInfo info = getWifi(context).getConnectionInfo();
		return mSsid != null && info != null && ("\"" + mSsid + "\"").equals(info.getSSID())
				&& Implements.isWifiConnected(context);
	}

	/**
	 * Disconnects from the network and forgets it.
	 */
	public void setApDisconnect(Context context, int networkId) {
		WifiManager wifi = getWifi(context);
		wifi.disconnect();
		if (networkId != -1) {
			wifi.removeNetwork(networkId);
		}
	}
}
