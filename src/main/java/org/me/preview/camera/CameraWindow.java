/*
 * Runs one camera session on a background worker and turns its preview frames into JPEG images for
 * a shared queue. baginProcesing stores the settings and starts the worker with a camera number.
 * doInBackground opens and configures the camera, then sleeps on a ConcurentLock that
 * onPreviewFrame opens for each frame, and compresses a frame whenever the queue is empty. A
 * still-picture request breaks the preview loop; the picture is taken and saved, and preview
 * restarts. endProcesing clears the lock's flags to leave both loops. Zoom, exposure, flash, focus
 * and rotation controls act only while inPreviewState is true, and they change the shared
 * mParamter.
 */
package org.me.preview.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Queue;

import org.caltebex.stabilty.stacktrace.Debuger;
import org.me.constant.Constant;
import org.me.core.MultiThreded;
import org.me.core.RemeinWake;
import org.me.media.FrameSaver;
import org.me.server.camera.base.ServerInterface;

public final class CameraWindow extends MultiThreded<Object, Boolean, Object> implements Constant, Camera.PreviewCallback, Camera.AutoFocusCallback, Camera.PictureCallback {

	private final Context mContext;
	private SurfaceTexture mSurface;
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private Camera.Parameters mParamter;

	private PreviewFormat mPreviewSize;
	private PictureFormat mPictureSize;

	/**
	 * Closed before the worker starts and after each wake-up, and opened by onPreviewFrame,
	 * onPictureTaken and endProcesing; its two flags tell the worker which loop to stay in.
	 */
	private final ConcurentLock mFlowControl = new ConcurentLock();
	/**
	 * True only between startPreview and the end of the preview loop; the control methods check
	 * it, so they do nothing during a still capture or before setup.
	 */
	private volatile boolean inPreviewState = false;
	private CameraCallBack mCallBack = null;

	private FrameBuffer mBuffer = null;
	/**
	 * Outgoing JPEG frames; the worker offers a new frame only when it finds this queue empty.
	 */
	private final Queue<byte[]> mStack;
	private boolean isFlash = false;
	private boolean isFocus = false;

	private final Handler mFocusHandler;
	private final FocusTimeout mTimeout;
	private volatile int mFocus = FOCUS_INDETERMIN;
	public static final int FOCUS_RUNNING = 0, FOCUS_INDETERMIN = 1, FOCUS_TRUE = 2, FOCUS_FALSE = 3;
	private boolean mFlash = false;
	private volatile boolean takePicture = false;
	private final FrameSaver mFrameSaver;

	private int mCameraNumber = 0;
	private int mOrientationCamera = 0; //orientacja w jakiej kamera jest zamotowana w tablecie lub telefonie :(
	private boolean mFrontCamera = false;
	private boolean isTablet = false;

	private ServerInterface mServer;
	private int mQuality = FrameBuffer.QUALITY_LOW;
	private int mOrientation = 0;

	private boolean mZoomSupported = false;
	private int mZoomValue = 0;
	private int mZoomMin = 0;
	private int mZoomMax = 0;

	private boolean mCompensateSupported = false;
	private int mCompensateValue = 0;
	private int mCompensateMin = 0;
	private int mCompensateMax = 0;

	private boolean mHighFps = false;
	private String mPictureSizeSaved = null;
	private String mPreviewSizeSaved = null;

	public CameraWindow(Context context, Queue<byte[]> stack, CameraCallBack call, Handler handler) {
		mContext = context;
		mStack = stack;
		mCallBack = call;

		mFocusHandler = handler;
		mTimeout = new FocusTimeout();

		// The same CameraImplements.isSurfaceTexture() check later chooses how the preview is
		// attached and whether pictures are allowed.
		if (CameraImplements.isSurfaceTexture()) {
			mSurface = CameraImplements.getSurfaceTexture();
		} else {
			mHolder = CameraImplements.getSurfaceHolder(context);
		}

		mFrameSaver = new FrameSaver(context);
		isTablet = CameraImplements.isTablet(mContext);
	}

	public void setServer(ServerInterface server) {
		mServer = server;
	}

