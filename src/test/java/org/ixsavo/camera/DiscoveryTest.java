/*
 * One test in one process. A UDP socket opened with Broadcast.createSocker on the app's broadcast
 * port plays the other phone: it sends an announcement that Main must list, and it receives the
 * one this phone's Scanner sends once its server is on. In between, the test checks that tapping
 * the found server starts Remote and adds one history entry without a second row, and it ends by
 * switching the server off. The socket and the harness are closed in finally, whatever fails.
 */
package org.ixsavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceCategory;
import android.widget.TextView;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.core.Broadcast;
import org.me.database.Database;
import org.me.dataset.BroadcastType;
import org.me.options.widget.ServerPreference;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Android;
import host.Host;

/**
 * Discovery in network mode: another phone's announcement reaches Main's list, and this phone
 * announces itself while its server is on.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

	@Test
	public void announcementsFindServersBothWays() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		int port;
		// Binding port 0 yields a free UDP port for announcements and a free TCP port for the
		// server; the try block releases both before the app uses them.
		try (DatagramSocket free = new DatagramSocket(0); ServerSocket tcp = new ServerSocket(0)) {
			port = free.getLocalPort();
			Host.settings(app, "connection_mode", "1", "broadcast_port", port, "connection_port", tcp.getLocalPort());
		}
		Android android = new Android(app);
		// The test's socket is on the same broadcast port the app uses.
		DatagramSocket phone = Broadcast.createSocker(port);
		try {
			Main main = android.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			// Scanner is the listener; announcing before it runs would go unheard.
			assertTrue(android.runUntil(() -> android.getService(Scanner.class) != null, 5000));

			// another phone whose server is on announces itself to the broadcast address
			InetAddress broadcast = InetAddress.getByName("127.255.255.255");
			BroadcastType other = new BroadcastType("127.0.0.2", "02:00:00:00:00:02", BroadcastType.TABLET);
			// The announcement is sent again on every poll, since a datagram sent before the
			// listener is ready is lost, until Main has a preference keyed by that address.
			assertTrue(android.runUntil(() -> {
				try {
					Broadcast.sendData(phone, other, broadcast, port);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
				return main.findPreference("127.0.0.2") != null;
			}, 10000));
			ServerPreference found = (ServerPreference) main.findPreference("127.0.0.2");
			// Gives the list time to create its row views, so the lookup below finds one.
			android.runUntil(() -> main.getListView().getChildCount() > 3, 2000);
			// The adress view found is the found server's row, showing the MAC from the
			// announcement.
			TextView mac = (TextView) main.getListView().findViewById(R.id.adress);
			assertEquals("02:00:00:00:00:02", mac.getText().toString());

			// tapping the found server starts Remote with its address
			int position = 0;
			// Walks the root adapter to the found row, since performItemClick takes a position on
			// the whole screen.
			while (main.getPreferenceScreen().getRootAdapter().getItem(position) != found) {
				position++;
			}
			main.getListView().performItemClick(null, position, 0);
			Intent remote;
			// Skips any other services started before this, up to Remote's intent.
			do {
				remote = shadowOf(app).getNextStartedService();
			} while (remote != null && !remote.getComponent().getClassName().equals(Remote.class.getName()));
			assertEquals("127.0.0.2", remote.getStringExtra("new_device_adress"));
			// it is now in the history too, and still listed once
			Database history = new Database(app);
			Cursor saved = history.getDatabase();
			// One saved entry: the tapped server is now in the history.
			assertEquals(1, saved.getCount());
			saved.close();
			history.onDestroy();
			main.findViewById(R.id.refresh_device_list).performClick();
			PreferenceCategory list = (PreferenceCategory) main.findPreference("list");
			// The refreshed list holds two entries and still two after 300 ms more, so the history
			// entry and the announced server did not become two rows.
			assertTrue(android.runUntil(() -> list.getPreferenceCount() == 2, 2000));
			android.runUntil(() -> false, 300);
			assertEquals(2, list.getPreferenceCount());

			// with its own server on, this phone's Scanner announces it to such a listener
			main.findViewById(R.id.detect_switch_preview).performClick();
			assertTrue(android.runUntil(() -> Engine.getState() == 1, 10000));
			// (the listener first reads back what it sent itself above)
			BroadcastType heard = null;
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end && (heard == null || !"127.0.0.1".equals(heard.adress))) {
				heard = Broadcast.reciveData(phone);
			}
			assertEquals("127.0.0.1", heard.adress);
			// This phone announces itself as PHONE, unlike the TABLET sent above.
			assertEquals(BroadcastType.PHONE, heard.type);

			main.findViewById(R.id.detect_switch_preview).performClick();
			// A second click stops the server: state 2, with no Engine service left in the
			// harness.
			assertTrue(android.runUntil(() -> Engine.getState() == 2 && android.getService(Engine.class) == null, 10000));
		} finally {
			phone.close();
			android.shutdown();
		}
	}
}
