/*
 * Saves camera output as JPEG files in a shared storage folder and registers each saved file with
 * the media scanner. The folder is held in a static field, so every instance and both static save
 * paths write to the same place. That folder is the "storage_folder" preference when set,
 * otherwise "Remote Camera" under DCIM or under the external storage root. Nothing is written
 * unless external storage is mounted.
 */
package org.me.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.me.constant.Constant;
import org.me.core.Implements;

public class FrameSaver implements Constant {

	static {// Load library
		try {
			System.loadLibrary("image");
		} catch (final UnsatisfiedLinkError ule) {
			Log.d("Remote Camera", "Faild To Load Library " + ule.getLocalizedMessage());
		}
	}

	public static native void yuvToArgbBitmap(byte[] pixels, Bitmap bitmap, int width, int height);

	/**
	 * Shared by all instances; stays null until createFolder runs, either from the constructor or
	 * lazily from getFile.
	 */
	private static File mFolder = null;

	public FrameSaver(Context context) {
		createFolder(context);
	}

	private static File getFile(Context context) {
		if (mFolder == null) {
			createFolder(context);
		}
		// Names come from the current time in milliseconds, so a clock value of 12345 gives
		// "12345.jpg".
		return new File(mFolder, String.format("%s%s", System.currentTimeMillis(), ".jpg"));
	}

	private static File getPath() {
		final File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Falls back to the external storage root only when the DCIM directory does not exist yet.
		return file.exists() ? new File(file, "Remote Camera") : new File(Environment.getExternalStorageDirectory(), "Remote Camera");
	}

	/**
	 * Re-reads the preference on each call, so calling it again after "storage_folder" changes
	 * redirects later saves.
	 */
	public static File createFolder(Context context) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		final String folder = pref.getString("storage_folder", null);
		if (folder != null) {
			mFolder = new File(folder);
		} else {
			mFolder = getPath();
		}

		if (!mFolder.exists()) {
			mFolder.mkdirs();
		}
		return mFolder;
	}

	public static boolean mediaMount() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Writes the bytes unchanged, so the caller must pass data that is already JPEG encoded for
	 * the .jpg name to fit.
	 */
	public void saveFrame(byte[] image, Context context) {
		if (mediaMount()) {
			final File target = getFile(context);
			BufferedOutputStream writer = null;
			boolean saved = true;
			try {
				writer = new BufferedOutputStream(new FileOutputStream(target), 8 * 1024);
				writer.write(image);
			} catch (IOException exp) {
				saved = false;
				Log.d("Remote Camera", "Save Frame Exception ", exp);
			} finally {
				Implements.closeStream(writer);
			}
			if (saved) {
				// The scan runs only after a write without IOException, so the gallery is not told
				// about a file that failed.
				MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {target.getPath()}, null, null);
			}
		}
	}

	public static boolean saveBitmap(Bitmap image, Context context) {
		if (mediaMount()) {
			final File target = getFile(context);
			BufferedOutputStream writer = null;
			boolean saved = true;
			try {
				writer = new BufferedOutputStream(new FileOutputStream(target), 8 * 1024);
				// Quality 100 is the highest JPEG setting; saved takes compress's result, so a
				// false return is reported even without an exception.
				saved = image.compress(Bitmap.CompressFormat.JPEG, 100, writer);
			} catch (IOException exp) {
				saved = false;
				Log.d("Remote Camera", "Save Frame Exception ", exp);
			} finally {
				Implements.closeStream(writer);
			}
			if (saved) {
				MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {target.getPath()}, null, null);
			}
			return saved;
		}
		return false;
	}

}
