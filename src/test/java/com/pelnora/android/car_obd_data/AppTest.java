/*
 * Base class for the Robolectric tests. It gives them a launch-and-pick helper, access to the
 * default SharedPreferences, and an @After step that calls AppStart.stop. BluetoothService keeps
 * its connection and clients in static fields, so without that step they would outlive the test
 * that created them.
 */
package com.pelnora.android.car_obd_data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app started as AppStart starts it, with the connection ended after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Launches the app with the stand-in and picks its device. */
	static MainActivity connect(Elm327 elm) {
		MainActivity launcher = AppStart.launch(elm);
		// An AssertionError here fails the test as any JUnit assertion would.
		if (!AppStart.pick(launcher)) throw new AssertionError("not connected");
		return launcher;
	}

	static SharedPreferences stored() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static SharedPreferences.Editor prefs() {
		// A new editor each call; callers must commit for the screens to see the change.
		return stored().edit();
	}

	@After
	public void stop() {
		AppStart.stop();
	}
}
