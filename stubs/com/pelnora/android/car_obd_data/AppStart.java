package com.pelnora.android.car_obd_data;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=AppStart -Dscreen=dash (or graph, diag).
 * It does the system's part and no more: pairs one device served by the Elm327 stand-in, creates
 * BluetoothService when the app starts it and answers bindService with its binder. Then, as the
 * user, it picks the device in the launcher, opens the screen, lets it run a few seconds and prints
 * the texts the screen shows. The tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	static ServiceController<BluetoothService> service;
	static Elm327 adapter;
	static int fixes = 0;
	static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Pairs one device, OBDII, and returns it. */
	public static BluetoothDevice pair() {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
		shadowOf(device).setName("OBDII");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
		return device;
	}

	/** Starts the stand-in and launches the launcher, creating the service that it starts. */
	public static MainActivity launch(Elm327 elm) {
		adapter = elm;
		if (elm != null) elm.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, BluetoothService.class);
		// The binder is ready before the launcher starts the service and binds to it at once
		service = Robolectric.buildService(BluetoothService.class, intent);
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).create();
		if (intent.filterEquals(shadowOf(app).getNextStartedService())) service.create();
		screens.add(launcher);
		return launcher.start().resume().visible().get();
	}

	/** Picks the first paired device in the launcher's list and waits for the outcome; says whether it connected. */
	public static boolean pick(final MainActivity launcher) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		final String connecting = launcher.getString(R.string.title_connecting);
		runUntil(3000, () -> launcher.mChatService.getState() != BluetoothService.STATE_CONNECTING && !connecting.equals(launcher.getTitle()));
		return launcher.mChatService.getState() == BluetoothService.STATE_CONNECTED;
	}

	/** Clicks the button and sets up the screen that it starts. */
	public static <T extends Activity> ActivityController<T> open(Activity from, int button) throws ClassNotFoundException {
		from.findViewById(button).performClick();
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Sets up the screen that the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
		ActivityController<T> screen = (ActivityController<T>) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		screens.add(screen);
		return screen;
	}

	/** Runs the main looper for up to ms milliseconds, until done holds; says whether it did. */
	public static boolean runUntil(long ms, BooleanSupplier done) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Hands the next fix, a second and some way on, to the GPS provider, as the phone's GPS does. */
	public static void locate(double speed, double altitude) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(++fixes * 0.001);
		location.setSpeed((float) speed);
		location.setAltitude(altitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
	}

	/** Closes the screens, as leaving the app does, then ends the connection and the service. */
	public static void stop() {
		for (ActivityController<?> screen : screens) screen.close();
		screens.clear();
		if (service != null) service.destroy();
		if (adapter != null) adapter.close();
		service = null;
		adapter = null;
	}

	/** The texts a screen shows, one a line; a gauge shows its name, value and units. */
	public static String texts(View view) {
		if (view instanceof Gauge) {
			return ReflectionHelpers.getField(view, "name") + " " + ReflectionHelpers.getField(view, "value") + " " + ReflectionHelpers.getField(view, "units") + "\n";
		}
		if (view instanceof TextView) return ((TextView) view).length() == 0 ? "" : ((TextView) view).getText() + "\n";
		StringBuilder texts = new StringBuilder();
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) texts.append(list.getAdapter().getItem(i)).append('\n');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "dash");
		Elm327 elm = new Elm327(pair()).pid("0D", "3C").pid("0C", "1AF8").pid("04", "80").pid("2F", "B3").pid("05", "5A")
				.codes(true, "P0133", "C0144", "U0255");
		// What the user chose in settings before: two signals for the graph
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putStringSet("signal_selection", new HashSet<String>(Arrays.asList("Vehicle speed", "Engine RPM"))).commit();
		MainActivity launcher = launch(elm);
		pick(launcher);
		System.out.println(launcher.getTitle());
		Activity shown = open(launcher, screen.equals("graph") ? R.id.graph : screen.equals("diag") ? R.id.diag : R.id.dash).get();
		if (screen.equals("diag")) shown.findViewById(R.id.getDTC).performClick();
		if (screen.equals("dash")) locate(20, 250);
		runUntil(3000, () -> false);
		System.out.println(shown.getClass().getSimpleName() + ":\n" + texts(shown.getWindow().getDecorView().findViewById(android.R.id.content)));
		stop();
	}
}
