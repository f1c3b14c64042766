/*
 * Runs an Android foreground service that streams camera frames to a client over Bluetooth or a
 * network socket, chosen by the stored connection_mode preference, with an optional HTTP server
 * that forwards capture, flash and focus requests to the camera. onCreate reads settings,
 * registers battery, Bluetooth, Wi-Fi and orientation listeners, builds the camera window and the
 * server around a shared one-slot frame queue, and posts the notification. The stream server and
 * camera are started only later, from onStartCommand through createServrs, and in network mode
 * possibly only after Enable has created an access point. Engine state lives in static fields that
 * other components read, and every change made through setState is broadcast to the activity and
 * the widget. onDestroy undoes the registrations, ends server and camera, and turns a created
 * access point off again through Disable.
 */
package org.ixsavo.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.widget.Toast;

import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.me.bluetooth.BluetoothTurn;
import org.me.bluetooth.WifiTurn;
import org.me.constant.Constant;
import org.me.core.CreatePoint;
import org.me.core.Implements;
import org.me.http.server.HttpDocument;
import org.me.http.server.HttpServer;
import org.me.notyfication.NotyficationIcon;
import org.me.preview.camera.CameraCallBack;
import org.me.preview.camera.CameraWindow;
import org.me.server.camera.BluetoothServer;
import org.me.server.camera.NetworkServer;
import org.me.server.camera.base.ServerCallback;
import org.me.server.camera.base.ServerInterface;

/**
 * Implements server with inject implements servers
 * 
 */
