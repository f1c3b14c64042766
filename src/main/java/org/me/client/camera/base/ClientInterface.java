/*
 * Runs a request/response session with a remote camera over a ClientSocket. begin asks the
 * subclass for a ClientDevice and passes it to execute. doInBackground connects, optionally
 * retrying, and then loops. Each cycle writes a command block built from pending flags that the
 * public setters raise, reads back zoom and compensation ranges, camera state and battery, and,
 * when a frame follows, decodes it and hands it to ClientCallback.onFrame. end cancels the loop
 * and, if it is still running, arms Break to close the socket so a blocked read gives way.
 */
package org.me.client.camera.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.caltebex.stabilty.stacktrace.Debuger;
import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.core.MultiThreded;
import org.me.core.Timeout;
import org.me.preview.camera.CameraWindow;

public abstract class ClientInterface extends MultiThreded<ClientDevice, Boolean, Boolean>
		implements Constant
{
	/**
	 * Closes the current socket when its timer fires, forcing any blocked read or write in
	 * doInBackground to throw so the loop can exit.
	 */
	private final class Break extends Timeout
	{
		@Override
		protected void onTimeout()
		{
			if (mSocket != null)
			{
				mSocket.close();
			}
		}
	}

	public static final int NO_ERROR = -1;

	public static final int CONNECTION_ERROR = 1;

	public static final int TRANSMITION_ERROR = 2;

	public interface ClientCallback
	{
		void onBegin(boolean connected);

		void onPicture();

		void onClean();

		void onFrame(Bitmap bitmap, boolean front, boolean tablet,
				int orientation);

		void onFinish(boolean closed, int error, boolean closeWindow);
	}

	private final BitmapFactory.Options mOptions = new BitmapFactory.Options();

	private final byte[] mTemp = new byte[1 << 17];

	private long mConnectTime;

	/**
	 * The is/get fields hold the latest reply; the send/set/take fields are requests raised by
	 * setters and cleared by the loop once written.
	 */
	private boolean isFlash = false;

	private boolean getFlash = false;

	private boolean sendFlash = false;

	private boolean isFocus = false;

	private int getFocus = CameraWindow.FOCUS_INDETERMIN;

	private boolean sendFocus = false;

	private boolean canTakePicture = false;

	private boolean takePicture = false;

	private int errorCode = NO_ERROR;

	private boolean isFront = false;

	private boolean isTablet = false;

	private boolean isRunning = false;

	private Break mBreak = null;

	private int mBattery = 3;

	private ClientSocket mSocket;

	private boolean mZoomSupported = false;

	private int mZoomValue = 0;

	private int mZoomMin = 0;

	private int mZoomMax = 0;

	private boolean setZoom = false;

	private int mZoomNew = 0;

	private boolean mCompensateSupported = false;

	private int mCompensateValue = 0;

	private int mCompensateMin = 0;

	private int mCompensateMax = 0;

	private boolean setCompensate = false;

	private int mCompensateNew = 0;

	private final Context mContext;

	private final ClientCallback mCallback;

	/**
	 * Timeout in minutes; 0 or less means a single connect attempt with no retry.
	 */
	private int mConnectTimout = 0;

	private Bitmap mBitmap;

	@SuppressLint("NewApi")
	public ClientInterface(final Context context, final ClientCallback call)
	{
		mContext = context;
		mCallback = call;

		// Decoding shares a 1 << 17 (131072) byte temporary buffer across frames; inBitmap is
		// added later, once frame dimensions are known.
		mOptions.inPreferredConfig = BITMAP_CONFIG;
		mOptions.inSampleSize = 1;
		mOptions.inPurgeable = true;
		mOptions.inTempStorage = mTemp;
		mOptions.inInputShareable = true;
	}

	public void setTimeout(int timeout)
	{
		mConnectTimout = timeout;
	}

	public Context getContext()
	{
		return mContext;
	}

	public boolean isFlash()
	{
		return isFlash;
	}

	public boolean getFlash()
	{
		return getFlash;
	}

	public void sendFlash()
	{
		sendFlash = true;
	}

	public boolean isFocus()
	{
		return isFocus;
	}

	public int getFocus()
	{
		return getFocus;
	}

	public void sendFocus()
	{
		// Focus reads as indeterminate from this call until the next reply overwrites getFocus.
		getFocus = CameraWindow.FOCUS_INDETERMIN;
		sendFocus = true;
	}

	public void takePicture()
	{
		// Requests are dropped unless the last reply allowed a picture.
		if (canTakePicture())
		{
			takePicture = true;
		}
	}

	public boolean canTakePicture()
	{
		return canTakePicture;
	}

	public boolean isFrontCamera()
	{
		return isFront;
	}

	public boolean isTablet()
	{
		return isTablet;
	}

	public int getBattery()
	{
		return mBattery;
	}

	public boolean isZoom()
	{
		return mZoomSupported;
	}

	public int getZoomValue()
	{
		return mZoomValue;
	}

	public int getZoomMin()
	{
		return mZoomMin;
	}

	public int getZoomMax()
	{
		return mZoomMax;
	}

	public boolean isZoomPending()
	{
		return setZoom;
	}

	public void setZoom(int zoom)
	{
		if (isZoom())
		{
			// Clamped to the last range the server reported, e.g. with min 0 and max 30, 45
			// becomes 30 and -5 becomes 0; ignored when zoom is unsupported.
			mZoomNew = Math.min(Math.max(zoom, mZoomMin), mZoomMax);
			setZoom = true;
		}
	}

	public boolean isCompensate()
	{
		return mCompensateSupported;
	}

	public int getCompensateValue()
	{
		return mCompensateValue;
	}

	public int getCompensateMin()
	{
		return mCompensateMin;
	}

	public int getCompensateMax()
	{
		return mCompensateMax;
	}

	public boolean isCompensatePending()
	{
		return setCompensate;
	}

	public void setCompensate(int compensate)
	{
		if (isCompensate())
		{
			mCompensateNew = Math.min(Math.max(compensate, mCompensateMin),
					mCompensateMax);
			setCompensate = true;
		}
	}

	public abstract void endProcesing();

	protected abstract ClientDevice onBagin() throws Exception;

	protected abstract void onConnect(ClientSocket socket) throws Exception;

	public void begin()
	{
		try
		{
			// When onBagin returns null, no task starts and no callback fires; an exception
			// reports onFinish with CONNECTION_ERROR and closeWindow true.
			final ClientDevice device = onBagin();
			if (device != null)
			{
				execute(device);
			}
		}
		catch (final Exception e)
		{
			Log.d("Remote Camera", "Client Exception " + e.getLocalizedMessage());
			mCallback.onFinish(false, CONNECTION_ERROR, true);
		}
	}

	public void end()
	{
		// Cancelling alone stops the loop only at its next isCancelled check; the Break timer
		// covers a cycle blocked on I/O, and doInBackground stops that timer when it ends.
		cancel(false);
		if (isRunning)
		{
			mBreak = new Break();
			mBreak.begin(2000);
		}
	}

	@Override
	protected void onPreExecute()
	{
		isRunning = true;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}
	
	public int getOrientation()
	{
		return mOrientation;
	}
	
	private int mWidth;
	
	private int mHeight;

	private int mOrientation;

	@Override
	protected Boolean doInBackground(final ClientDevice... params)
	{
		Log.d("Remote Camera", "Begin Remote Connection");
		try
		{
			if (mConnectTimout > 0)
			{
				// retry until connected; the timeout is given in minutes
				mConnectTime = System.currentTimeMillis();
				Exception exception = null;
				boolean connected = false;
				while (!isCancelled())
				{
					final long time = System.currentTimeMillis();
					// For example, a timeout of 2 gives 120000 ms; once that is exceeded, the last
					// connect exception, if any, is rethrown and reported as CONNECTION_ERROR.
					if (time - mConnectTime > mConnectTimout * 60 * 1000)
					{
						if (exception != null)
						{
							throw exception;
						}
						throw new Exception("Cannot Connect");
					}
					// A fresh socket on each attempt, since a failed one is closed below.
					mSocket = params[0].createSocket();
					try
					{
						onConnect(mSocket);
						connected = true;
						break;
					}
					catch (final Exception e)
					{
						exception = e;
						try
						{
							if (mSocket != null)
							{
								mSocket.close();
							}
						}
						catch (final Exception ee)
						{
							Log.d("Remote Camera", "Cannot Close Socket", ee);
						}
						SystemClock.sleep(1000);
						Log.d("Remote Camera", "Connection Waiting Cycle");
					}
				}
				if (!connected)
				{
					return false;
				}
			}
			else
			{
				mSocket = params[0].createSocket();
				onConnect(mSocket);
			}
		}
		catch (final Exception e)
		{
			errorCode = CONNECTION_ERROR;
			Log.d("Remote Camera", "Client Exception, connection " + e.getLocalizedMessage());
			return false;
		}
		// onBegin(true) tells the callback that the connection is up.
		publishProgress(true);
		DataInputStream dis = null;
		DataOutputStream dos = null;
		boolean loop = true;
		try
		{
			dis = new DataInputStream(new BufferedInputStream(mSocket.getInputStream(), 102400));
			dos = new DataOutputStream(mSocket.getOutputStream());
			while (!isCancelled())
			{
				// Each cycle opens with true and a constant byte 1; the single false after the
				// loop closes the session.
				dos.writeBoolean(true);
				dos.writeByte(1);
				dos.writeBoolean(sendFocus);
				if (sendFocus)
				{
					sendFocus = false;
				}
				dos.writeBoolean(sendFlash);
				if (sendFlash)
				{
					sendFlash = false;
				}
				dos.writeBoolean(takePicture);
				if (takePicture)
				{
					takePicture = false;
					mCallback.onPicture();
				}

				// The pending flags are copied once, so the writes and the matching reads below
				// agree even if a setter runs mid-cycle.
				final boolean setZoom = this.setZoom;
				final boolean setCompensate = this.setCompensate;

				dos.writeBoolean(setZoom);
				dos.writeBoolean(setCompensate);

				if (setZoom)
				{
					mZoomValue = mZoomNew;
					this.setZoom = false;
					dos.writeInt(mZoomNew);
				}
				if (setCompensate)
				{
					mCompensateValue = mCompensateNew;
					this.setCompensate = false;
					dos.writeInt(mCompensateNew);
				}

				// A state block is read only in cycles that did not send a new value for it, so
				// the peer must follow the same rule or the stream falls out of step.
				if (!setZoom)
				{
					mZoomSupported = dis.readBoolean();
					mZoomValue = dis.readInt();
					mZoomMin = dis.readInt();
					mZoomMax = dis.readInt();
				}
				if (!setCompensate)
				{
					mCompensateSupported = dis.readBoolean();
					mCompensateValue = dis.readInt();
					mCompensateMin = dis.readInt();
					mCompensateMax = dis.readInt();
				}

				dos.flush();

				canTakePicture = dis.readBoolean();
				isFlash = dis.readBoolean();
				getFlash = dis.readBoolean();
				isFocus = dis.readBoolean();
				getFocus = dis.readInt();
				isFront = dis.readBoolean();
				isTablet = dis.readBoolean();
				mBattery = dis.readInt();
				final boolean frame = dis.readBoolean();
				if (frame)
				{
					mWidth = dis.readInt();
					mHeight = dis.readInt();
					mOrientation = dis.readInt();
					// Non-positive dimensions abort the loop through the exception handler with
					// TRANSMITION_ERROR.
					if (mWidth <= 0 || mHeight <= 0)
					{
						throw new IOException("Invalid frame dimensions " + mWidth + "x" + mHeight);
					}
					// On Honeycomb and later, one bitmap of the frame size is reused as inBitmap
					// and recreated only when the size changes; earlier versions leave mBitmap
					// null.
					if ((mBitmap == null || mBitmap.getWidth() != mWidth || mBitmap.getHeight() != mHeight)
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					{
						mBitmap = Bitmap.createBitmap(mWidth, mHeight, BITMAP_CONFIG);
						mOptions.inBitmap = mBitmap;
					}
					final int size = dis.readInt();
					if (size < 0)
					{
						throw new IOException("Invalid frame size " + size);
					}
                    if (mArray == null || mArray.length < size)
                    {
                    	// Grows to twice the needed size to limit reallocations, e.g. 40000 bytes
                    	// gives 80000; above Integer.MAX_VALUE / 2, doubling would overflow, so
                    	// the exact size is used.
                    	mArray = new byte[size > Integer.MAX_VALUE / 2 ? size : size * 2];		
					}
					dis.readFully(mArray, 0, size);
					final Bitmap bitmap = BitmapFactory.decodeByteArray(mArray, 0, size, mOptions);
					// With a reused bitmap the callback receives the same object each frame, so it
					// must finish with it before the next decode; without reuse the bitmap is
					// recycled right after this call.
					mCallback.onFrame(bitmap, isFront, isTablet, mOrientation);
					if (mBitmap == null)
					{
						bitmap.recycle();
					}
				}
			}
			dos.writeBoolean(false);
		}
		catch (final OutOfMemoryError e)
		{
			errorCode = TRANSMITION_ERROR;
			loop = false;
			Log.d("Remote Camera", "Client Out Of Memory " + e.getLocalizedMessage());
			Debuger.saveException(mContext, e);
		}
		catch (final Exception e)
		{
			errorCode = TRANSMITION_ERROR;
			loop = false;
			Log.d("Remote Camera", "Client Exception, server loop ", e);
			Debuger.saveException(mContext, e);
		}
		finally
		{
			Implements.closeStream(dis);
			Implements.closeStream(dos);
			// Runs on every exit after connecting, errors included: the socket closes, mBitmap is
			// recycled, and onClean is called.
			mSocket.close();
			if (mBitmap != null && !mBitmap.isRecycled())
			{
				mBitmap.recycle();
				mBitmap = null;
			}
			mCallback.onClean();
		}
		if (mBreak != null)
		{
			// Stops the Break timer so it does not fire after the loop has already ended.
			mBreak.end();
		}
		Log.d("Remote Camera", "End Remote Connection");
		// False after a read or write failure, true when the loop left through cancellation.
		return loop;
	}
	
	private byte[] mArray;

	@SuppressLint("NewApi")
	@Override
	protected void onProgressUpdate(final Boolean... values)
	{
		mCallback.onBegin(values[0]);
	}

	@Override
	protected void onCancelled()
	{
		isRunning = false;
		// Cancellation reports closed as true and keeps the window open, passing whatever
		// errorCode the loop set.
		mCallback.onFinish(true, errorCode, false);
	}

	@Override
	protected void onPostExecute(final Boolean result)
	{
		isRunning = false;
		// Normal completion passes the loop result as closed and asks for the window to close.
		mCallback.onFinish(result, errorCode, true);
	}
}
