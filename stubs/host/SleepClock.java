/*
 * Host stand-in (not app code) for the phone's clock in SystemClock.sleep: Robolectric only moves
 * its fake clock on, so a thread that sleeps between polls (HttpDocument waiting for a camera
 * frame) does not wait at all. This shadow moves the fake clock on as before and also sleeps in
 * real time, as a phone does.
 */
package host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class SleepClock extends ShadowPausedSystemClock {

	@Implementation
	protected static void sleep(long millis) {
		ShadowPausedSystemClock.sleep(millis);
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