public class Engine extends Service implements Constant, CameraCallBack,
		BluetoothTurn.BluetoothTurnIterface, WifiTurn.WifiTurnIterface,
		ServerCallback, HttpServer.ProcessorCallback {

	/*
	 * private field witch same for all instances
	 */
	private static volatile boolean mWorking = false;
	/**
	 * Starts at 2; setState writes 1 after a successful server start, 2 on stop, error or finish,
	 * and 3 in onCreate and on a repeated activity-change request. Other components read it
	 * through getState.
	 */
	private static volatile int mState = 2;
	/**
	 * Written by onClientConnected and onClientDisconnected and read through isConnected.
	 */
	private static boolean mConnected = false;

	/**
	 * return true if Creating Acess Point can be interupted
	 * 
	 * @return true if can be interupted
	 */
	public static boolean isInteraptable() {
		// True only while an Enable run is between its onBegin and onEnd callbacks.
		return mInteruptable;
	}

	private static volatile boolean mInteruptable = false;

	private SharedPreferences mPreferences;
	private int mMode;
	private String mPort;
	private String mApSsid;
	private String mApPassword;
	private BluetoothTurn mTurn;
	private Battery mBattery;
	private BluetoothAdapter mBluetoothAdapter;
	private CameraWindow mCamera;
	private Enable mEnable;
	private WifiTurn mWifi;
	private final Handler mFocusHandler = new Handler();
	private final Switcher mSwitcher = new Switcher();
	/**
	 * Frame hand-off shared by the camera window and the server. Its capacity is one, so it holds
	 * at most the single pending frame, and onGetFrame polls it.
	 */
	private final Queue<byte[]> mStack = new ArrayBlockingQueue<byte[]>(1);
	private ServerInterface mServer;
	private boolean mEnableAp = false;
	private boolean mEnableWifi = false;
	private NotyficationIcon mIcon;
	private HttpDocument mHttpServer;
	private boolean mEnableHttp = false;
	private Rotation mRotation;

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// prepare paramotrs
		setWorking(true);

		setState(3);
		// load server settings
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mEnableHttp = mPreferences.getBoolean("http_server", false);
		// Stored as a string preference; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException here, before any receiver is registered.
		mMode = Integer.valueOf(mPreferences.getString("connection_mode",
				"0"));
		mPort = mPreferences.getString("http_port", "8080");
		mApSsid = mPreferences.getString("ap_ssid", null);
		// An empty SSID or password is treated the same as an unset one, so the access point
		// classes receive null in both cases.
		if (mApSsid != null && mApSsid.isEmpty()) {
			mApSsid = null;
		}
		mApPassword = mPreferences.getString("ap_password", null);
		if (mApPassword != null && mApPassword.isEmpty()) {
			mApPassword = null;
		}
		// enable battery
		mBattery = new Battery();
		mBattery.enable();
		// enable Bluetooth Turn reciver
		mTurn = new BluetoothTurn(this, this);
		mTurn.registerReciver();
		// enable Wi-Fi Receiver
		mWifi = new WifiTurn(this, this);
		mWifi.registerReciver();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// start preview
		mCamera = new CameraWindow(this, mStack,
				this, mFocusHandler);
		// Mode 0 builds a Bluetooth server and mode 1 a network server. Either one is only
		// constructed here; it starts listening later in createServrs.
		switch (mMode) { // create server
		case 0:
			mServer = new BluetoothServer(this, mStack, mCamera, this);
			break;
		case 1:
			mServer = new NetworkServer(this, mStack, mCamera, this);
			// The HTTP server exists only in network mode. Unlike the stream server it begins
			// serving at once, on the http_port value that mPort also holds.
			if (mEnableHttp) { // enable http server to
				mHttpServer = new HttpDocument(this, mCamera,
						this, this);
				mHttpServer
						.begin(Integer.valueOf(mPreferences.getString(
								"http_port",
								"8080")));
			}
			break;
		}
		// The camera needs the server reference, so this must follow the switch that creates it.
		mCamera.setServer(mServer);
		mRotation = new Rotation(this);
		mRotation.enable();
		// enable notyfication
		startBackground();
		Log.d("Remote Camera", "Server Service Start");
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// disable
		switch (mMode) {
		// Mirrors onCreate: mHttpServer is non-null only in mode 1 with http_server enabled, so
		// the same two checks guard its end call.
		case 1:
			if (mEnableHttp) { // disable http servr
				mHttpServer.end();
			}
			break;
		}
		// Every listener registered in onCreate is released here, so that no callback reaches a
		// destroyed service.
		mRotation.disable();
		mBattery.disable(); // disable system recivers
		mTurn.unregisterReceiver();
		mWifi.unregisterReceiver();
		mServer.endProcesing(); // end servers
		mCamera.endProcesing(); // dispose camera
		// mEnable is non-null only when an access point was requested. cancel(false) stops a
		// creation still in progress, and Disable runs only if creation had succeeded. Disable is
		// handed the Wi-Fi adapter state recorded before the access point was created, so that it
		// can restore that state.
		if (mEnable != null) { // wait and destroy access point compatybility
			mEnable.cancel(false);
			if (mEnableAp) { // destroy
				Log.i("Remote Camera", "Mobile Access Point Need To Disable");
				Disable disable = new Disable(this,
						mEnableWifi);
				disable.setParamatrs();
			}
		}
		mSwitcher.setSwitchOff(); // set swithc
		// The working flag is cleared before the broadcast, so receivers that query isWorking
		// already see the service as stopped.
		setWorking(false); // inform last state
		sendBroadcast(Active.getActicityIntent(this));
		// disable background sevice
		stopBackground();
		Log.d("Remote Camera", "Server Service Stop");
	}

	/**
	 * Display notyfication to user
	 */
	@SuppressWarnings("deprecation")
	private void startBackground() {
		// On Android O and later a notification channel must exist before startForeground. The
		// channel uses the app name as id and has no sound. On older releases the notification
		// comes from NotyficationIcon, which is kept in mIcon for later refreshes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The id of the channel.
			String id = getString(R.string.app_name);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// Create a notification channel
			NotificationChannel mChannel = new NotificationChannel(id, id,
					importance);
			// Configure the notification channel.
			mChannel.setDescription(id);
			mChannel.setSound(null, null);
			mNotificationManager.createNotificationChannel(mChannel);
			// build notification
			Notification.Builder builder = new Notification.Builder(this, id);
			builder.setContentTitle(getString(R.string.notify_title));
			builder.setContentText(getNotificationText());
			builder.setSmallIcon(R.drawable.stat_notify);
			builder.setPriority(Notification.PRIORITY_DEFAULT);
			Notification note = builder.build();
			startForeground(R.id.serice_id, note);
		} else {
			mIcon = new NotyficationIcon(this);
			startForeground(R.id.serice_id, mIcon.getNotification(
					R.drawable.stat_notify,
					getResources().getString(R.string.notify_title),
					getNotificationText()));
		}
	}

	private void stopBackground() {
		// Removes the foreground notification. On older releases the icon helper's own
		// notification is also hidden and then dropped.
		stopForeground(true);
		if (mIcon != null) {
			mIcon.hideNotify(R.id.serice_id);
			mIcon = null;
		}
	}

	private void updateNoficitation() {
		// mIcon is set only on the pre-O path, so on newer releases the notification text is never
		// refreshed after startup.
		if (mIcon != null) {
			mIcon.showNotify(R.id.serice_id, R.drawable.stat_notify,
					getResources().getString(R.string.notify_title),
					getNotificationText());
		}

	}

	private String getNotificationText() {
		String text = null;
		switch (mMode) {
		case 0:
			text = mBluetoothAdapter.getName();
			break;
		case 1:
			text = Implements.getCurentAdress(this);
			if (text != null) {
				if (mEnableHttp) {
					text = "http://" + text + ':' + mPort;
				}
			}
			break;
		}
		String result;
		// A null or empty text falls back to the generic notification string that has no address
		// placeholder.
		if (text != null && !text.isEmpty()) {
			result = String.format(
					getResources().getString(R.string.notify_text_adress), text);
		} else {
			result = getResources().getString(R.string.notify_text);
		}
		return result;
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see org.me.bluetooth.BluetoothTurn.BluetoothTurnIterface#onTurnOnChange()
	 */
	@Override
	public void onTurnOnChange() {
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see
	 * org.me.bluetooth.BluetoothTurn.BluetoothTurnIterface#onTurnOffChange()
	 */
	@Override
	public void onTurnOffChange() {
		// Bluetooth turning off ends the service only in Bluetooth mode; in network mode it is
		// ignored.
		if (mMode == 0) { // if turn off end work
			setState(2);
			stopSelf();
		}
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see org.me.bluetooth.WifiTurn.WifiTurnIterface#onWifiChange(boolean)
	 */
	@Override
	public void onWifiChange(boolean conction) {
		// A Wi-Fi change can alter the device address, so the notification text is rebuilt in
		// network mode.
		if (mMode == 1) {
			updateNoficitation();
		}
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see org.me.server.camera.base.ServerCallback#getBattery()
	 */
	@Override
	public int getBattery() {
		return mBattery.getBattery();
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see org.me.server.camera.base.ServerCallback#onError()
	 */
	@Override
	public void onError() { // if onError end service
		setState(2);
		stopSelf();
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see org.me.server.camera.base.ServerCallback#onClientConnected()
	 */
	@Override
	public void onClientConnected() { // inform client connected
		mConnected = true;
		Global.setDisabled(true);
		sendBroadcast(Active.getClientConnected(this));
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see org.me.server.camera.base.ServerCallback#onClientDisconnected()
	 */
	@Override
	public void onClientDisconnected() { // inform client disconnected
		mConnected = false;
		Global.setDisabled(false);
		sendBroadcast(Active.getClientDisconnected(this));
	}

	/**
	 * return true if client is connected
	 * 
	 * @return true if connected
	 */
	public static boolean isConnected() {
		return mConnected;
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as delivered when the system restarts the service, or an intent with no
		// action stops the service at once.
		if (intent == null || intent.getAction() == null) {
			setState(2);
			stopSelf();
		} else {
			if (intent.getAction().equals("org.ixsavo.camera.ACTION_ENGINE_SHUTDOWN")) {
				Log.d("Remote Camera", "Server Service Stop Request");
				setState(2);
				stopSelf();
			} else if (intent.getAction().equals("org.ixsavo.camera.ACTION_ACTIVITY_CHANGE")) {
				// The activity-change action acts as a toggle. The first request switches on and
				// starts the servers, using the ap_mode extra to decide whether to create an
				// access point. A later request stops the service with state 3.
				if (mSwitcher.isSwitchOn()) {
					setState(3);
					stopSelf();
				} else {
					mSwitcher.setSwitchOn();
					createServrs(
							Integer.valueOf(mPreferences.getString(
									"connection_mode", "0")),
							intent.getBooleanExtra("ap_mode", false));
				}
			} else if (intent.getAction().equals("org.ixsavo.camera.ACTION_BOOT_START")) {
				// Boot start switches on unconditionally and takes the access-point choice from
				// the create_ap preference instead of an intent extra.
				mSwitcher.setSwitchOn();
				createServrs(Integer.valueOf(mPreferences.getString(
						"connection_mode", "0")),
						mPreferences.getBoolean("create_ap", false));
			} else {
				setState(2);
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Mode 0 starts Bluetooth serving and the camera together. Mode 1 either does the same for the
	 * network server, or first creates an access point asynchronously, in which case
	 * Enable.onFinish starts the server and camera.
	 */
	private void createServrs(int mode, boolean createAP) {
		switch (mode) {
		case 0:
			Log.d("Remote Camera", "Bluetooth Mode");
			createBluetoothServer();
			enableCamera();
			break;
		case 1:
			Log.d("Remote Camera", "Network Mode " + createAP);
			if (createAP) {
				// Records whether the Wi-Fi adapter was on before the access point changes it;
				// onDestroy passes this value to Disable, which restores it.
				mEnableWifi = Implements.isWifiAdapter(this);
				mEnable = new Enable(this);
				mEnable.setParamatrs();
			} else {
				createWifiServer();
				enableCamera();
			}
			break;
		}
	}

	// create bluetooth server
	private void createBluetoothServer() {
		// The cast relies on onCreate having built a BluetoothServer, which happens when mMode is
		// 0.
		BluetoothServer bluetooth = (BluetoothServer) mServer;
		bluetooth.baginProcesing(mBluetoothAdapter);
	}

	// create wi-fi server
	private void createWifiServer() {
		NetworkServer network = (NetworkServer) mServer;
		// The stream port comes from connection_port, defaulting to 2000, and is separate from the
		// HTTP port.
		network.baginProcesing(Integer.valueOf(mPreferences.getString(
				"connection_port", "2000")));
	}

	// enable camera process
	private void enableCamera() {
		// Both size preferences may be null when unset and are passed on unchanged.
		String pictSize = mPreferences.getString("picture_size", null);
		String previewSize = mPreferences.getString("preview_size", null);
		mCamera.baginProcesing(Integer.valueOf(mPreferences.getString(
				"camera_number", "0")),
				Integer.valueOf(mPreferences.getString("camera_quality", "0")),
				mPreferences.getBoolean("high_fps", false), pictSize,
				previewSize);
	}

	// setters, getters
	private void setWorking(boolean working) {
		mWorking = working;
	}

	/**
	 * return true if service run
	 * 
	 * @return true if service run
	 */
	public static boolean isWorking() {
		return mWorking;
	}

	private void setState(int state) {
		// Each state change reaches both the activity and the widget through the two broadcasts
		// below.
		mState = state;
		sendBroadcast(Active.getActicityIntent(this));
		sendBroadcast(Active.getWidgetBroadcastIntent(this));
	}

	/**
	 * return current engine state
	 * 
	 * @return state
	 */
	public static int getState() {
		return mState;
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see org.me.server.camera.base.ServerCallback#onBegin(boolean)
	 */
	@Override
	public void onBegin(boolean succes) { // inform user about initial process
		Toast.makeText(getApplicationContext(),
				(succes ? R.string.server_enabled : R.string.server_not_enabled),
				Toast.LENGTH_LONG).show();
		// A failed begin also stops the service, whereas success only publishes state 1.
		if (succes) {
			setState(1);
		} else {
			setState(2);
			stopSelf();
		}
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see org.me.server.camera.base.ServerCallback#onPrepare()
	 */
	@Override
	public void onPrepare() {
	}

	/*
	 * ex.(non-Javadoc)
	 * 
	 * @see org.me.server.camera.base.ServerCallback#onFinish()
	 */
	@Override
	public void onFinish() {
		// Unlike onError, finishing publishes state 2 without stopping the service.
		setState(2);
		Toast.makeText(getApplicationContext(), R.string.server_disabled,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Turns the access point off through setParamatrs(false), shows progress in the
	 * application-wide dialog, and on completion sets the Wi-Fi adapter back to the state captured
	 * before creation.
	 */
	private class Disable extends CreatePoint {

		private boolean mEnabled = false;

		// basic constructor
		public Disable(Context context, boolean enable) {
			super(context, mApSsid, mApPassword);
			mEnabled = enable;
		}

		/**
		 * set processing options
		 */
		public void setParamatrs() {
			super.setParamatrs(false);
		}

		@Override
		protected void onFinish(boolean success) {
			// end process
			Implements.setWifiAdapter(Engine.this, mEnabled);
		}

		@Override
		protected void onBegin() {
			Global global = (Global) getApplication();
			global.showDialog(R.string.disable_ap);
		}

		@Override
		protected void onEnd() {
			Global global = (Global) getApplication();
			global.hideDialog();
		}

		@Override
		protected void onMessageUpdate(int percent, int time) {
			Global global = (Global) getApplication();
			global.updateDialog(percent, time);
		}
	}

	/**
	 * Creates the access point through setParamatrs(true) with the stored SSID and password. It
	 * marks the run as interruptible while it is in progress, and its onFinish either continues
	 * the network startup or stops the service.
	 */
	private class Enable extends CreatePoint {

		// basic constructor
		public Enable(Context context) {
			super(context, mApSsid, mApPassword);
		}

		/**
		 * set proceses options
		 */
		public void setParamatrs() {
			super.setParamatrs(true);
		}

		@Override
		protected void onFinish(boolean success) {
			// start wifi server in Wifi Access Point
			mEnableAp = success;
			// mEnableAp records the outcome so that onDestroy tears the access point down only if
			// it was actually created.
			if (success) {
				createWifiServer();
				enableCamera();
			} else {
				Log.d("Remote Camera", "Fail To Create Ap");
				Toast.makeText(getApplicationContext(),
						R.string.fail_to_create_ap, Toast.LENGTH_LONG).show();
				setState(2);
				stopSelf();
			}
		}

		@Override
		protected void onBegin() {
			mInteruptable = true;
			Global global = (Global) getApplication();
			global.showDialog(R.string.enable_ap);
		}

		@Override
		protected void onEnd() {
			mInteruptable = false;
			Global global = (Global) getApplication();
			global.hideDialog();
		}

		@Override
		protected void onMessageUpdate(int percent, int time) {
			Global global = (Global) getApplication();
			global.updateDialog(percent, time);
		}
	}

	/**
	 * Monitor Battery Charge This Class Invoke When battery charge chage
	 */
	public final class Battery extends BroadcastReceiver {

		/**
		 * 10% or less
		 */
		public static final int BATTERY_LOW = 1; // 10% or less

		/**
		 * between 10% and 90%
		 */
		public static final int BATTERY_MED = 2; // between 10% and 90%

		/**
		 * 90% or above
		 */
		public static final int BATTERY_HIGH = 3; // 90% or above

		// filter
		private final IntentFilter mfilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		/**
		 * Reports HIGH until the first battery broadcast arrives. ACTION_BATTERY_CHANGED is a
		 * sticky broadcast, so registering usually delivers the current level right away.
		 */
		private int mBattery = BATTERY_HIGH;

		/**
		 * Enable battery monitor
		 */
		public void enable() {
			registerReceiver(this, mfilter);
		}

		/**
		 * Disable battery monitor
		 */
		public void disable() {
			unregisterReceiver(this);
		}

		/**
		 * return battery level in range BATTERY_LOW to BATTERY_HIGH
		 * 
		 * @return battery level
		 */
		public int getBattery() {
			return mBattery;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// For example, level 45 with scale 50 gives 90, which is HIGH, and level 5 with scale
			// 100 gives 5, which is LOW. If both extras are missing, -1/-1 gives 100, which is
			// also HIGH.
			int percent = (int) (((float) level / (float) scale) * 100.0f);
			if (percent <= 10) { // 10% or le
				mBattery = BATTERY_LOW;
			} else if (percent >= 90) { // 90% or above
				mBattery = BATTERY_HIGH;
			} else { // between 10% and 90%
				mBattery = BATTERY_MED;
			}
		}
	}

	private final class Rotation extends OrientationEventListener {

		private long mTime = 0;

		public Rotation(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Passes at most one orientation update per second to the camera; events in between
			// are dropped.
			if (System.currentTimeMillis() - mTime > 1000) { // reduce calls
				mTime = System.currentTimeMillis();
				mCamera.updateOrietation(orientation);
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.me.server.camera.base.ServerCallback#onGetFrame()
	 */
	@Override
	public byte[] onGetFrame() {
		// Returns null when the camera has not queued a frame since the last poll.
		return mStack.poll();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.me.http.server.HttpServer.ProcessorCallback#onCapture()
	 */
	@Override
	public void onCapture() { // take a picture by HTTP
		Log.d("Remote Camera", "Http Take Picture");
		// The HTTP callbacks only forward to the camera window, which carries out the capture,
		// flash and focus actions.
		mCamera.takePicture();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.me.http.server.HttpServer.ProcessorCallback#onFlash()
	 */
	@Override
	public void onFlash() { // set / unset flash mode by HTTP
		Log.d("Remote Camera", "Http Flash Mode");
		mCamera.startFlashMode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.me.http.server.HttpServer.ProcessorCallback#onFocus()
	 */
	@Override
	public void onFocus() { // start auto focus by HTTP
		Log.d("Remote Camera", "Http Auto Focus");
		mCamera.startAutoFocus();
	}
}
