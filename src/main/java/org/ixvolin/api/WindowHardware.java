/*
 * Displays camera frames handed in through surfaceDraw by keeping its own copy bitmap, which
 * onDraw, the screen-capture task and the video recorder all render through the same drawBitmap
 * transform of rotation, flip and resize. A fair read-write lock guards that copy: copying a frame
 * in and releasing it on detach take the write lock, while the three renderers take the read lock.
 * Touch input goes first to a scale detector and then to a gesture detector, and the recognised
 * gestures, zooms, saves and recording start and stop are reported to the WindowCallback set with
 * setInterface. Recording is requested with setVideoRecodring and then driven frame by frame from
 * surfaceDraw, which wakes a background Record task for each new frame.
 */
package org.ixvolin.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.ConditionVariable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.me.constant.Constant;
import org.me.core.MultiThreded;
import org.me.media.FrameSaver;
import org.me.media.VideoSaver;
import org.me.preview.camera.CameraImplements;

/**
 * The view is its own listener for both detectors, so the gesture overrides below are invoked by
 * mGesture and mScaleGesture from inside onTouchEvent.
 */
public final class WindowHardware extends View implements Constant, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {
	/**
	 * Fair mode grants the lock roughly in arrival order, so a steady stream of readers cannot
	 * starve the frame copy that needs the write lock.
	 */
	private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock(true);
	private final Lock readLock = mLock.readLock();
	private final Lock writeLock = mLock.writeLock();
	private final Context mContext;
	private final GestureDetector mGesture;
	private WindowCallback mInteract = null;
	private final Matrix mMatrix = new Matrix();
	private final Paint mPaint = new Paint();
	/**
	 * Takes mPaint's settings at construction, so it keeps filtering off even after onDraw turns
	 * filtering on in mPaint; surfaceDraw uses it for the unscaled frame copy.
	 */
	private final Paint mCopy = new Paint();
	private final Canvas mCanvas = new Canvas();
	private final ScaleGestureDetector mScaleGesture;
	/**
	 * Latest frame copy; null until the first surfaceDraw and again after detach.
	 */
	private Bitmap mBitmap;
	private Capture mCapture;
	private Record mRecord;
	/**
	 * Event time of the last scale begin or end; onTouchEvent drops single-pointer events within
	 * 200 ms of it.
	 */
	private long mScaleEventTime = 0;
	/**
	 * Wall-clock time of the last zoom sent by onScale; gestureEventExpire measures the 70 ms
	 * throttle from it.
	 */
	private long mLastEventTime = 0;
	/**
	 * Defaults: stretch to fill, no flip, rotation taken from each frame's orientation.
	 */
	private Resize mResize = Resize.ZOOM_FIT;
	private boolean isFront = false;
	private boolean isTablet = false;
	private boolean isClientTablet = false;
	private int mOrientation = 0;
	private Flip mFlip = Flip.FLIP_NONE;
	private Rotate mRotate = Rotate.ROTATE_AUTO;
	private volatile boolean mDumpRunning = false;

	public WindowHardware(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mPaint.setAntiAlias(false);
		mPaint.setFilterBitmap(false);
		mPaint.setDither(false);
		mCopy.set(mPaint);
		mGesture = new GestureDetector(context, this);
		mGesture.setOnDoubleTapListener(this);
		mScaleGesture = new ScaleGestureDetector(context, this);
		// Whether this device is a tablet decides the video dimensions in Record.getWidth and
		// getHeight.
		isClientTablet = CameraImplements.isTablet(context);
	}

