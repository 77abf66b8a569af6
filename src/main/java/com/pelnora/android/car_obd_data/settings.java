/*
 * Fills a PreferenceActivity from R.xml.settings; the values land in the default SharedPreferences
 * that the other screens and the tests read.
 */
package com.pelnora.android.car_obd_data;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: what the dashboard and the live graph show. */
public class settings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
