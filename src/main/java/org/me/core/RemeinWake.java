/*
 * Keeps at most one partial wake lock for the whole process: getLock creates and acquires it only
 * when none is kept, leaveLock releases it and drops it, and isLock reports whether one is kept.
 */
package org.me.core;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wake lock held for the camera session.
 */
public final class RemeinWake {

	private static PowerManager.WakeLock mLock;

	public static synchronized void getLock(Context context) {
		if (mLock == null) {
			PowerManager power = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			mLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RemoteCamera:camera");
			mLock.acquire();
		}
	}

	public static synchronized void leaveLock() {
		if (mLock != null) {
			if (mLock.isHeld()) {
				mLock.release();
			}
			// Dropped even when it is no longer held, so the next getLock builds a fresh lock.
			mLock = null;
		}
	}

	public static synchronized boolean isLock() {
		return mLock != null;
	}
}
