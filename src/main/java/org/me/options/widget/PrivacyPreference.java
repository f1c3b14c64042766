/*
 * A settings entry that opens a fixed privacy-policy web address through an ACTION_VIEW intent
 * when tapped.
 */
package org.me.options.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;

import org.me.constant.Constant;

public final class PrivacyPreference extends Preference implements Constant {
    public PrivacyPreference(Context context) {
        super(context);
    }

    public PrivacyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        try {
            final String url = "http://app.example/privacy.html";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            getContext().startActivity(i);
        } catch (Exception e) {
            Log.d("Remote Camera", e.getLocalizedMessage());
        }
    }
}
