/*
 * Settings screen for the camera server: it loads the options_server preference XML, wires click
 * and change listeners onto the port fields, sound, folder, size buttons, battery, theme and
 * connection mode, and enables or disables those entries from Engine.getState() and
 * Remote.isWorking(). Port edits are checked in onPreferenceChange before they are stored, while
 * sound and folder choices come back through onActivityResult and onItemsSelected and are written
 * to the default shared preferences. The picture and preview size buttons each run a background
 * loader that queries the camera and then opens a selector dialog. onResume registers the Active
 * receiver and onPause removes it, so state updates reach updateActiveState only while the screen
 * is visible.
 */
package org.ixsavo.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.view.HomeAsUpEnabler;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.file.selector.SelectorCallback;
import org.me.filters.Input;
import org.me.media.FolderSelect;
import org.me.media.FrameSaver;
import org.me.media.SignalPlayer;
import org.me.options.widget.DialogCustom;
import org.me.options.widget.PictureSizeSelector;
import org.me.options.widget.PreviewSizeSelector;
import org.me.preview.camera.CameraImplements;
import org.me.preview.camera.SupportedPicture;
import org.me.preview.camera.SupportedPreview;

public class Serwer extends PreferenceActivity implements Constant, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, SelectorCallback, Active.ActiveChaged, DialogCustom.HazeCallback {
    private PreferenceCategory groupConnection;
    private PreferenceCategory groupPreview;
    private PreferenceCategory groupDiscovery;
    private PreferenceCategory groupCamera;
    private PreferenceCategory groupHttp;

    private EditTextPreference mPort;
    private EditTextPreference mBroadcast;
    private EditTextPreference mHttpPort;
    private ListPreference mCamera;
    private Preference mSound;
    private Preference mFolder;

    private AdapterPictureLoader mPictureLoader;
    private AdapterPreviewLoader mPreviewLoader;
    private Active mActive;
    private File mPath;

    /**
     * Request codes kept distinct so each result or selection callback can tell which action it
     * answers.
     */
    public static final int REQUEST_SOUND_PICKER = 1;
    public static final int SAVE_FOLDER_SELECTOR = 2;
    public static final int REBOOT_APP = 3;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in force before any view is created.
        Global.applyCustomTheme(this);
        super.onCreate(savedInstanceState);
        Implements.setSystemBarsColor(this, Implements.getResourceFromTheme(this, R.attr.color_status_bar_color));
        HomeAsUpEnabler.setActionBarUpIndicator(this, Implements.getResourceFromTheme(this, R.attr.icon_action_arrow_laft));
        setContentView(R.layout.listview_layout);
        addPreferencesFromResource(R.xml.options_server);

        groupConnection = (PreferenceCategory) findPreference("connection_group");
        groupPreview = (PreferenceCategory) findPreference("preview_group");
        groupDiscovery = (PreferenceCategory) findPreference("discovery_group");
        groupCamera = (PreferenceCategory) findPreference("camera_group");
        groupHttp = (PreferenceCategory) findPreference("http_group");

