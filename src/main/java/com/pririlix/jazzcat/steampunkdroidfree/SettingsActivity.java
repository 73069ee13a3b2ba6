/*
 * Shows the preference screen built from the settings XML; the values it saves land in the default
 * shared preferences that each wallpaper engine subscribes its renderer to.
 */
package com.pririlix.jazzcat.steampunkdroidfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, opened from the wallpaper picker.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.settings);
	}
}
