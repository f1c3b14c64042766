package org.ixsavo.camera;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Home-screen switch of the server: the image shows whether Engine works (state 1), and a tap sends
 * Engine the same request as Main's switch.
 */
public class ServerWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
		manager.updateAppWidget(ids, getViews(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Engine sends this on every change of its state.
		if (Active.ACTION_WIDGET_UPDATE.equals(intent.getAction())) {
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, ServerWidget.class)));
		}
	}

	private static RemoteViews getViews(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_server);
		views.setImageViewResource(R.id.indicator,
				Engine.getState() == 1 ? R.drawable.widget_server : R.drawable.widget_server_off);
		Bundle extras = new Bundle();
		extras.putBoolean("ap_mode", false);
		Intent toggle = Active.getServiceIntent(context, extras);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// Engine goes to the foreground in onCreate, as a service started from the background must.
		PendingIntent pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? PendingIntent.getForegroundService(context, 0, toggle, flags)
				: PendingIntent.getService(context, 0, toggle, flags);
		views.setOnClickPendingIntent(R.id.indicator, pending);
		return views;
	}
}
