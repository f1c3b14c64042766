/*
 * Appends diagnostic output to a dump file in the root of external storage, named from the package
 * name plus ".stacktrace.dump", for example "a.b.stacktrace.dump". One overload writes a
 * throwable's stack trace and the other writes a raw string. Both open the file in append mode, so
 * successive calls accumulate. Write failures are logged, not rethrown.
 */
package org.caltebex.stabilty.stacktrace;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Debuger implements ExceptionConstant {

	public static void saveException(Context context, Throwable exception) {
		PrintWriter printWriter = null;
		try {
			final File exceptionsStackTramce = new File(
					Environment.getExternalStorageDirectory(), context
							.getPackageName().concat(".stacktrace.dump"));
			// The true argument opens the file in append mode, so earlier dumps are kept.
			printWriter = new PrintWriter(new FileWriter(exceptionsStackTramce,
					true));
			exception.printStackTrace(printWriter);
		} catch (Exception fail) {
			Log.e("Exception",
					"Fail To Save Exception " + fail.getLocalizedMessage());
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
	
	public static void saveException(Context context, String data) {
		PrintWriter printWriter = null;
		try {
			final File exceptionsStackTramce = new File(
					Environment.getExternalStorageDirectory(), context
							.getPackageName().concat(".stacktrace.dump"));
			printWriter = new PrintWriter(new FileWriter(exceptionsStackTramce,
					true));
			// print adds no line break, so consecutive strings run together unless data ends with
			// one.
			printWriter.print(data);
		} catch (Exception fail) {
			Log.e("Exception",
					"Fail To Save Exception " + fail.getLocalizedMessage());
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
