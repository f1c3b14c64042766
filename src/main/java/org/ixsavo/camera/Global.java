package org.ixsavo.camera;

import android.app.Activity;
import android.app.Application;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.caltebex.stabilty.stacktrace.ExceptionHandler;
import org.me.constant.Constant;
import org.me.dataset.FoundServer;

/**
 * Main, Global Objects Class
 * 
 */
public class Global extends Application implements Constant {

	private volatile boolean mActivityVisible = false;
	/**
	 * getFound returns this list itself, not a copy. As with any synchronizedList, iterating it
	 * needs its lock, so other threads cannot change it mid-iteration.
	 */
	private final List<FoundServer> mFound = Collections
			.synchronizedList(new ArrayList<FoundServer>());
	/**
	 * Loaded from theme_mode at startup. setCutomTheme changes only this in-memory value, not the
	 * preference.
	 */
	private static boolean mTheme = false;
	/**
	 * Engine sets this on client connect and clears it on disconnect. It is static so it can be
	 * read without the Application instance.
	 */
	private static volatile boolean isDisabled = false;
	private boolean isDialog = false;
	private String textDialog;

	public boolean isActivityVisible() {
		return mActivityVisible;
	}

	public void setActivityVisible(boolean activityVisible) {
		mActivityVisible = activityVisible;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// prepare preferences
		mTheme = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("theme_mode", false);
		// init report server
		ExceptionHandler
				.atache("Remote Camera", getApplicationContext());
	}

	/**
	 * @param activity
	 *            activity to apply light or dark application theme
	 */
	public static void applyCustomTheme(Activity activity) {
		// transform
		if (mTheme) {
			activity.setTheme(R.style.AplicationStyle_Dark);
		} else {
			activity.setTheme(R.style.AplicationStyle);
		}
	}

	/**
	 * @param activity
	 *            activity to apply theme
	 * @param componentStyle
	 *            light custom system theme
	 * @param componentDarkStyle
	 *            dark custom system theme
	 */
	public static void applyCustomTheme(Activity activity, int componentStyle,
			int componentDarkStyle) {
		// transform
		if (mTheme) {
			activity.setTheme(componentDarkStyle);
		} else {
			activity.setTheme(componentStyle);
		}
	}

	/**
	 * return true if user set Dark Theme Mode
	 * 
	 * @return true if Theme Mode Dark
	 */
	public static boolean isCustomTheme() {
		return mTheme;
	}

	/**
	 * set thaem mode for dialog
	 * 
	 * @param isDark
	 *            true if Theme Mode Dark
	 */
	public static void setCutomTheme(boolean isDark) {
		mTheme = isDark;
	}

	/**
	 * return current Theme Mode
	 * 
	 * @return true if Theme Mode Dark
	 */
	public static boolean getCustomTheme() {
		return mTheme;
	}

	public void addFound(FoundServer found) {
		mFound.add(found);
	}

	/**
	 * if valid is true validate server else Obtain List
	 * 
	 * @param valid
	 *            true to remove expired servers first
	 * @return list of found servers
	 */
	public List<FoundServer> getFound(boolean valid) {
		if (valid) {
			validateFound();
		}
		return mFound;
	}

	public void clearFound() {
		mFound.clear();
	}

	public boolean containsFound(FoundServer found) {
		return mFound.contains(found);
	}

	/**
	 * Clear List from Servers that time is expired
	 */
	public void validateFound() {
		synchronized (mFound) {
			Iterator<FoundServer> iterator = mFound.iterator();
			while (iterator.hasNext()) {
				FoundServer server = iterator.next();
				if (server.isExpired()) {
					// Removal goes through the iterator, because removing from the list during the
					// loop would throw ConcurrentModificationException.
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Indicate that is camera in use
	 * 
	 * @param disabled
	 *            true if camera in use
	 */
	public static void setDisabled(boolean disabled) {
		Global.isDisabled = disabled;
	}

	/**
	 * return true if is camera in use
	 * 
	 * @return true if camera in use
	 */
	public static boolean isDisabled() {
		return isDisabled;
	}

	/**
	 * Show Dialog in All Activities
	 * 
	 * @param info
	 *            info string resource
	 */
	public void showDialog(int info) {
		// The flag and text are kept so isDialogShowing and getTextDialog can report the dialog
		// currently shown.
		isDialog = true;
		textDialog = getText(info).toString();
		Active.showDialog(this, textDialog);
	}

	/**
	 * Hide Active Dialog
	 */
	public void hideDialog() {
		isDialog = false;
		Active.hideDialog(this);
	}

	/**
	 * Update Progress Of Active Dialog
	 * 
	 * @param length
	 *            current progress
	 * @param time
	 *            maximum progress
	 */
	public void updateDialog(int length, int time) {
		// Progress updates that arrive after hideDialog, or before any dialog is shown, are
		// ignored.
		if (isDialog) {
			Active.updateDialog(this, length, time);
		}

	}

	/**
	 * Retrun True if Dialog is Showing
	 * 
	 * @return true if dialog is showing
	 */
	public boolean isDialogShowing() {
		return isDialog;
	}

	public String getTextDialog() {
		return textDialog;
	}
}
