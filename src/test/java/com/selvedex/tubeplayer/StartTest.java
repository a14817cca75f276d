package com.selvedex.tubeplayer;

import static org.junit.Assert.*;

import android.preference.CheckBoxPreference;
import android.widget.TabHost;

import com.selvedex.tubeplayer.fragments.HistoryFragment;
import com.selvedex.tubeplayer.fragments.SearchFragment;
import com.selvedex.tubeplayer.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public class StartTest extends AppHarness {
	@Test
	public void opensOnHomeWithThreeTabsAndSettings() {
		MainActivity activity = startApp();
		assertTrue(RuntimeEnvironment.getApplication() instanceof TubePlayerApp);
		TabHost tabs = (TabHost) activity.findViewById(R.id.home_fragment);
		for (String tab : new String[] {"Search", "History", "Settings"})
			assertNotNull(Shadows.shadowOf(tabs).getSpecByTag(tab));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tab_search) instanceof SearchFragment);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tab_history) instanceof HistoryFragment);
		tabs.setCurrentTabByTag("Settings");
		SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.tab_settings);
		assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
		assertTrue(((CheckBoxPreference) settings.findPreference("cache_mode")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("cache_over_wifi")).isChecked());
		CheckBoxPreference sd = (CheckBoxPreference) settings.findPreference("is_sdcard");
		assertFalse(sd.isEnabled());
		assertFalse(sd.isChecked());
	}
}
