/*
 * Holds an icon resource, a text resource id and a PendingIntent, and adds them to a
 * Notification.Builder as one action button.
 */
package org.me.notyfication;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class ButtonIntent
{
	public int mIcon;
	public int mText;
	public PendingIntent mIntent;
	
	public ButtonIntent(int icon, int text, PendingIntent pendingIntent)
	{
		mIcon = icon;
		mText = text;
		mIntent = pendingIntent;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void addButton(Context context, Notification.Builder builder)
	{
		// The text id is resolved to text through the given context when the button is added, not
		// when it is created.
		builder.addAction(mIcon, context.getText(mText), mIntent);
	}
}
