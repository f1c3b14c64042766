package org.me.preview.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.List;

/**
 * Camera helpers.
 */
public final class CameraImplements {

	/**
	 * Large and extra large screens count as tablets.
	 */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isMultiCamera() {
		return Camera.getNumberOfCameras() > 1;
	}

	/**
	 * Opens the camera for its parameters; null when it cannot be opened.
	 */
	private static Camera.Parameters getParameters(int number) {
		Camera camera = null;
		try {
			camera = Camera.open(number);
			return camera.getParameters();
		} catch (Exception e) {
			Log.d("Remote Camera", "Can Not Read Camera " + e.getLocalizedMessage());
			return null;
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
	}

	/**
	 * The camera's preview sizes with the saved one, or the camera's own, as default.
	 */
	public static SupportedPreview getSupportedPreviews(Context context, int number, String saved) {
		Camera.Parameters parameters = getParameters(number);
		SupportedPreview supported = PreviewFormat.getPreviewSupported(parameters);
		if (supported != null) {
			supported.setDefault(PreviewFormat.getPreviewSize(parameters, PreviewFormat.getSavedSize(saved)));
		}
		return supported;
	}

	/**
	 * The camera's picture sizes with the saved one, or the largest, as default.
	 */
	public static SupportedPicture getSupportedPictures(Context context, int number, String saved) {
		Camera.Parameters parameters = getParameters(number);
		SupportedPicture supported = PictureFormat.getPictureSupported(parameters);
		if (supported != null) {
			supported.setDefault(PictureFormat.getPictureSize(parameters, PictureFormat.getSavedSize(saved)));
		}
		return supported;
	}

	static boolean isSurfaceTexture() {
		return true;
	}

	static SurfaceTexture getSurfaceTexture() {
		return new SurfaceTexture(0);
	}

	static SurfaceHolder getSurfaceHolder(Context context) {
		return new SurfaceView(context).getHolder();
	}

	static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	static String offFlash() throws Exception {
		return Camera.Parameters.FLASH_MODE_OFF;
	}

	/**
	 * Torch where the camera has it, else on.
	 */
	static String onFlash(Camera.Parameters parameters) throws Exception {
		List<String> modes = parameters.getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH) ? Camera.Parameters.FLASH_MODE_TORCH
				: Camera.Parameters.FLASH_MODE_ON;
	}

	static boolean isFlash(Camera.Parameters parameters) throws Exception {
		List<String> modes = parameters.getSupportedFlashModes();
		return modes != null && (modes.contains(Camera.Parameters.FLASH_MODE_TORCH) || modes.contains(Camera.Parameters.FLASH_MODE_ON));
	}

	static boolean isFocus(Context context, Camera.Parameters parameters) throws Exception {
		List<String> modes = parameters.getSupportedFocusModes();
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS) && modes != null
				&& modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
	}

	/**
	 * A buffer that holds one NV21 frame of the preview size.
	 */
	static FrameBuffer getBuffer(Camera.Parameters parameters, PreviewFormat size, int quality) throws Exception {
		int length = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		FrameBuffer buffer = new FrameBuffer(length, size.width, size.height);
		buffer.setQuality(quality);
		return buffer;
	}

	/**
	 * The fastest preview frame rate range the camera offers.
	 */
	static void setPreviewFps(Camera.Parameters parameters) throws Exception {
		List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
		if (ranges != null && !ranges.isEmpty()) {
			int[] fastest = ranges.get(0);
			for (int[] range : ranges) {
				if (range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] > fastest[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]) {
					fastest = range;
				}
			}
			parameters.setPreviewFpsRange(fastest[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fastest[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		}
	}

	/**
	 * Opens the camera with the given index, or the first one when there is no such camera; the
	 * index used is given back in state[0]. Null without any camera.
	 */
	static Camera getCamera(Camera.CameraInfo info, int[] state, int number) throws Exception {
		int count = Camera.getNumberOfCameras();
		if (count == 0) {
			return null;
		}
		state[0] = number >= 0 && number < count ? number : 0;
		Camera.getCameraInfo(state[0], info);
		return Camera.open(state[0]);
	}
}