	public WindowHardware(Context context) {
		this(context, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first so it can track pinches; while several
		// pointers are down or a pinch is running the event is consumed and the gesture detector
		// never sees it.
		mScaleGesture.onTouchEvent(event);
		if (event.getPointerCount() > 1 || mScaleGesture.isInProgress()) {
			return true;
		} else {
			// Ignore single-pointer events arriving right after a scale gesture
			if (Math.abs(mScaleEventTime - event.getEventTime()) < 200) {
				return false;
			} else {
				// Resetting to 0 keeps the 200 ms window from matching again until the next scale
				// begin or end.
				mScaleEventTime = 0;
				return mGesture.onTouchEvent(event);
			}
		}
	}

	/**
	 * True once more than 70 ms have passed since the last zoom; e.g. a zoom at t=1000 blocks
	 * further zooms and long presses until t=1071.
	 */
	private boolean gestureEventExpire() {
		return System.currentTimeMillis() - mLastEventTime > 70;
	}

	public void setFlip(final Flip value) {
		mFlip = value;
	}

	public void setRotate(final Rotate value) {
		mRotate = value;
	}

	public void setResize(final Resize value) {
		mResize = value;
	}

	public void setInterface(final WindowCallback value) {
		mInteract = value;
	}

	/**
	 * True only on Honeycomb and later, where the first onDraw switches mPaint's filtering to
	 * match hardware acceleration.
	 */
	private boolean mInitialSet = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? false : true;
	private boolean mVideoRecording = false;

	/**
	 * Flips the recording request and returns the new state; below Honeycomb it returns false and
	 * changes nothing. The recorder starts or stops only on the next surfaceDraw.
	 */
	public boolean setVideoRecodring() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			return false;
		} else {
			mVideoRecording = mVideoRecording ? false : true;
			return mVideoRecording;
		}
	}

	public boolean isVideoRecording() {
		// A request made before any frame has arrived reads as false.
		return mVideoRecording && mBitmap != null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mInteract != null) mInteract.onCreated(mContext);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mInteract != null) mInteract.onDestroyed(mContext);
		// The write lock keeps onDraw, the capture task and the recorder off mBitmap while it is
		// recycled.
		writeLock.lock();
		try {
			if(mBitmap != null) {
				// Unbinding the canvas first keeps mCanvas from holding the recycled bitmap;
				// surfaceDraw binds a fresh one.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					mCanvas.setBitmap(null);
				}
				mBitmap.recycle();
				mBitmap = null;
			}
		} finally {
			writeLock.unlock();
		}
	}

	public int getOrientation() {
		return mOrientation;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mInitialSet) {
			mInitialSet = false;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mPaint.setFilterBitmap(this.isHardwareAccelerated());
			}
		}
		readLock.lock();
		try {
			// Clearing to black keeps areas the transformed frame leaves uncovered, such as
			// ZOOM_OUT bars, from showing old content.
			canvas.drawColor(Color.BLACK);
			if (mBitmap != null && !mBitmap.isRecycled()) {
				drawBitmap(canvas, mMatrix, mBitmap, mPaint, isFront, isTablet, mOrientation);
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * The screen is scaled against the bitmap's own width and height.
	 */
	private void rotate0(Canvas canvas, Bitmap bitmap, Matrix m) {
		m.postRotate(0);
		setScale(m, canvas.getWidth(), canvas.getHeight(), bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * A 90 degree turn about the origin puts the image at x from minus its height to 0, so
	 * shifting by the height brings it back on screen; width and height swap for scaling, e.g.
	 * 640x480 becomes 480 wide by 640 tall.
	 */
	private void rotate90(Canvas canvas, Bitmap bitmap, Matrix m) {
		m.postRotate(90);
		m.postTranslate(bitmap.getHeight(), 0);
		setScale(m, canvas.getWidth(), canvas.getHeight(), bitmap.getHeight(), bitmap.getWidth());
	}

	/**
	 * After 180 degrees the image lies at negative x and y, so it is shifted back by its full
	 * width and height.
	 */
	private void rotate180(Canvas canvas, Bitmap bitmap, Matrix m) {
		m.postRotate(180);
		m.postTranslate(bitmap.getWidth(), bitmap.getHeight());
		setScale(m, canvas.getWidth(), canvas.getHeight(), bitmap.getWidth(), bitmap.getHeight());
	}

	/**
	 * After 270 degrees the image lies at negative y, so it is shifted down by the bitmap width;
	 * the dimensions swap as in rotate90.
	 */
	private void rotate270(Canvas canvas, Bitmap bitmap, Matrix m) {
		m.postRotate(270);
		m.postTranslate(0, bitmap.getWidth());
		setScale(m, canvas.getWidth(), canvas.getHeight(), bitmap.getHeight(), bitmap.getWidth());
	}

	/**
	 * Maps x to width minus x; it runs after scaling, so the canvas width, not the bitmap's, is
	 * the mirror span.
	 */
	private void setFlipHorizontal(final float width, final Matrix m) {
		m.postScale(-1, 1);
		m.postTranslate(width, 0);
	}

	/**
	 * Maps y to height minus y, using the canvas height for the same reason as setFlipHorizontal.
	 */
	private void setFlipVertical(final float height, final Matrix m) {
		m.postScale(1, -1);
		m.postTranslate(0, height);
	}

	/**
	 * ZOOM_FIT scales each axis on its own, e.g. a turned 480x640 frame on a 1080x1920 canvas gets
	 * 2.25 by 3.0 and is distorted. ZOOM_IN takes the larger factor so the image covers the screen
	 * and overflow is cropped; any other mode takes the smaller so the image fits with bars.
	 */
	private void setScale(final Matrix m, final float screen_x, final float screen_y, final float image_x, final float image_y) {
		if (mResize == Resize.ZOOM_FIT) {
			m.postScale(screen_x / image_x, screen_y / image_y);
		} else {
			float scale_x = screen_x / image_x;
			float scale_y = screen_y / image_y;
			float scale = 1;
			switch (mResize) {
			case ZOOM_IN:
				scale = Math.max(scale_x, scale_y);
				break;
			default:
				scale = Math.min(scale_x, scale_y);
				break;
			}
			// With factors 2.25 and 3.0 ZOOM_IN picks 3.0, giving 1440x1920, so center_x is (1080
			// - 1440) / 2 = -180, cropping 180 pixels on each side.
			float center_x = (screen_x - (image_x * scale)) / 2;
			float center_y = (screen_y - (image_y * scale)) / 2;
			m.postScale(scale, scale);
			m.postTranslate(center_x, center_y);
		}
	}

	private void drawBitmap(final Canvas canvas, final Matrix m, final Bitmap bitmap, final Paint paint, final boolean is_front, final boolean is_tablet, final int orientation) {
		// The matrix is rebuilt for each draw: rotation with its translate and scale first, then
		// any flip about the canvas edges.
		m.reset();
		switch (mRotate) {
		// A locked rotation shows tablets unturned and other devices turned 90 degrees, with an
		// extra vertical mirror for a front camera.
		case ROTATE_LOCK:
			if (is_tablet) {
				rotate0(canvas, bitmap, m);
			} else {
				rotate90(canvas, bitmap, m);
				if (is_front) setFlipVertical(canvas.getHeight(), m);
			}
			break;
		case ROTATE_AUTO:
			// Orientations other than 90, 180 or 270, including 0 and unexpected values, get no
			// rotation.
			switch (orientation) {
			case 90:
				rotate90(canvas, bitmap, m);
				break;
			case 180:
				rotate180(canvas, bitmap, m);
				break;
			case 270:
				rotate270(canvas, bitmap, m);
				break;
			default:
				rotate0(canvas, bitmap, m);
				break;
			}
			break;
		case ROTATE_90:
			rotate90(canvas, bitmap, m);
			break;
		case ROTATE_180:
			rotate180(canvas, bitmap, m);
			break;
		case ROTATE_270:
			rotate270(canvas, bitmap, m);
			break;
		case ROTATE_0:
			rotate0(canvas, bitmap, m);
			break;
		}
		// FLIP_NONE matches no case and leaves the matrix as it is; FLIP_BOTH applies both
		// mirrors.
		switch (mFlip) {
		case FLIP_VERTICAL:
			setFlipVertical(canvas.getHeight(), m);
			break;
		case FLIP_HORIZONTAL:
			setFlipHorizontal(canvas.getWidth(), m);
			break;
		case FLIP_BOTH:
			setFlipVertical(canvas.getHeight(), m);
			setFlipHorizontal(canvas.getWidth(), m);
			break;
		}
		canvas.drawBitmap(bitmap, m, paint);
	}

	/**
	 * Null frames are ignored. The frame's pixels are drawn into mBitmap, so the caller keeps its
	 * frame; mBitmap is sized from the first frame after creation or detach.
	 */
	public void surfaceDraw(Bitmap frame, boolean is_front, boolean is_tablet, int orientation) {
		if (frame != null) {
			if (mBitmap == null || mBitmap.isRecycled()) {
				mBitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), BITMAP_CONFIG);
				mCanvas.setBitmap(mBitmap);
			}
			writeLock.lock();
			try {
				mCanvas.drawBitmap(frame, 0, 0, mCopy);
			} finally {
				writeLock.unlock();
			}
			isFront = is_front;
			isTablet = is_tablet;
			mOrientation = orientation;
			// postInvalidate can be called off the UI thread and schedules onDraw to show the new
			// frame.
			this.postInvalidate();
			// Each frame either feeds the recorder or stops it, so clearing the request ends
			// recording at the next frame.
			if (mVideoRecording) {
				beginRecorder();
			} else {
				finishRecorder();
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent event) {
		if (mInteract != null) mInteract.onDown(event);
		// Returning true whatever the callback says makes onTouchEvent return true, so the view
		// keeps getting the rest of the touch.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		if (mInteract != null) mInteract.onSingleTapUp(event);
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mInteract != null) mInteract.onScroll(e1, e2, distanceX, distanceY);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		// Long presses are held back during a pinch and for 70 ms after a zoom.
		if (!mScaleGesture.isInProgress() && mInteract != null) {
			if (gestureEventExpire()) mInteract.onLongPress(event);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (mInteract != null) mInteract.onDoubleTap();
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// At most one zoom per 70 ms, and each call reports only direction, so a pinch becomes a
		// series of zoom steps; a factor of exactly 1 sends nothing but still restarts the window.
		if (gestureEventExpire()) {
			mLastEventTime = System.currentTimeMillis();
			if (mInteract == null) return true;
			if (detector.getScaleFactor() > 1) {
				mInteract.onZoomIn();
			} else if (detector.getScaleFactor() < 1) {
				mInteract.onZoomOut();
			}
		}
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Marking scale begin and end lets onTouchEvent drop stray single-pointer events around a
		// pinch.
		mScaleEventTime = detector.getEventTime();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mScaleEventTime = detector.getEventTime();
	}

	/**
	 * The first call creates and starts a Record; later calls only wake its loop for the new
	 * frame. Without a usable frame bitmap the request is dropped.
	 */
	public void beginRecorder() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			if (mRecord == null) {
				mRecord = new Record();
				mRecord.begin();
			} else {
				mRecord.update();
			}
		} else {
			mVideoRecording = false;
		}
	}

	/**
	 * Signals the recorder to end and drops the reference; the background loop finishes the video
	 * on its own.
	 */
	public void finishRecorder() {
		mVideoRecording = false;
		if (mRecord != null) {
			mRecord.end();
			mRecord = null;
		}
	}

	public void saveScreen() {
		// Capture.run declines to start while a capture is still running.
		if (mBitmap == null && mCapture != null) return;
		mCapture = new Capture();
		mCapture.run();
	}

	/**
	 * Each constant carries a numeric code through value(); setScale treats every constant but
	 * ZOOM_FIT and ZOOM_IN as fit-inside.
	 */
	public static enum Resize {
		ZOOM_FIT(0),
		ZOOM_IN(1),
		ZOOM_OUT(2);

		private final int value;

		Resize(final int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	public static enum Flip {
		FLIP_NONE(0),
		FLIP_VERTICAL(1),
		FLIP_HORIZONTAL(2),
		FLIP_BOTH(3);
		private final int value;

		Flip(final int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	public static enum Rotate {
		ROTATE_LOCK(0),
		ROTATE_AUTO(1),
		ROTATE_0(2),
		ROTATE_90(3),
		ROTATE_180(4),
		ROTATE_270(5);
		private final int value;

		Rotate(final int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	/**
	 * Renders the current frame at the view's size with the on-screen transform and hands the
	 * result to FrameSaver on a background thread.
	 */
	private final class Capture extends MultiThreded<Object, Object, Boolean> {
		public void run() {
			if (!mDumpRunning) execute();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			mDumpRunning = true;
			if (mBitmap == null) return false;
			try {
				Bitmap out = Bitmap.createBitmap(WindowHardware.this.getWidth(), WindowHardware.this.getHeight(), Constant.BITMAP_CONFIG);
				Canvas canvas = new Canvas(out);
				try {
					readLock.lock();
					try {
						canvas.drawColor(Color.BLACK);
						// Checked again under the read lock because detach can clear mBitmap after
						// the first check.
						if (mBitmap == null) return false;
						drawBitmap(canvas, mMatrix, mBitmap, mPaint, isFront, isTablet, mOrientation);
					} finally {
						readLock.unlock();
					}
				} finally {
					// Unbinding before recycle keeps the canvas from holding a recycled bitmap.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) canvas.setBitmap(null);
				}

				// The save result decides whether onScreenSaved fires.
				boolean saved = FrameSaver.saveBitmap(out, WindowHardware.this.getContext());
				out.recycle();
				return saved;
			} catch (OutOfMemoryError e) {
				Log.d("Remote Camera", "Can't Capture Screen Out Of Memory", e);
				return false;
			} catch (Exception e) {
				Log.d("Remote Camera", "Exception In Capturing Thread", e);
				return false;
			}

		}

		@Override
		protected void onCancelled() {
			mDumpRunning = false;
			mCapture = null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Clearing the flag lets the next saveScreen start a new capture; only a successful
			// save is reported.
			mDumpRunning = false;
			mCapture = null;
			if (result && mInteract != null) mInteract.onScreenSaved();
		}
	}

	/**
	 * Renders the latest frame into its own bitmap and appends it to a VideoSaver; surfaceDraw
	 * wakes it once per frame through mLock.
	 */
	public final class Record extends MultiThreded<Object, Object, Object> {
		private VideoSaver mSaver;

		private Bitmap videoBitmap;
		private final Matrix videoMatrix = new Matrix();
		private final Canvas videoCanvas = new Canvas();
		private volatile boolean mWork = false;
		private final ConditionVariable mLock = new ConditionVariable();

		/**
		 * A second call while working does nothing; a failing execute is logged rather than
		 * thrown.
		 */
		public void begin() {
			if (mWork) return;
			mWork = true;
			mLock.close();
			try {
				execute();
			} catch (Exception e) {
				Log.d("Remote Camera", "Recorder Alredy Running", e);
			}
		}

		public void end() {
			// Clearing mWork before opening means the woken loop sees false, exits and finishes
			// the video.
			mWork = false;
			mLock.open();
		}

		public boolean isRunning() {
			return mWork;
		}

		public void update() {
			mLock.open();
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {
				// Each pass records mBitmap once, then closes and blocks until update or end. An
				// update arriving during a pass is undone by that close, so slow encoding skips
				// frames instead of queueing them; skipping the close after end lets block return
				// so the loop exits.
				while (mWork) {
					startRecording(mBitmap);
					if (mWork) mLock.close();
					mLock.block();
				}
			} catch (Exception e) {
				mVideoRecording = false;
				Log.d("Remote Camera", "Exception In Recorder Thread", e);
			} catch (OutOfMemoryError e) {
				mVideoRecording = false;
				Log.d("Remote Camera", "Can't Record Screen Out Of Memory", e);
			} finally {
				// An error ends the recording too: the video is finished and its buffer released.
				stopRecording();
			}
			return null;
		}

		private int getWidth(Bitmap bitmap) {
			// On a non-tablet width and height swap, e.g. a 640x480 frame gives a 480x640 video.
			return isClientTablet ? bitmap.getWidth() : bitmap.getHeight();
		}

		private int getHeight(Bitmap bitmap) {
			return isClientTablet ? bitmap.getHeight() : bitmap.getWidth();
		}

		/**
		 * The saver and video bitmap are sized from the first frame and reused; drawBitmap fits
		 * each later frame to that size.
		 */
		private void startRecording(final Bitmap bitmap) throws Exception {
			if (mSaver == null) {
				mSaver = new VideoSaver(mContext);
				mSaver.create(getWidth(bitmap), getHeight(bitmap));
				if (mInteract != null) mInteract.onStartRecording();
			}
			if (videoBitmap == null) {
				videoBitmap = Bitmap.createBitmap(getWidth(bitmap), getHeight(bitmap), BITMAP_CONFIG);
				videoCanvas.setBitmap(videoBitmap);
			}
			readLock.lock();
			try {
				videoCanvas.drawColor(Color.BLACK);
				drawBitmap(videoCanvas, videoMatrix, bitmap, mPaint, isFront, isTablet, mOrientation);
			} finally {
				readLock.unlock();
			}
			mSaver.addBitmap(videoBitmap, mOrientation);
		}

		/**
		 * Runs from the loop's finally, so the video is finished and onStopRecording sent both on
		 * a normal end and after an error.
		 */
		private void stopRecording() {
			if (mSaver != null) {
				mSaver.finish();
				mSaver = null;
				if (mInteract != null) mInteract.onStopRecording();
			}
			if (videoBitmap != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					videoCanvas.setBitmap(null);
				}
				videoBitmap.recycle();
			}
		}
	}
}