        Preference size = findPreference("picture_size_button");
        size.setOnPreferenceClickListener(this);
        // The preview size entry is built in code and added to groupCamera, so it is enabled and
        // disabled together with that category in updateActiveState.
        Preference preview = new Preference(this);
        preview.setKey("preview_size_button");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            preview.setIcon(Implements.getResourceFromTheme(this, R.attr.icon_size_item_preference));
        }
        preview.setTitle(R.string.preview_size_button_title);
        preview.setSummary(R.string.preview_size_button_info);
        preview.setOnPreferenceClickListener(this);
        groupCamera.addPreference(preview);
        Preference optimization = findPreference("battery_optimalization");
        // The entry is only clickable from API 23, where the settings action it launches is
        // available; below that it stays visible but disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            optimization.setEnabled(true);
            optimization.setOnPreferenceClickListener(this);
        } else {
            optimization.setEnabled(false);
        }

        mCamera = (ListPreference) findPreference("camera_number");
        mPort = (EditTextPreference) findPreference("connection_port");
        mPort.setOnPreferenceChangeListener(this);
        // Each port field accepts digits only and is limited by Input.PORT_FILTER; the range and
        // clash checks are done later in onPreferenceChange.
        EditText mPortText = mPort.getEditText();
        mPortText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mPortText.setFilters(Input.PORT_FILTER);
        mBroadcast = (EditTextPreference) findPreference("broadcast_port");
        mBroadcast.setOnPreferenceChangeListener(this);
        EditText mBroadcastText = mBroadcast.getEditText();
        mBroadcastText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mBroadcastText.setFilters(Input.PORT_FILTER);
        mHttpPort = (EditTextPreference) findPreference("http_port");
        mHttpPort.setOnPreferenceChangeListener(this);
        EditText mHttpPortText = mHttpPort.getEditText();
        mHttpPortText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mHttpPortText.setFilters(Input.PORT_FILTER);
        mSound = findPreference("selectSound");
        mSound.setOnPreferenceClickListener(this);
        mFolder = findPreference("selectFolder");
        mFolder.setOnPreferenceClickListener(this);
        mActive = new Active(this);

        CheckBoxPreference theme = (CheckBoxPreference) findPreference("theme_mode");
        theme.setOnPreferenceChangeListener(this);
        // The theme switch can only be changed from API 11 upward.
        theme.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

        // The access point name and password inputs are given filters and hints only below API 24;
        // on newer versions they keep their settings from the XML.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            EditTextPreference ap_ssid = (EditTextPreference) findPreference("ap_ssid");
            EditText mApSsid = ap_ssid.getEditText();
            mApSsid.setInputType(InputType.TYPE_CLASS_TEXT);
            mApSsid.setFilters(Input.SPACIAL_FILTER);
            mApSsid.setHint("Remote Camera");
            EditTextPreference ap_password = (EditTextPreference) findPreference("ap_password");
            EditText mApPassword = ap_password.getEditText();
            mApPassword.setInputType(InputType.TYPE_CLASS_TEXT);
            mApPassword.setFilters(Input.SPACIAL_FILTER);
            mApPassword.setHint(R.string.ap_password_hint);
        }

        ListPreference mode = (ListPreference) findPreference("connection_mode");
        mode.setOnPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The folder is looked up again on each resume so the summary shows the current path even
        // if it was changed elsewhere.
        mPath = FrameSaver.createFolder(this);
        updateActiveState();
        mFolder.setSummary(mPath.getPath());
        // Registered here and removed in onPause, so onActiveChange is only called while the
        // screen is in the foreground.
        mActive.registerReceiver(this);
        ((Global) getApplicationContext()).setActivityVisible(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActive.removeReceiver(this);
        ((Global) getApplicationContext()).setActivityVisible(false);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onBackPressed() {
        // While the remote service runs full screen, Back stops that service instead of leaving
        // this screen.
        if (Remote.isWorking() && Remote.isFullscreen()) {
            stopService(new Intent(this, Remote.class));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * States 1 and 3 lock every editable group; state 2 unlocks them unless Remote is working; any
     * other value leaves the current enabled flags untouched.
     */
    private void updateActiveState() {
        switch (Engine.getState()) {
            case 1:
            case 3:
                mCamera.setEnabled(false);
                groupConnection.setEnabled(false);
                groupPreview.setEnabled(false);
                groupDiscovery.setEnabled(false);
                groupCamera.setEnabled(false);
                mSound.setEnabled(false);
                mFolder.setEnabled(false);
                groupHttp.setEnabled(false);
                break;
            case 2:
                final boolean enabled = !Remote.isWorking();
                // The camera choice also needs more than one camera, so on a single-camera device
                // it stays disabled even in state 2.
                mCamera.setEnabled(enabled && CameraImplements.isMultiCamera());
                groupConnection.setEnabled(enabled);
                groupPreview.setEnabled(enabled);
                groupDiscovery.setEnabled(enabled);
                groupCamera.setEnabled(enabled);
                mSound.setEnabled(enabled);
                mFolder.setEnabled(enabled);
                groupHttp.setEnabled(enabled);
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        // Dispatches on the preference key; every branch returns true so the click counts as
        // handled.
        if (p.getKey().equals("selectSound")) {
            Intent ringIntent = SignalPlayer.pickSound(this, p.getSharedPreferences());
            startActivityForResult(ringIntent, REQUEST_SOUND_PICKER);
        } else if (p.getKey().equals("selectFolder")) {
            new FolderSelect(this, this).deploy(SAVE_FOLDER_SELECTOR);
        } else if (p.getKey().equals("picture_size_button")) {
            // Each loader is created once and reused; its own running flag stops a second tap from
            // starting a parallel query.
            if (mPictureLoader == null) {
                mPictureLoader = new AdapterPictureLoader(this);
            }
            mPictureLoader.execute();
        } else if (p.getKey().equals("preview_size_button")) {
            if (mPreviewLoader == null) {
                mPreviewLoader = new AdapterPreviewLoader(this);
            }
            mPreviewLoader.execute();
        } else if (p.getKey().equals("battery_optimalization")) {
            Intent intent = new Intent();
            intent.setAction("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            startActivity(intent);
        }
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The three port keys share one check: the value must parse, lie in 2000..65535 and differ
        // from the other two stored ports; returning false keeps the old value.
        if (preference.getKey().equals("connection_port") || preference.getKey().equals("broadcast_port") || preference.getKey().equals("http_port")) {
            try {
                Integer port = Integer.valueOf((String) newValue);
                // For example 1999 or 70000 is refused here with a toast, while 2000 and 65535
                // pass on to the clash check.
                if (port < 2000 || port > 65535) {
                    Toast.makeText(getApplicationContext(), R.string.invalid_port_number, Toast.LENGTH_LONG).show();
                    return false;
                }
                // The other ports are read from storage, with 3000, 2000 and 8080 used when
                // nothing has been saved yet.
                int b = Integer.valueOf(mBroadcast.getSharedPreferences().getString("broadcast_port", "3000"));
                int c = Integer.valueOf(mPort.getSharedPreferences().getString("connection_port", "2000"));
                int h = Integer.valueOf(mPort.getSharedPreferences().getString("http_port", "8080"));
                // Only the other two ports are compared, so entering the same value a field
                // already has is accepted; for example connection_port 3000 with broadcast stored
                // as 3000 is refused.
                if (preference.getKey().equals("connection_port") && (port == b || port == h)) {
                    Toast.makeText(getApplicationContext(), R.string.invalid_port_number, Toast.LENGTH_LONG).show();
                } else if (preference.getKey().equals("broadcast_port") && (port == c || port == h)) {
                    Toast.makeText(getApplicationContext(), R.string.invalid_port_number, Toast.LENGTH_LONG).show();
                } else if (preference.getKey().equals("http_port") && (port == c || port == b)) {
                    Toast.makeText(getApplicationContext(), R.string.invalid_port_number, Toast.LENGTH_LONG).show();
                } else {
                    return true;
                }
                return false;
            } catch (Exception e) {
                Log.i("Remote Camera", "Invalid Port Number", e);
                return false;
            }
        } else if (preference.getKey().equals("theme_mode")) {
            // The new theme flag is stored through Global at once, and the dialog asks the user to
            // confirm the restart it needs.
            boolean checked = (Boolean) newValue;
            Global.setCutomTheme(checked);
            new DialogCustom(this, REBOOT_APP, -1, R.string.theme_mode_change_info, this).deploy(R.string.ok, -1);
        }
        return true;
    }

    @Override
    public void onPositive(DialogCustom alert, int id) {
        switch (id) {
            case REBOOT_APP:
                // Confirming the theme dialog ends the process so the next launch builds every
                // screen with the new theme.
                System.exit(0);
                break;
        }
    }

    @Override
    public void onNegative(int id) {
    }

    @Override
    public void onItemsSelected(int id, List<File> file, Context context, LinearLayout item) {
        if (id == SAVE_FOLDER_SELECTOR) {
            // Only the first selected entry is used as the storage folder; commit writes it
            // synchronously before the summary is updated.
            String folder = file.get(0).getPath();
            SharedPreferences.Editor editFolderPath = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editFolderPath.putString("storage_folder", folder);
            editFolderPath.commit();
            mFolder.setSummary(folder);
        }
    }

    @Override
    public void onNothingSelected(int id, Context context, LinearLayout item) {

    }

    @Override
    public void onActiveChange() {
        updateActiveState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SOUND_PICKER:
                // The picker result is passed to SignalPlayer.saveSound, which stores the chosen
                // sound in the default preferences.
                SignalPlayer.saveSound(data, PreferenceManager.getDefaultSharedPreferences(this));
                break;
        }
    }

    /**
     * Fetches the supported preview sizes for the stored camera number on a background thread,
     * shows a spinner meanwhile, then opens PreviewSizeSelector.
     */
    private class AdapterPreviewLoader {
        private ProgressDialog mDialog;
        /**
         * True from execute until onPostExecute, so a size query runs at most once at a time.
         */
        private volatile boolean mRunning = false;
        private final Context mContext;
        private final SharedPreferences mPreference;

        public AdapterPreviewLoader(Context context) {
            mContext = context;
            mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        public void execute() {
            if (!mRunning) {
                mRunning = true;
                // A new AsyncTask is made on each run because a single task instance can only be
                // executed once.
                new LoaderRunner().execute();
            }
        }

        public boolean executing() {
            return mRunning;
        }

        private void showProgress() {
            if (mDialog == null) {
                mDialog = new ProgressDialog(mContext);
                mDialog.setMessage(mContext.getResources().getString(R.string.wait));
                mDialog.setCancelable(false);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }

        private void hideProgress() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        private class LoaderRunner extends AsyncTask<Object, Object, SupportedPreview> {

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected SupportedPreview doInBackground(Object... object) {
                // The camera number is stored as a string and parsed here; the stored preview size
                // is passed along so the selector can mark the current choice.
                return CameraImplements.getSupportedPreviews(mContext, Integer.valueOf(mPreference.getString("camera_number", "0")), mPreference.getString("preview_size", null));
            }

            @Override
            protected void onPostExecute(SupportedPreview supportedSizes) {
                hideProgress();
                // Cleared before the dialog is shown so the button works again even if showing the
                // dialog fails.
                mRunning = false;
                // The selector needs a live window: a finishing activity is skipped, and a
                // BadTokenException from a window already gone is logged rather than thrown.
                if (!Serwer.this.isFinishing()) {
                    try {
                        new PreviewSizeSelector(Serwer.this, supportedSizes, mPreference).show();
                    } catch (WindowManager.BadTokenException e) {
                        Log.d("Remote Camera", "Cant Show Dialog, Now Activity", e);
                    }
                }
            }
        }

    }

    /**
     * Same flow as AdapterPreviewLoader, but for picture sizes, the picture_size key and
     * PictureSizeSelector.
     */
    private class AdapterPictureLoader {
        private ProgressDialog mDialog;
        private volatile boolean mRunning = false;
        private final Context mContext;
        private final SharedPreferences mPreference;

        public AdapterPictureLoader(Context context) {
            mContext = context;
            mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        public void execute() {
            if (!mRunning) {
                mRunning = true;
                new LoaderRunner().execute();
            }
        }

        public boolean executing() {
            return mRunning;
        }

        private void showProgress() {
            if (mDialog == null) {
                mDialog = new ProgressDialog(mContext);
                mDialog.setMessage(mContext.getResources().getString(R.string.wait));
                mDialog.setCancelable(false);
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }

        private void hideProgress() {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        private class LoaderRunner extends AsyncTask<Object, Object, SupportedPicture> {

            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected SupportedPicture doInBackground(Object... object) {
                return CameraImplements.getSupportedPictures(mContext, Integer.valueOf(mPreference.getString("camera_number", "0")), mPreference.getString("picture_size", null));
            }

            @Override
            protected void onPostExecute(SupportedPicture supportedSizes) {
                hideProgress();
                mRunning = false;
                if (!Serwer.this.isFinishing()) {
                    try {
                        new PictureSizeSelector(Serwer.this, supportedSizes, mPreference).show();
                    } catch (WindowManager.BadTokenException e) {
                        Log.d("Remote Camera", "Cant Show Dialog, Now Activity", e);
                    }
                }
            }
        }

    }

    /**
     * The remaining interface callbacks are left empty; this screen reacts only to state changes
     * through onActiveChange.
     */
    @Override
    public void onClientConnected() {

    }

    @Override
    public void onClientDisconnected() {

    }

    @Override
    public void onServerFound(String discovered) {

    }

    @Override
    public void onRemoteFinish() {

    }

    @Override
    public void onShowDialog(String info) {

    }

    @Override
    public void onUpdateDialog(int current, int max) {

    }

    @Override
    public void onHideDialog() {

    }
}
