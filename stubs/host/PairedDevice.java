/*
 * Host stand-in (not app code) for the paired phone's side of an RFCOMM link, with RfcommSocket.
 * Robolectric hands out one shared socket with no service UUID for every secure RFCOMM socket;
 * here each call makes its own socket for the UUID, as the system does, so RfcommSocket's
 * connect() finds the server socket that listens on it.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BluetoothDevice.class)
public class PairedDevice extends ShadowBluetoothDevice {

	@RealObject
	private BluetoothDevice mDevice;

	@Override
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return reflector(DeviceReflector.class, mDevice).createRfcommSocketToServiceRecord(uuid);
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException;
	}
}
