/*
 * A preference row with a refresh button. Tapping the row opens the system Bluetooth settings, and
 * tapping the button calls onRefresh on the registered AddPreferenceInterface. With no interface
 * set, the button does nothing.
 */
package org.me.options.widget;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.Log;
import android.view.View;

import org.me.constant.Constant;
import org.me.views.ImageButtonAnimated;
import org.ixsavo.camera.R;

public final class AddPreference extends Preference implements Constant, View.OnClickListener
{
	private AddPreferenceInterface mInterface = null;
	
	public interface AddPreferenceInterface
	{
		public void onRefresh();
	}
	
	public AddPreference(Context context)
	{
		super(context);
		setLayoutResource(R.layout.add_preference);
	}
	
	public void setInterface(AddPreferenceInterface callback)
	{
		mInterface = callback;
	}
	
	@Override
	protected void onClick()
	{
		try
		{
			// Any exception from starting the settings screen is caught and only logged at debug
			// level.
			getContext().startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
		}
		catch (final Exception e)
		{
			Log.d("Remote Camera", e.getLocalizedMessage());
		}
	}
	
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		// The listener is attached on each bind, so a rebound row gets it again.
		final ImageButtonAnimated addButton = (ImageButtonAnimated) view.findViewById(R.id.refresh_device_list);
		addButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.refresh_device_list:
				if (mInterface != null)
					mInterface.onRefresh();
				break;
		}
	}
}
