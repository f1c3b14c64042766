/*
 * Receives events from a hosting view: its attach and detach, size and orientation changes,
 * finished screen saves, zoom steps, recording start and stop, and raw touch gestures, three of
 * which return a boolean.
 */
package org.ixvolin.api;

import android.content.Context;
import android.view.MotionEvent;

public interface WindowCallback {
	void onCreated(final Context context);
	void onDestroyed(final Context context);
	void onChanged(final Context context, final int target_width, final int target_height, final int orientation);
	void onScreenSaved();
	void onZoomOut();
	void onZoomIn();
	void onStartRecording();
	void onStopRecording();
	void onLongPress(final MotionEvent event);
	void onDoubleTap();
	boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY);
	boolean onDown(final MotionEvent event);
	boolean onSingleTapUp(final MotionEvent event);
}