	/**
	 * Closing the lock before execute makes the worker's first block() wait for a real frame. The
	 * settings are read by doInBackground, so they are stored before execute; an exception from
	 * starting is only logged.
	 */
	public void baginProcesing(int number, int quality, boolean fps, String pictureSize, String previewSize) {
		try {
			mQuality = quality;
			mHighFps = fps;
			mPictureSizeSaved = pictureSize;
			mPreviewSizeSaved = previewSize;
			mFlowControl.setWorking(true);
			mFlowControl.setPreview(true);
			mFlowControl.close();
			execute(number);
		} catch (Exception e) {
			Log.d("Remote Camera", "Camera Alredy Running");
		}
	}

	/**
	 * Both flags go false before open(), so a worker blocked in either wait wakes up, skips the
	 * frame work, stops the preview, leaves both loops and releases the camera.
	 */
	public void endProcesing() {
		mFlowControl.setWorking(false);
		mFlowControl.setPreview(false);
		mFlowControl.open();
	}

	public Context getContext() {
		return mContext;
	}

	public Camera getCamera() {
		return mCamera;
	}

	public boolean isCamera() {
		return mCamera != null;
	}

	public boolean isTablet() {
		return isTablet;
	}

	/**
	 * Ignored while a focus run is in progress. A 1000 ms FocusTimeout posted on mFocusHandler
	 * returns the state to FOCUS_INDETERMIN if onAutoFocus never arrives, and onAutoFocus removes
	 * it when it does. If autoFocus throws, mFocus stays FOCUS_RUNNING until that timeout.
	 */
	public synchronized void startAutoFocus() {
		if (mCamera != null && inPreviewState && mFocus != FOCUS_RUNNING) {
			mFocus = FOCUS_RUNNING;
			try {
				mCamera.autoFocus(this);
			} catch (Exception e) {
				Log.d("Remote Camera", "Autofocus Alredy Running");
			}

			//wywołuje się w przypadku gdy autoficus się zawiesi
			mFocusHandler.postDelayed(mTimeout, 1000);
		}
	}

	/**
	 * A pending FocusTimeout stays posted but only acts on FOCUS_RUNNING.
	 */
	public void stopAutoFocus() {
		if (mCamera != null && inPreviewState) {
			mFocus = FOCUS_INDETERMIN;
			mCamera.cancelAutoFocus();
		}
	}

	/**
	 * FOCUS_RUNNING=0, FOCUS_INDETERMIN=1, FOCUS_TRUE=2, FOCUS_FALSE=3
	 */
	public int getAutoFocus() {
		return inPreviewState ? mFocus : FOCUS_INDETERMIN;
	}

	public boolean isAutoFocus() {
		return isFocus;
	}

	/**
	 * Toggles the flash: a current mode of torch or on becomes CameraImplements.offFlash(), and
	 * any other mode becomes onFlash(mParamter); mFlash mirrors the result. A null flash mode
	 * changes nothing, and a failure is only logged.
	 */
	public synchronized void startFlashMode() {
		if (isFlash()) {
			try {
				String state = mParamter.getFlashMode();
				if (state != null) {
					if (state.equals(Camera.Parameters.FLASH_MODE_TORCH) || state.equals(Camera.Parameters.FLASH_MODE_ON)) {
						mParamter.setFlashMode(CameraImplements.offFlash());
						mFlash = false;
					} else {
						mParamter.setFlashMode(CameraImplements.onFlash(mParamter));
						mFlash = true;
					}
					mCamera.setParameters(mParamter);
				}
			} catch (Exception e) {
				Log.d("Remote Camera", "Flash Aborted No Active Camera", e);
			}
		}
	}

	public boolean getFlashMode() {
		return inPreviewState ? mFlash : false;
	}

	public boolean isFlash() {
		return mCamera != null && mParamter != null && inPreviewState && isFlash;
	}

	public boolean isZoom() {
		return mCamera != null && mParamter != null && inPreviewState && mZoomSupported;
	}

	public int getZoomValue() {
		return mZoomValue;
	}

	public int getZoomMin() {
		return mZoomMin;
	}

	public int getZoomMax() {
		return mZoomMax;
	}

	/**
	 * Clamps into [mZoomMin, mZoomMax] before applying; e.g. with a maximum of 30, a request of 45
	 * sets 30. It then stores the value read back from the parameters.
	 */
	public synchronized void setZoomValue(int zoom) {
		if (isZoom()) {
			try {
				zoom = Math.min(Math.max(zoom, mZoomMin), mZoomMax);
				mParamter.setZoom(zoom);
				mCamera.setParameters(mParamter);
				mZoomValue = mParamter.getZoom();
			} catch (Exception e) {
				Log.d("Remote Camera", "Zoom Aborted No Active Camera", e);
			}
		}
	}

