/*
 * Host stand-in (not app code) for an RFCOMM link between two phones, with BluetoothRadio.
 * Robolectric's client socket is joined to nothing: here connect() finds the server socket that
 * listens on the socket's service UUID, hands it a connected socket for its accept(), and
 * cross-wires the two sockets' streams. Closing either end ends the reads and writes of both, as
 * a dropped link does.
 */
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothSocket.class)
public class RfcommSocket extends ShadowBluetoothSocket {

	@RealObject
	private BluetoothSocket mSocket;

	/**
	 * Counted down once the client has wired this accepted socket's output to itself.
	 */
	private final CountDownLatch mWired = new CountDownLatch(1);

	@Override
	@Implementation
	protected void connect() throws IOException {
		ParcelUuid uuid = ReflectionHelpers.getField(mSocket, "mUuid");
		if (uuid == null) {
			// The server side, called from accept(): wait until the client has joined the streams.
			super.connect();
			try {
				mWired.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			return;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothRadio radio = Shadow.extract(adapter);
		BluetoothServerSocket server = radio.getServer(uuid.getUuid());
		ShadowBluetoothServerSocket listening = server == null ? null : Shadow.extract(server);
		if (listening == null || (Boolean) ReflectionHelpers.getField(listening, "closed")) {
			throw new IOException("read failed, socket might closed or timeout, read ret: -1");
		}
		super.connect();
		BluetoothSocket accepted = listening.deviceConnected(adapter.getRemoteDevice(adapter.getAddress()));
		RfcommSocket peer = Shadow.extract(accepted);
		setOutputStream(peer.getInputStreamFeeder());
		peer.setOutputStream(getInputStreamFeeder());
		peer.mWired.countDown();
	}

	@Override
	@Implementation
	protected void close() throws IOException {
		super.close();
		// The pipe this end writes into and the pipe it reads from: the peer's reads see the end
		// of the stream, its writes fail, and so do this end's.
		getOutputStream().close();
		getInputStreamFeeder().close();
	}
}
