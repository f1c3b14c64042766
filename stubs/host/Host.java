/*
 * Host stand-in (not app code): the parts of a phone that Robolectric does not give, set up as a
 * user's device would have them. Wi-Fi connected with this machine's loopback address, storage
 * mounted, the camera and storage permissions and the overlay permission granted and the camera (CameraDevice) in place. Used by the start (Start) and by the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.net.InetAddress;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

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
	}

	/**
	 * Runs what is due on the main thread, in fake time as far as the given milliseconds.
	 */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}
}
