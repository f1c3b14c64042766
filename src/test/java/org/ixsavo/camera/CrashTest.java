package org.ixsavo.camera;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * Crash reports: an uncaught exception leaves its stack trace in the dump file and still reaches
 * the handler that was there before (on a phone, the one that ends the process).
 */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

	@Test
	public void uncaughtExceptionIsDumpedAndHandedOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] handedOn = new Throwable[1];
		try {
			// The system's handler, as Global finds it when the process starts.
			Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> handedOn[0] = exception);
			app.onCreate();
			Thread thread = new Thread(() -> {
				throw new IllegalStateException("crash on a worker thread");
			});
			thread.start();
			thread.join(5000);
			File dump = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + ".stacktrace.dump");
			String text = new String(Files.readAllBytes(dump.toPath()), "UTF-8");
			assertTrue(text, text.contains("java.lang.IllegalStateException: crash on a worker thread"));
			assertTrue(text, text.contains("at org.ixsavo.camera.CrashTest"));
			assertTrue("handed on", handedOn[0] instanceof IllegalStateException);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
