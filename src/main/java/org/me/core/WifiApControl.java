package org.me.core;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Calls hidden WifiManager access point methods by reflection; every call logs failures and
 * returns a fallback value instead of throwing.
 */
public class WifiApControl {
	/**
	 * Ap State Disabling
	 */
	public static final int WIFI_AP_STATE_DISABLING = 0;
	
	/**
	 * Ap State Disabled
	 */
	public static final int WIFI_AP_STATE_DISABLED = 1;
	
	/**
	 * Ap State Enabling
	 */
	public static final int WIFI_AP_STATE_ENABLING = 2;
	
	/**
	 * Ap State Enabled
	 */
	public static final int WIFI_AP_STATE_ENABLED = 3;
	
	/**
	 * Ap State Failed
	 */
	public static final int WIFI_AP_STATE_FAILED = 4;
	
	/**
	 * Ap State Changed Action
	 */
	public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	
	/**
	 * Ap State Extra
	 */
	public static final String EXTRA_WIFI_AP_STATE = "wifi_state";
	
	/**
	 * Previous Ap State Extra
	 */
	public static final String EXTRA_PREVIOUS_WIFI_AP_STATE = "previous_wifi_state";

	/**
	 * Wifi Manager
	 */
	private final WifiManager mManager;
	
	/**
	 * Hidden Method From Wifi Manager
	 */
	private static Method getWifiApState=null, 
	                      isWifiApEnabled=null, setWifiApEnabled=null,
	                      getWifiApConfiguration=null;
	
	/**
	 * Cache Reflection Methods
	 */
	static {
		// Iterate Over Class
		for(Method mthd: WifiManager.class.getDeclaredMethods()) {
			// getDeclaredMethods also lists non-public methods; if a name is overloaded, the last
			// one listed wins.
			String mthdName = mthd.getName();
			// Method Finder
			if(mthdName.equals("getWifiApState")) {
				getWifiApState = mthd;
			} else if(mthdName.equals("isWifiApEnabled")) {
				isWifiApEnabled = mthd;
			} else if(mthdName.equals("setWifiApEnabled")) {
				setWifiApEnabled = mthd;
			} else if(mthdName.equals("getWifiApConfiguration")) {
				getWifiApConfiguration = mthd;
			}
		}
	}
	
	/**
	 * Check Ap Support
	 * @return
	 */
	public static boolean isApSupported() {
		// All four must be found, or no instance is ever created.
		return (getWifiApState != null) &&
		       (isWifiApEnabled != null) && 
		       (setWifiApEnabled != null) &&
		       (getWifiApConfiguration != null);
	}
	
	/**
	 * Constructor
	 * @param mgr - Wifi Manager
	 */
	private WifiApControl(final WifiManager mgr) {
		mManager = mgr;
	}
	
	/**
	 * Get Ap Control 
	 * @param context - Android {@link Context}
	 * @return {@link WifiApControl} Object if supported or null
	 */
	public static WifiApControl getApControl(final Context context) {
			// Check if Method Exist
			if(isApSupported() == true) {
				// Getting Manager
				final WifiManager manager = 
				  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				// Return
				return new WifiApControl(manager);
			} else {
				// null, not an exception, signals missing support; callers must check.
				return null;
			}
	}
	
	/**
	 * Get Ap Control 
	 * @param mgr - Wifi Manager
	 * @return {@link WifiApControl} Object if supported or null
	 */
	public static WifiApControl getApControl(final WifiManager mgr) {
			// Check if Method Exist
			if(isApSupported() == true) {
				// Return
				return new WifiApControl(mgr);
			} else {
				return null;
			}
	}
	
	/**
	 * Check if any Ap is enabled
	 * @return true if ap enabled
	 */
	public boolean isWifiApEnabled() {
		boolean result = false;
		try {
			// Any reflection or cast failure leaves the result false.
			result = (Boolean)isWifiApEnabled.invoke(mManager);
		} catch (Exception e) {
			Log.v("Remote Camera", e.toString(), e);
		}
		return result;
	}

	/**
	 * Check if the Ap with the given name is enabled
	 * @param ssid - Ap Name
	 * @return true if ap enabled
	 */
	public boolean isWifiApEnabled(final String ssid) {
		boolean result = false;
		try {
			result = (Boolean)isWifiApEnabled.invoke(mManager);
			if(result == true) {
				// Get The Configuration
				final WifiConfiguration config = getWifiApConfiguration();
				// Check the Name
				result = ssid.equals(config.SSID);
			}
		} catch (Exception e) {
			Log.v("Remote Camera", e.toString(), e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Get Ap State
	 * @return - Ap State
	 */
	public int getWifiApState() {
		// -1 matches none of the WIFI_AP_STATE constants and marks a failed call.
		int result = -1;
		try {
			result = (Integer) getWifiApState.invoke(mManager);
		} catch (Exception e) {
			Log.v("Remote Camera", e.toString(), e);
		}
		return result;
	}
	
	/**
	 * Get Ap Configuration
	 * @return - Ap Configuration
	 */
	public WifiConfiguration getWifiApConfiguration() {
		WifiConfiguration result = null;
		try {
			// Stays null when the call fails.
			result = (WifiConfiguration) getWifiApConfiguration.invoke(mManager);
		} catch (Exception e) {
			Log.v("Remote Camera", e.toString(), e);
		}
		return result;
	}
	
	/**
	 * Enable/Disable Ap
	 * @return - true on success
	 */
	public boolean setWifiApEnabled(final WifiConfiguration wifiConfig, boolean enabled) {
		boolean result = false;
		try {
			// The configuration is passed through as given; false also covers a failed call.
			result = (Boolean) setWifiApEnabled.invoke(mManager, wifiConfig, enabled);
		} catch (Exception e) {
			Log.v("Remote Camera", e.toString(), e);
		}
		return result;
	}
}
