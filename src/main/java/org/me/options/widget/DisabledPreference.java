/*
 * A preference row in the disabled_preference layout whose only behaviour is to forward a tap to
 * the callback given at construction, which may be null.
 */
package org.me.options.widget;

import android.content.Context;
import android.preference.Preference;

import org.me.constant.Constant;

public final class DisabledPreference extends Preference implements Constant
{
	public interface DisabledPreferenceInterface
	{
		public void onCLick();
	}
	
	private DisabledPreferenceInterface mCallback = null;
	
	public DisabledPreference(Context context, DisabledPreferenceInterface callback)
	{
		super(context);
		mCallback = callback;
		setLayoutResource(org.ixsavo.camera.R.layout.disabled_preference);
	}
	
	@Override
	protected void onClick()
	{
		if (mCallback != null)
			mCallback.onCLick();
	}
}
