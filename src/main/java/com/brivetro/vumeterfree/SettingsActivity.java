/*
 * Shows the settings from R.xml.settings. The preference manager is pointed at the
 * VUMeterFree.PREFERENCES file before inflating, so the inflated preferences read and write that
 * file.
 */
package com.brivetro.vumeterfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings of the wallpaper, stored in the preferences file that its engine listens to.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(VUMeterFree.PREFERENCES);
		addPreferencesFromResource(R.xml.settings);
	}
}
