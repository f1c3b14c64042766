/*
 * A list row for one discovered server. It shows the address as the title, and the MAC or, when
 * there is none, the discovery time as the summary. An icon is picked by device type, and the row
 * fades in on its first bind only. A tap on Android M and later without overlay permission opens
 * the system overlay settings. Otherwise it starts the Remote service with this address, unless
 * that service already reports working. In every branch the address is then added to the Database.
 */
package org.me.options.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import org.me.constant.Constant;
import org.me.core.Implements;
import org.me.database.Database;
import org.me.dataset.FoundServer;
import org.me.floating.Floating;
import org.ixsavo.camera.R;
import org.ixsavo.camera.Remote;

public final class ServerPreference extends Preference implements Constant
{
    /* Play Intro Animation? */
    private boolean doAnimation = true;

    /* Object with data about found server */
    private final FoundServer mServer;

    /* Intro Animation */
    private final Animation mAnimation;

    public ServerPreference(Context context, FoundServer server)
    {
        super(context);
        setLayoutResource(R.layout.device_preference);
        // The key is the address, so two entries for the same address share one key.
        setKey(server.getAdress());
        mServer = server;
        mAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
    }

    @Override
    protected void onClick()
    {
        // On M and later, drawing over other apps needs a user grant. Without it, this tap only
        // opens the settings page and does not start the service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && !Floating.canOverlay(getContext()))
        {
            Intent permission =
            new Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + getContext().getPackageName()));
            getContext().startActivity(permission);
        }
        else if(Remote.isWorking() == false)
        {
            Intent remote = new Intent(getContext(), Remote.class);
            remote.setAction("org.ixsavo.camera.ACTION_REMOTE_START");
            remote.putExtra("new_device_adress", mServer.getAdress());
            getContext().startService(remote);
        }

        Log.i("Remote Camera", "Opening " + mServer.getAdress());

        // This runs after every branch, even when only the permission screen was opened. The
        // database object is closed right after the single write.
        Database data = new Database(getContext());
        data.addDatabase(mServer.getAdress());
        data.onDestroy();
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        // Clearing the flag stops rebinds, such as during scrolling, from replaying the fade.
        if(doAnimation && mAnimation != null)
        {
            doAnimation = false;
            view.startAnimation(mAnimation);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(mServer.getAdress());

        TextView summary = (TextView) view.findViewById(R.id.adress);
        String mac = mServer.getMac();
        // A missing MAC falls back to the discovery timestamp, formatted with both date and time.
        if(mac == null)
        {
            summary.setText(DateUtils.formatDateTime(getContext(), mServer.getDate(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
        }
        else
        {
            summary.setText(mac);
        }

        ImageView type = (ImageView) view.findViewById(R.id.type);
        // Type 0 gets the phone icon and 1 the tablet icon. Every other value shows the server
        // icon.
        switch (mServer.getType())
        {
            case 0:
                type.setImageResource(Implements.getResourceFromTheme(getContext(), R.attr.icon_cellphone_icon));
                break;
            case 1:
                type.setImageResource(Implements.getResourceFromTheme(getContext(), R.attr.icon_tablet_icon));
                break;
            default:
                type.setImageResource(Implements.getResourceFromTheme(getContext(), R.attr.icon_server_icon));
                break;
        }
    }

}
