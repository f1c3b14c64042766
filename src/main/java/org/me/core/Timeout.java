package org.me.core;

import android.os.ConditionVariable;
import android.util.Log;

import org.me.constant.Constant;

/**
 * A Thread object can start only once, so each instance gives at most one timeout; a later begin()
 * ends in the catch below.
 */
public abstract class Timeout extends Thread implements Constant {
	/**
	 * Wait Time
	 */
	private int mWait = 0;
	
	/**
	 * Running States
	 */
	public static enum Running { YES, NO }
	
	/**
	 * Running Flag
	 */
	private volatile Running mRunnung = Running.NO;

	/**
	 * Thread Control
	 */
	private final ConditionVariable mLock = new ConditionVariable();
	
	/**
	 * Called when the wait time passed without end()
	 */
	protected abstract void onTimeout();
	
	/**
	 * Begin the Thread
	 * @param wait - Time to Wait
	 */
	public void begin(int wait) {
		if(mRunnung != Running.YES) {
			mRunnung = Running.YES;
			mWait = wait;
			try {
				// Closed before start so block() waits; a leftover open() would make it return at
				// once.
				mLock.close();
				start();
			} catch(IllegalThreadStateException e) {
				Log.d("Remote Camera", "Alredy running", e);
			}
		}
	}
	
	/**
	 * End Thread
	 */
	public void end() {
		// Cleared before open() so the woken thread sees NO and skips onTimeout().
		mRunnung = Running.NO;
		mLock.open();
	}
	
	@Override
	public void run() {
		Log.d("Remote Camera", "Begin Timeout Thread");
		mLock.block(mWait);
		if(mRunnung == Running.YES) 
			onTimeout();
		Log.d("Remote Camera", "End Timeout Thread");
	}
}
