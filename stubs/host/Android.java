/*
 * Host stand-in (not app code): the system's part that Robolectric only records. Each activity
 * and service that the app starts or stops is launched, created, started or destroyed as Android
 * would. Used by the start (Start) and by the tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class Android {

	private final Application mApp;
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private final List<Activity> mActivities = new ArrayList<>();

	public Android(Application app) {
		mApp = app;
	}

	public <T extends Activity> T launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		mActivities.add(activity);
		@SuppressWarnings("unchecked")
		T result = (T) activity;
		return result;
	}

	public List<Activity> getActivities() {
		return mActivities;
	}

	/**
	 * The running service of that class, or null.
	 */
	public <T extends Service> T getService(Class<T> type) {
		ServiceController<? extends Service> service = mServices.get(type.getName());
		return service == null ? null : type.cast(service.get());
	}

	/**
	 * Acts on what the app asked of the system since the last call.
	 */
	public void dispatch() throws Exception {
		ShadowApplication shadow = shadowOf(mApp);
		Intent intent;
		while ((intent = shadow.getNextStartedActivity()) != null) {
			ComponentName component = intent.resolveActivity(mApp.getPackageManager());
			if (component != null && component.getPackageName().equals(mApp.getPackageName())) {
				intent.setComponent(component);
				launch(intent);
			} else {
				Log.d("Remote Camera", "Android: no activity here for " + intent);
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
	 * Runs the main thread and the system's part, in real time, until the condition holds or the
	 * milliseconds pass; returns the condition.
	 */
	public boolean runUntil(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			Host.idle(10);
			dispatch();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}

	/**
	 * The root view of every window on screen: activities, dialogs and overlays.
	 */
	@SuppressWarnings("unchecked")
	public static List<View> windows() {
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The root view of the window that holds the view with that id, or null.
	 */
	public static View window(int id) {
		for (View root : windows()) {
			if (root.findViewById(id) != null) {
				return root;
			}
		}
		return null;
	}

	/**
	 * What the view shows, as a person would see it.
	 */
	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Destroys every running service, as when the process ends.
	 */
	public void shutdown() {
		for (String name : new ArrayList<>(mServices.keySet())) {
			stop(name);
		}
	}
}
