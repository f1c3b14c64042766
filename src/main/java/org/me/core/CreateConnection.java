package org.me.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Joins the access point named in an ApManager with the password, waiting until it is the
 * connected network or the timeout (in minutes) passes, and reporting the seconds waited.
 */
public abstract class CreateConnection extends MultiThreded<Object, Integer, Boolean> {

	private final Context mContext;
	private final ApManager mManager;
	private final String mPassword;
	private final int mTimeout;
	private volatile int mNetworkId = -1;

	protected CreateConnection(Context context, ApManager manager, String password, int timeout) {
		mContext = context.getApplicationContext();
		mManager = manager;
		mPassword = password;
		mTimeout = timeout;
	}

	protected CreateConnection(Context context, String ssid, String password, int timeout) {
		this(context, new ApManager(ssid), password, timeout);
	}

	public void doConnection() {
		execute();
	}

	/**
	 * The id of the network added for the access point, -1 before one is added.
	 */
	public int getNetworkId() {
		return mNetworkId;
	}

	protected abstract void onFinish(boolean access, ApManager manager);

	protected abstract void onBegin();

	protected abstract void onEnd();

	protected abstract void onMessageUpdate(int event, int extra);

	@Override
	protected void onPreExecute() {
		onBegin();
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		if (mManager.getSsid() == null) {
			return false;
		}
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + mManager.getSsid() + "\"";
		if (mPassword == null) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + mPassword + "\"";
		}
		mNetworkId = wifi.addNetwork(config);
		int seconds = mTimeout * 60;
		for (int time = 0; time < seconds && !isCancelled(); time++) {
			// The request is repeated until the access point answers.
			wifi.enableNetwork(mNetworkId, true);
			if (mManager.isApConnected(mContext)) {
				return true;
			}
			publishProgress(time, seconds);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return mManager.isApConnected(mContext);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		onMessageUpdate(values[0], values[1]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onEnd();
		onFinish(result, mManager);
	}

	@Override
	protected void onCancelled() {
		onEnd();
	}
}
