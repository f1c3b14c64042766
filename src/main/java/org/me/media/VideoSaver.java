/*
 * Records video by driving an encoder class that lives in a separate installed package, loaded at
 * runtime through reflection. The constructor loads that class only when the package's signature
 * matches this app's, creates one encoder instance, and caches its create, finish, addBitmap, fps
 * and getDuration methods. Calls must go create, then addBitmap and fps as frames arrive, then
 * finish. Most wrappers do nothing until create succeeds. Output goes to a timestamped .mp4 in the
 * same preference-chosen or DCIM "Remote Camera" folder as frame saving, and finish hands the file
 * to the media scanner.
 */
package org.me.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class VideoSaver {

	private static final String PACKAGE = "org.video.encoder.lib";
	private static final String CLASS = PACKAGE + ".VideoSaver";
	/**
	 * Static, so every instance shares the folder chosen by the most recent createFolder call.
	 */
	private static File mFolder = null;

	private Class<?> mClass;
	private Object mObject;

	private Method create;
	private Method finish;
	private Method addBitmap;
	private Method fps;
	private Method getDuration;

	public static File getFile(Context context) {
		if (mFolder == null) {
			createFolder(context);
		}
		// A clock value of 12345 gives "12345_video.mp4", which keeps videos apart from the
		// plain-number .jpg frames.
		return new File(mFolder, String.format("%s_video%s", System.currentTimeMillis(), ".mp4"));
	}

	private static File getPath() {
		final File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		return file.exists() ? new File(file, "Remote Camera") : new File(Environment.getExternalStorageDirectory(), "Remote Camera");
	}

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

	private final Context mContext;
	private boolean mCreated = false;

	private File mVideo;

	public VideoSaver(Context context) {
		mContext = context;
		createFolder(context);
		try {
			// An unknown package, or a signature that is not SIGNATURE_MATCH, returns early,
			// leaving mClass and every cached Method null.
			final int signature = context.getPackageManager().checkSignatures(context.getPackageName(), PACKAGE);
			if (signature == PackageManager.SIGNATURE_UNKNOWN_PACKAGE) {
				Log.e("Remote Camera", "Video Encoder Not Found, Install Missing Component");
				return;
			}
			if (signature != PackageManager.SIGNATURE_MATCH) {
				Log.e("Remote Camera", "Video Encoder Signature Mismatch For " + PACKAGE);
				return;
			}
			// CONTEXT_INCLUDE_CODE is what gives this context a class loader able to load the
			// encoder package's classes.
			final Context videolib = context.getApplicationContext().createPackageContext(PACKAGE, Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
			final ClassLoader cl = videolib.getClassLoader();
			try {
				mClass = Class.forName(CLASS, true, cl);
				mObject = mClass.newInstance();
				// Keep references to the encoder methods by name
				for (final Method method : mClass.getDeclaredMethods()) {
					final String name = method.getName();
					if (name.equals("create")) {
						method.setAccessible(true);
						create = method;
					} else if (name.equals("finish")) {
						method.setAccessible(true);
						finish = method;
					} else if (name.equals("addBitmap")) {
						method.setAccessible(true);
						addBitmap = method;
					} else if (name.equals("fps")) {
						method.setAccessible(true);
						fps = method;
					} else if (name.equals("getDuration")) {
						method.setAccessible(true);
						getDuration = method;
					}

				}
			} catch (ClassNotFoundException e) {
				Log.d("Remote Camera", "ClassNotFoundException for " + CLASS, e);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Remote Camera", "Video Encoder Not Found, Install Missing Component");
		} catch (Exception e) {
			Log.d("Remote Camera", "Exception", e);
		}

	}

	/**
	 * Returns null both when no method matches and when the call throws, so callers cannot tell
	 * those cases from a void or null result.
	 */
	public Object runMethod(String name, Object... args) {
		Object retobj = null;
		final Method method = getMethod(name);
		if (method != null) {
			try {
				retobj = method.invoke(mObject, args);
			} catch (Exception exp) {
				Log.d("Remote Camera", "IllegalArgumentException", exp);
			}
		}
		return retobj;
	}

	public Method getMethod(String name) {
		if (mClass != null) {
			for (Method method : mClass.getDeclaredMethods()) {
				// Matches by substring and takes the first hit in getDeclaredMethods order, which
				// Java does not specify; "fps" matches any method whose name contains it.
				if (method.getName().contains(name)) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * Only after a successful create; before that the requested rate is silently dropped.
	 */
	public void fps(int fps) {
		if (mCreated) {
			try {
				this.fps.invoke(mObject, fps);
			} catch (Exception exp) {
				Log.v("Remote Camera", exp.toString(), exp);
			}
		}
	}

	public long getDuration() {
		if (mCreated) {
			try {
				// The encoder's result is unboxed as a Long; a failure or no encoder yields 0.
				return (Long) this.getDuration.invoke(mObject);
			} catch (Exception exp) {
				Log.v("Remote Camera", exp.toString(), exp);
			}
		}
		return 0L;
	}

	/**
	 * Unlike the other wrappers, exceptions from the encoder reach the caller, as does an encoder
	 * that create() did not start.
	 */
	public void addBitmap(Bitmap bmp, int rotation) throws Exception {
		if (mCreated) {
			addBitmap.invoke(mObject, bmp, rotation);
		} else {
			throw new IllegalStateException("Video Encoder Not Created");
		}
	}

	/**
	 * If the constructor failed, the cached create is null; the resulting NullPointerException is
	 * caught and logged here, so mCreated stays false and the other wrappers stay inactive.
	 */
	public void create(int width, int height) {
		if (mediaMount()) {
			mVideo = getFile(mContext);
			try {
				create.invoke(mObject, mVideo, width, height);
				// Set only after invoke returns normally, so a throwing encoder leaves the saver
				// unusable for frames.
				mCreated = true;
			} catch (Exception exp) {
				Log.v("Remote Camera", exp.toString(), exp);
			}
		}
	}

	public void finish() {
		if (mCreated) {
			try {
				finish.invoke(mObject);
			} catch (Exception exp) {
				Log.v("Remote Camera", exp.toString(), exp);
			}

			// The file is scanned only if it exists on disk, so a failed or empty encode is not
			// added to the gallery.
			if (mVideo != null && mVideo.exists()) {
				MediaScannerConnection.scanFile(mContext.getApplicationContext(), new String[] {mVideo.getPath()}, null, null);
			}
		}
	}

	/**
	 * Walks the full installed-applications list, so it finds the encoder package whatever its
	 * signature, unlike the constructor's check.
	 */
	public static boolean isPackageExisted(Context context) {
		try {
			for (final ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
				if (info.packageName.equals(PACKAGE)) {
					return true;
				}
			}
		} catch (Exception exp) {
			Log.d("Remote Camera", "Package Probe", exp);
		}
		return false;
	}
}
