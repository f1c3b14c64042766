/*
 * Exercises the settings screen Serwer. One test follows a user from Main's menu into Serwer,
 * picks a folder and two sizes, starts the server from Main's switch, then checks preview frames,
 * the captured picture and the locked rows. Others enter refused and accepted ports, enable the
 * camera choice once a second camera exists, save a picked sound or silence, and switch to the
 * dark theme. The helpers click a settings row by its adapter position, enter a port through the
 * edit dialog, open a size dialog and wait for its spinner, and read a JPEG's dimensions without
 * decoding its pixels.
 */
package org.ixsavo.camera;

import static org.ixsavo.camera.Helpers.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Android;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SerwerTest {

	/**
	 * A user opens the settings from Main's menu, picks a folder, a picture size and a preview
	 * size, and starts the server: frames have the preview size, the picture lands in that folder
	 * with its size, and the settings are locked while the server runs.
	 */
	@Test
	public void folderAndSizesChosenInSerwerAreUsedByTheServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		int port = freePort();
		// A free port and no discovery keep the server's network use within this test; commit
		// writes the values before Main starts.
		prefs.edit().putString("connection_mode", "1").putString("connection_port", String.valueOf(port))
				.putBoolean("discovery_service", false).commit();
		File trip = new File(Environment.getExternalStorageDirectory(), "Trip");
		assertTrue(trip.mkdirs());
		Android android = new Android(app);
		try {
			Main main = android.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			shadowOf(main).clickMenuItem(R.id.manage_menu);
			android.dispatch();
			// Index 1 is the activity started after Main, which the manage menu opens.
			Serwer serwer = (Serwer) android.getActivities().get(1);
			assertTrue(serwer.findPreference("connection_port").isEnabled());
			// one camera: no choice of camera
			assertFalse(serwer.findPreference("camera_number").isEnabled());

			click(serwer, "selectFolder");
			Dialog folders = ShadowDialog.getLatestDialog();
			ListView list = folders.findViewById(R.id.file_selector_list);
			// Finds the Trip row by comparing File objects in the selector's adapter.
			list.performItemClick(null, position(list.getAdapter(), trip), 0);
			folders.findViewById(R.id.file_selector_button_ok).performClick();
			assertEquals(trip.getPath(), prefs.getString("storage_folder", null));
			assertEquals(trip.getPath(), serwer.findPreference("selectFolder").getSummary());

			// the camera's sizes, the largest selected while none is saved
			Spinner sizes = openSizeDialog(serwer, android, "picture_size_button", R.id.size);
			// With no picture size saved, the largest size is selected: 800 x 600.
			assertEquals("800 x 600", sizes.getSelectedItem().toString());
			sizes.setSelection(position(sizes.getAdapter(), "640 x 480"));
			ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
			// The chosen size is stored as a bracketed pair: 640 x 480 becomes "[640,480]".
			assertEquals("[640,480]", prefs.getString("picture_size", null));
			assertEquals("640 x 480", openSizeDialog(serwer, android, "picture_size_button", R.id.size).getSelectedItem().toString());
			ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
			// preview sizes, the camera's current one selected while none is saved
			sizes = openSizeDialog(serwer, android, "preview_size_button", R.id.preview);
			// With no preview size saved, the camera's current preview size is selected.
			assertEquals("640 x 480", sizes.getSelectedItem().toString());
			sizes.setSelection(position(sizes.getAdapter(), "320 x 240"));
			ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
			assertEquals("[320,240]", prefs.getString("preview_size", null));

			main.findViewById(R.id.detect_switch_preview).performClick();
			// Waits up to ten seconds for Engine state 1 after the switch starts the server.
			assertTrue(android.runUntil(() -> Engine.getState() == 1, 10000));
			// While the server runs, the port and folder rows are disabled.
			assertFalse(serwer.findPreference("connection_port").isEnabled());
			assertFalse(serwer.findPreference("selectFolder").isEnabled());
			Engine engine = android.getService(Engine.class);
			byte[][] frame = new byte[1][];
			assertTrue(android.runUntil(() -> (frame[0] = engine.onGetFrame()) != null, 5000));
			BitmapFactory.Options preview = new BitmapFactory.Options();
			preview.inJustDecodeBounds = true;
			// Only the bounds are decoded; a width of 320 shows the frames use the saved preview
			// size.
			BitmapFactory.decodeByteArray(frame[0], 0, frame[0].length, preview);
			assertEquals(320, preview.outWidth);
			// Calls onCapture on every check until the Trip folder holds a file, for up to ten
			// seconds.
			assertTrue(android.runUntil(() -> {
				engine.onCapture();
				return trip.list().length > 0;
			}, 10000));
			BitmapFactory.Options picture = new BitmapFactory.Options();
			// Polls until the file's header decodes to a width above zero, then checks the saved
			// 640 x 480 picture size.
			assertTrue(android.runUntil(() -> bounds(trip.listFiles()[0], picture).outWidth > 0, 5000));
			assertEquals(640, picture.outWidth);
			assertEquals(480, picture.outHeight);
		} finally {
			android.shutdown();
			// Waits for Engine state 2 after shutdown without asserting it, so a slow stop does
			// not fail a test that has already passed.
			android.runUntil(() -> Engine.getState() == 2, 5000);
		}
	}

	@Test
	public void portsOutsideTheRangeOrInUseAreRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Serwer serwer = Robolectric.buildActivity(Serwer.class).setup().get();
		// Each entry pairs a preference key with a value that must be refused: 1999 and 65536 lie
		// outside the accepted range, and the others are meant to clash with a port already in
		// use.
		String[][] refused = {{"connection_port", "1999"}, {"connection_port", "65536"}, {"connection_port", "3000"},
				{"broadcast_port", "8080"}, {"http_port", "2000"}};
		for (String[] entry : refused) {
			assertFalse(entry[0] + " " + entry[1], enterPort(serwer, entry[0], entry[1]));
			assertEquals(app.getString(R.string.invalid_port_number), ShadowToast.getTextOfLatestToast());
			// Clears the toast so the next round and the later null check see only new toasts.
			ShadowToast.reset();
		}
		// 3001 is accepted for http_port without any toast and is stored as typed.
		assertTrue(enterPort(serwer, "http_port", "3001"));
		assertNull(ShadowToast.getLatestToast());
		assertEquals("3001", prefs.getString("http_port", null));
		// the new value now counts as taken
		assertFalse(enterPort(serwer, "connection_port", "3001"));
	}

	@Test
	public void cameraChoiceNeedsTwoCameras() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		ActivityController<Serwer> controller = Robolectric.buildActivity(Serwer.class).setup();
		assertFalse(controller.get().findPreference("camera_number").isEnabled());
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Adds a front camera as id 1; the pause and resume make Serwer read the camera count
		// again.
		ShadowCamera.addCameraInfo(1, front);
		controller.pause().resume();
		assertTrue(controller.get().findPreference("camera_number").isEnabled());
	}

	@Test
	public void pickedSoundAndSilenceAreSaved() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		Serwer serwer = Robolectric.buildActivity(Serwer.class).setup().get();
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		for (Uri picked : new Uri[] {sound, null}) {
			click(serwer, "selectSound");
			// Each tap on selectSound starts the ringtone picker for a result, which is answered
			// at once with the picked URI.
			Intent picker = shadowOf(serwer).getNextStartedActivityForResult().intent;
			assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
			shadowOf(serwer).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		}
		// After the silent pick the stored value is the string of Uri.EMPTY, so no pick is saved
		// as an empty URI.
		assertEquals(Uri.EMPTY.toString(), prefs.getString("signal_sound", null));
	}

	@Test
	public void themeSwitchAsksToRestartAndNextScreenIsDark() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		try {
			Serwer serwer = Robolectric.buildActivity(Serwer.class).setup().get();
			click(serwer, "theme_mode");
			// One tap switches theme_mode on and shows the restart notice with its positive button
			// visible.
			assertTrue(prefs.getBoolean("theme_mode", false));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(serwer.getString(R.string.theme_mode_change_info), shadowOf(dialog).getMessage());
			assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
			Serwer dark = Robolectric.buildActivity(Serwer.class).setup().get();
			TypedValue background = new TypedValue();
			dark.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
			// The low 24 bits hold the background's RGB; a dark gray such as 0x303030 is below
			// 0x808080 and passes.
			assertTrue((background.data & 0xffffff) < 0x808080);
		} finally {
			// Resets the theme in Global so later tests do not start with the dark theme.
			Global.setCutomTheme(false);
		}
	}

	/**
	 * Returns true only when the stored value equals the typed text, so a refused port leaves the
	 * previous value and yields false.
	 */
	private static boolean enterPort(Serwer serwer, String key, String port) {
		click(serwer, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText text = dialog.findViewById(android.R.id.edit);
		text.setText(port);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Host.idle(0) is called after the click and before the stored value is read back.
		Host.idle(0);
		return port.equals(serwer.findPreference(key).getSharedPreferences().getString(key, null));
	}

	/**
	 * With inJustDecodeBounds only outWidth and outHeight are filled; an unreadable file fails the
	 * test as an AssertionError.
	 */
	private static BitmapFactory.Options bounds(File jpeg, BitmapFactory.Options options) {
		try {
			byte[] bytes = Files.readAllBytes(jpeg.toPath());
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			return options;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits for a dialog other than the one open before the tap, and for the spinner inside it,
	 * since the size dialog may not be there right after the click.
	 */
	private static Spinner openSizeDialog(Serwer serwer, Android android, String key, int spinner) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		click(serwer, key);
		assertTrue(android.runUntil(() -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog().findViewById(spinner) != null, 5000));
		return ShadowDialog.getLatestDialog().findViewById(spinner);
	}

	/**
	 * An item matches by equals or, for a String, by the entry's String.valueOf form, so "640 x
	 * 480" finds a size entry that prints that way; an absent item fails the test.
	 */
	private static int position(android.widget.Adapter adapter, Object item) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Object entry = adapter.getItem(i);
			if (item.equals(entry) || (item instanceof String && item.equals(String.valueOf(entry)))) {
				return i;
			}
		}
		throw new AssertionError(item + " not listed");
	}

	/**
	 * A tap on the settings row of that preference.
	 */
	private static void click(Serwer serwer, String key) {
		ListView list = serwer.findViewById(android.R.id.list);
		Preference preference = serwer.findPreference(key);
		// Clicks the row at the preference's position in the root list, with a null view, like a
		// tap on it.
		list.performItemClick(null, position(list.getAdapter(), preference), 0);
	}
}
