package org.me.core;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi lock held while the network server listens, so the connection stays up.
 */
public final class RemeinOnline {

	private static WifiManager.WifiLock mLock;

	public static synchronized void getLock(Context context) {
		if (mLock == null) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RemoteCamera:server");
			mLock.acquire();
		}
	}

	public static synchronized void leaveLock() {
		if (mLock != null) {
			if (mLock.isHeld()) {
				mLock.release();
			}
			mLock = null;
		}
	}
}
