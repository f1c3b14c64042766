/*
 * Connects the camera client to a TCP endpoint. baginProcesing builds the address, which resolves
 * the host name at construction, then calls begin. onBagin refuses an unresolved address by
 * returning null, so nothing starts. Device.createSocket configures a new unconnected Socket on
 * each attempt and wraps it with the address in a Connection, whose connect opens it with a 5000
 * ms limit.
 */
package org.me.client.camera;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.me.client.camera.base.ClientDevice;
import org.me.client.camera.base.ClientInterface;
import org.me.client.camera.base.ClientSocket;
import org.me.core.Implements;

public final class NetworkClient extends ClientInterface
{
	private InetSocketAddress mDevice;

	public NetworkClient(final Context context, final ClientCallback callback)
	{
		super(context, callback);
	}

	public void baginProcesing(final String adress, final int port)
			throws Exception
	{
		// An out-of-range port makes this constructor throw IllegalArgumentException, which leaves
		// through baginProcesing before begin runs.
		mDevice = new InetSocketAddress(adress, port);
		begin();
	}

	public void endProcesing()
	{
		end();
	}

	@Override
	protected ClientDevice onBagin() throws Exception
	{
		ClientDevice device = null;

		if (!mDevice.isUnresolved())
		{
			device = new Device(mDevice);
		}

		return device;
	}

	@Override
	protected void onConnect(final ClientSocket socket) throws Exception
	{
		socket.connect();
	}

	public final class Device extends ClientDevice
	{
		private final InetSocketAddress mDevice;
		private Socket mSocket;

		public Device(final InetSocketAddress device)
		{
			mDevice = device;
		}

		@Override
		protected ClientSocket createSocket() throws Exception
		{
			// A closed Socket cannot be reconnected, so each retry needs this new instance.
			mSocket = new Socket();

			// A read blocked for more than 5000 ms throws, which ends the transfer loop with a
			// transmission error.
			mSocket.setSoTimeout(5000);
			// Nagle is off so the small per-cycle command block goes out at once.
			mSocket.setTcpNoDelay(true);
			mSocket.setReceiveBufferSize(1 << 17);
			mSocket.setSendBufferSize(1 << 17);

			return new Connection(mSocket, mDevice);
		}
	}

	public final class Connection extends ClientSocket
	{
		private final Socket mSocket;
		private final InetSocketAddress mDevice;

		public Connection(final Socket socket, final InetSocketAddress device)
		{
			mSocket = socket;
			mDevice = device;
		}

		@Override
		public void connect() throws Exception
		{
			mSocket.connect(mDevice, 5000);
		}

		@Override
		protected InputStream getInputStream() throws Exception
		{
			return mSocket.getInputStream();
		}

		@Override
		protected OutputStream getOutputStream() throws Exception
		{
			return mSocket.getOutputStream();
		}

		@Override
		public void close()
		{
			Implements.closeSocket(mSocket);
		}
	}
}
