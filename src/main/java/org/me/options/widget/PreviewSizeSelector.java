/*
 * A dialog that lists preview resolutions in a spinner and, when submitted, saves the chosen one
 * to shared preferences. The constructor fills the spinner from the supplied list and preselects
 * the index that list reports. onSubmit reads the spinner's current item, serializes it under
 * "preview_size" and commits.
 */
package org.me.options.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;

import org.me.constant.Constant;
import org.me.media.PreviewListAdapter;
import org.me.preview.camera.PreviewFormat;
import org.me.preview.camera.SupportedPreview;
import org.ixsavo.camera.R;

public class PreviewSizeSelector extends DialogTemplet implements Constant, View.OnClickListener {
    final private Spinner mSize;
    final private SharedPreferences mPreference;

    public PreviewSizeSelector(Context context, SupportedPreview format, SharedPreferences preferences) {
        super(context, R.layout.preview_input);
        mPreference = preferences;
        mSize = (Spinner) getView().findViewById(R.id.preview);
        // This must run after mSize is assigned, because setAdapter writes into that spinner.
        setAdapter(context, format);
    }

    @Override
    protected void onCreate(Context context, View v, Dialog dialog) {
        setTitle(R.string.preview_title);
    }

    @Override
    protected boolean onSubmit(View view, boolean submit) {
        if (submit) {
            SharedPreferences.Editor editor = mPreference.edit();
            PreviewFormat format = (PreviewFormat) mSize.getSelectedItem();
            // An empty spinner yields no item, so nothing is written. The commit below then saves
            // no change.
            if (format != null) {
                editor.putString("preview_size", format.serialize());
                Log.d("Remote Camera", "Set Preview Resolution " + format.toString());
            }
            editor.commit();
        }
        return true;
    }

    private void setAdapter(Context context, SupportedPreview formats) {
        // With null formats the spinner stays without an adapter, so a later submit stores
        // nothing.
        if (formats != null) {
            mSize.setAdapter(PreviewListAdapter.createFromArray(context, formats.getList()));
            mSize.setSelection(formats.getSelection());
        }
    }
}
