/*
 * Runs a camera stream server on a MultiThreded worker. begin sets the working flag and starts the
 * task, which gets an adapter from onBagin, creates, checks and opens the listening device, then
 * accepts and serves one client after another until end clears the flag. In each round of a
 * session the server reads the client's requests, drives the CameraWindow, writes back the camera
 * and battery state, and appends a frame from the shared queue when its bounds can be read.
 * Connection events and failures reach the ServerCallback on the main thread through
 * publishProgress.
 */
package org.me.server.camera.base;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.me.core.Implements;
import org.me.core.MultiThreded;
import org.me.preview.camera.CameraWindow;

/**
 * Camera stream server: accepts one client at a time and speaks the server half of
 * ClientInterface's exchange, applying the client's requests to the camera and answering with its
 * state and the newest frame.
 */
public abstract class ServerInterface extends MultiThreded<Object, Integer, Object> {

	/**
	 * Progress codes sent through publishProgress and mapped to ServerCallback calls by
	 * onProgressUpdate on the main thread.
	 */
	private static final int CLIENT_CONNECTED = 1;
	private static final int CLIENT_DISCONNECTED = 2;
	private static final int SERVER_ERROR = 3;

	/**
	 * How long a round waits for a new frame before answering without one.
	 */
	private static final long FRAME_WAIT = 200;

	private final Context mContext;
	private final Queue<byte[]> mQueue;
	private final CameraWindow mCamera;
	private final ServerCallback mCallback;

	private volatile boolean mWorking = false;
	private volatile DeviceSocket mDevice;
	private volatile ClientSocket mClient;
	/**
	 * Volatile, like the socket fields, because end reads them from outside the worker.
	 */
	private volatile Thread mThread;

	/**
	 * Written by the worker and read by getClientFrames from other threads; mFrames and mSecond
	 * are touched only by the worker.
	 */
	private volatile int mClientFrames = 0;
	private int mFrames = 0;
	private long mSecond = 0;

	/**
	 * Reused with inJustDecodeBounds set, so decoding a frame yields only its width and height and
	 * allocates no bitmap.
	 */
	private final BitmapFactory.Options mBounds = new BitmapFactory.Options();

	protected ServerInterface(Context context, Queue<byte[]> queueData, CameraWindow camera, ServerCallback callback) {
		mContext = context;
		mQueue = queueData;
		mCamera = camera;
		mCallback = callback;
		mBounds.inJustDecodeBounds = true;
	}

	protected Context getContext() {
		return mContext;
	}

	protected abstract ServerAdapter onBagin() throws Exception;

	public abstract void endProcesing();

	protected void begin() {
		// Set before execute so the accept loop starts; execute runs once per instance, so calling
		// begin again on the same object throws IllegalStateException.
		mWorking = true;
		execute();
	}

	/**
	 * Stops serving and frees the listening socket. The worker is interrupted, not cancelled, so
	 * the end of a running session is still reported.
	 */
	protected void end() {
		mWorking = false;
		if (mThread != null) {
			mThread.interrupt();
		}
		if (mClient != null) {
			mClient.close();
		}
		if (mDevice != null) {
			mDevice.close();
		}
	}

