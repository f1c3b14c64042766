/*
 * Runs the shared ServerInterface server over Bluetooth RFCOMM. baginProcesing stores the adapter
 * and calls begin. onBagin supplies an Adapter only when Bluetooth is on, and that Adapter's
 * createDevice opens a listening socket wrapped as a Device. Each accept on the Device yields a
 * Connection that exposes the socket's streams, and endProcesing hands shutdown to end.
 */
package org.me.server.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Queue;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.preview.camera.CameraWindow;
import org.me.server.camera.base.ClientSocket;
import org.me.server.camera.base.DeviceSocket;
import org.me.server.camera.base.ServerAdapter;
import org.me.server.camera.base.ServerCallback;
import org.me.server.camera.base.ServerInterface;

public final class BluetoothServer extends ServerInterface {
	private BluetoothAdapter mAdapter;
	
	public BluetoothServer(Context context, final Queue<byte[]> queueData, final CameraWindow camera, final ServerCallback callaback) {
		super(context, queueData, camera, callaback);
	}
	
	public void baginProcesing(BluetoothAdapter mBluetoothAdapter) {
		// The adapter is stored before begin so that onBagin sees the one passed here.
		mAdapter = mBluetoothAdapter;
		begin();
	}
	
	public void endProcesing() {
		end();
	}
	
	protected ServerAdapter onBagin() throws Exception {
		// A null or disabled adapter yields null rather than an Adapter, so no listening socket
		// can be created through it.
		if(mAdapter != null && mAdapter.isEnabled()) {
			return new Adapter(mAdapter);
		}
		
		return null;
	}
	
	public final class Connection extends ClientSocket {
		private final BluetoothSocket mSocket;
		
		public Connection(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		protected InputStream getInputStream() throws Exception {
			return mSocket.getInputStream();
		}

		@Override
		protected OutputStream getOutputStream() throws Exception {
			return mSocket.getOutputStream();
		}

		@Override
		public void close() {
			Implements.closeSocket(mSocket);
		}
	}
	
	public final class Device extends DeviceSocket {
		private final BluetoothServerSocket mServer;
		
		public Device(BluetoothServerSocket server) {
			mServer = server;
		}

		@Override
		public void open() {}

		@Override
		public void close() {
			Implements.closeServer(mServer);
		}

		@Override
		public boolean validServer() {
			return (mServer != null);
		}

		@Override
		public ClientSocket accept() throws Exception {
			// Blocks until a client connects; any failure propagates to the caller as an
			// exception.
			BluetoothSocket socket = mServer.accept();
			return new Connection(socket);
		}
	}
	
	public final class Adapter extends ServerAdapter {
		private final BluetoothAdapter mAdapter;
		
		public Adapter(BluetoothAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		protected void destroyDevice(Context context) throws Exception {}

		@Override
		protected DeviceSocket createDevice(Context context) throws Exception {
			// Registers an RFCOMM service record named "Remote Camera" under Constant.CONECT_UUID,
			// so a client must connect with that same UUID.
			BluetoothServerSocket server = mAdapter.listenUsingRfcommWithServiceRecord("Remote Camera", Constant.CONECT_UUID);
			return new Device(server);
		}
	}

}