	public boolean isCompensate() {
		return mCamera != null && mParamter != null && inPreviewState && mCompensateSupported;
	}

	public int getCompensateValue() {
		return mCompensateValue;
	}

	public int getCompensateMin() {
		return mCompensateMin;
	}

	public int getCompensateMax() {
		return mCompensateMax;
	}

	/**
	 * Same clamp, apply and read-back steps as zoom; e.g. with a range of -12..12, a request of
	 * -20 applies -12.
	 */
	public synchronized void setCompensateValue(int compensate) {
		if (isCompensate()) {
			try {
				compensate = Math.min(Math.max(compensate, mCompensateMin), mCompensateMax);
				mParamter.setExposureCompensation(compensate);
				mCamera.setParameters(mParamter);
				mCompensateValue = mParamter.getExposureCompensation();
			} catch (Exception e) {
				Log.d("Remote Camera", "Compensation Aborted No Active Camera", e);
			}
		}
	}

	/**
	 * Only raises a flag; the worker acts on it after compressing the next preview frame, when it
	 * breaks out of the preview loop to capture.
	 */
	public synchronized void takePicture() {
		if (canTakePicture()) {
			takePicture = true;
		}
	}

	public boolean canTakePicture() {
		return mCamera != null && inPreviewState && CameraImplements.isSurfaceTexture() && mFocus != FOCUS_RUNNING;
	}

	/**
	 * Parameters are written only when the mapped rotation changes; e.g. a back camera mounted at
	 * 90 maps device angles 80 and 100 both to 180, so the second call writes nothing.
	 */
	public void updateOrietation(int orientation) {
		if (mCamera != null && mParamter != null && inPreviewState) {
			try {
				orientation = setOrientation(orientation);
				if (orientation != mOrientation) {
					mOrientation = orientation;
					mParamter.setRotation(mOrientation);
					mCamera.setParameters(mParamter);
				}
			} catch (Exception e) {
				Log.d("Remote Camera", "Update Aborted No Active Camera", e);
			}
		}
	}

	/**
	 * -1 takes the angle from the display, with rotations 90 and 270 mapped to 270 and 90.
	 * Non-negative values round to the nearest 90, e.g. 100 gives (145 / 90) * 90 = 90 and 44
	 * gives 0. Back cameras add the mount angle and front cameras subtract from it, e.g. mount 270
	 * and angle 90 give (270 - 90 + 360) % 360 = 180.
	 */
	private int setOrientation(int orientation) {
		if (orientation == -1) {
			Display display = CameraImplements.getDisplay(mContext);
			switch (display.getRotation()) {
				case Surface.ROTATION_0:
					orientation = 0;
					break;
				case Surface.ROTATION_90:
					orientation = 270;
					break;
				case Surface.ROTATION_180:
					orientation = 180;
					break;
				case Surface.ROTATION_270:
					orientation = 90;
					break;
			}
		} else {
			//zaokrągla do najbliższej wielokrotności 90
			orientation = ((orientation + 45) / 90 * 90);
		}

		//naprawia zly obrat kamery w telefnach...
		if (mFrontCamera) {
			orientation = (mOrientationCamera - orientation + 360) % 360; //FRONT
		} else {
			orientation = (mOrientationCamera + orientation) % 360; //BACK
		}

		return orientation;
	}

	public int getOrientation() {
		return mOrientation;
	}

	/**
	 * Valid only after doInBackground has created mBuffer; getHeight has the same precondition.
	 */
	public int getWidth() {
		return mBuffer.getWidth();
	}

	public int getHeight() {
		return mBuffer.getHeight();
	}

