/*
 * Runs as a started service that keeps a floating camera control on screen for a chosen remote
 * address, joining an access point first when asked. onCreate marks the service as working, reads
 * the control and access point preferences, and registers the Actions receiver. onStartCommand
 * then either shows the control at once or starts a Connect task, whose onFinish shows the control
 * or stops the service. While the control is showing, shutter and video broadcasts are forwarded
 * to it, and leaving fullscreen moves the service into the foreground with a notification.
 * onDestroy undoes these steps, cancels any connection and puts the wifi adapter back in the state
 * recorded before connecting.
 */
package org.ixsavo.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import org.me.constant.Constant;
import org.me.core.ApManager;
import org.me.core.CreateConnection;
import org.me.core.Implements;
import org.me.floating.Floating;
import org.me.floating.FloatingCallback;
import org.me.notyfication.NotyficationIcon;

public class Remote extends Service implements Constant, FloatingCallback {

    /**
     * Actions listens for these two action strings, and getRemoteShuterIntent and
     * getRemoteVideoIntent build intents carrying them.
     */
    public static final String REMOTE_SHUTTER = "org.ixsavo.camera.REMOTE_SHUTTER";
    public static final String REMOTE_VIDEO = "org.ixsavo.camera.REMOTE_VIDEO";

    /**
     * Static so other components can check it without binding; Scanner reads it before listening.
     * Being volatile, writes made in the service callbacks are visible to readers on other
     * threads.
     */
    private static volatile boolean mWorking = false;
    /**
     * Starts true, so the service stays out of the foreground until onFullScreen reports windowed
     * mode.
     */
    private static boolean isFullscreen = true;
    /**
     * True only between Connect.onBegin and Connect.onEnd, while the access point dialog is shown.
     */
    private static volatile boolean mInteruptable = false;

    /**
     * Set by Connect.onFinish; onDestroy disconnects the access point network only when this is
     * true.
     */
    private boolean mConnectAp = false;
    /**
     * Holds the adapter state captured just before an access point attempt, so onDestroy can write
     * it back.
     */
    private boolean mEnableWifi = false;

    private String mApSsid;
    private String mApPassword;

    private Actions mActions;
    private Connect mConnect;
    private Floating mFloatingScreen;
    private NotyficationIcon mIcon;

    public static boolean isInteraptable() {
        return mInteruptable;
    }

    public static boolean isWorking() {
        return mWorking;
    }

