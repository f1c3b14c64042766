/*
 * Checks Main with connection_mode set to "1" and discovery turned off before each test. The open
 * helper builds the activity and waits for the list category to fill, so every helper that uses
 * mMain needs it called first. Typed addresses pass through an input dialog, start the Remote
 * service and land in the history Database, which stored counts and which feeds suggestions and
 * the list. Other tests cover the mode switch through the Switching activity, the progress dialog
 * driven by Global, the permission notice and the menu items. Each test ends by pausing, stopping
 * and destroying the controller.
 */
package org.ixsavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.database.Database;
import org.me.dataset.CompleteHolder;
import org.me.dataset.FoundServer;
import org.me.options.widget.AddPreference;
import org.me.options.widget.DisabledPreference;
import org.me.options.widget.InputPreference;
import org.me.options.widget.ServerPreference;
import org.me.options.widget.SwitchPreference;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

/**
 * Main in network mode: typed addresses and their history, the mode dialog, the progress dialog,
 * the permission notice and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainNetworkTest {

	private Application mApp;
	private ActivityController<Main> mController;
	private Main mMain;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		Host.device(mApp);
		Host.settings(mApp, "connection_mode", "1", "discovery_service", false);
	}

	/**
	 * Builds Main through its whole start-up sequence and keeps the controller so tests can pause,
	 * resume and destroy it later.
	 */
	private void open() throws Exception {
		mController = Robolectric.buildActivity(Main.class).setup();
		mMain = mController.get();
		assertTrue(until(() -> list().getPreferenceCount() > 0));
	}

	private PreferenceCategory list() {
		return (PreferenceCategory) mMain.findPreference("list");
	}

	/**
	 * Runs the main thread until the condition holds, at most five seconds.
	 */
	private static boolean until(BooleanSupplier condition) throws InterruptedException {
		// Returns false on timeout rather than throwing, so callers wrap it in assertTrue.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Host.idle(10);
			Thread.sleep(10);
		}
		// Checked once more after the loop, so a condition that becomes true in the last round
		// still counts.
		return condition.getAsBoolean();
	}

	/**
	 * Taps the first row of the root adapter whose item is an instance of the type, by adapter
	 * position; it fails when no such row is listed.
	 */
	private void tap(Class<? extends Preference> type) throws Exception {
		for (int i = 0; i < mMain.getPreferenceScreen().getRootAdapter().getCount(); i++) {
			if (type.isInstance(mMain.getPreferenceScreen().getRootAdapter().getItem(i))) {
				mMain.getListView().performItemClick(null, i, 0);
				Host.idle(10);
				return;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * A null address leaves the field's own starting text, which lets a test check what the dialog
	 * is prefilled with.
	 */
	private AlertDialog typeAddress(String adress) throws Exception {
		tap(InputPreference.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (adress != null) {
			((TextView) dialog.findViewById(R.id.send_input)).setText(adress);
		}
		return dialog;
	}

	/**
	 * Drains the queue of started services and returns the first Remote start; any other starts
	 * are consumed, and null means Remote was not started.
	 */
	private Intent startedRemote() {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(Remote.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Number of rows in the history Database; the cursor and the Database are closed each time, so
	 * it can be polled.
	 */
	private int stored() {
		Database database = new Database(mApp);
		Cursor cursor = database.getDatabase();
		int count = cursor.getCount();
		cursor.close();
		database.onDestroy();
		return count;
	}

	@Test
	public void typedAddressGoesToHistoryAndComesBackAsSuggestion() throws Exception {
		// a week-old entry and a server found over a minute ago are dropped when the list loads
		((Global) mApp).addFound(new FoundServer("127.0.0.8", "02:00:00:00:00:08", 0, System.currentTimeMillis() - 61000));
		Database database = new Database(mApp);
		ContentValues old = new ContentValues();
		old.put(Database.ADRESS_COLUMN, "127.0.0.9");
		// Eight days back: 8 * 24 * 3600 * 1000 = 691,200,000 ms before now.
		old.put(Database.DATE_COLUMN, System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
		database.getWritableDatabase().insert(Database.TABLE_NAME, null, old);
		database.onDestroy();
		open();
		// Polls the table, since the load that drops the old row runs after open.
		assertTrue("old entry dropped by the load", until(() -> stored() == 0));

		AlertDialog dialog = typeAddress("127.0.0.5");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		// The typed address reaches Remote in the new_device_adress extra and is stored as one
		// history row.
		Intent remote = startedRemote();
		assertEquals("127.0.0.5", remote.getStringExtra("new_device_adress"));
		assertEquals(1, stored());

		// the next dialog starts with it and suggests it
		dialog = typeAddress(null);
		AutoCompleteTextView input = (AutoCompleteTextView) dialog.findViewById(R.id.send_input);
		assertEquals("127.0.0.5", input.getText().toString());
		CompleteHolder complete = (CompleteHolder) input.getAdapter();
		// -1 marks a filter that has not finished yet.
		AtomicInteger count = new AtomicInteger(-1);
		complete.getFilter().filter("0.0", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int found) {
				count.set(found);
			}
		});
		assertTrue(until(() -> count.get() == 1));
		assertEquals("127.0.0.5", complete.convertToString((Cursor) complete.getItem(0)));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// and Main lists it with its date after a reload
		mMain.findViewById(R.id.refresh_device_list).performClick();
		// After the refresh the typed address is listed as a ServerPreference keyed by itself,
		// while the expired history row and the stale server stay out.
		assertTrue(until(() -> mMain.findPreference("127.0.0.5") instanceof ServerPreference));
		assertNull(mMain.findPreference("127.0.0.9"));
		assertNull(mMain.findPreference("127.0.0.8"));
		mController.pause().stop().destroy();
	}

	@Test
	public void cancelledOrEmptyEntrySavesNothing() throws Exception {
		open();
		// The space is dropped and the rest is cut to 32 characters:
		// "cameraphone.living.room.example.lan" has 35, so ".lan" loses "lan" and the field ends
		// with "example.".
		AlertDialog dialog = typeAddress("camera phone.living.room.example.lan");
		// the pasted name keeps its letters, digits and dots, cut at the field's 32 characters
		assertEquals("cameraphone.living.room.example.", ((TextView) dialog.findViewById(R.id.send_input)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle(10);
		// An empty address confirmed with the positive button must neither start Remote nor add a
		// history row, just like the cancelled dialog before it.
		dialog = typeAddress("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(10);
		assertNull(startedRemote());
		assertEquals(0, stored());
		mController.pause().stop().destroy();
	}

	@Test
	public void switchingSavesTheModeOnlyOnOk() throws Exception {
		open();
		SwitchPreference row = (SwitchPreference) mMain.findPreference("detectSwitch");
		// The client-connected broadcast from Active turns the row's icon into the server-client
		// drawable.
		mApp.sendBroadcast(Active.getClientConnected(mApp));
		Host.idle(10);
		assertEquals(R.drawable.ic_net_server_client, shadowOf(row.getIcon()).getCreatedFromResId());

		// Cancel comes first, so the stored mode is still "1" when OK is tried; each round reopens
		// Switching from the intent Main starts, with Main paused as it would be under it.
		for (int button : new int[] {R.id.button_cancel, R.id.button_ok}) {
			tap(SwitchPreference.class);
			Intent intent = shadowOf(mApp).getNextStartedActivity();
			assertEquals(Switching.class.getName(), intent.getComponent().getClassName());
			mController.pause();
			Switching switching = Robolectric.buildActivity(Switching.class, intent).setup().get();
			assertTrue(((android.widget.RadioButton) switching.findViewById(R.id.mode_wifi)).isChecked());
			switching.findViewById(R.id.mode_bt).performClick();
			switching.findViewById(button).performClick();
			assertTrue(switching.isFinishing());
			mController.resume();
			// Cancel keeps "1", while OK stores "0" for the Bluetooth choice picked just before.
			assertEquals(button == R.id.button_ok ? "0" : "1",
					PreferenceManager.getDefaultSharedPreferences(mApp).getString("connection_mode", null));
		}
		// the list follows the new mode: Bluetooth devices
		assertTrue(until(() -> list().getPreference(0) instanceof AddPreference
				|| list().getPreference(0) instanceof DisabledPreference));
		mController.pause().stop().destroy();
	}

	@Test
	public void progressDialogFollowsGlobal() throws Exception {
		open();
		Global global = (Global) mApp;
		// A dialog shown without counts is indeterminate until updateDialog gives progress 3 of a
		// maximum of 10.
		global.showDialog(R.string.input_adress_info);
		Host.idle(10);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && dialog.isIndeterminate());
		global.updateDialog(3, 10);
		Host.idle(10);
		assertFalse(dialog.isIndeterminate());
		assertEquals(3, dialog.getProgress());
		assertEquals(10, dialog.getMax());

		// rebuilt when Main comes back while it is showing
		mController.pause();
		assertFalse(dialog.isShowing());
		// Resuming while Global still has a dialog open builds a new ProgressDialog with the same
		// message instead of reusing the old one.
		mController.resume();
		ProgressDialog again = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(again != dialog && again.isShowing());
		assertEquals(mApp.getString(R.string.input_adress_info), shadowOf(again).getMessage().toString());

		// Hiding through Global closes the rebuilt dialog, not only the first one.
		global.hideDialog();
		Host.idle(10);
		assertFalse(again.isShowing());
		mController.pause().stop().destroy();
	}

	@Test
	public void permissionNoticeAndMenu() throws Exception {
		open();
		// One granted and one denied result are enough to show the no-permission notice.
		mMain.onRequestPermissionsResult(Main.MY_PERMISSIONS_REQUEST, new String[2],
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.no_permisions), shadowOf(notice).getMessage().toString());

		// Each menu item is checked by the activity or intent it starts: the gallery, the settings
		// screen and a VIEW intent on the help address.
		shadowOf(mMain).clickMenuItem(R.id.gallery_menu);
		assertEquals(Images.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		shadowOf(mMain).clickMenuItem(R.id.manage_menu);
		assertEquals(Serwer.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		shadowOf(mMain).clickMenuItem(R.id.help_menu);
		Intent help = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(mApp.getString(R.string.help_url), help.getDataString());
		mController.pause().stop().destroy();
	}
}
