package org.me.floating;

/**
 * Notifications from the floating preview, including full-screen changes: force is true when the
 * window is shown, false when the user flips the mode; isFullScreen is the mode now in force.
 */
public interface FloatingCallback {
	
	void onBegin();
	void onFinish();
	void onFullScreen(boolean force, boolean isFullScreen);
}
