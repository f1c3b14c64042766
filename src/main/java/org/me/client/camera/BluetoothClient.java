/*
 * Connects the camera client to one Bluetooth device over an RFCOMM socket keyed by
 * Constant.CONECT_UUID. baginProcesing stores the adapter and device before calling begin, because
 * onBagin reads both fields. onBagin then yields a Device whose createSocket builds a fresh
 * Connection for each attempt, and onConnect opens it. If the adapter is null or disabled, onBagin
 * returns null and begin starts nothing.
 */
package org.me.client.camera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

import org.me.client.camera.base.ClientDevice;
import org.me.client.camera.base.ClientInterface;
import org.me.client.camera.base.ClientSocket;
import org.me.constant.Constant;
import org.me.core.Implements;

public final class BluetoothClient extends ClientInterface
{
	private BluetoothAdapter mAdapter;

	private BluetoothDevice mDevice;

	public BluetoothClient(final Context context, final ClientCallback callback)
	{
		super(context, callback);
	}

	public void baginProcesing(final BluetoothAdapter adapter,
			final BluetoothDevice device)
	{
		mAdapter = adapter;
		mDevice = device;
		begin();
	}

	public void endProcesing()
	{
		end();
	}

	@Override
	protected ClientDevice onBagin() throws Exception
	{
		Device device = null;

		if (mAdapter != null && mAdapter.isEnabled())
		{
			// Discovery is cancelled before connecting, since an ongoing scan slows Bluetooth
			// connections.
			mAdapter.cancelDiscovery();
			device = new Device(mDevice);
		}

		return device;
	}

	@Override
	protected void onConnect(final ClientSocket socket) throws Exception
	{
		// Connecting is left to the socket itself; no extra handshake happens here.
		socket.connect();
	}

	public final class Device extends ClientDevice
	{
		private final BluetoothDevice mDevice;

		public Device(final BluetoothDevice device)
		{
			mDevice = device;
		}

		@Override
		protected ClientSocket createSocket() throws Exception
		{
			// A new socket on each call lets the retry loop discard a closed one and try again.
			return new Connection(mDevice.createRfcommSocketToServiceRecord(Constant.CONECT_UUID));
		}
	}

	public final class Connection extends ClientSocket
	{
		private final BluetoothSocket mSocket;

		public Connection(final BluetoothSocket socket)
		{
			mSocket = socket;
		}

		@Override
		public void connect() throws Exception
		{
			mSocket.connect();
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
