package com.selvedex.tubeplayer;

import static org.junit.Assert.*;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.TabHost;

import com.selvedex.tubeplayer.fragments.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void opensOnHomeWithThreeTabsAndSettings() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(RuntimeEnvironment.getApplication() instanceof TubePlayerApp);
		TabHost tabs = (TabHost) activity.findViewById(R.id.home_fragment);
		for (String tab : new String[] {"Search", "History", "Settings"})
			assertNotNull(Shadows.shadowOf(tabs).getSpecByTag(tab));
		tabs.setCurrentTabByTag("Settings");
		SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.tab_settings);
		assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
		CheckBoxPreference sd = (CheckBoxPreference) settings.findPreference("is_sdcard");
		assertFalse(sd.isEnabled());
		assertFalse(sd.isChecked());
	}
}