	@Override
	protected Object doInBackground(Object... params) {
		// params[0] is the number passed to execute. publishProgress reports through onBegin
		// whether a camera opened, and a null camera ends the worker at once.
		mCallBack.onPrepare();
		openCamera((Integer) params[0]);
		publishProgress(isCamera());

		if (mCamera == null) {
			Log.d("Remote Camera", "No Active Camera Exit");
			return null;
		}

		// The wake lock is taken only once a camera exists, and the finally block leaves it.
		RemeinWake.getLock(mContext);
		try {
			mCamera.lock();

			mParamter = mCamera.getParameters();
			isFlash = CameraImplements.isFlash(mParamter);
			isFocus = CameraImplements.isFocus(mContext, mParamter);

			mZoomValue = mParamter.getZoom();
			mZoomMin = 0;
			mZoomMax = mParamter.getMaxZoom();
			mZoomSupported = mParamter.isZoomSupported();

			mCompensateValue = mParamter.getExposureCompensation();
			mCompensateMin = mParamter.getMinExposureCompensation();
			mCompensateMax = mParamter.getMaxExposureCompensation();
			// Exposure compensation counts as supported only when both limits are nonzero.
			mCompensateSupported = (mCompensateMin != 0 && mCompensateMax != 0) ? true : false;

			//Preview Size
			if (mPreviewSizeSaved != null) {
				mPreviewSize = PreviewFormat.getPreviewSize(mParamter, PreviewFormat.getSavedSize(mPreviewSizeSaved));
			} else {
				mPreviewSize = PreviewFormat.getPreviewSize(mParamter);
			}
			Log.d("Remote Camera", "Preview Size: " + mPreviewSize.toString());
			mBuffer = CameraImplements.getBuffer(mParamter, mPreviewSize, mQuality);
			// The preview size is set before the picture size is chosen, because getPictureSize
			// falls back to mParamter.getPreviewSize() when the camera lists no picture sizes.
			mParamter.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			mParamter.setPreviewFormat(ImageFormat.NV21);

			//Picture Size
			mPictureSize = PictureFormat.getPictureSize(mParamter, PictureFormat.getSavedSize(mPictureSizeSaved));
			Log.d("Remote Camera", "Picture Size: " + mPictureSize.width + ", " + mPictureSize.height);
			mParamter.setPictureSize(mPictureSize.width, mPictureSize.height);
			mParamter.setPictureFormat(ImageFormat.JPEG);

			mOrientation = setOrientation(-1);
			mParamter.setRotation(mOrientation);


			if (mHighFps) {
				CameraImplements.setPreviewFps(mParamter);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mParamter.setRecordingHint(true);
			}

			mCamera.setParameters(mParamter);
			if (CameraImplements.isSurfaceTexture()) {
				mCamera.setPreviewTexture(mSurface);
			} else {
				mCamera.setPreviewDisplay(mHolder);
			}
			mCamera.setPreviewCallbackWithBuffer(this); //Nie wywołuję przed wysetowaniem całej konfiguracji
			Log.d("Remote Camera", "Open Procesing Cycle");

			//Nekowana Petla otwarcia podglądu
			while (true == mFlowControl.isWorking()) {

				// Runs before each preview start, including restarts after a still capture.
				String state = mParamter.getFlashMode();
				if (state != null) {
					mFlash = (state.equals(Camera.Parameters.FLASH_MODE_TORCH) || state.equals(Camera.Parameters.FLASH_MODE_ON)) ? true : false;
				}

				// Preview stops after Camera.takePicture, so each pass of this loop starts it
				// again; inPreviewState goes true only after the buffer is queued.
				mCamera.startPreview();
				mCamera.addCallbackBuffer(mBuffer.getFrame()); //pozycjonuje przed uruchomieniem podgladu
				inPreviewState = true;

				//Nekowana Petla otwartego podglądu
				Log.d("Remote Camera", "Open Preview Cycle");
				// With a single callback buffer the camera delivers a frame and then waits until
				// the buffer is added back. Frames therefore arrive one at a time, and the array
				// is not overwritten while it is being compressed.
				while (true == mFlowControl.isPreview()) {
					mFlowControl.block(); //czekam na sygnał
					if (true == mFlowControl.isPreview()) {
						mFlowControl.close(); //jeżeli podgląd jest czynny usypiam

						if (mStack.isEmpty()) { //jeżeli stos wysyłanych danych nie jest pusty nie sprzedawaj nic
							// mServer must be set through setServer before the first frame; its
							// client frame count drives dynamic JPEG quality.
							mBuffer.getCompresed(mStack, mServer.getClientFrames()); //zawsze uaktualniać obrazek po zrobieniu zdjecia też
						}

						if (true == takePicture) { //jeżęli user wysłał żądanie zdjęcia
							// The buffer is not added back on this path, so no frame callback is
							// pending during the capture.
							takePicture = false;
							break; //przerywam aktualne oczekiwanie i kończe podgląd
						}
						mCamera.addCallbackBuffer(mBuffer.getFrame()); //transmituje dalej obrazek
					}
				}
				Log.d("Remote Camera", "Close Preview Cycle");
				//Nekowana Petla o-zamknietym podglądu

				inPreviewState = false;
				if (true == mFlowControl.isWorking()) {
					// Only the JPEG callback is passed, so the worker waits for onPictureTaken to
					// open the lock. The lock is closed again only while still working; after
					// endProcesing it stays open and the outer loop ends.
					mCamera.takePicture(null, null, this);
					mFlowControl.block(); //czekaj na informacje
					if (true == mFlowControl.isWorking()) {
						mFlowControl.close();
					}
				} else {
					mCamera.stopPreview();
				}
			}
			mCamera.setPreviewCallbackWithBuffer(null);

			if (CameraImplements.isSurfaceTexture()) {
				mCamera.setPreviewTexture(null);
			} else {
				mCamera.setPreviewDisplay(null);
			}
			Log.d("Remote Camera", "Close Procesing Cycle");

		} catch (OutOfMemoryError e) {
			inPreviewState = false;
			mCallBack.onError();
			Log.d("Remote Camera", "Camera Out Of Memory " + e.getLocalizedMessage());
			Debuger.saveException(mContext, e);
		} catch (Exception e) {
			inPreviewState = false;
			mCallBack.onError();
			Log.d("Remote Camera", "Camera Exception ", e);
			Debuger.saveException(mContext, e);
		} finally {
			// Runs on every path once a camera has opened, errors included, so the camera and the
			// wake lock are released.
			closeCamera();
			RemeinWake.leaveLock();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Boolean... sukces) {
		mCallBack.onBegin(sukces[0]);
	}

	@Override
	protected void onPostExecute(Object object) {
		// closeCamera nulls mCamera on success, so these steps act only on a camera or wake lock
		// still held.
		if (isCamera()) {
			Log.d("Remote Camera", "Working Camera Found Closing");
			closeCamera();
		}

		if (RemeinWake.isLock()) {
			RemeinWake.leaveLock();
		}

		mCallBack.onFinish();
	}

	/**
	 * The data array is mBuffer's frame, already filled by the camera, so only the worker needs
	 * waking.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		//budzi pętlę przetwarzania klatek
		mFlowControl.open();
	}

	/**
	 * CameraImplements.getCamera returns the index it opened through the one-element array. That
	 * index, not the requested number, is used to read the facing and mount angle for
	 * setOrientation. Any exception leaves mCamera null.
	 */
	private void openCamera(int number) {
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int[] state = new int[1];
			mCamera = CameraImplements.getCamera(info, state, number);
			mCameraNumber = state[0];
			if (isCamera()) {
				Camera.getCameraInfo(mCameraNumber, info);
				mFrontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) ? true : false;
				mOrientationCamera = info.orientation;
				Log.d("Remote Camera", "Camera Created " + mCameraNumber + ", " + mFrontCamera + ", " + mOrientationCamera);
			}
		} catch (Exception e) {
			mCamera = null;
			Log.d("Remote Camera", "Can Not Connect To Camera " + e.getLocalizedMessage());
		}

	}

	/**
	 * mCamera becomes null only after a successful release; when it is already null, the release
	 * call throws and the exception is only logged.
	 */
	private void closeCamera() {
		Log.d("Remote Camera", "Camera Destroy");
		try {
			mCamera.release();
			mCamera = null;
		} catch (Exception e) {
			Log.d("Remote Camera", "Can Not Close Camera " + e.getLocalizedMessage());
		}
	}

	public boolean isFrontCamera() {
		return mFrontCamera;
	}

	/**
	 * Only downgrades a focus run that is still going, so a result already delivered by
	 * onAutoFocus is kept.
	 */
	private final class FocusTimeout implements Runnable {

		@Override
		public void run() {
			Log.d("Remote Camera", "Autoficus State Timeout");
			if (mFocus == CameraWindow.FOCUS_RUNNING) {
				mFocus = CameraWindow.FOCUS_INDETERMIN;
			}
		}
	}

	@Override
	public void onAutoFocus(boolean state, Camera camera) {
		mFocusHandler.removeCallbacks(mTimeout);
		mFocus = state ? FOCUS_TRUE : FOCUS_FALSE;
	}

	/**
	 * Saves the still JPEG, then wakes the worker waiting after takePicture so that preview
	 * restarts.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		mFrameSaver.saveFrame(data, mContext);
		mFlowControl.open();
	}
}
