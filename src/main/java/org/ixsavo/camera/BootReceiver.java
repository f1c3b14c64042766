package org.ixsavo.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Starts the server (autorstart_mode "0") or the preview of the last address (autorstart_mode "1")
 * once the device has booted, when boot_start is set. With no saved address it starts nothing.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(context);
			boolean preview = "1".equals(share.getString("autorstart_mode", "0"));
			// A preview starts only with an address that Remote saved.
			if (share.getBoolean("boot_start", false) && !(preview && share.getString("last_address", null) == null)) {
				Intent service;
				if (preview) {
					// The address and access point mode that Remote saved on its last start.
					service = new Intent(context, Remote.class).setAction("org.ixsavo.camera.ACTION_REMOTE_START")
							.putExtra("new_device_adress", share.getString("last_address", null))
							.putExtra("ap_mode", share.getBoolean("last_ap_config", false));
				} else {
					// Engine reads create_ap itself for this action.
					service = new Intent(context, Engine.class).setAction("org.ixsavo.camera.ACTION_BOOT_START");
				}
				Log.d("Remote Camera", "Boot Start " + service.getComponent().getShortClassName());
				context.startService(service);
			}
		}
	}
}
