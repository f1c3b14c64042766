package org.caltebex.stabilty.stacktrace;

import android.content.Context;
import android.util.Log;

/**
 * Saves the stack trace of an uncaught exception with Debuger, then hands the exception on to the
 * handler that was there before.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler, ExceptionConstant {

	private final String mTag;
	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefault;

	private ExceptionHandler(String tag, Context context, Thread.UncaughtExceptionHandler previous) {
		mTag = tag;
		mContext = context;
		mDefault = previous;
	}

	public static void atache(String tag, Context context) {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A second attach replaces the first instead of saving every trace twice.
		if (previous instanceof ExceptionHandler) {
			previous = ((ExceptionHandler) previous).mDefault;
		}
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(tag, context, previous));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		Log.e(mTag, "Uncaught Exception In " + thread.getName(), exception);
		Debuger.saveException(mContext, exception);
		if (mDefault != null) {
			mDefault.uncaughtException(thread, exception);
		}
	}
}
