/*
 * Main settings screen that shows a connection switch and a "list" category of Bluetooth devices
 * or network servers, depending on the "connection_mode" preference. Each resume rereads the
 * preferences, registers the Bluetooth, Wi-Fi and Active receivers, and rebuilds the switch and
 * list state from the static state of Engine and Remote; onPause undoes the registrations.
 * Receiver callbacks repeat that derivation whenever the adapter, the network or the service state
 * changes. The nested Loader refills the list in the background, one run at a time. A single
 * ProgressDialog mirrors the dialog text kept by the Global application object, and cancelling it
 * asks Remote and Engine to stop when they allow it.
 */
package org.ixsavo.camera;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.List;
import java.util.Set;

import org.me.bluetooth.BluetoothTurn;
import org.me.bluetooth.WifiTurn;
import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.core.MultiThreded;
import org.me.database.Database;
import org.me.dataset.DeviceHolder;
import org.me.dataset.FoundServer;
import org.me.media.FrameSaver;
import org.me.options.widget.AddPreference;
import org.me.options.widget.DevicePreference;
import org.me.options.widget.DialogCustom;
import org.me.options.widget.DisabledPreference;
import org.me.options.widget.InputPreference;
import org.me.options.widget.ServerPreference;
import org.me.options.widget.SwitchPreference;

