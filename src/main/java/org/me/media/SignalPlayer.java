/*
 * Plays a short notification sound and manages the stored choice of that sound. The sound is kept
 * in the "signal_sound" preference: a URI string, Uri.EMPTY's string for silent, or no key at all
 * for the system default notification sound. pickSound builds a ringtone-picker intent preset from
 * that value, and saveSound stores the picker's result. create prepares a MediaPlayer on the
 * notification stream for play, and destroy releases it.
 */
package org.me.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import org.me.constant.Constant;
import org.ixsavo.camera.R;

public class SignalPlayer implements Constant {

	private final Context mContext;
	private MediaPlayer mPlayer;
	private Uri mSound = null;

	public SignalPlayer(Context context) {
		mContext = context;
	}

	public synchronized void create(String sound) {
		try {
			// The Uri.EMPTY string is what saveSound stores for silent, so that choice creates no
			// player and play stays quiet.
			if (sound != null && !sound.equals(Uri.EMPTY.toString())) {
				mSound = Uri.parse(sound);
				mPlayer = new MediaPlayer();
				if (mPlayer != null) {
					mPlayer.setDataSource(mContext, mSound);
					mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mPlayer.setLooping(false);
					// Prepared synchronously so that play() can start right away. A failure in
					// this block is logged and leaves no player, so play() does nothing.
					mPlayer.prepare();
				}
			}
		} catch (Exception exp) {
			Log.i("Remote Camera", "Create Player " + exp.getLocalizedMessage());
			// Releasing here frees a player whose setDataSource or prepare threw, so play sees
			// null rather than an unprepared player.
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
		}
	}

	public synchronized void destroy() {
		if (mPlayer != null) {
			try {
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			} catch (Exception exp) {
				Log.d("Remote Camera", "Destroy Player " + exp.getLocalizedMessage());
			}
		}
	}

	/**
	 * Not synchronized like create and destroy, so it relies on being called where neither can run
	 * at the same time.
	 */
	public void play() {
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				// While already playing, a new signal restarts the sound from the start instead of
				// overlapping it.
				mPlayer.seekTo(0);
			} else {
				mPlayer.start();
			}
		}
	}

	public static Intent pickSound(Activity activity, SharedPreferences pref) {
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getString(R.string.signal_sound_title));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

		// Three cases: no stored key preselects the default notification sound, a stored empty URI
		// preselects silent (null), and any other value preselects that URI.
		final String cache = pref.getString("signal_sound", null);
		if (cache != null) {
			if (cache.equals(Uri.EMPTY.toString())) {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
			} else {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(cache));
			}
		} else {
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		return intent;
	}

	public static void saveSound(Intent data, SharedPreferences pref) {
		if (data != null) {
			// The picker returns a null URI when silent is chosen, which is stored as the empty
			// URI string.
			final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			final SharedPreferences.Editor editor = pref.edit();
			if (uri != null) {
				editor.putString("signal_sound", uri.toString());
			} else {
				editor.putString("signal_sound", Uri.EMPTY.toString());//silent
			}
			// commit writes synchronously, so getSound right after this call sees the new value.
			editor.commit();
		}
	}

	public static String getSound(SharedPreferences pref) {
		// With no key saved this falls back to the default notification sound; a saved silent
		// value is returned as the empty URI string, which create skips.
		return (pref.contains("signal_sound")) ? pref.getString("signal_sound", null) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
	}

}
