/*
 * Watches Wi-Fi network-state and supplicant-connection broadcasts and calls a callback only when
 * the connected state flips. registerReciver seeds the last known state and registers with the
 * stored context, and unregisterReceiver undoes this once. mState holds the last reported value,
 * so repeated broadcasts with the same state send nothing.
 */
package org.me.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.me.core.Implements;

public final class WifiTurn extends BroadcastReceiver {

	private WifiTurnIterface mCallback = null;

	public WifiTurn(Context app, WifiTurnIterface callback) {
		super();
		mContext = app;
		mCallback = callback;
	}

	private final Context mContext;

	private boolean mReceiver = false;

	private boolean mState = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Any action other than the two checked leaves toSend false, which is reported as a
		// disconnect if the last state was connected.
		boolean toSend = false;
		if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
				|| WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION
						.equals(action)) {
			/*
			 * The Wi-Fi connectivity may have changed, so check the
			 * current connection state.
			 */

			toSend = Implements.isWifiConnected(mContext);
		}
		// With mState true, a broadcast that finds Wi-Fi down sets mState to false and calls
		// onWifiChange(false) once, and a second such broadcast sends nothing.
		if (toSend != mState) {
			mState = toSend;
			mCallback.onWifiChange(toSend);
		}
	}

	public IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();

		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);

		return filter;
	}

	public void registerReciver() {
		// mState is seeded before registering, so the first broadcast reports only a real change
		// from the current state.
		mState = Implements.isWifiConnected(mContext);
		mContext.registerReceiver(this, getFilter());
		mReceiver = true;
	}

	public void unregisterReceiver() {
		// The flag makes repeated calls no-ops and is cleared before unregistering, so a failed
		// unregister is not retried.
		if (mReceiver) {
			mReceiver = false;
			try {
				mContext.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				Log.d("Remote Camera", "Can't Unregister "
						+ e.getLocalizedMessage());
			}
		}
	}

	public interface WifiTurnIterface {
		public void onWifiChange(boolean state);
	}
}
