/*
 * Static helpers used across the application: theme lookups, Wi-Fi and Bluetooth adapter state,
 * turning the int addresses from WifiManager into dotted text, MIME lookup by extension, stream
 * copying, quiet closing, and system service access. The helpers share no state. The address
 * helpers all go through toAdress, which expects the byte order WifiManager uses.
 */
package org.me.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the application.
 */
public final class Implements {

	private static final Pattern IP_ADRESS = Pattern
			.compile("^((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])$");

	/**
	 * The resource id that the current theme gives the attribute.
	 */
	public static int getResourceFromTheme(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final resource; if the attribute
		// is absent, resourceId stays 0, which setSystemBarsColor treats as no color.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}

	public static void setSystemBarsColor(Activity activity, int color) {
		if (color != 0) {
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(color, activity.getTheme()));
		}
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without the connectivity service or Wi-Fi network info, the result is false instead of
		// an exception.
		NetworkInfo info = manager != null ? manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		return info != null && info.isConnected();
	}

	private static WifiManager getWifi(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static boolean isWifiAdapter(Context context) {
		WifiManager wifi = getWifi(context);
		return wifi != null && wifi.isWifiEnabled();
	}

	public static void setWifiAdapter(Context context, boolean enabled) {
		WifiManager wifi = getWifi(context);
		if (wifi != null) {
			wifi.setWifiEnabled(enabled);
		}
	}

	/**
	 * False for a missing (null) or disabled adapter.
	 */
	public static boolean isBluetoothAdapter(BluetoothAdapter adapter) {
		return adapter != null && adapter.isEnabled();
	}

	private static String toAdress(int ip) {
		// The int holds the lowest byte first: 0x0100A8C0 gives 192.168.0.1. Masking with 0xff
		// discards the sign bits that >> copies in.
		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}

	/**
	 * This device's Wi-Fi address, or null without one.
	 */
	public static String getCurentAdress(Context context) {
		WifiManager wifi = getWifi(context);
		WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
		// WifiInfo reports 0 when no address is assigned.
		if (info == null || info.getIpAddress() == 0) {
			return null;
		}
		return toAdress(info.getIpAddress());
	}

	public static String getMAC(Context context) throws Exception {
		return getWifi(context).getConnectionInfo().getMacAddress();
	}

	/**
	 * The broadcast address of the Wi-Fi network, or null without DHCP information.
	 */
	public static InetAddress getBroadcastAddress(Context context) throws Exception {
		DhcpInfo dhcp = getWifi(context).getDhcpInfo();
		if (dhcp == null) {
			return null;
		}
		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		return InetAddress.getByName(toAdress(broadcast));
	}

	public static boolean validateIpAdress(String adress) throws Exception {
		return adress != null && IP_ADRESS.matcher(adress).matches();
	}

	/**
	 * The home screen.
	 */
	public static Intent getLauncher() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * The MIME type of the path's extension, or null when unknown.
	 */
	public static String getMimeType(String path) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		// When the URL parser yields no extension, the text after the last dot is used. A path
		// with no dot gives "", which maps to no type.
		if (extension == null || extension.isEmpty()) {
			int dot = path.lastIndexOf('.');
			extension = dot >= 0 ? path.substring(dot + 1) : "";
		}
		// Lowercasing makes IMG.JPG map like img.jpg.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
	}

	/**
	 * The names in an assets folder; "" is the root.
	 */
	public static ArrayList<String> assetsList(Context context, String folder) throws Exception {
		return new ArrayList<String>(Arrays.asList(context.getAssets().list(folder)));
	}

	public static void copyStream(InputStream input, OutputStream output) throws Exception {
		byte[] buffer = new byte[8192];
		int read;
		// read returns -1 at end of stream, and only the bytes actually read are written. Neither
		// stream is closed here; the caller closes them.
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				Log.d("Remote Camera", "Close Fail " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * closeStream, closeSocket and closeServer do the same thing through close.
	 */
	public static void closeStream(Closeable stream) {
		close(stream);
	}

	public static void closeSocket(Closeable socket) {
		close(socket);
	}

	public static void closeServer(Closeable server) {
		close(server);
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// 0 when the platform has no such dimension.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static LayoutInflater getLayoutInflater(Context context) {
		return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public static WindowManager getWindowManager(Context context) {
		return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	public static Display getDisplay(Context context) {
		return getWindowManager(context).getDefaultDisplay();
	}
}
