/*
 * Runs the app under Robolectric through a host-side harness. Each test launches Main from the
 * package's launch intent, then polls with runUntil(condition, ms), which reports whether the
 * condition came true within the limit; with a condition that never holds it is just a wait. The
 * first test follows the paired phone's row through serving, a Remote client, a live preview and a
 * shutter press, then back press and adapter off. The second checks which paired devices are
 * listed by Bluetooth class and what tapping each kind of row starts. Engine's statics are reset
 * before each test, and the harness is shut down after it.
 */
package org.ixsavo.camera;

import static org.ixsavo.camera.Helpers.overlay;
import static org.ixsavo.camera.Helpers.pictures;
import static org.ixsavo.camera.Helpers.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.media.FrameSaver;
import org.me.options.widget.AddPreference;
import org.me.options.widget.DevicePreference;
import org.me.options.widget.DisabledPreference;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import host.Android;
import host.Host;

/**
 * Bluetooth mode (connection_mode 0): Main's paired devices, the camera server over RFCOMM and the
 * preview over Bluetooth; phone A's server and phone B's overlay in one process, B paired with A.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * Set by launch(), so it stays null when a test fails before launching and tearDown skips it.
	 */
	private Android mAndroid;

	@Before
	public void newProcess() {
		// Statics outlive a test in the shared sandbox; a new process starts with Engine stopped.
		ReflectionHelpers.setStaticField(Engine.class, "mState", 2);
		// With no client left over, the isConnected waits below only pass on a connection made in
		// this test.
		ReflectionHelpers.setStaticField(Engine.class, "mConnected", false);
	}

	@After
	public void tearDown() {
		if (mAndroid != null) {
			mAndroid.shutdown();
		}
	}

	/**
	 * Starts Main the way the launcher does and keeps the harness for tearDown.
	 */
	private Main launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		mAndroid = new Android(app);
		return mAndroid.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * The rows of Main's device list, in order.
	 */
	private static List<Preference> rows(Main main) {
		// The category keyed "list" holds the device rows; in these tests row 0 is the add entry,
		// or the disabled entry while the adapter is off.
		PreferenceCategory list = (PreferenceCategory) main.findPreference("list");
		List<Preference> rows = new ArrayList<>();
		for (int i = 0; i < list.getPreferenceCount(); i++) {
			rows.add(list.getPreference(i));
		}
		return rows;
	}

	/**
	 * A user's tap on that row of Main's list.
	 */
	private static void tap(Main main, Preference row) {
		// Matches the row by identity among the adapter's items and clicks that position; the
		// adapter covers the whole screen, so its position need not equal the index in rows().
		ListView view = main.getListView();
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == row) {
				view.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		// A row that is not on screen fails the test here instead of clicking nothing.
		throw new AssertionError("no row " + row);
	}

	private static boolean present(View root) {
		// A view counts only once it is laid out; before measuring, its width is 0.
		return root != null && root.getWidth() > 0;
	}

	@Test
	public void pairedPhoneShowsCameraOverBluetooth() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		File folder = FrameSaver.createFolder(app);
		int before = pictures(folder);
		Main main = launch();
		// Two rows: the add entry and the one paired device.
		assertTrue("paired phone listed", mAndroid.runUntil(() -> rows(main).size() == 2, 5000));
		assertTrue(rows(main).get(0) instanceof AddPreference);
		Preference phone = rows(main).get(1);
		// The device's key is the local adapter's own address, since phones A and B share one
		// adapter in this process.
		assertEquals(BluetoothAdapter.getDefaultAdapter().getAddress(), phone.getKey());

		main.findViewById(R.id.detect_switch_preview).performClick();
		// State 1 is what these tests wait for as the server being up.
		assertTrue("server up", mAndroid.runUntil(() -> Engine.getState() == 1, 5000));
		assertEquals("Camera Phone", main.findPreference("detectSwitch").getSummary());

		// While A serves, A's own list is locked; phone B, paired with A, starts Remote as its tap
		// on A's row does.
		app.startService(new Intent(app, Remote.class).setAction("org.ixsavo.camera.ACTION_REMOTE_START")
				.putExtra("new_device_adress", phone.getKey()));
		// Remote connects to the address in new_device_adress, and Engine's static flag shows when
		// the server has that client.
		assertTrue("client connected", mAndroid.runUntil(() -> Engine.isConnected(), 5000));
		View[] root = new View[1];
		// root[0] keeps the overlay the condition found, so the snapshots below draw that same
		// view.
		assertTrue("overlay", mAndroid.runUntil(() -> present(root[0] = overlay()), 5000));
		// After 1.5 s for frames to arrive, two snapshots 0.5 s apart must differ, so the preview
		// is live and not a still.
		mAndroid.runUntil(() -> false, 1500);
		Bitmap first = Android.draw(root[0]);
		mAndroid.runUntil(() -> false, 500);
		assertFalse("picture changes", first.sameAs(Android.draw(root[0])));

		View shutter = root[0].findViewById(R.id.preview_shuter);
		// A down and then an up at the shutter's centre make one press; the JPEG count must rise
		// above the count taken before launch.
		touch(shutter, MotionEvent.ACTION_DOWN);
		touch(shutter, MotionEvent.ACTION_UP);
		assertTrue("picture saved", mAndroid.runUntil(() -> pictures(folder) > before, 5000));

		main.onBackPressed();
		// Back in Main ends the preview: Remote stops and its overlay leaves the window manager,
		// and then the server loses its client.
		assertTrue("remote stopped", mAndroid.runUntil(() -> !Remote.isWorking() && overlay() == null, 5000));
		assertTrue("client gone", mAndroid.runUntil(() -> !Engine.isConnected(), 5000));

		// Turning the adapter off must, without any other call, stop the server, cut the list to
		// the disabled entry and disable the preview switch.
		BluetoothAdapter.getDefaultAdapter().disable();
		assertTrue("server stopped", mAndroid.runUntil(() -> !Engine.isWorking(), 5000));
		assertTrue("disabled entry", mAndroid.runUntil(() -> rows(main).size() == 1 && rows(main).get(0) instanceof DisabledPreference, 5000));
		assertTrue("switch locked", mAndroid.runUntil(() -> !main.findViewById(R.id.detect_switch_preview).isEnabled(), 2000));
	}

	/**
	 * A device the shadow adapter knows by that address; a negative major leaves its Bluetooth
	 * class unset.
	 */
	private static BluetoothDevice device(String adress, int major) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(adress);
		if (major >= 0) {
			shadowOf(device).setBluetoothClass(new BluetoothClass(major));
		}
		return device;
	}

	@Test
	public void listShowsComputersMiscAndPhonesOnlyWhileAdapterIsOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		Main main = launch();
		assertTrue(mAndroid.runUntil(() -> rows(main).size() == 2, 5000));
		// Tapping the add entry opens the system's Bluetooth settings.
		tap(main, rows(main).get(0));
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

		// Paired in the system settings meanwhile; the refresh button reloads the list.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
				device("00:00:00:00:00:01", BluetoothClass.Device.Major.COMPUTER | 0x0C),
				device("00:00:00:00:00:02", BluetoothClass.Device.Major.MISC),
				device("00:00:00:00:00:03", BluetoothClass.Device.Major.PHONE | 0x0C),
				device("00:00:00:00:00:04", BluetoothClass.Device.Major.AUDIO_VIDEO | 0x04),
				device("00:00:00:00:00:05", BluetoothClass.Device.Major.PERIPHERAL),
				device("00:00:00:00:00:06", -1))));
		// A fixed 1 s wait, because every row is checked together afterwards.
		main.findViewById(R.id.refresh_device_list).performClick();
		mAndroid.runUntil(() -> false, 1000);
		List<Preference> rows = rows(main);
		assertTrue(rows.get(0) instanceof AddPreference);
		HashSet<String> listed = new HashSet<>();
		for (Preference row : rows.subList(1, rows.size())) {
			assertTrue(row instanceof DevicePreference);
			listed.add(row.getKey());
		}
		// Of the six bonded devices, only computer, misc and phone are listed; audio-video,
		// peripheral and the device without a class are left out.
		assertEquals(new HashSet<>(Arrays.asList("00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:03")), listed);
		// Tapping a device row starts Remote with the row's key as the address, the same intent
		// the first test sends for phone B.
		tap(main, rows.get(1));
		Intent remote = shadowOf(app).getNextStartedService();
		assertEquals(Remote.class.getName(), remote.getComponent().getClassName());
		assertEquals("org.ixsavo.camera.ACTION_REMOTE_START", remote.getAction());
		assertEquals(rows.get(1).getKey(), remote.getStringExtra("new_device_adress"));

		// Off: only the disabled entry. Tapping it asks to turn Bluetooth on; Main is behind the
		// system's dialog then and misses the state broadcast, so the answer reloads the list.
		adapter.disable();
		assertTrue(mAndroid.runUntil(() -> rows(main).size() == 1 && rows(main).get(0) instanceof DisabledPreference, 5000));
		tap(main, rows(main).get(0));
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// The shadow adapter is switched on first, as the system would do after the user agrees;
		// then RESULT_OK reaches Main.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
		// Four rows, meaning the add entry and the three listed devices, show that the result
		// alone reloaded the list.
		assertTrue(mAndroid.runUntil(() -> rows(main).size() == 4, 5000));
	}
}
