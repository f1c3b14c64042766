/*
 * A settings row with an on/off switch whose flips go to a SwitchInterface listener. In network
 * mode before Android N it also shows a checkbox backed by the "create_ap" shared preference.
 * Callers set the mode before the address so the icon and summary match it, and
 * setConnectionIndicator swaps in a client-connected icon. Each bind reads Engine.getState() to
 * enable or disable both controls, and mirrors Engine.isWorking() in the switch. The connection
 * flag and checkbox state survive instance save and restore when the preference is not persistent.
 */
package org.me.options.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import org.me.core.Implements;
import org.ixsavo.camera.Engine;
import org.ixsavo.camera.Global;
import org.ixsavo.camera.R;
import org.ixsavo.camera.Remote;
import org.ixsavo.camera.Switching;

public class SwitchPreference extends Preference
                              implements CompoundButton.OnCheckedChangeListener
{
    /* Interface to interact with user (when switching button pressed) */
    public static interface SwitchInterface
    {
        /**
         * Gets the new checked state. The switch is disabled just before this call and is
         * re-enabled only by a later bind.
         */
        void onSwitchChanged(boolean status);
    }
    /**
     * Must be set through setInsterface before the user can flip the switch, because
     * onCheckedChanged calls it without a check.
     */
    private SwitchInterface mInterface = null;

    /* Connection mode: Bluetooth (0) or Network (1) */
    private int mMode;

    /* Server address and port */
    private String mAdress;
    private String mPort;

    /* Connect Add Network option */
    private CheckBox mPoint;

    /* Connect Switch */
    private CompoundButton mButton;
    /**
     * This flag gates only the switch and the checkbox during binding. The row itself stays
     * enabled because setEnabled is overridden.
     */
    private boolean mEnabled = true;

    /* It will notify user when client connected */
    private boolean isConnected = false;

    /* Connect Add Network option status */
    private boolean mEnabledApChecked = false;

    /* Is HTTP Server */
    private boolean mHttp = false;

    public SwitchPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setLayoutResource(R.layout.preference);
        setWidgetLayoutResource(R.layout.detect_switch);
    }

    /**
     * Call this before setAdress and setConnectionIndicator, because both pick icons from mMode.
     */
    public void setMode(int mode)
    {
        mMode = mode;
    }

    public void setAdress(String adress, String port, boolean http)
    {
        mAdress = adress;
        mPort = port;
        mHttp = http;

        /* Update Icon */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // A mode other than 0 or 1 leaves the icon unchanged.
            switch(mMode)
            {
                case 0:
                    setIcon(Implements.getResourceFromTheme(getContext(), R.attr.icon_bt_server_icon));
                    break;
                case 1:
                    setIcon(Implements.getResourceFromTheme(getContext(), R.attr.icon_net_server_icon));
                    break;
            }
        }

        if(mAdress != null && mAdress.isEmpty() == false && mMode == 1 && mHttp == true)
            setSummary("http://" + mAdress + ":" + mPort);
        else
            setSummary(mAdress);
    }

    public void setInsterface(SwitchInterface interfac)
    {
        mInterface = interfac;
    }

    /**
     * isConnected changes only on Honeycomb and later and for modes 0 and 1. onBindView keeps it
     * so it can reapply the client icon after a rebind.
     */
    public void setConnectionIndicator(boolean connect)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            switch (mMode)
            {
                case 0:
                    if(connect == true)
                    {
                        isConnected = true;
                        setIcon(R.drawable.ic_bt_server_client);
                    }
                    else
                    {
                        isConnected = false;
                        setIcon(Implements.getResourceFromTheme(getContext(), R.attr.icon_bt_server_icon));
                    }
                    break;
                case 1:
                    if(connect == true)
                    {
                        isConnected = true;
                        setIcon(R.drawable.ic_net_server_client);
                    }
                    else
                    {
                        isConnected = false;
                        setIcon(Implements.getResourceFromTheme(getContext(), R.attr.icon_net_server_icon));
                    }
                    break;
            }
        }
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        /* Restore "Add Network" Option */
        mEnabledApChecked = getSharedPreferences().getBoolean("create_ap", false);

        /* Connect: Add Network */
        mPoint = (CheckBox) view.findViewById(R.id.network);
        // For a mode other than 0 or 1 the checkbox keeps the visibility from its layout.
        switch (mMode)
        {
            case 0:
                /* Bluetooth mode doesn't support this option */
                mPoint.setVisibility(View.GONE);
                break;

            case 1:

                /* Option is not available on this Android version */
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    mPoint.setVisibility(View.GONE);
                    break;
                }

                /* Connect Switch: Add Network */
                mPoint.setVisibility(View.VISIBLE);
                mPoint.setChecked(mEnabledApChecked);
                mPoint.setOnCheckedChangeListener(this);

                /* Connect Add Network option state */
                switch (Engine.getState())
                {
                    case 1:
                    case 3:
                        mPoint.setEnabled(false);
                        break;

                    case 2:
                        mPoint.setEnabled(mEnabled);
                        break;
                }

            break;
        }

        /* Connect Switch */
        mButton = (CompoundButton) view.findViewById(R.id.detect_switch_preview);
        // The null check lets a layout without this widget bind without failing.
        if(mButton != null)
        {
            // Unlike the checkbox, the switch stays usable in state 1. Only state 3 locks it.
            switch (Engine.getState())
            {
                case 3:
                   mButton.setEnabled(false);
                   break;
                case 1:
                case 2:
                    mButton.setEnabled(mEnabled);
                    break;
            }
            // The checked state comes from Engine.isWorking() on every bind, not from any saved
            // value.
            mButton.setChecked(Engine.isWorking());
            mButton.setOnCheckedChangeListener(this);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // On ICE_CREAM_SANDWICH and later this cast needs the layout to supply a Switch
                // for this id.
                Switch holoSwitch = (Switch) mButton;
                holoSwitch.setSwitchTextAppearance(getContext(),
                (Global.isCustomTheme() == true ? R.style.SwitchText_Dark : R.style.SwitchText));
            }
        }

        /* Update Icon */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
        && isConnected == true)
        {
            switch(mMode)
            {
                case 0:
                    setIcon(R.drawable.ic_bt_server_client);
                    break;
                case 1:
                    setIcon(R.drawable.ic_net_server_client);
                    break;
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only stores the flag, and the next bind applies it. Call updateState to see the effect
        // right away.
        mEnabled = enabled;
    }

    /**
     * mPoint is assigned only in onBindView, so this needs at least one bind first. In Bluetooth
     * mode it reads the hidden checkbox.
     */
    public boolean isEnabledAp()
    {
        return mPoint.isChecked();
    }

    @Override
    protected void onClick()
    {
        // The Switching activity opens only when the engine state is neither 1 nor 3 and Remote is
        // not working. Otherwise a network HTTP server shows its URL in a toast, in the same
        // format as the summary.
        if(Engine.getState() != 3 && Engine.getState() != 1 && Remote.isWorking() == false)
        {
            Intent switching = new Intent(getContext(), Switching.class);
            getContext().startActivity(switching);
        }
        else if(mAdress != null && mAdress.isEmpty() == false && mMode == 1 && mHttp == true)
            Toast.makeText(getContext().getApplicationContext(), "http://" + mAdress + ":" + mPort, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
    {
        // One listener serves both controls, so the view id decides which one changed.
        switch (compoundButton.getId())
        {
            case R.id.detect_switch_preview:
                // Disabling first blocks repeated toggles until a rebind re-enables the switch
                // from the engine state.
                mButton.setEnabled(false);
                mInterface.onSwitchChanged(isChecked);
                break;
            case R.id.network:

                mEnabledApChecked = isChecked;

                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putBoolean("create_ap", mEnabledApChecked);
                // commit writes synchronously, so the next bind reads the new value.
                editor.commit();

                break;
        }
    }

    public void updateState()
    {
        // notifyChanged makes the list rebind this row, which runs onBindView again against the
        // current engine state.
        notifyChanged();
    }

    /* Save/Restore */
    private static class SavedState extends BaseSavedState
    {
        private boolean isConnected;
        private boolean mEnabledApChecked;
        private int mMode;

        public SavedState(Parcelable state)
        {
            super(state);
        }

        public SavedState(Parcel source)
        {
            super(source);

            // The read order must match writeToParcel: connected flag, then mode, then the AP
            // flag. Booleans travel as 1 or 0.
            isConnected = (source.readInt() == 1);
            mMode = source.readInt();
            mEnabledApChecked = (source.readInt() == 1);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);

            dest.writeInt((isConnected == true)?1:0);
            dest.writeInt(mMode);
            dest.writeInt((mEnabledApChecked == true)?1:0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences return only the base state, so these fields are not saved for
        // them.
        if (isPersistent())
        {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.isConnected = isConnected;
        myState.mMode = mMode;
        myState.mEnabledApChecked = mEnabledApChecked;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // The exact class check sends any other state, including the base state saved for
        // persistent preferences, to the superclass unchanged.
        if (!state.getClass().equals(SavedState.class))
        {
            // invalid class, pass to super so it can try handling it.
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        isConnected = myState.isConnected;
        mEnabledApChecked = myState.mEnabledApChecked;
        // This triggers a rebind so the restored connection flag can show its icon.
        notifyChanged();
    }
}
