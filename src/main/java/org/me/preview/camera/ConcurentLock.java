/*
 * A ConditionVariable with two volatile flags, working and preview, which CameraWindow's loops
 * check each time they wake from block().
 */
package org.me.preview.camera;

import android.os.ConditionVariable;

public final class ConcurentLock extends ConditionVariable {

	private volatile boolean mWork = false;
	private volatile boolean mPreview = false;

	public void setWorking(boolean state) {
		mWork = state;
	}

	public boolean isWorking() {
		return mWork;
	}

	public void setPreview(boolean state) {
		mPreview = state;
	}

	public boolean isPreview() {
		return mPreview;
	}
}
