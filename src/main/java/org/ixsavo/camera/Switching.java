/*
 * Dialog-styled activity for choosing the connection mode (stored as "0" or "1" under
 * connection_mode) and toggling http_server. The mode is saved only when OK is pressed, while the
 * checkbox writes its value as soon as it changes. The radio listener keeps the checkbox enabled
 * only while the mode_wifi option is selected.
 */
package org.ixsavo.camera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.me.options.widget.DialogTemplet;

public class Switching extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    private int mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Global.applyCustomTheme(this, R.style.Dialog, R.style.Dialog_Dark);
        super.onCreate(savedInstanceState);
        View view = DialogTemplet.inflateCustomDialog(this, R.layout.switching_input);
        setContentView(view);
        Button ok = (Button) view.findViewById(R.id.button_ok);
        ok.setOnClickListener(this);
        Button cancel = (Button) view.findViewById(R.id.button_cancel);
        cancel.setOnClickListener(this);
        RadioGroup group = (RadioGroup) view.findViewById(R.id.mode_selector);
        group.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Selecting a radio button here fires the group listener set in onCreate, which also sets
        // the checkbox enabled state.
        mMode = Integer.valueOf(preferences.getString("connection_mode", "0"));
        CheckBox wifiServer = (CheckBox) findViewById(R.id.http_enabled);
        wifiServer.setChecked(preferences.getBoolean("http_server", false));
        // The listener is attached after setChecked so restoring the saved value does not write it
        // back.
        wifiServer.setOnCheckedChangeListener(this);
        // A stored mode other than 0 or 1 leaves no radio button selected, and OK then saves no
        // mode.
        switch (mMode) {
            case 0:
                RadioButton btMode = (RadioButton) findViewById(R.id.mode_bt);
                btMode.setChecked(true);
                wifiServer.setEnabled(false);
                break;
            case 1:
                RadioButton wifiMode = (RadioButton) findViewById(R.id.mode_wifi);
                wifiMode.setChecked(true);
                wifiServer.setEnabled(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel and OK both finish the activity; only OK stores the selected mode.
        if (v.getId() == R.id.button_ok) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            RadioGroup radio = (RadioGroup) findViewById(R.id.mode_selector);
            int selection = radio.getCheckedRadioButtonId();
            switch (selection) {
                case R.id.mode_bt:
                    edit.putString("connection_mode", String.valueOf(0));
                    break;
                case R.id.mode_wifi:
                    edit.putString("connection_mode", String.valueOf(1));
                    break;
            }
            edit.commit();
        }
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean("http_server", isChecked);
        edit.commit();
    }

    /**
     * Enabling the checkbox does not change its stored value; http_server keeps whatever was last
     * written.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        CheckBox wifiServer = (CheckBox) findViewById(R.id.http_enabled);
        switch (checkedId) {
            case R.id.mode_bt:
                wifiServer.setEnabled(false);
                break;
            case R.id.mode_wifi:
                wifiServer.setEnabled(true);
                break;
        }
    }
}
