/*
 * Runs the camera server and the remote preview together in one Robolectric process and checks
 * them end to end. It then checks the server's wire protocol, its dynamic JPEG quality and its
 * preview-size choice on their own. Tests that need a device build it through device(), which
 * creates the Android helper that tearDown uses to destroy every service still running. The
 * helper's runUntil pumps the main looper and starts or stops the services the app asked for, so
 * every wait here goes through it rather than sleeping.
 */
package org.ixsavo.camera;

import static org.ixsavo.camera.Helpers.freePort;
import static org.ixsavo.camera.Helpers.isFree;
import static org.ixsavo.camera.Helpers.overlay;
import static org.ixsavo.camera.Helpers.pictures;
import static org.ixsavo.camera.Helpers.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.media.FrameSaver;
import org.me.preview.camera.CameraCallBack;
import org.me.preview.camera.CameraWindow;
import org.me.preview.camera.FrameBuffer;
import org.me.preview.camera.PreviewFormat;
import org.me.server.camera.NetworkServer;
import org.me.server.camera.base.ServerCallback;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Android;
import host.Host;

/**
 * Phone A's camera server and phone B's remote preview, in one process over TCP on
 * 127.0.0.1 (connection_mode "1").
 */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

	/**
	 * Upper bound of each wait, in milliseconds.
	 */
	private static final long WAIT = 20000;

	/**
	 * Set only by device(); tests that build no device leave it null, which is why tearDown checks
	 * it.
	 */
	private Android mAndroid;

	@After
	public void tearDown() {
		if (mAndroid != null) {
			// Destroys every service the helper still tracks, so services started by a failed test
			// do not outlive it.
			mAndroid.shutdown();
		}
	}

	/**
	 * Prefs pass to Host.settings as given, as alternating keys and values, e.g.
	 * "connection_port", port.
	 */
	private Application device(Object... prefs) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		Host.settings(app, prefs);
		mAndroid = new Android(app);
		return app;
	}

	@Test
	public void serverStreamsCameraToRemoteOverlay() throws Exception {
		// Chosen before the device exists because it goes into the connection_port preference.
		int port = freePort();
		Application app = device("connection_mode", "1", "connection_port", port, "vibrate_shutter", true);
		File folder = FrameSaver.createFolder(app);
		// Count before the shot; the shutter step waits for the count to rise above it.
		int before = pictures(folder);
		// A: the request that Main's switch sends.
		Intent switchIntent = Active.getServiceIntent(app, new Bundle());
		// The same intent is sent again at the end, where the test expects it to stop the server,
		// so it is kept.
		app.startService(switchIntent);
		// A state of 1 is what this test takes as the server being up.
		assertTrue("server up", mAndroid.runUntil(() -> Engine.getState() == 1, WAIT));
		Notification note = shadowOf(mAndroid.getService(Engine.class)).getLastForegroundNotification();
		// With connection mode "1" the address shown in the notification is the loopback one.
		assertTrue(note.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("127.0.0.1"));

		// B: Remote started for the address typed in Main.
		app.startService(new Intent(app, Remote.class).setAction("org.ixsavo.camera.ACTION_REMOTE_START")
				.putExtra("new_device_adress", "127.0.0.1"));
		// A width above zero means the overlay has been laid out, not only added.
		assertTrue("overlay shown", mAndroid.runUntil(() -> overlay() != null && overlay().getWidth() > 0, WAIT));
		View root = overlay();
		View window = root.findViewById(R.id.preview_window);
		// One-element array so the lambda keeps the previous drawing between polls.
		Bitmap[] last = new Bitmap[1];
		// False on the first poll, when there is nothing to compare, and true only once two
		// successive drawings differ, so one static picture cannot pass.
		assertTrue("A's changing picture reaches WindowHardware", mAndroid.runUntil(() -> {
			Bitmap now = Android.draw(window);
			boolean changed = last[0] != null && !now.sameAs(last[0]);
			last[0] = now;
			return changed;
		}, WAIT));
		// getResource("/") finds the test classes directory; the screenshot goes to a screens
		// folder beside it.
		File screens = new File(new File(StreamTest.class.getResource("/").toURI()).getParentFile(), "screens");
		screens.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(screens, "overlay.png"))) {
			Android.draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// The zoom slider's top is A's largest zoom; two flash toggles later A has reported it back.
		SeekBar zoom = root.findViewById(R.id.zoom_slider);
		touch(zoom, MotionEvent.ACTION_DOWN, 0);
		touch(zoom, MotionEvent.ACTION_UP, 0);
		View light = root.findViewById(R.id.preview_ligth);
		light.performClick();
		// Waited on rather than asserted at once, because the selected state is expected to change
		// only after A answers.
		assertTrue("A's flash on", mAndroid.runUntil(light::isSelected, WAIT));
		light.performClick();
		assertTrue("A's flash off", mAndroid.runUntil(() -> !light.isSelected(), WAIT));
		assertEquals(zoom.getMax(), zoom.getProgress());

		// Holding the shutter focuses A, letting go takes the picture that A saves.
		View shutter = root.findViewById(R.id.preview_shuter);
		View focus = root.findViewById(R.id.preview_focus);
		touch(shutter, MotionEvent.ACTION_DOWN, 1);
		assertTrue("A focused", mAndroid.runUntil(() -> focus.getVisibility() == View.VISIBLE && focus.isPressed(), WAIT));
		touch(shutter, MotionEvent.ACTION_UP, 1);
		assertTrue("picture saved on A", mAndroid.runUntil(() -> pictures(folder) > before, WAIT));
		// A non-null pattern shows the vibrator ran; device() turned vibrate_shutter on for this.
		assertNotNull("shutter vibrates", shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

		// Back in Main stops Remote; the switch's second request stops the server.
		app.stopService(new Intent(app, Remote.class));
		// Both must hold: Remote reporting it has stopped and its overlay window gone.
		assertTrue("overlay closed", mAndroid.runUntil(() -> !Remote.isWorking() && overlay() == null, WAIT));
		app.startService(switchIntent);
		// getService returns null once the helper has destroyed Engine, either because it was
		// stopped or because it stopped itself.
		assertTrue("server stopped", mAndroid.runUntil(() -> mAndroid.getService(Engine.class) == null, WAIT));
		assertTrue("port free", mAndroid.runUntil(() -> isFree(port), WAIT));
	}

	/**
	 * Camera and server joined as Engine joins them, with the test as both callbacks.
	 */
	private static final class Phone implements CameraCallBack, ServerCallback {
		/**
		 * Bumped by the server's callbacks and read by the test thread inside runUntil, hence
		 * volatile.
		 */
		volatile int connected;
		volatile int disconnected;

		@Override
		public void onClientConnected() {
			connected++;
		}

		@Override
		public void onClientDisconnected() {
			disconnected++;
		}

		@Override
		public int getBattery() {
			// The battery value the server reports; the third entry of round's result is expected
			// to be this 2.
			return 2;
		}

		/**
		 * Camera events this test does not check are left empty.
		 */
		@Override
		public void onError() {
		}

		@Override
		public void onPrepare() {
		}

		@Override
		public void onBegin(boolean success) {
		}

		@Override
		public void onFinish() {
		}
	}

	/**
	 * One round of the client's half (ClientInterface.doInBackground): returns the reported zoom
	 * and compensation (when not set this round) and battery; a frame is read and dropped.
	 */
	private static int[] round(DataOutputStream out, DataInputStream in, Integer zoom, Integer compensate) throws IOException {
		// True keeps the session going; the test ends the first session by writing false where
		// this true would be.
		out.writeBoolean(true);
		out.writeByte(1);
		out.writeBoolean(false);
		out.writeBoolean(false);
		out.writeBoolean(false);
		// Each flag says whether its int follows, so the ints are written in flag order, zoom
		// first.
		out.writeBoolean(zoom != null);
		out.writeBoolean(compensate != null);
		if (zoom != null) {
			out.writeInt(zoom);
		}
		if (compensate != null) {
			out.writeInt(compensate);
		}
		out.flush();
		int[] state = new int[3];
		// The reply carries zoom only when this round did not set it; skipping the block otherwise
		// keeps reads aligned, and state[0] stays 0.
		if (zoom == null) {
			in.readBoolean();
			state[0] = in.readInt();
			in.readInt();
			in.readInt();
		}
		if (compensate == null) {
			in.readBoolean();
			state[1] = in.readInt();
			in.readInt();
			in.readInt();
		}
		// Unchecked fields are still read so that the next int read is the battery.
		for (int i = 0; i < 4; i++) {
			in.readBoolean();
		}
		in.readInt();
		in.readBoolean();
		in.readBoolean();
		state[2] = in.readInt();
		// True means a frame follows: three ints, then a length and that many bytes, read fully so
		// the next round starts at its first byte.
		if (in.readBoolean()) {
			in.readInt();
			in.readInt();
			in.readInt();
			in.readFully(new byte[in.readInt()]);
		}
		return state;
	}

	@Test
	public void serverClampsRequestsAndServesTheNextClient() throws Exception {
		Application app = device();
		int port = freePort();
		Phone phone = new Phone();
		// Capacity one: camera and server share this queue, so at most one frame waits between
		// them.
		Queue<byte[]> stack = new ArrayBlockingQueue<byte[]>(1);
		CameraWindow camera = new CameraWindow(app, stack, phone, new Handler());
		NetworkServer server = new NetworkServer(app, stack, camera, phone);
		// Camera and server refer to each other, so the server is handed to the camera after both
		// exist.
		camera.setServer(server);
		server.baginProcesing(port);
		camera.baginProcesing(0, 0, false, null, null);
		try {
			assertTrue(mAndroid.runUntil(camera::isZoom, WAIT));
			try (Socket socket = new Socket("127.0.0.1", port)) {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// Before any request, the camera's zoom is 0.
				assertEquals(0, round(out, in, null, null)[0]);
				// The camera's zoom runs 0..30 and its exposure -6..6.
				round(out, in, 45, -10);
				// Worked clamp: 45 becomes 30, -10 becomes -6, and 2 is Phone's battery. This
				// round sets nothing, so both values are read back.
				assertArrayEquals(new int[] {30, -6, 2}, round(out, in, null, null));
				// Rounds run for 1.3 seconds so the frames-per-second count has had more than a
				// second to fill.
				long end = System.currentTimeMillis() + 1300;
				while (System.currentTimeMillis() < end) {
					round(out, in, null, null);
				}
				assertTrue("frames per second sent to the client", server.getClientFrames() > 0);
				out.writeBoolean(false);
				out.flush();
				assertTrue("session ended", mAndroid.runUntil(() -> phone.disconnected == 1, WAIT));
			}
			// The count goes back to 0 once the client has gone.
			assertEquals(0, server.getClientFrames());
			try (Socket socket = new Socket("127.0.0.1", port)) {
				int[] state = round(new DataOutputStream(socket.getOutputStream()), new DataInputStream(socket.getInputStream()), null, null);
				// The first client's zoom outlives its session: the second client reads 30 without
				// asking.
				assertEquals("the next client is served", 30, state[0]);
				assertTrue(mAndroid.runUntil(() -> phone.connected == 2, WAIT));
				// Stopping the server ends the session too, and says so.
				server.endProcesing();
				assertTrue("disconnect reported", mAndroid.runUntil(() -> phone.disconnected == 2, WAIT));
			}
		} finally {
			// Runs even when an assertion fails. On the normal path this ends the server a second
			// time.
			server.endProcesing();
			camera.endProcesing();
		}
		assertTrue("port free", mAndroid.runUntil(() -> isFree(port), WAIT));
	}

	/**
	 * Asks for one compressed copy of the frame at the given client frame rate. If nothing was
	 * queued, poll returns null and reading length fails the test.
	 */
	private static int jpegSize(FrameBuffer buffer, int frames) throws IOException {
		LinkedBlockingQueue<byte[]> stack = new LinkedBlockingQueue<>();
		buffer.getCompresed(stack, frames);
		return stack.poll().length;
	}

	@Test
	public void dynamicQualityFollowsClientFrames() throws Exception {
		// 320 x 240 NV21 holds 76800 bytes of luma plus half that of chroma: 115200 bytes.
		FrameBuffer dynamic = new FrameBuffer(320 * 240 * 3 / 2, 320, 240);
		// A fixed seed gives the same noise and JPEG sizes on every run; noise compresses poorly,
		// so quality shows in size.
		new Random(7).nextBytes(dynamic.getFrame());
		// Quality 0 lets the frame count choose. The asserts fix the bands: 0 and 6 give one size,
		// 7 and 14 a larger one, 15 larger still.
		dynamic.setQuality(0);
		int low = jpegSize(dynamic, 0);
		int normal = jpegSize(dynamic, 7);
		int high = jpegSize(dynamic, 15);
		assertEquals(low, jpegSize(dynamic, 6));
		assertEquals(normal, jpegSize(dynamic, 14));
		assertTrue(low < normal && normal < high);
		FrameBuffer fixed = new FrameBuffer(320 * 240 * 3 / 2, 320, 240);
		// Same picture as the dynamic buffer, so the sizes differ only by quality.
		System.arraycopy(dynamic.getFrame(), 0, fixed.getFrame(), 0, fixed.getFrame().length);
		// A fixed quality ignores the frame count: 0 and 20 both give the normal size.
		fixed.setQuality(FrameBuffer.QUALITY_NARMAL);
		assertEquals(normal, jpegSize(fixed, 0));
		assertEquals(normal, jpegSize(fixed, 20));
	}

	@Test
	public void savedPreviewSizeWinsOnlyWhenSupported() throws Exception {
		// Only the parameters are used below, so the camera is released at once.
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		camera.release();
		// The camera offers 320x240 and 640x480 and previews at 640x480.
		assertEquals("320 x 240", PreviewFormat.getPreviewSize(parameters, PreviewFormat.getSavedSize("[320,240]")).toString());
		// 1280x720 parses but the camera does not offer it, so the current 640x480 preview is
		// kept.
		assertEquals("640 x 480", PreviewFormat.getPreviewSize(parameters, PreviewFormat.getSavedSize("[1280,720]")).toString());
		// Only the bracketed form parses; anything else gives null.
		assertNull(PreviewFormat.getSavedSize("1280x720"));
		assertEquals("640 x 480", PreviewFormat.getPreviewSize(parameters).toString());
	}
}

