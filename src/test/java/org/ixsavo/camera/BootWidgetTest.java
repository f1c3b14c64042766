/*
 * Each test builds a device in network mode (connection_mode 1) on a free server port, adds its
 * own settings on top, and drives the app from outside: the boot broadcast, a widget click or a
 * key event in Main. The assertions read what the app started as the next started service,
 * Engine's static state and connection flag, the latest toast and dialog, the widget's indicator
 * bitmap, and the JPEG count in the pictures folder. tearDown shuts the harness down whenever
 * device() created it.
 */
package org.ixsavo.camera;

import static org.ixsavo.camera.Helpers.freePort;
import static org.ixsavo.camera.Helpers.pictures;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.media.FrameSaver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Android;
import host.Host;

/**
 * Start at boot, the home-screen widget, the access-point mode of the server and the volume-key
 * shutter of the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class BootWidgetTest {

	/**
	 * Created in device() and shut down in tearDown.
	 */
	private Android mAndroid;

	@After
	public void tearDown() {
		if (mAndroid != null) {
			mAndroid.shutdown();
		}
	}

	/**
	 * The device with the server in network mode on a free port and the given settings.
	 */
	private Application device(Object... prefs) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		// The base settings are written first and the test's pairs after them, so a test's prefs
		// would override mode or port.
		Host.settings(app, "connection_mode", "1", "connection_port", freePort());
		Host.settings(app, prefs);
		mAndroid = new Android(app);
		return app;
	}

	private static void boot(Application app) {
		// Idling after the broadcast lets its receiver run before the caller checks what it
		// started.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle(10);
	}

	@Test
	public void bootStartsEngineOrRemoteByMode() throws Exception {
		// autorstart_mode 1 makes boot reopen the last preview; with none saved yet, boot starts
		// nothing.
		Application app = device("boot_start", true, "autorstart_mode", "1");
		boot(app);
		assertNull("no preview was ever opened", shadowOf(app).getNextStartedService());

		// The last preview, which Remote saves: an access point that cannot be joined here.
		app.startService(new Intent(app, Remote.class).setAction("org.ixsavo.camera.ACTION_REMOTE_START")
				.putExtra("new_device_adress", "127.0.0.9").putExtra("ap_mode", true));
		// The preview to an access point that cannot be joined ends on its own, and the test waits
		// for that before booting again.
		assertTrue("remote ended", mAndroid.runUntil(() -> !Remote.isWorking(), 10000));
		Host.settings(app, "boot_start", false);
		boot(app);
		// With boot_start off, boot starts nothing even though a last preview is now saved.
		assertNull("boot_start off", shadowOf(app).getNextStartedService());

		Host.settings(app, "boot_start", true);
		boot(app);
		// With boot_start back on, boot starts Remote with the saved address and the ap_mode flag.
		Intent remote = shadowOf(app).getNextStartedService();
		assertEquals(Remote.class.getName(), remote.getComponent().getClassName());
		assertEquals("org.ixsavo.camera.ACTION_REMOTE_START", remote.getAction());
		assertEquals("127.0.0.9", remote.getStringExtra("new_device_adress"));
		assertTrue(remote.getBooleanExtra("ap_mode", false));

		// autorstart_mode 0 makes boot start the server instead of a preview.
		Host.settings(app, "autorstart_mode", "0");
		boot(app);
		assertTrue("server up", mAndroid.runUntil(() -> Engine.getState() == 1, 10000));
		assertTrue(Engine.isWorking());
	}

	@Test
	public void accessPointFailureStopsServer() throws Exception {
		// With create_ap on, the server tries to make an access point before serving; Main is
		// launched first so its progress dialog can appear.
		Application app = device("boot_start", true, "create_ap", true);
		mAndroid.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		boot(app);
		// SDK 35 has no setWifiApEnabled, so the access point cannot be created.
		assertTrue("server stopped", mAndroid.runUntil(() -> !Engine.isWorking() && Engine.getState() == 2, 10000));
		// After the failure the server reports it by toast and is back in state 2; the latest
		// dialog is Main's enable_ap progress, already dismissed.
		assertEquals(app.getString(R.string.fail_to_create_ap), ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("progress shown in Main", dialog instanceof ProgressDialog);
		assertEquals(app.getString(R.string.enable_ap), shadowOf((ProgressDialog) dialog).getMessage().toString());
		assertFalse("progress hidden", dialog.isShowing());
	}

	private static boolean shows(View widget, int drawable) {
		// sameAs compares pixels, because the widget's drawable and a freshly decoded resource are
		// separate bitmaps.
		ImageView image = widget.findViewById(R.id.indicator);
		return ((BitmapDrawable) image.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(image.getResources(), drawable));
	}

	@Test
	public void widgetFollowsAndTogglesServer() throws Exception {
		Application app = device();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// Each check calls getViewFor again so it reads the widget's latest views.
		int id = shadowOf(manager).createWidget(ServerWidget.class, R.layout.widget_server);
		// Engine's state is static, so the first image may show what an earlier run left.
		shadowOf(manager).getViewFor(id).findViewById(R.id.indicator).performClick();
		assertTrue("server up", mAndroid.runUntil(() -> Engine.getState() == 1, 10000));
		// Extra idling after the state change lets the widget's update land before its image is
		// read.
		Host.idle(10);
		assertTrue("on", shows(shadowOf(manager).getViewFor(id), R.drawable.widget_server));

		// A second click on the same indicator stops the server: the widget toggles it.
		shadowOf(manager).getViewFor(id).findViewById(R.id.indicator).performClick();
		assertTrue("server stopped", mAndroid.runUntil(() -> !Engine.isWorking(), 10000));
		Host.idle(10);
		assertTrue("off again", shows(shadowOf(manager).getViewFor(id), R.drawable.widget_server_off));
	}

	@Test
	public void volumeKeyTakesPicture() throws Exception {
		// volume_shutter on lets a volume key in Main take a picture through a connected preview.
		Application app = device("volume_shutter", true);
		File folder = FrameSaver.createFolder(app);
		int before = pictures(folder);
		Main main = mAndroid.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		mAndroid.runUntil(() -> false, 300);
		main.findViewById(R.id.detect_switch_preview).performClick();
		assertTrue("server up", mAndroid.runUntil(() -> Engine.getState() == 1, 10000));
		app.startService(new Intent(app, Remote.class).setAction("org.ixsavo.camera.ACTION_REMOTE_START")
				.putExtra("new_device_adress", "127.0.0.1"));
		// The test waits until the preview is also fullscreen before pressing the key.
		assertTrue("client connected", mAndroid.runUntil(() -> Engine.isConnected() && Remote.isFullscreen(), 10000));
		mAndroid.runUntil(() -> false, 1500);
		// No picture after 1.5 s of live preview, so the picture that follows comes from the key.
		assertEquals("no picture yet", before, pictures(folder));

		// Main must consume both events; one down and up pair is one press.
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertTrue("picture saved", mAndroid.runUntil(() -> pictures(folder) > before, 10000));
		mAndroid.runUntil(() -> false, 1000);
		// Another idle second, then exactly one new file: one press did not save twice.
		assertEquals("one picture per press", before + 1, pictures(folder));
	}
}
