package org.me.core;

import android.util.Log;

/**
 * Background loop that, while the network is connected, calls prepare once, then interval
 * repeatedly, and finish when the connection drops or end() is called.
 */
public abstract class NetworkMonitor<T> {

	/**
	 * Pause between two intervals, and between retries, in milliseconds.
	 */
	private static final long INTERVAL = 1000;

	protected volatile boolean isConnected = false;

	private volatile boolean mWorking = false;
	private Thread mThread;
	private final Object mLock = new Object();

	protected NetworkMonitor() {
	}

	protected abstract boolean prepare() throws Exception;

	protected abstract boolean finish() throws Exception;

	@SuppressWarnings("unchecked")
	protected abstract void interval(T... params) throws Exception;

	public void begin() {
		if (mThread == null) {
			mWorking = true;
			mThread = new Thread(new Loop(), "Remote Camera Monitor");
			mThread.start();
		}
	}

	/**
	 * Stops the loop and waits for it; a blocking interval ends with its own timeout.
	 */
	public void end() {
		mWorking = false;
		synchronized (mLock) {
			mLock.notifyAll();
		}
		if (mThread != null) {
			mThread.interrupt();
			try {
				mThread.join(2000);
			} catch (InterruptedException e) {
				Log.d("Remote Camera", "Monitor Join Interrupted");
			}
			mThread = null;
		}
	}

	public void setConnected(boolean connected) {
		isConnected = connected;
		synchronized (mLock) {
			mLock.notifyAll();
		}
	}

	private void waitChange() {
		synchronized (mLock) {
			try {
				mLock.wait(INTERVAL);
			} catch (InterruptedException e) {
				Log.d("Remote Camera", "Monitor Wait Interrupted");
			}
		}
	}

	private final class Loop implements Runnable {

		@Override
		public void run() {
			while (mWorking) {
				if (!isConnected) {
					waitChange();
					continue;
				}
				boolean prepared = false;
				try {
					prepared = prepare();
					while (prepared && mWorking && isConnected) {
						interval();
						waitChange();
					}
				} catch (Exception e) {
					Log.d("Remote Camera", "Monitor Exception " + e.getLocalizedMessage());
				} finally {
					try {
						finish();
					} catch (Exception e) {
						Log.d("Remote Camera", "Monitor Finish Exception " + e.getLocalizedMessage());
					}
				}
				// A failed prepare or interval is tried again after a pause.
				if (mWorking) {
					waitChange();
				}
			}
		}
	}
}
