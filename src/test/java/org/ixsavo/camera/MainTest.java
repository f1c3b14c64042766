package org.ixsavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.options.widget.SwitchPreference;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void launcherShowsSwitchAndList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		assertNotNull(main.findPreference("detectSwitch"));
		assertEquals(SwitchPreference.class, main.findPreference("detectSwitch").getClass());
		assertNotNull((PreferenceCategory) main.findPreference("list"));
		assertNotNull(main.findViewById(R.id.detect_switch_preview));
	}
}
