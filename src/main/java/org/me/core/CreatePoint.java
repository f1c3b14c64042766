package org.me.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Turns the Wi-Fi access point on or off and waits for its state, reporting the seconds waited.
 * A null ssid or password means the device's own access point configuration.
 */
public abstract class CreatePoint extends MultiThreded<Object, Integer, Boolean> {

	/**
	 * Seconds to wait for the access point state.
	 */
	private static final int WAIT_TIME = 30;

	private final Context mContext;
	private final String mSsid;
	private final String mPassword;
	private boolean mEnable;

	protected CreatePoint(Context context, String ssid, String password) {
		mContext = context.getApplicationContext();
		mSsid = ssid;
		mPassword = password;
	}

	/**
	 * Starts turning the access point on (true) or off (false).
	 */
	protected void setParamatrs(boolean enable) {
		mEnable = enable;
		execute();
	}

	protected abstract void onFinish(boolean success);

	protected abstract void onBegin();

	protected abstract void onEnd();

	protected abstract void onMessageUpdate(int percent, int time);

	private WifiConfiguration getConfiguration() {
		if (mSsid == null) {
			return null;
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = mSsid;
		if (mPassword == null) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = mPassword;
		}
		return config;
	}

	@Override
	protected void onPreExecute() {
		onBegin();
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		WifiApControl control = WifiApControl.getApControl(mContext);
		if (control == null) {
			Log.d("Remote Camera", "Access Point Not Supported");
			return false;
		}
		if (mEnable) {
			// The access point and the Wi-Fi client cannot run together.
			((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		}
		if (!control.setWifiApEnabled(getConfiguration(), mEnable)) {
			return false;
		}
		int state = mEnable ? WifiApControl.WIFI_AP_STATE_ENABLED : WifiApControl.WIFI_AP_STATE_DISABLED;
		for (int time = 0; time < WAIT_TIME && !isCancelled(); time++) {
			if (getState(control) == state) {
				return true;
			}
			publishProgress(time, WAIT_TIME);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return getState(control) == state;
	}

	/**
	 * WifiApControl's states are 0 to 4; from Android 4.0 the system reports them as 10 to 14.
	 */
	private static int getState(WifiApControl control) {
		return control.getWifiApState() % 10;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		onMessageUpdate(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onEnd();
		onFinish(result);
	}

	@Override
	protected void onCancelled() {
		onEnd();
	}
}
