package org.me.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs execute on the main thread after a delay and then at a fixed period, until stop.
 */
public abstract class RepeatTask<T> {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final T mObject;
	private long mPeriod;

	private final Runnable mRepeat = new Runnable() {
		@Override
		public void run() {
			// The next run is posted first, so a stop() inside execute still removes it.
			mHandler.postDelayed(this, mPeriod);
			execute(mObject);
		}
	};

	protected RepeatTask(T object) {
		mObject = object;
	}

	protected abstract void execute(T object);

	public void start(long delay, long period) {
		mPeriod = period;
		mHandler.removeCallbacks(mRepeat);
		mHandler.postDelayed(mRepeat, delay);
	}

	public void stop() {
		mHandler.removeCallbacks(mRepeat);
	}
}
