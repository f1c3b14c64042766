/*
 * Host stand-in (not app code) for the phone's Bluetooth radio, with RfcommSocket. Robolectric's
 * adapter never joins a client RFCOMM socket to a listening server socket: this shadow records
 * each listening server socket by its service UUID, so a client's connect() finds it, and it
 * broadcasts ACTION_STATE_CHANGED when the adapter is turned on or off, as the system does.
 */
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.content.Intent;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class BluetoothRadio extends ShadowBluetoothAdapter {

	/**
	 * Listening server sockets by service UUID; the adapter is new in every test, and so is this.
	 */
	private final Map<UUID, BluetoothServerSocket> mServers = new ConcurrentHashMap<>();

	@Override
	@Implementation
	protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
		BluetoothServerSocket server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		mServers.put(uuid, server);
		return server;
	}

	/**
	 * The server socket listening on that UUID, or null.
	 */
	BluetoothServerSocket getServer(UUID uuid) {
		return mServers.get(uuid);
	}

	@Override
	@Implementation
	protected boolean enable() {
		turn(BluetoothAdapter.STATE_ON);
		return true;
	}

	@Override
	@Implementation
	protected boolean disable() {
		turn(BluetoothAdapter.STATE_OFF);
		return true;
	}

	private void turn(int state) {
		int previous = getState();
		setState(state);
		if (previous != state) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous)
					.putExtra(BluetoothAdapter.EXTRA_STATE, state));
		}
	}
}
