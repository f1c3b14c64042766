/*
 * Starts Main from the launcher intent and checks its switch row, its list category and its
 * preview switch, then checks that a camera permission request, once interrupted and once denied,
 * is not made again on the next resume.
 */
package org.ixsavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.options.widget.SwitchPreference;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launcherShowsSwitchAndList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent must name Main, so the app starts on this screen.
		assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		assertNotNull(main.findPreference("detectSwitch"));
		// Compared by exact class, so a subclass of SwitchPreference would fail.
		assertEquals(SwitchPreference.class, main.findPreference("detectSwitch").getClass());
		assertNotNull((PreferenceCategory) main.findPreference("list"));
		assertNotNull(main.findViewById(R.id.detect_switch_preview));
	}

	/**
	 * A denied or interrupted permission request is not asked again on the resume that follows
	 * it, and an interrupted one (empty results) is no crash.
	 */
	@Test
	public void deniedPermissionsAreAskedOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, launcher).setup();
		Main main = controller.get();
		PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertNotNull(asked);
		// Empty arrays stand for an interrupted request; Main must handle them without an
		// exception.
		main.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		// Pause and resume give Main the chance to ask again on resume.
		controller.pause().resume();
		// The same request object means no new permission request was made after the denial.
		assertSame("asked once", asked, shadowOf(main).getLastRequestedPermission());
	}
}
