package org.ixsavo.camera;

/**
 * Whether Engine's servers were started by an activity-change request, so the next one stops
 * them.
 */
final class Switcher {

	private boolean mSwitchOn = false;

	boolean isSwitchOn() {
		return mSwitchOn;
	}

	void setSwitchOn() {
		mSwitchOn = true;
	}

	void setSwitchOff() {
		mSwitchOn = false;
	}
}
