/*
 * Runs a floating preview window for a remote camera reached over Bluetooth or the network.
 * onResume reads preferences for canvas layout, sounds and connection mode, then creates and
 * starts the client. The client's callbacks draw frames, report start and end of the session, and
 * trigger sound or vibration feedback. A repeating ViewRefresh task polls the client and syncs the
 * shutter, flash, zoom, compensation, focus, battery and record views. Touch on the shutter
 * distinguishes a tap from a hold that triggers focus from a drag. onPause stops polling and ends
 * the client, so onResume must run before any touch or poll uses mClient.
 */
package org.me.floating;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VerticalSeekBar;

import org.me.client.camera.BluetoothClient;
import org.me.client.camera.NetworkClient;
import org.me.client.camera.base.ClientInterface;
import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.core.RepeatTask;
import org.me.core.Vibration;
import org.me.media.SignalPlayer;
import org.me.media.VideoSaver;
import org.me.options.widget.AnimatedLinearLayout;
import org.me.options.widget.AnimatedRelativeLayout;
import org.me.preview.camera.CameraWindow;
import org.ixsavo.camera.Global;
import org.ixsavo.camera.R;
import org.ixvolin.api.WindowCallback;
import org.ixvolin.api.WindowHardware;

public class Floating extends FloatingInterface implements Constant, WindowCallback, ClientInterface.ClientCallback, 
View.OnTouchListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Runs FocusTimeout 250 ms after the shutter is pressed, if the press is still held.
	 */
	private final Handler mFocusHandler = new Handler();
	/**
	 * Carries the pending auto-hide of the control layout.
	 */
	private final Handler mControllHandler = new Handler();
	/**
	 * Delays the wait indicator by 400 ms. If onBegin arrives sooner, it removes the post and the
	 * indicator never appears.
	 */
	private final Handler mWaitProgress = new Handler();
	
	/**
	 * True while a shutter press may still become a picture. A drag clears it, and mControllHide
	 * refuses to hide the controls while it is set.
	 */
	private boolean mGrab = false;
	/**
	 * Raw screen position where the shutter press began, used to detect drags.
	 */
	private float moveX = 0, moveY = 0;
	
	/**
	 * Set in onResume according to connection_mode and used by the touch handlers, clicks and
	 * polling.
	 */
	private ClientInterface mClient;
	
	private final FocusTimeout mTimeout;
	private final ViewRefresh mControlRefresh;
	
	private final WindowHardware mWindow;
	private final AnimatedLinearLayout mProgress;
	private final AnimatedRelativeLayout mControllLayout;
	private final ImageView mFocus, mLight, mBattery, mRecording;
	private final Button mButton;
	private final VerticalSeekBar mZoom, mCompensate;
	
	private final BluetoothAdapter mBluetoothAdapter;
	private final SignalPlayer mSignalPlayer;
	private Vibration mVibration;
	
	private ToneGenerator mTone;
	
	private String mRingtone = null;
	
	/**
	 * Throttle for the low-battery beep. The flag is set when the beep sounds, and the timestamp
	 * marks when.
	 */
	private boolean mBatteryNotification = false;
	private long mBatteryNotificationExpire;
	/**
	 * True while a seek bar is being dragged. It blocks auto-hide and stops polling from moving
	 * the thumb under the finger.
	 */
	private boolean inTouchMode = false;
	
	private boolean isControllAutoHide = true;
	private boolean isAnimation = false;
	private boolean isVideoEncoder = false;
	/**
	 * Set by onBegin and cleared by onFinish; the poll enables the record view only while it is
	 * set.
	 */
	private boolean isConnected = false;
	
	private BluetoothDevice mBluetoothDevice;
	private String mAdress;
	
	private final Runnable mShowProgress = new Runnable() {

		@Override
		public void run() {

			mProgress.show(isAnimation);
		}	
	};
	
	private final Runnable mControllHide = new Runnable() {

		@Override
		public void run() {
			
			// If a press or drag is active the hide is skipped, and the controls stay until the
			// next showControll re-arms the timer.
			if (!mGrab && !inTouchMode)
			{
				mControllLayout.hide(isAnimation);
			}
		}
	};
	
	/**
	 * All controls start disabled, and the poll enables them from client state. mVibration is only
	 * created when isVibrateShutter is set, so it may be null.
	 */
	public Floating(Context context, FloatingCallback callback, boolean isControllAutoHide, boolean isVibrateShutter) {
		
		super(context, callback);
		
		this.isControllAutoHide = isControllAutoHide;
		
		isAnimation = true;
		
		mTimeout = new FocusTimeout();
		// The null is the object RepeatTask hands to execute, which does not use it.
		mControlRefresh = new ViewRefresh(null);
		
		mWindow = (WindowHardware) getView().findViewById(R.id.preview_window);
		mWindow.setInterface(this);
		
		mProgress = (AnimatedLinearLayout) getView().findViewById(R.id.preview_wait);
		mControllLayout = (AnimatedRelativeLayout) getView().findViewById(R.id.preview_controll);
		// Hidden until onBegin shows it.
		mControllLayout.setVisibility(View.GONE);
		
		mFocus = (ImageView) getView().findViewById(R.id.preview_focus);
		mFocus.setEnabled(false);
		mFocus.setPressed(false);
		mFocus.setVisibility(View.GONE);
		
		mButton = (Button) getView().findViewById(R.id.preview_shuter);
		mButton.setOnTouchListener(this);
		// Long presses on the shutter go through the onTouch hold logic, which triggers focus.
		mButton.setLongClickable(false);
		
		mLight = (ImageView) getView().findViewById(R.id.preview_ligth);
		mLight.setOnClickListener(this);
		mLight.setEnabled(false);
		mLight.setSelected(false);
		
		mBattery = (ImageView) getView().findViewById(R.id.battery_inicate);
		mBattery.setEnabled(true);
		mBattery.setPressed(false);
		
		mZoom = (VerticalSeekBar) getView().findViewById(R.id.zoom_slider);
		mZoom.setEnabled(false);
		mZoom.setOnSeekBarChangeListener(this);
	
		mCompensate = (VerticalSeekBar) getView().findViewById(R.id.compensate_slider);
		mCompensate.setEnabled(false);
		mCompensate.setOnSeekBarChangeListener(this);
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mSignalPlayer = new SignalPlayer(context);
		
		if (isVibrateShutter)
		{
			mVibration = new Vibration(context);
		}
		
		// Recording needs both the VideoSaver package and Honeycomb or later. The poll combines
		// this with isConnected.
		this.isVideoEncoder = VideoSaver.isPackageExisted(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		mRecording = (ImageView) getView().findViewById(R.id.preview_record);
		mRecording.setEnabled(false);
		mRecording.setOnClickListener(this);
	}
	
	@Override
	protected void onResume(String adress) {
		
		mAdress = adress;
		
		//---------------------------
		//CANVAS APPEARANCE
		//---------------------------

		int resize = Integer.valueOf(getPreference().getString("resize_mode", "0"));
		switch(resize) 
		{
		
		case 0:
			mWindow.setResize(WindowHardware.Resize.ZOOM_FIT);
			break;
			
		case 1:
			mWindow.setResize(WindowHardware.Resize.ZOOM_IN);
			break;
		
		case 2:
			mWindow.setResize(WindowHardware.Resize.ZOOM_OUT);
			break;
			
		}
		
		int rotate = Integer.valueOf(getPreference().getString("rotate_mode", "1"));
		switch(rotate) 
		{
		
		case 0:
			mWindow.setRotate(WindowHardware.Rotate.ROTATE_LOCK);
			break;
			
		case 1:
			mWindow.setRotate(WindowHardware.Rotate.ROTATE_AUTO);
			break;
			
		case 2:
			mWindow.setRotate(WindowHardware.Rotate.ROTATE_0);
			break;
			
		case 3:
			mWindow.setRotate(WindowHardware.Rotate.ROTATE_90);
			break;
			
		case 4:
			mWindow.setRotate(WindowHardware.Rotate.ROTATE_180);
			break;
			
		case 5:
			mWindow.setRotate(WindowHardware.Rotate.ROTATE_270);
			break;
			
		}
		
		int flip = Integer.valueOf(getPreference().getString("flip_mode", "0"));
		switch(flip) 
		{
		
		case 0:
			mWindow.setFlip(WindowHardware.Flip.FLIP_NONE);
			break;
			
		case 1:
			mWindow.setFlip(WindowHardware.Flip.FLIP_VERTICAL);
			break;
			
		case 2:
			mWindow.setFlip(WindowHardware.Flip.FLIP_HORIZONTAL);
			break;
			
		case 3:
			mWindow.setFlip(WindowHardware.Flip.FLIP_BOTH);
			break;
		}
		
		mRingtone = SignalPlayer.getSound(getPreference());
		mSignalPlayer.create(mRingtone);
		
		try
		{
			// Creation can throw. mTone then stays null, and the low-battery beep is skipped.
			mTone = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
		}
		catch (Exception e)
		{
			
			Log.d("Remote Camera", "Tone Init failed", e);
		}
		
		int timeout =  Integer.valueOf(getPreference().getString("connect_timeout", "0"));
		int mode = Integer.valueOf(getPreference().getString("connection_mode", "0"));
		
		switch(mode)
		{
		
		case 0:
			
			Log.d("Remote Camera", "Bluetooth Mode");
			
			mClient = new BluetoothClient(getContext(), this);
			mClient.setTimeout(timeout);
			
			// Without an address or usable adapter, the client is created but never started, so
			// the session never begins.
			if (mAdress != null && Implements.isBluetoothAdapter(mBluetoothAdapter))
			{
				try {
					
					// getRemoteDevice throws for a malformed address, which leads to the toast and
					// finish().
					mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mAdress);
				}
				catch (Exception e)
				{
					
					Log.d("Remote Camera", "Invalid Device Adress ", e);
					
					Toast.makeText(getContext(), R.string.preview_connection_disabled, Toast.LENGTH_SHORT).show();
					finish();
				}
				
				if (mBluetoothDevice != null)
				{
					
					BluetoothClient client = (BluetoothClient) mClient;
					client.baginProcesing(mBluetoothAdapter, mBluetoothDevice);
				}
			}
			
			break;
				
		case 1:
			
			Log.d("Remote Camera", "Network Mode");
			
			mClient = new NetworkClient(getContext(), this);
			mClient.setTimeout(timeout);
			
			if (mAdress != null)
			{
				NetworkClient client = (NetworkClient) mClient;
				try
				{
					// The port preference defaults to "2000". A non-numeric value throws
					// NumberFormatException, caught below with the same toast.
					int port = Integer.valueOf(getPreference().getString("connection_port", "2000"));
					
					client.baginProcesing(mAdress, port);
				}
				catch (Exception e)
				{
					
					Log.d("Remote Camera", "Invalid Device Adress ", e);
					
					Toast.makeText(getContext(), R.string.preview_connection_disabled, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			
			break;
		}
		
		// Starts the polling that keeps the controls in step with the client.
		mControlRefresh.start(200, 200);
		// The wait indicator appears only if the connection has not begun within 400 ms.
		mWaitProgress.postDelayed(mShowProgress, 400);
	}
	
	@Override
	protected void onPause() {

		// Polling stops before the client is ended and the player and tone are released.
		mControlRefresh.stop();
		
		mClient.endProcesing();
		
		mSignalPlayer.destroy();
		
		if (mTone != null)
		{
			
			mTone.release();
			// Cleared so the battery branch skips it, and the next onResume creates a fresh
			// generator.
			mTone = null;
		}
	}

	@Override
	public void onCreated(Context context) {
		
	}

	@Override
	public void onChanged(Context context, int pixelFormat, int width, int height) {

		
	}

	@Override
	public void onDestroyed(Context context) {

		
	}

	@Override
	public void onDoubleTap() {
		
		Global global = (Global) getApplicationContext();
		// Toggles full screen only while the app's activity is visible; otherwise a double tap
		// closes the window.
		if (global.isActivityVisible())
		{
		
			flipFullScreen();
		}
		else
		{
			
			finish();
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {

		showControll(isAnimation);
		
		return true;
	}

	@Override
	public boolean onDown(MotionEvent event) {

		// Stores the touch offset inside the view, so a drag keeps the same point of the window
		// under the finger.
		mTouchStartLeft = event.getX();
		mTouchStartTop = event.getY();
		
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
		
		mTouchLeft = event2.getRawX();
		// Subtracting the status bar height turns raw screen coordinates into window coordinates.
		// Example: raw (300, 500), bar 50, start offset (20, 30) gives position (280, 420).
		mTouchTop = event2.getRawY() - getStatusBarHeight();
		
		mPositionLeft = (int) (mTouchLeft - mTouchStartLeft);
		mPositionTop = (int) (mTouchTop - mTouchStartTop);
		
		updateFloating(mPositionLeft, mPositionTop);

		return true;
	}

	@Override
	public void onZoomIn() {

        // Pinch resizing applies only outside full screen.
        if (!isFullscreen())
        {
        	
        	updateFloating(true);
        }
	}

	@Override
	public void onZoomOut() {

		if (!isFullscreen())
        {
        	
        	updateFloating(false);
        }
	}

	@Override
	public void onFrame(Bitmap bitmap, boolean front, boolean tablet, int orientation) {

		mWindow.surfaceDraw(bitmap, front, tablet, orientation);
	}

	@Override
	public void onClean() {
		
		mWindow.finishRecorder();
	}
	
	@Override
	public void onBegin(boolean connected) {
		
		// Connected state is set before the controls appear, so the next poll can enable
		// recording. The indicator hides without animation, and the controls either start the hide
		// timer or stay shown.
		isConnected = true;
		
		mWaitProgress.removeCallbacks(mShowProgress);
		
		mProgress.hide(false);
		
		if (isControllAutoHide)
			showControll(isAnimation);
		else
			mControllLayout.show(isAnimation);
		
		begin();
	}

	@Override
	public void onPicture() {
		
		activateReaction();
	}

	@Override
	public void onScreenSaved() {
		
		activateReaction();
	}

	@Override
	public void onStartRecording() {
		
		activateReaction();
	}

	@Override
	public void onStopRecording() {
		
		activateReaction();
	}
	
	private void activateReaction() {
		
		// Feedback plays only while the floating window is showing. Vibration also requires the
		// shutter-vibration option.
		if (isShowing())
		{
			
			mSignalPlayer.play();
			
			if (mVibration != null) {
				
				mVibration.vibrate();
			}
		}
	}
	
	@Override
	public void onFinish(boolean closed, int errorCode, boolean closeWindow) {
		
		isConnected = false;
		
		// A normal close shows a generic toast; otherwise the toast depends on the error code.
		if (closed)
		{
			
			Toast.makeText(getContext(), R.string.preview_disabled, Toast.LENGTH_SHORT).show();
		}
		else
		{
			
			// Other error codes finish without a toast.
			switch(errorCode)
			{
			
			case ClientInterface.CONNECTION_ERROR:
			
				Toast.makeText(getContext(), R.string.preview_connection_disabled, Toast.LENGTH_SHORT).show();
				
				break;
				
			case ClientInterface.TRANSMITION_ERROR:
			
				Toast.makeText(getContext(), R.string.preview_transmition_disabled, Toast.LENGTH_SHORT).show();
				
				break;
			}
		}
		
		if (closeWindow)
		{
			
			finish();
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		// A short tap takes a picture. Holding 250 ms, when the client supports focus, shows the
		// focus icon and requests focus. Moving more than 30 px on either axis cancels both.
		switch (event.getAction()) 
		{
		    case MotionEvent.ACTION_DOWN:
		    	
				mGrab = true;
				
				moveX = event.getRawX();
				moveY = event.getRawY();
				
				if (mClient.isFocus())
				{
				
					mFocusHandler.postDelayed(mTimeout, 250);
				}
		        
		        break;
		
		    case MotionEvent.ACTION_MOVE:
		    	
				// Example: a press at (100, 100) moved to (135, 100) differs by 35 > 30, so focus
				// is cancelled and releasing takes no picture.
				if (Math.abs(moveX - event.getRawX()) > 30.0F || 
						Math.abs(moveY - event.getRawY()) > 30.0F)
				{
					
					mFocusHandler.removeCallbacks(mTimeout);
					mGrab = false;
				}
				
				break;
		
		    case MotionEvent.ACTION_UP:
		
				mFocusHandler.removeCallbacks(mTimeout);
				
				if (mGrab)
				{
					
					takePicture();
				}
				
				mGrab = false;
				
				showControll(isAnimation);
				
				break;
		}
		
		// Returning false lets the Button still handle the events and show its pressed state.
		return false;
	}
	
	public void takePicture() {
		
		// Hides the focus icon that FocusTimeout may have shown.
		mFocus.setVisibility(View.GONE);
		
		if (mClient.canTakePicture())
		{
			
			mClient.takePicture();
		}
	}
	
	public boolean setVideoRecodring() {
		
		return mWindow.setVideoRecodring();
	}
	
	public boolean isVideoRecording() {
		
		return mWindow.isVideoRecording();
	}
	
	private final class FocusTimeout implements Runnable {

		@Override
		public void run() {

			mFocus.setVisibility(View.VISIBLE);
			mClient.sendFocus();
		}
	}
	
	private final class ViewRefresh extends RepeatTask<Object> {

		public ViewRefresh(Object object) {
			
			super(object);
		}

		@Override
		protected void execute(Object object) {
			
			mRecording.setSelected(mWindow.isVideoRecording());
			mRecording.setEnabled(isConnected && isVideoEncoder);
			
			// Skipped while pressed, so the shutter is not disabled under the finger mid-press.
			if (!mButton.isPressed())
			{
				
				if (mClient.canTakePicture())
				{
					
					mButton.setEnabled(true);
				}
				else
				{
					
					mButton.setEnabled(false);
				}
			}
			
			mLight.setEnabled(mClient.isFlash());
			mLight.setSelected(mClient.getFlash());
			
			// When unsupported, the slider is disabled, and setZoomView reapplies the range once
			// support returns. Compensation below works the same way.
			if (mClient.isZoom())
			{
				
				setZoomView(mClient.getZoomValue());
			}
			else 
			{
				
				mZoom.setEnabled(false);
			}
			
			if (mClient.isCompensate())
			{
				
				setCompensateView(mClient.getCompensateValue());
			}
			else 
			{
				
				mCompensate.setEnabled(false);
			}
			
			// Success shows enabled and pressed, failure enabled only, running and indeterminate
			// disabled; other values leave it unchanged.
			switch(mClient.getFocus())
			{
			
			case CameraWindow.FOCUS_TRUE:
				
				mFocus.setEnabled(true);
				mFocus.setPressed(true);
				
				break;
				
			case CameraWindow.FOCUS_RUNNING:
				
				mFocus.setEnabled(false);
				mFocus.setPressed(false);
				
				break;
			
			case CameraWindow.FOCUS_INDETERMIN:
				
				mFocus.setEnabled(false);
				mFocus.setPressed(false);

				break;
				
			case CameraWindow.FOCUS_FALSE:
				
				mFocus.setEnabled(true);
				mFocus.setPressed(false);
				
				break;
				
			}
			
			// Battery value 2 shows enabled and pressed, 3 shows enabled, and 1 shows disabled
			// with a beep. Other values leave the icon as it is.
			switch(mClient.getBattery()) 
			{
			
			case 2:
				
				mBattery.setEnabled(true);
				mBattery.setPressed(true);
				
				break;
				
			case 1:
				
				mBattery.setEnabled(false);
				mBattery.setPressed(false);
				
				if (mBatteryNotification)
				{
					
					// Example of the throttle: the first poll at level 1 beeps and stamps the
					// time. Polls within 60 s do nothing. The first poll after 60 s clears the
					// flag, and the next one beeps again.
					if (System.currentTimeMillis() - mBatteryNotificationExpire > 60000) 
					{
						
						mBatteryNotification = false;
					}
				}
				else
				{
					
					mBatteryNotification = true;
					mBatteryNotificationExpire = System.currentTimeMillis();
					
					if (mTone != null) 
					{
						
						mTone.startTone(ToneGenerator.TONE_PROP_BEEP2);
					}
				}
				
				break;
				
			case 3:
				
				mBattery.setEnabled(true);
				mBattery.setPressed(false);
				
				break;
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) 
		{
		
			// Each control click also restarts the auto-hide timer.
			case R.id.preview_ligth:
				
				showControll(isAnimation);
				mClient.sendFlash();
				
				break;
			
			case R.id.preview_record:
				
				showControll(isAnimation);
				mWindow.setVideoRecodring();
				
				break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {

		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekbar) {

		inTouchMode = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekbar) {
		
		inTouchMode = false;
		
		// The value is sent only when the drag ends; onProgressChanged ignores intermediate
		// positions.
		showControll(isAnimation);
		
		switch (seekbar.getId()) 
		{

			case R.id.zoom_slider:
				
				setZoomValue(seekbar.getProgress());
				
				break;
				
			case R.id.compensate_slider:
				
				setCompensateValue(seekbar.getProgress());
				
				break;
		}
	}

	private void setCompensateValue(int value) {
		
		if (mClient.isCompensate())
		{
		
			// Slider progress starts at 0, so |min| is subtracted to get the client value.
			// Example: min -3, progress 4 sends 1.
			mClient.setCompensate(value - Math.abs(mClient.getCompensateMin()));
		}
	}

	private void setZoomValue(int value) {
		
		if (mClient.isZoom())
		{
		
			mClient.setZoom(value - Math.abs(mClient.getZoomMin()));
		}
	}

	private void setCompensateView(int value) {
		
		// Skipped while dragging or while a change is pending, so the thumb does not jump back to
		// the old value.
		if (!inTouchMode && !mClient.isCompensatePending())
		{
		
			final int min = mClient.getCompensateMin();
			final int max = mClient.getCompensateMax();
			
			if (!mCompensate.isEnabled())
			{
			
				mCompensate.setEnabled(true);
				// The range is set only when the bar is first enabled. Example: min -3, max 3
				// gives max 6, and value 1 maps to |1 - (-3)| = 4.
				mCompensate.setMax(Math.abs(min) + Math.abs(max));
			}
			
			mCompensate.setProgressAndThumb(Math.abs(value - min));
		}
	}

	private void setZoomView(int value) {
		
		if (!inTouchMode && !mClient.isZoomPending())
		{
		
			final int min = mClient.getZoomMin();
			final int max = mClient.getZoomMax();
			
			if (!mZoom.isEnabled())
			{
			
				mZoom.setEnabled(true);
				mZoom.setMax(Math.abs(min) + Math.abs(max));
			}
			
			mZoom.setProgressAndThumb(Math.abs(value - min));
		}
	}
	
	@Override
	public void onLongPress(MotionEvent e) {

		showControll(isAnimation);
		
		// Passing |min| makes setCompensateValue and setZoomValue compute |min| - |min| = 0, so a
		// long press sends 0 for both settings.
		setCompensateValue(Math.abs(mClient.getCompensateMin()));
		setZoomValue(Math.abs(mClient.getZoomMin()));
	}

	/**
	 * Shows the controls and restarts the 3 s hide timer; with auto-hide off it does nothing.
	 */
	private void showControll(boolean isAnimation) {
		
		if (isControllAutoHide)
		{
		
			// Removing before posting keeps one hide pending, so every call pushes the hide back
			// by a full 3 s.
			mControllHandler.removeCallbacks(mControllHide);
			mControllHandler.postDelayed(mControllHide, 3000L);
			
			mControllLayout.show(isAnimation);
		}
	}
}
