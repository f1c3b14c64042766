/*
 * Builds and posts an ongoing notification whose tap opens the Main activity. On Jelly Bean and
 * later, getNotification uses Notification.Builder and turns every registered ButtonIntent into an
 * action. On older platforms it fills in a Notification by hand and sets its text and intent
 * through reflection. showNotify posts the result under a caller-chosen id through the
 * NotificationManager fetched in the constructor, and hideNotify cancels that id. Buttons must be
 * added before getNotification runs to appear.
 */
package org.me.notyfication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.me.reflection.Reflection;
import org.ixsavo.camera.Main;

public class NotyficationIcon
{
	private final Context mContext;
	@SuppressWarnings("deprecation")
	private NotificationManager mNotification;
	/**
	 * Read only on the Builder path; the older path shows no buttons.
	 */
	private final List<ButtonIntent> mButtons = new ArrayList<ButtonIntent>();
	
	public NotyficationIcon(Context context)
	{
		mContext = context;
		mNotification = (NotificationManager) mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@SuppressWarnings({ "deprecation", "unchecked" })
	public Notification getNotification(int drawableID, String message, String bodyMessage)
	{
		// Request code 0 and no flags, so the tap always targets the same Main intent.
		final PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, Main.class), 0);
		
		Notification notyficationIcon = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			Notification.Builder builder = new Notification.Builder(mContext.getApplicationContext());
			builder.setPriority(Notification.PRIORITY_MAX);
			builder.setSmallIcon(drawableID);
			builder.setContentTitle(message);
			builder.setContentText(bodyMessage);
			builder.setContentIntent(pendingIntent);
			builder.setWhen(System.currentTimeMillis());
			// Not auto-cancelled and marked ongoing, so the notification stays until hideNotify
			// cancels its id.
			builder.setAutoCancel(false);
			builder.setOngoing(true);
			
			for (ButtonIntent buttons : mButtons)
				buttons.addButton(mContext, builder);
			
			notyficationIcon = builder.build();
		}
		else
		{
			// Older platforms: build the notification by hand and set its info through reflection
			notyficationIcon = new Notification();
			notyficationIcon.icon = drawableID;
			notyficationIcon.when = System.currentTimeMillis();
			// FLAG_NO_CLEAR gives the older-path notification the same staying behaviour as
			// setOngoing on the Builder path.
			notyficationIcon.flags = Notification.FLAG_NO_CLEAR;
			
			final Method method = Reflection.getMethodFromClass(notyficationIcon, "setLatestEventInfo");
			Reflection.runMethodFromClass(notyficationIcon, method, mContext, message, bodyMessage, pendingIntent);
		}
		
		return notyficationIcon;
	}
	
	public void showNotify(int id, int drawableID, String message, String bodyMessage)
	{
		mNotification.notify(id, getNotification(drawableID, message, bodyMessage));
	}
	
	public void hideNotify(int id)
	{
		mNotification.cancel(id);
		mNotification = null;
	}
	
	public void addButton(ButtonIntent button)
	{
		mButtons.add(button);
	}
}
