/*
 * Wraps android.util.Log so that each level's call can also be appended to a shared file. Every d,
 * e, i, v and w overload calls save first and then returns what the matching Log method returns.
 * save writes only while the static isDebug flag is on. setDebug changes that flag for all
 * callers, and it starts as false.
 */
package org.caltebex.stabilty.stacktrace;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Logs {
	
	private static final String FORMAT = "%s: %s";
	
	private static final String NAME = "logs";

	/**
	 * A process-wide switch; while it is false, save touches no file.
	 */
	private static boolean isDebug = false;

	public static void setDebug(boolean isDebug) {
		Logs.isDebug = isDebug;
	}
	
	public static int d(String tag, String msg) {
		save(tag, msg,null);
		return Log.d(tag, msg);
	}

	public static int d(String tag, String msg, Throwable tr) {
		save(tag, msg, tr);
		return Log.d(tag, msg, tr);
	}

	public static int e(String tag, String msg) {
		save(tag, msg,null);
		return Log.e(tag, msg);
	}

	public static int e(String tag, String msg, Throwable tr) {
		save(tag, msg, tr);
		return Log.e(tag, msg, tr);
	}

	public static int i(String tag, String msg) {
		save(tag, msg,null);
		return Log.i(tag, msg);
	}

	public static int i(String tag, String msg, Throwable tr) {
		save(tag, msg, tr);
		return Log.i(tag, msg, tr);
	}

	public static int v(String tag, String msg) {
		save(tag, msg,null);
		return Log.v(tag, msg);
	}

	public static int v(String tag, String msg, Throwable tr) {
		save(tag, msg, tr);
		return Log.v(tag, msg, tr);
	}

	public static int w(String tag, String msg) {
		save(tag, msg,null);
		return Log.w(tag, msg);
	}

	public static int w(String tag, String msg, Throwable tr) {
		save(tag, msg, tr);
		return Log.w(tag, msg, tr);
	}
	
	private static void save(String tag, String msg, Throwable tr) {
		if(isDebug) {
			// The file is "logs.stacktrace.dump" in the external storage root, the same for every
			// tag and level, and it is reopened in append mode on each call.
			final File exceptionsStackTramce = new File(
					Environment.getExternalStorageDirectory(),
					NAME.concat(".stacktrace.dump"));
			PrintWriter printWriter = null;
			try {
				printWriter = new PrintWriter(new FileWriter(exceptionsStackTramce,
						true));
				// With tag "Cam" and msg "open" the line is "Cam: open", followed by the
				// throwable's stack trace when one is given.
				printWriter.println(String.format(FORMAT, tag, msg));
				if(tr != null) {
					tr.printStackTrace(printWriter);
				}
			} catch (Exception fail) {
				// Failures while saving the log are ignored
			} finally {
				if (printWriter != null) {
					try {
						printWriter.close();
					} catch (Exception e) {
						Log.e("Exception", "Exception ", e);
					}
				}
			}
		}
	}

}
