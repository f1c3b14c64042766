package org.ixsavo.camera;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import host.Android;

/**
 * What several tests share: the preview overlay on screen, a finger on a view, the pictures saved
 * in a folder and free ports.
 */
final class Helpers {

	private Helpers() {
	}

	/**
	 * The overlay's root view, while the window manager holds it.
	 */
	static View overlay() {
		return Android.window(R.id.preview_window);
	}

	static int pictures(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".jpg"));
		return files == null ? 0 : files.length;
	}

	/**
	 * A finger at the view's horizontal middle and the given height.
	 */
	static void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void touch(View view, int action) {
		touch(view, action, view.getHeight() / 2f);
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Whether nothing listens on the port. A listener closed while its thread waits in accept lets
	 * the port go only when that thread wakes, so callers wait for this.
	 */
	static boolean isFree(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
