/*
 * Host stand-in (not app code) for the phone's camera device, which Robolectric lacks: it never
 * delivers preview frames and its takePicture gives an empty JPEG. While previewing, this shadow
 * fills each queued callback buffer with an NV21 picture that changes from frame to frame and
 * calls onPreviewFrame; takePicture gives a real JPEG of the current picture; autoFocus answers.
 * It is one back camera with zoom.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {

	/**
	 * Milliseconds between two preview frames.
	 */
	private static final long FRAME_TIME = 66;

	@RealObject
	private Camera mCamera;

	private final LinkedBlockingQueue<byte[]> mBuffers = new LinkedBlockingQueue<>();
	private volatile Camera.PreviewCallback mCallback;
	private volatile boolean mPreview = false;
	private volatile boolean mOpen = true;
	private volatile int mFrame = 0;
	private Thread mDevice;

	/**
	 * The phone has one back camera, mounted at 90 degrees, with autofocus.
	 */
	public static void install(Application app) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
	}

	@Override
	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("max-zoom") == null) {
			parameters.set("zoom-supported", "true");
			parameters.set("max-zoom", "30");
			parameters.set("zoom", "0");
		}
		return parameters;
	}

	@Override
	@Implementation
	protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
		super.setPreviewCallbackWithBuffer(callback);
		mCallback = callback;
	}

	@Override
	@Implementation
	protected void addCallbackBuffer(byte[] buffer) {
		super.addCallbackBuffer(buffer);
		mBuffers.offer(buffer);
	}

	@Override
	@Implementation
	protected synchronized void startPreview() {
		super.startPreview();
		mPreview = true;
		if (mDevice == null) {
			mDevice = new Thread(this::deliver, "Camera Device");
			mDevice.setDaemon(true);
			mDevice.start();
		}
	}

	@Override
	@Implementation
	protected void stopPreview() {
		super.stopPreview();
		mPreview = false;
	}

	@Override
	@Implementation
	protected void release() {
		super.release();
		mPreview = false;
		mOpen = false;
	}

	@Override
	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		super.autoFocus(callback);
		Thread focus = new Thread(() -> {
			sleep(100);
			callback.onAutoFocus(true, mCamera);
		}, "Camera Focus");
		focus.setDaemon(true);
		focus.start();
	}

	/**
	 * Like a real camera, taking a picture ends the preview; the JPEG has the picture size.
	 */
	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		mPreview = false;
		super.stopPreview();
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			Camera.Size size = getParameters().getPictureSize();
			int[] pixels = new int[size.width * size.height];
			for (int y = 0; y < size.height; y++) {
				for (int x = 0; x < size.width; x++) {
					pixels[y * size.width + x] = Color.rgb(luma(x, y, mFrame), 128 + chroma(mFrame), 128 - chroma(mFrame));
				}
			}
			Bitmap picture = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			picture.recycle();
			jpeg.onPictureTaken(out.toByteArray(), mCamera);
		}
	}

	private static int luma(int x, int y, int frame) {
		return (x + y + frame * 8) & 0xff;
	}

	private static int chroma(int frame) {
		return (frame * 4 % 200) - 100;
	}

	/**
	 * The device thread: one frame into each queued buffer while previewing.
	 */
	private void deliver() {
		while (mOpen) {
			byte[] buffer = null;
			try {
				buffer = mPreview ? mBuffers.poll(50, TimeUnit.MILLISECONDS) : null;
			} catch (InterruptedException e) {
				return;
			}
			Camera.PreviewCallback callback = mCallback;
			if (buffer != null && callback != null && mPreview) {
				Camera.Size size = getParameters().getPreviewSize();
				fill(buffer, size.width, size.height, ++mFrame);
				callback.onPreviewFrame(buffer, mCamera);
				sleep(FRAME_TIME);
			} else if (!mPreview) {
				sleep(10);
			}
		}
	}

	/**
	 * An NV21 picture: diagonal stripes that move with the frame and a colour that changes.
	 */
	private static void fill(byte[] buffer, int width, int height, int frame) {
		int frameSize = width * height;
		if (buffer.length < frameSize + frameSize / 2) {
			return;
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				buffer[y * width + x] = (byte) luma(x, y, frame);
			}
		}
		for (int i = frameSize; i + 1 < frameSize + frameSize / 2; i += 2) {
			buffer[i] = (byte) (128 - chroma(frame));
			buffer[i + 1] = (byte) (128 + chroma(frame));
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