public class Main extends PreferenceActivity implements Constant, DialogCustom.HazeCallback, WifiTurn.WifiTurnIterface,
		SwitchPreference.SwitchInterface, Active.ActiveChaged, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, BluetoothTurn.BluetoothTurnIterface, DisabledPreference.DisabledPreferenceInterface, AddPreference.AddPreferenceInterface, InputPreference.InputPreferenceInterface, DialogInterface.OnCancelListener {

	/**
	 * Request codes: the first is matched in onActivityResult, the second in
	 * onRequestPermissionsResult, and the third is the dialog id that onPositive reacts to.
	 */
	public static final int REQUEST_ENABLE_BT = 1;
	public static final int MY_PERMISSIONS_REQUEST = 2;
	public static final int BATTERY_OPTIMALIZATION_DISABLE = 3;
	public static final int REQUEST_WRITE_SETTINGS = 4;
	
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothTurn mTurn;
	private WifiTurn mWifi;
	private Loader mLoader;
	private Active mActive;

	/**
	 * Parsed from a preference string on every resume. Cases 0 and 1 are handled; any other value
	 * leaves every mode switch in this class doing nothing, and a non-numeric string makes
	 * Integer.valueOf throw.
	 */
	private int mMode;
	private boolean mDiscovery;
	private boolean mEnableHttp = false;
	/**
	 * Not saved in the instance state, so a recreated activity starts at false and may request the
	 * permissions again.
	 */
	private boolean mAsked = false;
	private String mPort;
	
	private ProgressDialog mDialog;
    private SwitchPreference mSwitch;
    private PreferenceCategory mLista;
    private SharedPreferences mPreferences;

    /**
     * Created with the activity on the main thread, so mPostUpdate runs there. The runnable reruns
     * the loader unforced, so if a load is still running when it fires, nothing happens.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mPostUpdate = new Runnable() {

		@Override
		public void run() {
			mLoader.execute(mBluetoothAdapter, false);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and before any layout is inflated, so the views
		// pick it up.
		Global.applyCustomTheme(this);
		super.onCreate(savedInstanceState);
		
		Implements.setSystemBarsColor(this, Implements.getResourceFromTheme(this, R.attr.color_status_bar_color));
		
		setContentView(R.layout.listview_layout);
		addPreferencesFromResource(R.xml.options);
		
		mTurn = new BluetoothTurn(this,this);
		mWifi = new WifiTurn(this,this);
		mLoader = new Loader();
		mActive = new Active(this);
		// The options XML must contain a SwitchPreference keyed "detectSwitch" and a
		// PreferenceCategory keyed "list"; the rest of the class uses both without null checks.
		mSwitch = (SwitchPreference)findPreference("detectSwitch");
		mSwitch.setInsterface(this);
		mLista = (PreferenceCategory) findPreference("list");
		
		// Missing storage only produces a warning toast; the screen still starts.
		if (!FrameSaver.mediaMount()){
			Toast.makeText(getApplicationContext(), R.string.no_storege, Toast.LENGTH_LONG).show();
		}
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST: {
			// grantResults follow the requested order, CAMERA then WRITE_EXTERNAL_STORAGE. Denying
			// either one shows the notice; an interrupted request gives empty arrays and shows none.
			if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_DENIED ||
			grantResults[1] == PackageManager.PERMISSION_DENIED)) {
				DialogCustom dialog = new DialogCustom(this, 0, -1, R.string.no_permisions, null);
				dialog.deploy(R.string.ok, -1);
			}
			return;
		}
	}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runtime checks exist only from API 23. The request is made once per screen, so the
		// resume that follows a denial does not ask again.
		if (!mAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			mAsked = true;
			requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST);
		}
		
		// These values are read here rather than in onCreate, so changes made on another screen
		// apply when the user returns.
		mMode = Integer.valueOf(mPreferences.getString("connection_mode", "0"));
		mPort = mPreferences.getString("http_port", "8080");
		mDiscovery = mPreferences.getBoolean("discovery_service", true);
		mEnableHttp = mPreferences.getBoolean("http_server", false);
		
		// Each registration here is paired with an unregistration in onPause, so callbacks arrive
		// only while the screen is in the foreground.
		mTurn.registerReciver();
		mWifi.registerReciver();
		mActive.registerReceiver(this);
		mSwitch.updateState();
		
		switch (mMode) {
		case 0: // bluetooth
			onBluetoothEnabled();
			// In mode 0, onBluetoothEnabled has just assigned mBluetoothAdapter, so the address
			// shown reflects the current adapter.
			setBluetoothAdress(Implements.isBluetoothAdapter(mBluetoothAdapter));
			break;
		case 1: // wifi
			mLoader.execute(mBluetoothAdapter, false);
			if (Remote.isWorking()){
				mSwitch.setEnabled(false);
			} else {
				mSwitch.setEnabled(true);
			}
			setWifiAdress();
			break;
		}
		
		// The list is locked in Engine states 1 and 3, and in state 2 only while Remote is
		// working; any other state leaves the category's enabled flag as it was.
		switch (Engine.getState()) {
		case 1:
		case 3:
			mLista.setEnabled(false);
			break;
		case 2:
			if (Remote.isWorking()){
				mLista.setEnabled(false);
			} else {
				mLista.setEnabled(true);
			}
			break;
		}
		
		mSwitch.setMode(mMode);
		mSwitch.setConnectionIndicator(Engine.isConnected());
		
		// The scanner service runs only in Wi-Fi mode with discovery on, and onPause stops it
		// under the same test.
		if (mDiscovery && mMode == 1){
			startService(Active.getScannerIntent(this));
		}
		
		// Global tracks whether a progress dialog should be visible. The dialog is dismissed on
		// pause and rebuilt here from the stored text, so it survives leaving and returning.
		Global global = (Global)getApplicationContext();
		global.setActivityVisible(true);
		
		if (global.isDialogShowing()){
			showProgressDialog(global.getTextDialog());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		mTurn.unregisterReceiver();
		mWifi.unregisterReceiver();
		mActive.removeReceiver(this);
		
		// A listing is cancelled only when the activity is finishing; an ordinary pause lets it
		// finish and fill the list.
		if (isFinishing()){
			mLoader.abort();
		}
		
		if (mDiscovery && mMode == 1){
			stopService(Active.getScannerIntent(this));
		}

		// A fullscreen Remote session is tied to this screen being visible, so it is stopped as
		// soon as the screen is paused.
		if (Remote.isWorking() && Remote.isFullscreen()){
			stopService(new Intent(this, Remote.class));
		}
		
		Global global = (Global)getApplicationContext();
		global.setActivityVisible(false);
		
		if (global.isDialogShowing()){
			hideProgressDialog();
		}
		
		System.gc();
	}
	
	@Override
	public void onPositive(DialogCustom alert, int id) {
		switch (id) {
		// Only the battery-optimization dialog has a positive action; it opens the system screen
		// listing optimization exemptions.
		case BATTERY_OPTIMALIZATION_DISABLE:
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			startActivity(intent);
			break;
		}
	}

	@Override
	public void onNegative(int id) {
		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean reply = false;
		int action = event.getAction();
		int code = event.getKeyCode();
		// Volume keys are consumed only when the "volume_shutter" preference is on and Remote runs
		// fullscreen. The shutter broadcast goes out on ACTION_UP, so one press fires once even
		// though the down and up events both return true.
		switch (code) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			reply =  mPreferences.getBoolean("volume_shutter", false);
			reply =  reply && Remote.isWorking();
			reply =  reply && Remote.isFullscreen();
			if (reply && action == KeyEvent.ACTION_UP){
				sendBroadcast(Remote.getRemoteShuterIntent(this));
			}
			break;
		default:
			reply = super.dispatchKeyEvent(event);
			break;
		}
		return reply;
	}

	@Override
	public void onBackPressed() {
		// Back never finishes this activity: it stops a running Remote session or, when none runs,
		// sends the user to the launcher.
		if (Remote.isWorking()){
			stopService(new Intent(this, Remote.class));
		} else {
			startActivity(Implements.getLauncher());
		}
	}

	/**
	 * Shows the adapter's device name, port and HTTP flag only when Engine is in state 1 and the
	 * adapter is usable; otherwise it shows blanks. For example, with state 1, a device named
	 * "Phone" and port "8080", the switch receives ("Phone", "8080", mEnableHttp).
	 */
	private void setBluetoothAdress(boolean adapterEnabled){
		mSwitch.setMode(mMode);
		if (Engine.getState() == 1 && adapterEnabled){
			String curentAdress = mBluetoothAdapter.getName();
			if (curentAdress != null && !curentAdress.isEmpty()){
				mSwitch.setAdress(curentAdress, mPort, mEnableHttp);
			} else {
				mSwitch.setAdress("","",mEnableHttp);
			}
		} else {
			mSwitch.setAdress("","",mEnableHttp);
		}
	}
	
	/**
	 * Same rule as the Bluetooth variant, but the address comes from Implements.getCurentAdress; a
	 * null or empty result also shows blanks.
	 */
	private void setWifiAdress(){
		mSwitch.setMode(mMode);
		if (Engine.getState() == 1){
			String curentAdress = Implements.getCurentAdress(this);
			if (curentAdress != null && !curentAdress.isEmpty()){
				mSwitch.setAdress(curentAdress, mPort, mEnableHttp);
			} else {
				mSwitch.setAdress("","",mEnableHttp);
			}
		} else {
			mSwitch.setAdress("","",mEnableHttp);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean back;
		switch (item.getItemId()) {
		case R.id.gallery_menu:
			startActivity(new Intent(this, Images.class));
			back = true;
			break;
		case R.id.manage_menu:
			startActivity(new Intent(this, Serwer.class));
			back = true;
			break;
		case R.id.help_menu:
			String url = getString(R.string.help_url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
			back = true;
			break;
		default:
			back = super.onOptionsItemSelected(item);
			break;
		}
		return back;
	}

	/**
	 * The enable argument is not used. The service receives only the switch's AP flag in its
	 * extras and works out the rest itself.
	 */
	@Override
	public void onSwitchChanged(boolean enable) {
		boolean mode = mSwitch.isEnabledAp();
		Bundle extras = new Bundle();
		extras.putBoolean("ap_mode", mode);
		startService(Active.getServiceIntent(this, extras));
	}

	@Override
	public void onClientConnected() {
		mSwitch.setMode(mMode);
		mSwitch.setConnectionIndicator(true);
	}

	@Override
	public void onClientDisconnected() {
		mSwitch.setMode(mMode);
		mSwitch.setConnectionIndicator(false);
	}

	/**
	 * Called by Active when the service state changes; it rebuilds the switch's enabled state and
	 * address the same way onResume does.
	 */
	@Override
	public void onActiveChange() {
		mSwitch.updateState();
		
		switch (mMode) {
		case 0: // bluetooth
			boolean enabled = Implements.isBluetoothAdapter(mBluetoothAdapter);
			if (Remote.isWorking()){
				mSwitch.setEnabled(false);
			} else {
				mSwitch.setEnabled(enabled);
			}
			setBluetoothAdress(enabled);
			break;
		case 1: // wifi
			if (Remote.isWorking()){
				mSwitch.setEnabled(false);
			} else {
				mSwitch.setEnabled(true);
			}
			setWifiAdress();
			break;
		}
		
		switch (Engine.getState()) {
		case 1:
		case 3:
			mLista.setEnabled(false);
			break;
		// In state 2 the connection indicator is cleared and, unless Remote is working, the list
		// is reloaded and unlocked.
		case 2:
			mSwitch.setMode(mMode);
			mSwitch.setConnectionIndicator(false);
			if (Remote.isWorking()){
				mLista.setEnabled(false);
			} else {
				mLoader.execute(mBluetoothAdapter, false);
				mLista.setEnabled(true);
			}
			break;
		}
	}

	@Override
	public void onRemoteFinish() {

	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value) {
		return true;
	}

	@Override
	public void onTurnOnChange() {
		onBluetoothEnabled();
	}

	@Override
	public void onTurnOffChange() {
		onBluetoothDisable();
	}

	@Override
	public void onWifiChange(boolean conection) {
		// Network changes matter only in Wi-Fi mode. A lost connection blanks the address without
		// checking the Engine state.
		if (mMode == 1){
			if (conection){
				setWifiAdress();
			} else {
				mSwitch.setMode(mMode);
				mSwitch.setAdress("", "", mEnableHttp);
			}
		}
	}
	
	@Override
	public void onCLick() {
		// Asks the system to turn Bluetooth on; the answer arrives in onActivityResult under
		// REQUEST_ENABLE_BT.
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			// Runs whatever resultCode is, so a refusal also refreshes the screen, and the loader
			// then shows the disabled item again.
			onBluetoothEnabled();
			break;
		}
	}

	/**
	 * This is the only place mBluetoothAdapter is assigned, so it stays null in Wi-Fi mode; Loader
	 * ignores the adapter in mode 1.
	 */
	private void onBluetoothEnabled(){
		if (mMode == 0) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (Remote.isWorking()){
				mSwitch.setEnabled(false);
			} else {
				mSwitch.setEnabled(Implements.isBluetoothAdapter(mBluetoothAdapter));
			}
			mLoader.execute(mBluetoothAdapter, false);
		}
	}

	private void onBluetoothDisable(){
		if (mMode == 0) {
			if (Remote.isWorking()){
				mSwitch.setEnabled(false);
			} else {
				mSwitch.setEnabled(Implements.isBluetoothAdapter(mBluetoothAdapter));
			}
			mLoader.execute(mBluetoothAdapter, false);
		}
	}

	@Override
	public void onRefresh() {
		mLoader.execute(mBluetoothAdapter, false);
	}

	@Override
	public void onServerFound(String adress) {
		if (mMode == 1){
			// A forced load: if one is already running, a reload is scheduled 500 ms later instead
			// of dropping the request.
			mLoader.execute(mBluetoothAdapter, true);
		}
	}
	
	private void retryLoad() {
		// Removing the pending runnable first merges a burst of calls into one reload, 500 ms
		// after the last call.
		mHandler.removeCallbacks(mPostUpdate);
		mHandler.postDelayed(mPostUpdate, 500);
	}
	
	@Override
	public void onShowDialog(String text) {
		showProgressDialog(text);
	}

	@Override
	public void onUpdateDialog(int position, int size) {
		// Position 0 is ignored. The first nonzero update switches the dialog to determinate with
		// max = size, so (3, 10) shows 3 of 10 and later updates only move the bar.
		if (position != 0 && mDialog != null && mDialog.isShowing()){
			if (mDialog.isIndeterminate()) {
				mDialog.setIndeterminate(false);
				mDialog.setMax(size);
			}
			mDialog.setProgress(position);
		}
	}

	@Override
	public void onHideDialog() {
		hideProgressDialog();
	}

	private void showProgressDialog(String text){
		// An already showing dialog is kept as it is, so a second call with different text does
		// not change its message.
		if (mDialog == null || !mDialog.isShowing()){
			mDialog = new ProgressDialog(this);
			mDialog.setCancelable(true);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setMessage(text);
			mDialog.setIndeterminate(true);
			mDialog.setOnCancelListener(this);
			mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				// Null hides the "n/m" counter, leaving only the bar and the message.
				mDialog.setProgressNumberFormat(null);
			}
			mDialog.show();
		}
	}

	private void hideProgressDialog(){
		if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Each service is told to stop only if it reports itself interruptible; Engine is stopped
		// through a shutdown action sent with startService.
		if (Remote.isWorking() && Remote.isInteraptable()){
    		stopService(new Intent(this,Remote.class));
    	}
    	if (Engine.isWorking() && Engine.isInteraptable()){
    		Intent intent = new Intent(this, Engine.class);
    		intent.setAction("org.ixsavo.camera.ACTION_ENGINE_SHUTDOWN");
    		startService(intent);
    	}
	}

	/**
	 * Keeps at most one Load running. The volatile flag is set in the synchronized execute and
	 * cleared in the Load end callbacks.
	 */
	private final class Loader {
		
		private Load mLoad;
		private volatile boolean mRunning = false;

		/**
		 * An unforced request made while a load runs is dropped; a forced one is deferred through
		 * retryLoad. In mode 0, an unusable adapter replaces the list with a disabled item and
		 * starts no load.
		 */
		public synchronized void execute(BluetoothAdapter bluetoothAdapter, boolean force){
			switch (mMode) {
			case 0: // bluetooth
				if (Implements.isBluetoothAdapter(bluetoothAdapter)){
					if (mRunning){
						if (force){
							retryLoad();
						}
					} else {
						mRunning = true;
						mLoad = new Load();
						mLoad.execute(bluetoothAdapter);
					}
				} else {
					DisabledPreference disabledItem = new DisabledPreference(Main.this,Main.this);
					mLista.removeAll();
					mLista.addPreference(disabledItem);
				}
				break;
			case 1: // wifi
				if (mRunning){
					if (force){
						retryLoad();
					}
				} else {
					mRunning = true;
					mLoad = new Load();
					mLoad.execute();
				}
				break;
			}
		}
         
		public boolean isRunning(){
			return mRunning;
		}

		public void abort(){
			// Requests cancellation without interrupting; the listing loops check isCancelled
			// between items and stop there.
			if (mLoad != null) mLoad.cancel(false);
		}

		/**
		 * Preferences are built in doInBackground and passed through publishProgress to
		 * onProgressUpdate, which adds each one to the category as it arrives.
		 */
		private final class Load extends MultiThreded<BluetoothAdapter,Preference,Boolean> {
			
            @Override
			protected void onPreExecute() {
				// The list is cleared and the mode's entry item goes first: an add item for
				// Bluetooth, an input item for Wi-Fi.
				mLista.removeAll();
				if (mLista != null){
					switch (mMode) {
					case 0:
						AddPreference addItem = new AddPreference(Main.this);
						addItem.setInterface(Main.this);
						mLista.addPreference(addItem);
						break;
					case 1:
						InputPreference inputItem = new InputPreference(Main.this);
						inputItem.setInterface(Main.this);
						mLista.addPreference(inputItem);
						break;
					}
				}
			}
            
			@Override
			protected Boolean doInBackground(BluetoothAdapter... params) {

				try {

					SystemClock.sleep(100);

					switch (mMode) {
                        case 0: {
                            Set<BluetoothDevice> pairedDevices = params[0].getBondedDevices();
                            if (pairedDevices != null) {
                                for (BluetoothDevice device : pairedDevices) {
                                    if (!isCancelled()) {
                                        BluetoothClass cls = device.getBluetoothClass();
                                        if (cls != null) {
                                            // Only computer, miscellaneous and phone devices are
                                            // listed; bonded devices of any other major class, or
                                            // with no class, are skipped.
                                            switch (cls.getMajorDeviceClass()) {
                                                case BluetoothClass.Device.Major.COMPUTER:
                                                case BluetoothClass.Device.Major.MISC:
                                                case BluetoothClass.Device.Major.PHONE:
                                                    DeviceHolder deviceHolder = new DeviceHolder(device.getName(), device.getAddress(), cls.getMajorDeviceClass());
                                                    DevicePreference deviceItem = new DevicePreference(Main.this, deviceHolder);
                                                    publishProgress(deviceItem);
                                                    break;
                                            }
                                        }
                                    } else {
                                        // Cancellation in Bluetooth mode ends the whole task right
                                        // away.
                                        return null;
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                            Global global = (Global) getApplication();
                            // The list's lock is held for the whole iteration, so it sees no
                            // changes made by code that locks the same list.
                            List<FoundServer> list = global.getFound(true);
                            synchronized (list) {
                                for (FoundServer server : list) {
                                    if (!isCancelled()) {
                                        ServerPreference item = new ServerPreference(Main.this, server);
                                        publishProgress(item);
                                    } else {
                                        // This break leaves only the loop, so the database pass
                                        // below still runs after a cancellation in Wi-Fi mode.
                                        break;
                                    }
                                }
                            }

                            Database data = new Database(Main.this);
                            try {
                                // drop entries older than a week
                                data.deleteOlder(7);
                                Cursor cursor = data.getDatabase();
                                if (Database.validCursor(cursor)) {
                                    try {
                                        if (cursor.moveToFirst()) {
                                            do {
                                                String adress = cursor.getString(cursor.getColumnIndex("adress"));
                                                long stamp = cursor.getLong(cursor.getColumnIndex("date"));
                                                // Stored servers carry no name and -1, with the
                                                // saved timestamp. They are published only when
                                                // list.contains finds no match, so a server already
                                                // shown from memory does not appear twice.
                                                FoundServer server = new FoundServer(adress, null, -1, stamp);
                                                if (!list.contains(server)) {
                                                    ServerPreference sItem = new ServerPreference(Main.this, server);
                                                    publishProgress(sItem);
                                                }
                                            } while (cursor.moveToNext());
                                        }
                                    } finally {
                                        // The cursor and the database are closed in finally
                                        // blocks, so an exception while reading releases both.
                                        cursor.close();
                                    }
                                }
                            } finally {
                                data.onDestroy();
                            }
                            break;
                        }
                    }
				} catch (Exception e) {
					// Any failure is logged and swallowed; items already published stay in the
					// list.
					Log.d("Remote Camera", "Listing devices fail "+e.getLocalizedMessage());
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(Preference... item) {
				if (mLista != null){
					mLista.addPreference(item[0]);
				}
			}

			@Override
			protected void onCancelled() {
				// Both end paths clear the flag; until one of them runs, new requests are dropped
				// or deferred.
				mRunning = false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				mRunning = false;
			}
		}
	}
}