    public static boolean isFullscreen() {
        return isFullscreen;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * From Android O a channel named after the app, with its sound off, is created and the
     * notification is built directly. Older versions use NotyficationIcon under a different id,
     * and it is kept in mIcon so stopBackground can hide it.
     */
    private void startBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String cannel_id = getString(R.string.app_name);
            NotificationChannel serviceChannel = new NotificationChannel(cannel_id, cannel_id, NotificationManager.IMPORTANCE_DEFAULT);
            serviceChannel.setDescription(cannel_id);
            serviceChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(serviceChannel);
            Notification.Builder n = new Notification.Builder(this, cannel_id);
            n.setContentTitle(getString(R.string.notify_title));
            n.setContentText(getResources().getString(R.string.notify_text_preview));
            n.setSmallIcon(R.drawable.prev_notify);
            n.setPriority(Notification.PRIORITY_DEFAULT);
            Notification not = n.build();
            startForeground(R.id.serice_id, not);
        } else {
            mIcon = new NotyficationIcon(this);
            startForeground(R.id.preview_id, mIcon.getNotification(R.drawable.prev_notify, getResources().getString(R.string.notify_title),
                    getResources().getString(R.string.notify_text_preview)));
        }
    }

    private void stopBackground() {
        // Passing true also removes the foreground notification; the older path additionally hides
        // its NotyficationIcon and drops it.
        stopForeground(true);
        if (mIcon != null) {
            mIcon.hideNotify(R.id.preview_id);
            mIcon = null;
        }
    }

    /**
     * Each change is broadcast with Active's activity intent so listeners can refresh. It is set
     * true first in onCreate and false near the end of onDestroy.
     */
    private void setWorking(boolean working) {
        mWorking = working;
        sendBroadcast(Active.getActicityIntent(this));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setWorking(true);
        // Preferences are read only while no floating control exists; auto-hide and vibration
        // configure the control. Empty SSID or password strings become null, so an unset value has
        // one form.
        if (mFloatingScreen == null) {
            SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
            boolean hide = share.getBoolean("controll_auto_hide", false);
            boolean vibration = share.getBoolean("vibrate_shutter", false);
            mFloatingScreen = new Floating(this, this, hide, vibration);
            mApSsid = share.getString("ap_ssid", null);
            if (mApSsid != null && mApSsid.isEmpty())
                mApSsid = null;
            mApPassword = share.getString("ap_password", null);
            if (mApPassword != null && mApPassword.isEmpty())
                mApPassword = null;
        }
        // Registered once here and unregistered once in onDestroy; enable must not run twice,
        // since disable removes a single registration.
        mActions = new Actions();
        mActions.enable();
        Log.d("Remote Camera", "Remote Service Start");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver goes first, so no shutter or video broadcast reaches a control that is
        // being torn down.
        mActions.disable();
        if (mFloatingScreen != null) {
            mFloatingScreen.hideFloating();
            mFloatingScreen = null;
        }
        // mConnect exists only when an access point attempt was made. Any running attempt is
        // cancelled, the network is disconnected by id only if joining succeeded, and the adapter
        // is reset to its earlier state in either case.
        if (mConnect != null) {
            mConnect.cancel(true);
            if (mConnectAp) {
                Log.i("Remote Camera", "Connection Need To Restore State");
                ApManager mManager = new ApManager();
                mManager.setApDisconnect(this, mConnect.getNetworkId());
            }
            Implements.setWifiAdapter(this, mEnableWifi);
        }
        setWorking(false);
        // The working flag is cleared before the finish broadcast, so receivers already see
        // isWorking false.
        sendBroadcast(Active.getRemoteFinish(this));
        Log.d("Remote Camera", "Remote Service Stop");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start request is ignored while the control is showing. Otherwise any action other than
        // ACTION_REMOTE_START, or a null intent or action, stops the service.
        if (mFloatingScreen == null || !mFloatingScreen.isShowing()) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("org.ixsavo.camera.ACTION_REMOTE_START")) {
                    boolean mAp = intent.getBooleanExtra("ap_mode", false);
                    String adress = intent.getStringExtra("new_device_adress");
                    SharedPreferences share = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor edit = share.edit();
                    // commit writes synchronously, storing the address and mode before any
                    // connection work begins.
                    edit.putString("last_address", adress).putBoolean("last_ap_config", mAp).commit();
                    // The timeout string is parsed and raised to at least 1; for example "0" or a
                    // missing value gives 1, and "5" gives 5.
                    int timeout = Math.max(Integer.valueOf(share.getString("connect_timeout", "0")), 1);
                    Log.d("Remote Camera", "Remote Connection " + adress + ", " + mAp + ", timeout: " + timeout);
                    if (mAp) {
                        // The adapter state is recorded before ApManager can change it.
                        mEnableWifi = Implements.isWifiAdapter(this);
                        ApManager mManager = new ApManager(mApSsid);
                        // When already on the access point the control is shown directly, so
                        // mConnect stays null and onDestroy touches neither the network nor the
                        // adapter.
                        if (mManager.isApConnected(this)) {
                            mFloatingScreen.showFloating(adress);
                        } else {
                            mConnect = new Connect(this, mManager, adress, timeout);
                            mConnect.doConnection();
                        }
                    } else {
                        mFloatingScreen.showFloating(adress);
                    }
                } else {
                    stopSelf();
                }
            } else {
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes, such as rotation, to a control that still exists.
        if (mFloatingScreen != null)
            mFloatingScreen.updateFloating();
    }

    @Override
    public void onBegin() {

    }

    @Override
    public void onFinish() {
        // Closing the floating control ends the service, which runs the onDestroy cleanup.
        stopSelf();
    }

    @Override
    public void onFullScreen(boolean force, boolean isFull) {
        // The stored value is readable through isFullscreen(). Fullscreen drops the foreground
        // notification; windowed mode restores it.
        isFullscreen = isFull;
        if (isFull) {
            stopBackground();
        } else {
            startBackground();
        }
    }

    public static Intent getRemoteShuterIntent(Context context) {
        return new Intent(REMOTE_SHUTTER);
    }

    public static Intent getRemoteVideoIntent(Context context) {
        return new Intent(REMOTE_VIDEO);
    }

    /**
     * An inner class, so its callbacks can reach the service fields; the password comes from
     * preferences. onBegin and onEnd bracket the attempt with the Global application's dialog and
     * the interruptable flag, onMessageUpdate forwards progress to that dialog, and onFinish acts
     * on the result.
     */
    private class Connect extends CreateConnection {

        private final String mAdress;

        public Connect(Context context, ApManager mManager, String adress, int timeout) {
            super(context, mManager, mApPassword, timeout);
            mAdress = adress;
        }

        public Connect(Context context, String adress, int timeout) {
            super(context, mApSsid, mApPassword, timeout);
            mAdress = adress;
        }

        @Override
        protected void onFinish(boolean access, ApManager mManager) {
            // Records success so onDestroy disconnects only a network that was actually joined.
            mConnectAp = access;
            if (access) {
                mFloatingScreen.showFloating(mAdress);
            } else {
                Log.d("Remote Camera", "Fail To Create Connection To Ap");
                Toast.makeText(Remote.this.getApplicationContext(), R.string.fail_to_connect_ap, Toast.LENGTH_LONG).show();
                // mConnect is still set, so onDestroy still restores the adapter state after a
                // failed attempt.
                Remote.this.stopSelf();
            }
        }

        @Override
        protected void onBegin() {
            Remote.mInteruptable = true;
            Global mGlobal = (Global) Remote.this.getApplication();
            mGlobal.showDialog(R.string.connect_ap);
        }

        @Override
        protected void onEnd() {
            Remote.mInteruptable = false;
            Global mGlobal = (Global) Remote.this.getApplication();
            mGlobal.hideDialog();
        }

        @Override
        protected void onMessageUpdate(int event, int extra) {
            Global mGlobal = (Global) Remote.this.getApplication();
            mGlobal.updateDialog(event, extra);
        }

    }

    /**
     * Receives the app's shutter and video broadcasts while the service runs and passes them to
     * the floating control.
     */
    public final class Actions extends BroadcastReceiver {
        private final IntentFilter mFilter;

        public Actions() {
            mFilter = new IntentFilter();
        }

        /**
         * Called once from onCreate. Each call adds the actions to the same filter again. Only
         * this app's own broadcasts reach it: not exported from API 33, below that only from
         * senders holding this app's signature permission.
         */
        public void enable() {
            mFilter.addAction(Remote.REMOTE_SHUTTER);
            mFilter.addAction(Remote.REMOTE_VIDEO);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(this, mFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(this, mFilter, getPackageName() + ".permission.REMOTE_ACTIONS", null);
            }
        }

        public void disable() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Broadcasts arriving while the control is not showing are dropped, and unknown
                // actions are ignored.
                if (mFloatingScreen != null && mFloatingScreen.isShowing()) {
                    if (Remote.REMOTE_SHUTTER.equals(action)) {
                        mFloatingScreen.takePicture();
                    } else if(Remote.REMOTE_VIDEO.equals(action)) {
                        mFloatingScreen.setVideoRecodring();
                    }
                }
            }
        }
    }
}
