/*
 * Checks the settings screen through its preference dialogs. A gauge picked there is polled when
 * the dashboard returns and GPS keeps updating, the number picker stores an int that GraphActivity
 * reads, and the XML defaults are stored as ints. click() clicks the list position that holds a
 * given preference and returns the dialog that click opened.
 */
package com.pelnora.android.car_obd_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class settingsTest extends AppTest {

	/** Clicks the preference in the settings screen's list and returns the dialog it opens. */
	static AlertDialog click(settings screen, String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The list may hold category rows, so the position is found by comparing items rather
			// than by counting preferences.
			if (list.getAdapter().getItem(i) == screen.findPreference(key)) list.performItemClick(null, i, i);
		}
		// The dialog opens only after the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void gaugeChosenInSettingsIsPolledOnReturnAndGpsGoesOn() throws Exception {
		Elm327 elm = new Elm327(AppStart.pair()).pid("0D", "3C").pid("05", "5A");
		ActivityController<GaugeActivity> dash = AppStart.open(connect(elm), R.id.dash);
		AppStart.locate(10, 100);
		assertTrue(AppStart.runUntil(5000, () -> GaugeActivityTest.value(dash.get().gauge[3]) > 0));

		shadowOf(dash.get()).clickMenuItem(R.id.setting);
		ActivityController<settings> screen = AppStart.start(shadowOf(dash.get()).getNextStartedActivity());
		dash.pause().stop();
		// The index in R.array.PIDs is the position of the entry in the choice dialog.
		int coolant = Arrays.asList(dash.get().getResources().getStringArray(R.array.PIDs)).indexOf("Coolant temp");
		AlertDialog choices = click(screen.get(), "Gauge1_selection");
		choices.getListView().performItemClick(null, coolant, coolant);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Coolant temp", stored().getString("Gauge1_selection", null));
		screen.pause().stop().destroy();
		// Restart, without re-creation, is the path back from settings, so the changed selection
		// must be picked up there.
		dash.restart().start().resume();

		Gauge gauge1 = dash.get().gauge[0];
		// The same Gauge view must stay in place, so the change is applied to it rather than to a
		// new view.
		assertSame(gauge1, dash.get().findViewById(R.id.gauge1)); // still shown
		assertTrue(AppStart.runUntil(5000, () -> "Coolant temp".equals(GaugeActivityTest.name(gauge1))));
		// 0x5A - 40 = 50.
		assertEquals(50f, GaugeActivityTest.value(gauge1), 0.001);
		AppStart.locate(20, 100);
		// With 20 taken as m/s, 72 kph shows that GPS updates still arrive after the stop and
		// restart.
		assertTrue(AppStart.runUntil(5000, () -> GaugeActivityTest.value(dash.get().gauge[3]) == 72f));
	}

	@Test
	public void numberPickerStoresTheIntThatTheGraphReads() {
		settings screen = Robolectric.setupActivity(settings.class);
		AlertDialog dialog = click(screen, "graph_speed");
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.number_picker);
		// 1 comes from the minim attribute in R.xml.settings.
		assertEquals(1, picker.getMinValue());
		picker.setValue(3);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, stored().getInt("graph_speed", 0));
		GraphActivity graph = Robolectric.setupActivity(GraphActivity.class);
		// GraphActivity reads the key with getInt, which would throw if the value were stored as a
		// string.
		assertEquals(3, (int) ReflectionHelpers.getField(graph, "graph_speed"));
	}

	@Test
	public void defaultsAreStoredAsInts() {
		// readAgain set to true applies the XML defaults even if this has run before.
		PreferenceManager.setDefaultValues(RuntimeEnvironment.getApplication(), R.xml.settings, true);
		// getInt on a value stored as a String throws a ClassCastException, so passing here shows
		// the default was stored as an int.
		assertEquals(5, stored().getInt("line_spacing", 0));
		assertEquals(5, stored().getInt("graph_speed", 0));
		assertEquals("Vehicle speed", stored().getString("Gauge1_selection", null));
	}
}
