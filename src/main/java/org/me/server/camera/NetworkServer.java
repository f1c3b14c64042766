/*
 * Runs the shared ServerInterface server over TCP. baginProcesing stores the port and calls begin,
 * and onBagin binds a ServerSocket inside an Adapter. The Adapter's createDevice wraps that same
 * socket in a Device, and each accepted client is tuned and wrapped as a Connection. Device.open
 * takes the RemeinOnline lock, and Device.close releases it before closing the listening socket.
 */
package org.me.server.camera;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Queue;

import org.me.core.Implements;
import org.me.core.RemeinOnline;
import org.me.preview.camera.CameraWindow;
import org.me.server.camera.base.ClientSocket;
import org.me.server.camera.base.DeviceSocket;
import org.me.server.camera.base.ServerAdapter;
import org.me.server.camera.base.ServerCallback;
import org.me.server.camera.base.ServerInterface;

public final class NetworkServer extends ServerInterface {
	private int mPort;
	
	public NetworkServer(Context context, final Queue<byte[]> queueData, final CameraWindow camera, final ServerCallback callaback) {
		super(context, queueData, camera, callaback);
	}
	
	public void baginProcesing(int port) {
		mPort = port;
		begin();
	}
	
	public void endProcesing() {
		end();
	}
	
	protected ServerAdapter onBagin() throws Exception {
		// If the port cannot be bound, the constructor throws out of onBagin; a socket that is
		// already closed gives null instead.
		Adapter adapter = new Adapter(mPort);
		
		if(adapter.isClosed()) {
			adapter = null;			
		}
		
		return adapter;
	}
	
	public final class Connection extends ClientSocket {
		private final Socket mSocket;
		
		public Connection(Socket socket) {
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
		private final ServerSocket mServer;
		
		public Device(ServerSocket server) {
			mServer = server;
		}

		@Override
		public void open() {
			RemeinOnline.getLock(NetworkServer.this.getContext());
		}

		@Override
		public void close() {
			RemeinOnline.leaveLock();
			// The Device shares the Adapter's ServerSocket, so closing it here also closes it for
			// the Adapter.
			Implements.closeServer(mServer);
		}

		@Override
		public boolean validServer() {
			return (mServer != null);
		}

		@Override
		public ClientSocket accept() throws Exception {
			Socket socket = mServer.accept();
			// Reads that wait longer than 5000 ms throw SocketTimeoutException; TCP_NODELAY turns
			// off Nagle batching so small writes are sent at once.
			socket.setSoTimeout(5000);
			socket.setTcpNoDelay(true);
			// 131072 bytes is 128 KiB, set for both receiving and sending.
			socket.setReceiveBufferSize(131072);
			socket.setSendBufferSize(131072);
			return new Connection(socket);
		}
	}
	
	public final class Adapter extends ServerAdapter {
		private final ServerSocket mServer;
		
		public Adapter(int port) throws Exception {
			
			// Binds on all local addresses; a port of 0 would let the system pick any free port.
			mServer = new ServerSocket(port);
			mServer.setReceiveBufferSize(131072);
			
		}

		public boolean isClosed() {
			return mServer.isClosed();
		}

		@Override
		protected void destroyDevice(Context context) throws Exception {}

		@Override
		protected DeviceSocket createDevice(Context context) throws Exception {
			return new Device(mServer);
		}
	}
}
