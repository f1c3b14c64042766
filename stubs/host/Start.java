/*
 * The start (not app code): runs the app in Robolectric, its host here, doing the host's part and
 * no more. Global comes from the manifest, Main is launched by the manifest's launcher intent,
 * the main looper runs, every service and activity that the app starts or stops is created,
 * started or destroyed as Android would, and each window on screen is written as a PNG to
 * target/screens/. Run: mvn -q test -Dtest=Start -Dstart.seconds=60
 * Options: -Dstart.prefs="connection_mode=1;http_server=true" sets preferences before the launch,
 * -Dstart.switch=true presses Main's server switch once Main is up.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class Start {

	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private final List<Activity> mActivities = new ArrayList<>();

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String pair : System.getProperty("start.prefs", "").split(";")) {
			String[] entry = pair.split("=", 2);
			if (entry.length == 2) {
				if (entry[1].equals("true") || entry[1].equals("false")) {
					editor.putBoolean(entry[0], Boolean.parseBoolean(entry[1]));
				} else {
					editor.putString(entry[0], entry[1]);
				}
			}
		}
		editor.commit();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launcher);
		long seconds = Long.getLong("start.seconds", 30);
		long end = System.currentTimeMillis() + seconds * 1000;
		long screens = 0;
		boolean switched = !Boolean.getBoolean("start.switch");
		while (System.currentTimeMillis() < end) {
			Host.idle(10);
			dispatch(app);
			if (!switched && System.currentTimeMillis() > end - seconds * 1000 + 2000) {
				switched = true;
				mActivities.get(0).findViewById(org.ixsavo.camera.R.id.detect_switch_preview).performClick();
			}
			if (System.currentTimeMillis() > screens) {
				screens = System.currentTimeMillis() + 2000;
				writeScreens();
			}
			Thread.sleep(10);
		}
		writeScreens();
		for (ServiceController<? extends Service> service : mServices.values()) {
			service.destroy();
		}
	}

	private void launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		mActivities.add(Robolectric.buildActivity(type, intent).setup().get());
	}

	/**
	 * Acts on what the app asked of the system since the last turn.
	 */
	private void dispatch(Application app) throws Exception {
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		while ((intent = shadow.getNextStartedActivity()) != null) {
			ComponentName component = intent.resolveActivity(app.getPackageManager());
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				intent.setComponent(component);
				launch(intent);
			} else {
				Log.d("Remote Camera", "Start: no activity here for " + intent);
			}
		}
		while ((intent = shadow.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = mServices.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				mServices.put(name, service);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		while ((intent = shadow.getNextStoppedService()) != null) {
			stop(intent.getComponent().getClassName());
		}
		for (String name : new ArrayList<>(mServices.keySet())) {
			if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) {
				stop(name);
			}
		}
	}

	private void stop(String name) {
		ServiceController<? extends Service> service = mServices.remove(name);
		if (service != null) {
			service.destroy();
		}
	}

	/**
	 * Every window the window manager holds: activities, dialogs and overlays.
	 */
	@SuppressWarnings("unchecked")
	private void writeScreens() throws Exception {
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Object instance = global.getMethod("getInstance").invoke(null);
		Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		File folder = new File("target/screens");
		folder.mkdirs();
		int index = 0;
		for (View root : new ArrayList<>((List<View>) views.get(instance))) {
			if (root.getWidth() > 0 && root.getHeight() > 0 && root.isShown()) {
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				CharSequence title = ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).getTitle();
				String name = String.format("%02d-%s.png", index++, String.valueOf(title).replaceAll("[^A-Za-z0-9.]+", "_"));
				try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				bitmap.recycle();
			}
		}
	}
}
