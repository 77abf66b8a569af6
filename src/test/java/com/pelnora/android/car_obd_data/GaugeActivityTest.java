/*
 * Checks that GaugeActivity polls the chosen PIDs, converts them for its gauges and text lines,
 * shows GPS speed in two units, and keeps polling after a pause and after a reply that never
 * comes. Gauge state is read from its private fields by reflection, because the view exposes no
 * getters.
 */
package com.pelnora.android.car_obd_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicBoolean;

public class GaugeActivityTest extends AppTest {

	static float value(Gauge gauge) {
		return ReflectionHelpers.getField(gauge, "value");
	}

	static String name(Gauge gauge) {
		return ReflectionHelpers.getField(gauge, "name");
	}

	static String text(GaugeActivity dash, int id) {
		return ((TextView) dash.findViewById(id)).getText().toString();
	}

	@Test
	public void gaugesAndTextLinesShowConvertedValuesAndSkipNoData() throws Exception {
		// No data for Engine load (gauge 2)
		Elm327 elm = new Elm327(AppStart.pair()).pid("0D", "3C").pid("0C", "1AF8").pid("2F", "B3").pid("05", "5A");
		GaugeActivity dash = AppStart.<GaugeActivity>open(connect(elm), R.id.dash).get();
		// textView2 is filled last among the checked values, so once it has text the others have
		// been set too.
		assertTrue(AppStart.runUntil(5000, () -> text(dash, R.id.textView2).length() > 0));
		assertEquals("Vehicle speed", name(dash.gauge[0]));
		// 0x3C = 60 km/h.
		assertEquals(60f, value(dash.gauge[0]), 0.001);
		// 0x1AF8 = 6904, divided by 4 gives 1726 rpm.
		assertEquals(1726f, value(dash.gauge[2]), 0.001);
		// 0xB3 = 179, and 179 * 100 / 255 = 70.2, shown as 70.
		assertEquals("Fuel level 70 %", text(dash, R.id.textView1));
		// 0x5A = 90, minus 40 gives 50.
		assertEquals("Coolant temp 50 °C", text(dash, R.id.textView2));
		assertTrue(elm.received.contains("0104"));
		// 0104 was asked for but got no data, so setValue was never called and the name keeps its
		// empty default.
		assertEquals("", name(dash.gauge[1]));
	}

	@Test
	public void gpsSpeedShowsInKphAndMph() throws Exception {
		prefs().putString("Gauge5_selection", "GPS Speed mph").putString("Text2_selection", "GPS Altitude").commit();
		GaugeActivity dash = AppStart.<GaugeActivity>open(connect(new Elm327(AppStart.pair())), R.id.dash).get();
		// With 10 taken as m/s, gauge 3 shows 36 kph and gauge 4 shows 22.37 mph.
		AppStart.locate(10, 100);
		assertTrue(AppStart.runUntil(5000, () -> value(dash.gauge[4]) > 0 && text(dash, R.id.textView2).equals("GPS Altitude: 100.0m")));
		assertEquals(36f, value(dash.gauge[3]), 0.01);
		assertEquals(22.37f, value(dash.gauge[4]), 0.01);
	}

	@Test
	public void pollingGoesOnAfterAPauseAndAfterALostReply() throws Exception {
		final AtomicBoolean lose = new AtomicBoolean();
		Elm327 elm = new Elm327(AppStart.pair()) {
			@Override
			protected String answer(String request) {
				// Only the first 010D after lose is set gets no reply; the ones after it are
				// answered normally.
				return request.equals("010D") && lose.getAndSet(false) ? null : super.answer(request);
			}
		}.pid("0D", "3C");
		ActivityController<GaugeActivity> dash = AppStart.open(connect(elm), R.id.dash);
		assertTrue(AppStart.runUntil(5000, () -> value(dash.get().gauge[0]) == 60f));
		// A dialog over the dashboard pauses it without stopping it
		dash.pause().resume();
		elm.pid("0D", "50");
		assertTrue(AppStart.runUntil(5000, () -> value(dash.get().gauge[0]) == 80f));
		lose.set(true);
		elm.pid("0D", "64");
		// The longer limit allows time for the missed reply to be given up before the next poll.
		assertTrue(AppStart.runUntil(15000, () -> value(dash.get().gauge[0]) == 100f));
	}
}
