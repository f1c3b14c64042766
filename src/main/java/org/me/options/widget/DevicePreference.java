/*
 * A preference row for one detected device, keyed by its address, that shows its name, address and
 * a type icon and fades in the first time it is bound. On Marshmallow and later, a tap first
 * checks that the app may draw overlays and sends the user to the overlay permission screen if
 * not. Otherwise it starts the Remote service with the device address unless the service is
 * already working.
 */
package org.me.options.widget;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothClass;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.dataset.DeviceHolder;
import org.me.floating.Floating;
import org.ixsavo.camera.R;
import org.ixsavo.camera.Remote;

/*
 * Preference Detected Devices
 */
public final class DevicePreference extends Preference implements Constant
{
	private final DeviceHolder mDevice;
	private final Animation mAnimation;
	/**
	 * Cleared after the first fade so that rebinding the row does not play it again.
	 */
	private boolean doAnimation = true;
	
	public DevicePreference(Context context, DeviceHolder holder)
	{
		super(context);
		setLayoutResource(R.layout.device_preference);
		// The address is the key, so rows for the same address share one key.
		setKey(holder.getAdress());
		mDevice = holder;
		mAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
	}
	
	/*
	 * Select this for Connection
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onClick()
	{
		// When the permission screen opens, no connection starts; the user has to tap the row
		// again after granting it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Floating.canOverlay(getContext()))
		{
			final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
			getContext().startActivity(intent);
		}
		else
		{
			if (!Remote.isWorking())
			{
				final Intent intent = new Intent(getContext(), Remote.class);
				intent.setAction("org.ixsavo.camera.ACTION_REMOTE_START");
				// The address reaches the service in the new_device_adress extra alongside the
				// ACTION_REMOTE_START action.
				intent.putExtra("new_device_adress", mDevice.getAdress());
				getContext().startService(intent);
			}
		}
		// Logged on every tap, whichever branch ran.
		Log.i("Remote Camera", "Opening " + mDevice.getAdress());
	}

	@Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        
        /*
         * Animate a bit
         */
		if (doAnimation && mAnimation != null)
		{
			doAnimation = false;
			view.startAnimation(mAnimation);
		}
		
		TextView textView;
		
		textView = (TextView) view.findViewById(R.id.title);
		textView.setText(mDevice.getName());
		
		textView = (TextView) view.findViewById(R.id.adress);
		textView.setText(mDevice.getAdress());
		
		final ImageView typeImage = (ImageView) view.findViewById(R.id.type);
		
		// Computers and phones get their own icons; any other class falls back to the server icon,
		// all read from the current theme.
		switch (mDevice.getType())
		{
		case BluetoothClass.Device.Major.COMPUTER:
			typeImage.setImageResource(Implements.getResourceFromTheme(getContext(), R.attr.icon_laptop_icon));
			break;
		case BluetoothClass.Device.Major.PHONE:
			typeImage.setImageResource(Implements.getResourceFromTheme(getContext(), R.attr.icon_cellphone_icon));
			break;
		default:
			typeImage.setImageResource(Implements.getResourceFromTheme(getContext(), R.attr.icon_server_icon));
			break;
		}
    }
}
