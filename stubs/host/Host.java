/*
 * Host stand-in (not app code): the parts of a phone that Robolectric does not give, set up as a
 * user's device would have them: Wi-Fi connected with this machine's loopback address, storage
 * mounted, the camera, storage and overlay permissions granted, the camera (CameraDevice) in place,
 * the MIME types of common files and a notification sound; Bluetooth on and named, paired with
 * one phone whose address is the adapter's own (so the link to it comes back here through
 * BluetoothRadio and RfcommSocket). installEncoder installs the encoder app as a user would. Used
 * by the start (Start) and by the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.InetAddress;
import java.util.Collections;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

public final class Host {

	/**
	 * 127.0.0.1 and 255.0.0.0 as the little-endian ints of DhcpInfo.
	 */
	private static final int LOOPBACK = 0x0100007f;
	private static final int NETMASK = 0x000000ff;

	private Host() {
	}

	public static void device(Application app) throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.1"));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = LOOPBACK;
		dhcp.netmask = NETMASK;
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CameraDevice.install(app);
		// The phone's MIME table for common files (Robolectric's is empty).
		org.robolectric.shadows.ShadowMimeTypeMap mime = shadowOf(android.webkit.MimeTypeMap.getSingleton());
		mime.addExtensionMimeTypeMapping("jpg", "image/jpeg");
		mime.addExtensionMimeTypeMapping("jpeg", "image/jpeg");
		mime.addExtensionMimeTypeMapping("png", "image/png");
		mime.addExtensionMimeTypeMapping("txt", "text/plain");
		mime.addExtensionMimeTypeMapping("csv", "text/csv");
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setAddress("00:11:22:33:44:55");
		bluetooth.setName("Camera Phone");
		bluetooth.enable();
		BluetoothDevice phone = bluetooth.getRemoteDevice(bluetooth.getAddress());
		shadowOf(phone).setName("Paired Phone");
		shadowOf(phone).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.PHONE | 0x0C));
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(phone));
		// The phone's default notification sound (the shutter sound), a 300 ms clip.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/**
	 * The encoder app (org.video.encoder.lib, stubs/org/video/encoder/lib) installed as a user
	 * installs it, signed like this app.
	 */
	public static void installEncoder(Application app) {
		android.content.pm.PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		if (own.signatures == null) {
			own.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("0123456789abcdef")};
		}
		android.content.pm.PackageInfo encoder = new android.content.pm.PackageInfo();
		encoder.packageName = "org.video.encoder.lib";
		encoder.applicationInfo = new android.content.pm.ApplicationInfo();
		encoder.applicationInfo.packageName = encoder.packageName;
		encoder.signatures = own.signatures;
		shadowOf(app.getPackageManager()).installPackage(encoder);
	}

	/**
	 * The user's settings, as key and value pairs; a Boolean value is a switch, others are text.
	 */
	public static void settings(Application app, Object... settings) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i + 1 < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean) {
				editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			} else {
				editor.putString((String) settings[i], String.valueOf(settings[i + 1]));
			}
		}
		editor.commit();
	}

	/**
	 * Runs what is due on the main thread, in fake time as far as the given milliseconds.
	 */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}
}
