/*
 * Wraps the system vibrator for one-shot feedback: the constructor keeps the service only when the
 * device reports a vibrator, and vibrate() otherwise does nothing.
 */
package org.me.core;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import org.me.constant.Constant;
import org.me.reflection.Reflection;

public class Vibration implements Constant {
	/**
	 * Android SDK Vibrator
	 */
	private Vibrator mVibrator = null;
	
	/**
	 * Constructor
	 * @param context
	 */
	public Vibration(final Context context) {
		Vibrator temp = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		if(isVibrator(temp)) 
			mVibrator = temp;
	}
	
	/**
	 * Do Vibrate
	 */
	public void vibrate() {
		try {
			// Null when the constructor found no vibrator; the -1 plays the pattern once without
			// repeating.
			if(mVibrator != null) 
				mVibrator.vibrate(VIBRATION_INTENSIVITY, -1);
		} catch(Exception e) {
			Log.d("Remote Camera", "Cant Run Feedback "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * Check For Vibration
	 */
	private static boolean isVibrator(final Vibrator vibrator) {
		// Without a hasVibrator method to ask, the device is assumed able to vibrate.
		if(Reflection.getMethodFromClass(vibrator, "hasVibrator") != null) {
			return vibrator.hasVibrator();
		} else {
			return true;
		}
	}
}
