package org.ixsavo.camera;

import static org.ixsavo.camera.Helpers.freePort;
import static org.ixsavo.camera.Helpers.overlay;
import static org.ixsavo.camera.Helpers.pictures;
import static org.ixsavo.camera.Helpers.touch;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.media.FrameSaver;
import org.me.preview.camera.PreviewFormat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import host.Android;
import host.Host;

/**
 * Recording in the network preview: the record button writes the preview's frames as an MP4 into
 * the storage folder, through the separately installed encoder app.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	private Android mAndroid;
	private Application mApp;
	private Main mMain;
	private int mPort;

	@After
	public void tearDown() throws Exception {
		if (mMain != null) {
			mMain.onBackPressed();
			mAndroid.runUntil(() -> !Remote.isWorking(), 5000);
			mMain.findViewById(R.id.detect_switch_preview).performClick();
			mAndroid.runUntil(() -> !Engine.isWorking(), 5000);
		}
		if (mAndroid != null) {
			mAndroid.shutdown();
		}
	}

	/**
	 * The server started from Main's switch and the remote preview connected to it, as in the
	 * network stream; returns the overlay's root once frames are drawn.
	 */
	private View preview(boolean encoder) throws Exception {
		mPort = freePort();
		mApp = RuntimeEnvironment.getApplication();
		Host.device(mApp);
		if (encoder) {
			Host.installEncoder(mApp);
		}
		// The small preview size the camera offers, so the encoder keeps up on a slow machine.
		Host.settings(mApp, "connection_mode", "1", "connection_port", mPort, "preview_size", new PreviewFormat(320, 240).serialize());
		mAndroid = new Android(mApp);
		mMain = mAndroid.launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
		mMain.findViewById(R.id.detect_switch_preview).performClick();
		assertTrue("server up", mAndroid.runUntil(() -> Engine.getState() == 1, 5000));
		mApp.startService(new Intent(mApp, Remote.class).setAction("org.ixsavo.camera.ACTION_REMOTE_START")
				.putExtra("new_device_adress", "127.0.0.1"));
		View[] root = new View[1];
		assertTrue("preview", mAndroid.runUntil(() -> (root[0] = overlay()) != null
				&& root[0].findViewById(R.id.preview_shuter).isEnabled(), 10000));
		mAndroid.runUntil(() -> false, 500);
		return root[0];
	}

	private static File[] list(File folder, String end) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(end));
		return files == null ? new File[0] : files;
	}

	/**
	 * Lightest minus darkest luma of a decoded frame.
	 */
	private static int contrast(Picture frame) {
		int min = 255, max = 0;
		for (byte luma : frame.getPlaneData(0)) {
			min = Math.min(min, luma + 128);
			max = Math.max(max, luma + 128);
		}
		return max - min;
	}

	@Test
	public void recordedPreviewIsVideoInGallery() throws Exception {
		View root = preview(true);
		File folder = FrameSaver.createFolder(mApp);
		View shutter = root.findViewById(R.id.preview_shuter);
		touch(shutter, MotionEvent.ACTION_DOWN);
		touch(shutter, MotionEvent.ACTION_UP);
		assertTrue("picture", mAndroid.runUntil(() -> pictures(folder) == 1, 5000));

		View record = root.findViewById(R.id.preview_record);
		assertTrue("record enabled", mAndroid.runUntil(() -> shutter.isEnabled() && record.isEnabled(), 5000));
		record.performClick();
		assertTrue("recording", mAndroid.runUntil(() -> record.isSelected(), 5000));
		// The recorder takes the newest frame each time the encoder is free.
		mAndroid.runUntil(() -> false, 3000);
		record.performClick();
		assertTrue("video", mAndroid.runUntil(() -> list(folder, "_video.mp4").length == 1
				&& ShadowMediaScannerConnection.getSavedPaths().contains(list(folder, "_video.mp4")[0].getPath()), 5000));
		assertTrue("stopped", mAndroid.runUntil(() -> !record.isSelected(), 2000));

		byte[] first, last;
		int frames = 0;
		try (FileChannelWrapper channel = NIOUtils.readableChannel(list(folder, "_video.mp4")[0])) {
			FrameGrab grab = FrameGrab.createFrameGrab(channel);
			Picture frame = grab.getNativeFrame();
			// The phone's landscape frames, drawn upright; decoded frames share one buffer.
			assertTrue(frame.getCroppedWidth() < frame.getCroppedHeight());
			first = last = frame.getPlaneData(0).clone();
			for (; frame != null && frames < 1000; frame = grab.getNativeFrame(), frames++) {
				assertTrue("striped", contrast(frame) > 100);
				last = frame.getPlaneData(0).clone();
			}
		}
		assertTrue("frames " + frames, frames >= 3);
		assertFalse("moving", Arrays.equals(first, last));

		// The gallery from Main's menu lists the video, with its badge, beside the picture.
		Images images = ImagesTest.open(mAndroid, mMain, 2);
		GridView grid = images.findViewById(R.id.list);
		mAndroid.runUntil(() -> false, 1000);
		for (int i = 0; i < 2; i++) {
			Drawable badge = ((ImageView) grid.getChildAt(i).findViewById(R.id.type)).getDrawable();
			if (((File) grid.getItemAtPosition(i)).getName().endsWith(".mp4")) {
				assertNotNull(badge);
			} else {
				assertNull(badge);
			}
		}
		View window = images.getWindow().getDecorView();
		Bitmap screen = Android.draw(window);
		File screens = new File(new File(RecordingTest.class.getResource("/robolectric.properties").toURI()).getParentFile().getParentFile(), "screens");
		screens.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(screens, "gallery.png"))) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void recordStaysDisabledWithoutEncoderApp() throws Exception {
		// The sound picked in the settings has since been removed; a phone's player refuses to
		// start unprepared.
		Host.settings(RuntimeEnvironment.getApplication(), "signal_sound", "file:///sdcard/Notifications/removed.ogg");
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		View root = preview(false);
		View record = root.findViewById(R.id.preview_record);
		mAndroid.runUntil(() -> false, 1000);
		assertFalse(record.isEnabled());
		// the shutter still takes the picture, without the sound
		View shutter = root.findViewById(R.id.preview_shuter);
		touch(shutter, MotionEvent.ACTION_DOWN);
		touch(shutter, MotionEvent.ACTION_UP);
		assertTrue("picture", mAndroid.runUntil(() -> pictures(FrameSaver.createFolder(mApp)) == 1, 5000));
	}
}
