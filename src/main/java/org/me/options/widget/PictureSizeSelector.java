/*
 * A dialog that lists supported picture sizes in a spinner, preselects the current size and, on
 * OK, saves the chosen one in serialized form under picture_size. Both OK and Cancel close it.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;

import org.me.constant.Constant;
import org.me.media.PictureListAdapter;
import org.me.preview.camera.PictureFormat;
import org.me.preview.camera.SupportedPicture;
import org.ixsavo.camera.R;

/**
 * Preference what stored image pixel size
 */
public class PictureSizeSelector extends DialogTemplet implements Constant, View.OnClickListener
{
	private final Spinner mSize;
	private final SharedPreferences mPreference;
	
	public PictureSizeSelector(Context context, SupportedPicture sizes, SharedPreferences preference)
	{
		super(context, R.layout.size_input);
		mPreference = preference;
		
		// Looked up after super returns, when DialogTemplet has already inflated the layout; this
		// class's fields are still unset while onCreate runs.
		mSize = (Spinner) getView().findViewById(R.id.size);
		setAdapter(context, sizes);
	}
	
	private void setAdapter(Context context, SupportedPicture sizes)
	{
		// With null sizes the spinner stays empty, getSelectedItem returns null, and OK commits an
		// editor with no changes.
		if (sizes != null)
		{
			mSize.setAdapter(PictureListAdapter.createFromArray(context, sizes.getList()));
			mSize.setSelection(sizes.getSelection());
		}
	}

	@Override
	protected void onCreate(Context context, View view, Dialog dialog)
	{
		setTitle(R.string.size_title);
    }
	
	@Override
	protected boolean onSubmit(View view, boolean ok)
	{
		final SharedPreferences.Editor edit;
		final PictureFormat format;
		if (ok)
		{			
			edit = mPreference.edit();
			format = (PictureFormat) mSize.getSelectedItem();
			if (format != null)
			{
				edit.putString("picture_size", format.serialize());
				Log.d("Remote Camera", "Set Picture Resolution " + format.toString());
			}
			edit.commit();
		}
		return true;
	}
}
