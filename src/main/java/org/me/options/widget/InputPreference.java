/*
 * An EditTextPreference that asks for a device address in a custom dialog and starts the Remote
 * service with it. The dialog has an auto-complete field fed by a Database cursor and a checkbox
 * that fills in AP_ADRESS and is remembered as connect_ap. On OK with a non-empty address, the
 * address is persisted, overlay permission is checked on Marshmallow and later, and the service is
 * started unless it is already working. The row's refresh button reports to an optional
 * InputPreferenceInterface.
 */
package org.me.options.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import org.me.database.Database;
import org.me.dataset.CompleteHolder;
import org.me.filters.Input;
import org.me.floating.Floating;
import org.me.views.ImageButtonAnimated;
import org.ixsavo.camera.R;
import org.ixsavo.camera.Remote;

public class InputPreference extends EditTextPreference implements View.OnKeyListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	public interface InputPreferenceInterface
	{
		public void onRefresh();
	}
	
	private AutoCompleteTextView mEditText;
	private CheckBox mConnect;
	private CompleteHolder mComplete;
	private InputPreferenceInterface mInterface = null;
	
	private static final String AP_ADRESS = "192.168.43.1";
	private static final String WARNING_CONNECT_AP_SHOW = "warning_connect_ap_show";
	
	public InputPreference(Context context)
	{
		super(context);
		setLayoutResource(R.layout.connect_preference);
	}
	
	public void setInterface(InputPreferenceInterface callback)
	{
		mInterface = callback;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		// Set when the row view is created, so it is in place before the dialog can open;
		// persistString stores the last address under this key.
		setKey("last_conetction");
		setDialogLayoutResource(R.layout.send_dialog);
		setDialogTitle(R.string.input_adress_info);
		return super.onCreateView(parent);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		final ImageButtonAnimated addButton = (ImageButtonAnimated) view.findViewById(R.id.refresh_device_list);
		addButton.setOnClickListener(this);
	}
	
	
	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);
		
		mConnect = (CheckBox) view.findViewById(R.id.network);
		// connect_ap is written only when a connection is actually started from this dialog.
		mConnect.setChecked(getSharedPreferences().getBoolean("connect_ap", false));
		mConnect.setOnCheckedChangeListener(this);
		
		// From Nougat on the checkbox is hidden but still read, so a stored connect_ap of true
		// still fills in AP_ADRESS and is sent as ap_mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			mConnect.setVisibility(View.GONE);
		}
		
		mEditText = (AutoCompleteTextView) view.findViewById(R.id.send_input);
		if (mEditText != null)
		{
			mEditText.setHint(R.string.input_adress_message);
			mEditText.setFilters(Input.DIGIT_LETER_FILTER);
			mEditText.setOnKeyListener(this);
			mEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
			
			// With the checkbox set, AP_ADRESS replaces the last saved address; otherwise the last
			// persisted value, if any, is shown.
			if (mConnect.isChecked())
				mEditText.setText(AP_ADRESS);
			else
			{
				final String lastAdress = getPersistedString(null);
				if (lastAdress != null)
					mEditText.setText(lastAdress);
				
			}
			
			// Database and cursor stay open while the dialog shows and are closed in
			// onDialogClosed through mComplete; without a valid cursor the database closes here.
			final Database database = new Database(getContext());		
			final Cursor cursor = database.getDatabase();
			if (Database.validCursor(cursor))
			{
				mComplete = new CompleteHolder(getContext(), cursor, database);
				mEditText.setAdapter(mComplete);
			}
			else
				database.onDestroy();
		}
	}
	
	@Override
	protected void onAddEditTextToDialogView(View dialogView, EditText editText)
	{
		// send_input is the field used here; the preference's own EditText is kept hidden in the
		// dialog, since EditTextPreference shows the keyboard through its window.
		editText.setVisibility(View.GONE);
		((ViewGroup) dialogView).addView(editText);
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	protected void onDialogClosed(boolean ok)
	{
		super.onDialogClosed(ok);
		
		final String adress;
		// Cancel, a missing field or an empty field leaves adress null, so nothing is persisted,
		// started or added to the database, but the cursor is still closed below.
		if (ok && (mEditText != null) && (mEditText.length() > 0))
		{
			adress = mEditText.getText().toString();
			
			final boolean apCheck = mConnect.isChecked();
			
			persistString(adress);
			
			// Without overlay permission the user is sent to grant it and no connection starts,
			// though the address is already persisted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Floating.canOverlay(getContext()))
			{
				final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
				getContext().startActivity(intent);
			}
			else
			{
				// If the service is already working, nothing is sent and connect_ap keeps its old
				// value.
				if (!Remote.isWorking())
				{
					final Intent intent = new Intent(getContext(), Remote.class);
					intent.setAction("org.ixsavo.camera.ACTION_REMOTE_START");
					intent.putExtra("new_device_adress", adress);
					intent.putExtra("ap_mode", apCheck);
					getContext().startService(intent);
					
					final SharedPreferences.Editor edit = getSharedPreferences().edit();
					edit.putBoolean("connect_ap", apCheck);
					edit.commit();
				}
			}
		}
		else
			adress = null;
		
		/*
		 * Save on close dialog, Save adress to dabslite
		 */
		if (mComplete != null)
		{
			final Cursor cursor = mComplete.getCursor();
			if (Database.validCursor(cursor))
				cursor.close();
			final Database database = mComplete.getDatabase();
			if (database != null)
			{
				// Only accepted, non-empty addresses are added, so suggestions come from addresses
				// the user submitted.
				if (adress != null)
					database.addDatabase(adress);
				database.onDestroy();
			}
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// An Enter key event submits by clicking the dialog's positive button; returning false
		// leaves the key to the field's own handling as well.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		{
			final Button button = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
			button.performClick();
		}
		return false;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.refresh_device_list:
				if (mInterface != null)
					mInterface.onRefresh();
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked)
	{
		// Unchecking leaves the field as it is; only checking writes AP_ADRESS.
		if (isChecked && (mEditText != null))
		{
			mEditText.setText(AP_ADRESS);
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			// The warning toast shows once, since the flag is stored in the default preferences
			// before it appears.
			if (!prefs.getBoolean(WARNING_CONNECT_AP_SHOW, false))
			{
				final SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(WARNING_CONNECT_AP_SHOW, isChecked);
				edit.commit();
				
				Toast.makeText(getContext().getApplicationContext(), R.string.connection_ap_warning, Toast.LENGTH_LONG).show();
			}
		}
	}
}
