/*
 * The start (not app code): runs the app in Robolectric, its host here, doing the host's part and
 * no more. Global comes from the manifest, Main is launched by the manifest's launcher intent,
 * the main looper runs, every service and activity that the app starts or stops is created,
 * started or destroyed as Android would (Android), and each window on screen is written as a PNG
 * to target/screens/. The phone is set up by Host, with the encoder app installed. Run: mvn -q test -Dtest=Start -Dstart.seconds=60
 * Options: -Dstart.prefs="connection_mode=1;http_server=true" sets preferences before the launch,
 * -Dstart.switch=true presses Main's server switch two seconds after the launch,
 * -Dstart.address=127.0.0.2 gives this run's Wi-Fi another loopback address, so that two runs on
 * this machine can find each other.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		Host.installEncoder(app);
		String address = System.getProperty("start.address");
		if (address != null) {
			WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			byte[] ip = InetAddress.getByName(address).getAddress();
			shadowOf(wifi.getConnectionInfo()).setInetAddress(InetAddress.getByAddress(ip));
			wifi.getDhcpInfo().ipAddress = (ip[0] & 0xff) | (ip[1] & 0xff) << 8 | (ip[2] & 0xff) << 16 | (ip[3] & 0xff) << 24;
		}
		for (String pair : System.getProperty("start.prefs", "").split(";")) {
			String[] entry = pair.split("=", 2);
			if (entry.length == 2) {
				boolean toggle = entry[1].equals("true") || entry[1].equals("false");
				Host.settings(app, entry[0], toggle ? (Object) Boolean.valueOf(entry[1]) : entry[1]);
			}
		}
		Android android = new Android(app);
		android.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		long seconds = Long.getLong("start.seconds", 30);
		long begin = System.currentTimeMillis();
		long screens = 0;
		boolean switched = !Boolean.getBoolean("start.switch");
		while (System.currentTimeMillis() < begin + seconds * 1000) {
			android.runUntil(() -> false, 100);
			if (!switched && System.currentTimeMillis() > begin + 2000) {
				switched = true;
				android.getActivities().get(0).findViewById(org.ixsavo.camera.R.id.detect_switch_preview).performClick();
			}
			if (System.currentTimeMillis() > screens) {
				screens = System.currentTimeMillis() + 2000;
				writeScreens();
			}
		}
		writeScreens();
		android.shutdown();
	}

	/**
	 * Every window on screen, as a PNG.
	 */
	public static void writeScreens() throws Exception {
		File folder = new File("target/screens");
		folder.mkdirs();
		int index = 0;
		for (View root : Android.windows()) {
			if (root.getWidth() > 0 && root.getHeight() > 0 && root.isShown()) {
				Bitmap bitmap = Android.draw(root);
				CharSequence title = ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle();
				String name = String.format("%02d-%s.png", index++, String.valueOf(title).replaceAll("[^A-Za-z0-9.]+", "_"));
				try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				bitmap.recycle();
			}
		}
	}

}
