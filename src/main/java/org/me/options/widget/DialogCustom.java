package org.me.options.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.ixsavo.camera.Global;

/**
 * A message dialog in the application's light or dark dialog style. The positive button calls
 * HazeCallback.onPositive with the dialog's id, the negative one onNegative; -1 means no button
 * or no title.
 */
public class DialogCustom implements DialogInterface.OnClickListener {

	public interface HazeCallback {
		void onPositive(DialogCustom alert, int id);

		void onNegative(int id);
	}

	private final Context mContext;
	private final int mId;
	private final int mTitle;
	private final int mMessage;
	private final HazeCallback mCallback;

	public DialogCustom(Context context, int id, int title, int message, HazeCallback callback) {
		mContext = context;
		mId = id;
		mTitle = title;
		mMessage = message;
		mCallback = callback;
	}

	/**
	 * Shows the dialog with the given button texts.
	 */
	public void deploy(int positive, int negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				Global.isCustomTheme() ? org.ixsavo.camera.R.style.Dialog_Dark : org.ixsavo.camera.R.style.Dialog);
		if (mTitle != -1) {
			builder.setTitle(mTitle);
		}
		builder.setMessage(mMessage);
		if (positive != -1) {
			builder.setPositiveButton(positive, this);
		}
		if (negative != -1) {
			builder.setNegativeButton(negative, this);
		}
		builder.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mCallback != null) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				mCallback.onPositive(this, mId);
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				mCallback.onNegative(mId);
			}
		}
	}
}