	/**
	 * Frames delivered to the client in the last full second.
	 */
	public int getClientFrames() {
		return mClientFrames;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Stored first so end can interrupt the worker even during onBagin or accept.
		mThread = Thread.currentThread();
		ServerAdapter adapter = null;
		try {
			adapter = onBagin();
			// A null adapter reports SERVER_ERROR and ends with nothing to clean up; an invalid
			// device also reports it, and the finally block then closes the device and destroys it
			// through the adapter.
			if (adapter == null) {
				publishProgress(SERVER_ERROR);
				return null;
			}
			mDevice = adapter.createDevice(mContext);
			if (!mDevice.validServer()) {
				publishProgress(SERVER_ERROR);
				return null;
			}
			mDevice.open();
			while (mWorking) {
				ClientSocket client = mDevice.accept();
				// end may have run while accept was waiting; a client accepted then is closed at
				// once and not served.
				if (!mWorking) {
					client.close();
					break;
				}
				mClient = client;
				publishProgress(CLIENT_CONNECTED);
				try {
					serve(client);
				} catch (Exception e) {
					Log.d("Remote Camera", "Client Session Ended " + e.getLocalizedMessage());
				} finally {
					// Runs however the session ends, so each CLIENT_CONNECTED is followed by
					// exactly one CLIENT_DISCONNECTED and the reported rate drops to 0.
					client.close();
					mClient = null;
					mClientFrames = 0;
					publishProgress(CLIENT_DISCONNECTED);
				}
			}
		} catch (Exception e) {
			// An exception after end has cleared mWorking counts as shutdown and is neither logged
			// nor reported.
			if (mWorking) {
				Log.d("Remote Camera", "Server Exception ", e);
				publishProgress(SERVER_ERROR);
			}
		} finally {
			if (mDevice != null) {
				mDevice.close();
			}
			if (adapter != null) {
				try {
					adapter.destroyDevice(mContext);
				} catch (Exception e) {
					Log.d("Remote Camera", "Server Destroy Exception " + e.getLocalizedMessage());
				}
			}
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Each publishProgress call here passes one code, so only values[0] matters.
		switch (values[0]) {
		case CLIENT_CONNECTED:
			mCallback.onClientConnected();
			break;
		case CLIENT_DISCONNECTED:
			mCallback.onClientDisconnected();
			break;
		case SERVER_ERROR:
			mCallback.onError();
			break;
		}
	}

	/**
	 * One session: per round the client's requests, then the camera's state and maybe a frame,
	 * until the client says false.
	 */
	private void serve(ClientSocket client) throws Exception {
		DataInputStream input = null;
		DataOutputStream output = null;
		try {
			input = new DataInputStream(new BufferedInputStream(client.getInputStream()));
			// A buffer of 1 << 17 = 131072 bytes lets a round's state and most frames go out in
			// one flush.
			output = new DataOutputStream(new BufferedOutputStream(client.getOutputStream(), 1 << 17));
			mFrames = 0;
			mSecond = System.currentTimeMillis();
			// Each round opens with a boolean from the client; false ends the session, and a
			// closed stream throws EOFException, which doInBackground logs as the session's end.
			while (mWorking && input.readBoolean()) {
				// Read and discarded, but it must be consumed so the following fields line up.
				input.readByte();
				boolean focus = input.readBoolean();
				boolean flash = input.readBoolean();
				boolean picture = input.readBoolean();
				boolean setZoom = input.readBoolean();
				boolean setCompensate = input.readBoolean();
				// A value follows only when its flag is set; example: zoom true and compensate
				// false means exactly one int follows the five flags.
				int zoom = setZoom ? input.readInt() : 0;
				int compensate = setCompensate ? input.readInt() : 0;

				if (focus) {
					mCamera.startAutoFocus();
				}
				if (flash) {
					mCamera.startFlashMode();
				}
				if (picture) {
					mCamera.takePicture();
				}
				// A round that sets zoom gets no zoom block back, and likewise for compensation,
				// so the client must parse the reply according to the flags it sent.
				if (setZoom) {
					mCamera.setZoomValue(zoom);
				} else {
					output.writeBoolean(mCamera.isZoom());
					output.writeInt(mCamera.getZoomValue());
					output.writeInt(mCamera.getZoomMin());
					output.writeInt(mCamera.getZoomMax());
				}
				if (setCompensate) {
					mCamera.setCompensateValue(compensate);
				} else {
					output.writeBoolean(mCamera.isCompensate());
					output.writeInt(mCamera.getCompensateValue());
					output.writeInt(mCamera.getCompensateMin());
					output.writeInt(mCamera.getCompensateMax());
				}
				// These fields and the battery level are written in every round, in this fixed
				// order.
				output.writeBoolean(mCamera.canTakePicture());
				output.writeBoolean(mCamera.isFlash());
				output.writeBoolean(mCamera.getFlashMode());
				output.writeBoolean(mCamera.isAutoFocus());
				output.writeInt(mCamera.getAutoFocus());
				output.writeBoolean(mCamera.isFrontCamera());
				output.writeBoolean(mCamera.isTablet());
				output.writeInt(mCallback.getBattery());

				byte[] frame = nextFrame();
				if (frame != null) {
					// On a frame BitmapFactory cannot read, outWidth and outHeight come back as
					// -1, which the check below rejects.
					BitmapFactory.decodeByteArray(frame, 0, frame.length, mBounds);
				}
				// The frame block is true, width, height, camera orientation, byte length and the
				// bytes; otherwise a single false.
				if (frame != null && mBounds.outWidth > 0 && mBounds.outHeight > 0) {
					output.writeBoolean(true);
					output.writeInt(mBounds.outWidth);
					output.writeInt(mBounds.outHeight);
					output.writeInt(mCamera.getOrientation());
					output.writeInt(frame.length);
					output.write(frame);
					countFrame();
				} else {
					output.writeBoolean(false);
				}
				output.flush();
			}
		} finally {
			Implements.closeStream(input);
			Implements.closeStream(output);
		}
	}

	@SuppressWarnings("unchecked")
	private byte[] nextFrame() throws InterruptedException {
		// A BlockingQueue waits up to FRAME_WAIT = 200 ms and throws InterruptedException when end
		// interrupts it; any other queue returns at once, null when empty.
		if (mQueue instanceof BlockingQueue) {
			return ((BlockingQueue<byte[]>) mQueue).poll(FRAME_WAIT, TimeUnit.MILLISECONDS);
		}
		return mQueue.poll();
	}

	private void countFrame() {
		mFrames++;
		long now = System.currentTimeMillis();
		if (now - mSecond >= 1000) {
			// Example: 15 frames over 1250 ms gives 15 * 1000 / 1250 = 12 frames per second, and
			// counting restarts from now.
			mClientFrames = (int) (mFrames * 1000 / (now - mSecond));
			mFrames = 0;
			mSecond = now;
		}
	}
}
