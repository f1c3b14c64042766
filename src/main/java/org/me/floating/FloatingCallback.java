package org.me.floating;

/**
 * Notifications from the floating preview, including full-screen changes and whether to animate
 * them.
 */
public interface FloatingCallback {
	
	void onBegin();
	void onFinish();
	void onFullScreen(boolean isFullScreen, boolean isAnimation);
}
