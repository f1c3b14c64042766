/*
 * Listens on the given context for Bluetooth adapter state broadcasts and passes only the final on
 * and off states to the callback. Intermediate turning states are ignored. mReceiver tracks
 * whether the receiver is registered between registerReciver and unregisterReceiver.
 */
package org.me.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * The twin of WifiTurn for the Bluetooth adapter: reports it turning on and off.
 */
public final class BluetoothTurn extends BroadcastReceiver {

	private final BluetoothTurnIterface mCallback;

	private final Context mContext;

	/**
	 * True from registerReciver until unregisterReceiver.
	 */
	private boolean mReceiver = false;

	public BluetoothTurn(Context app, BluetoothTurnIterface callback) {
		super();
		mContext = app;
		mCallback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
			// A missing state extra reads as ERROR, which matches neither case, so nothing is
			// called.
			switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
			case BluetoothAdapter.STATE_ON:
				mCallback.onTurnOnChange();
				break;
			case BluetoothAdapter.STATE_OFF:
				mCallback.onTurnOffChange();
				break;
			}
		}
	}

	public void registerReciver() {
		mContext.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// Calling this twice registers again without a matching unregister.
		mReceiver = true;
	}

	public void unregisterReceiver() {
		// The flag makes repeated calls do nothing, as in WifiTurn.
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

	public interface BluetoothTurnIterface {
		public void onTurnOnChange();

		public void onTurnOffChange();
	}
}
