/*
 * Checks GraphActivity against an Elm327: the signal labels, "Not Avail" for a PID without data,
 * the normalized plot, polling after a pause, and a wide Graph that receives many time lines.
 * Native graphics mode makes the Graph's bitmap hold real pixels, so plotted() can look for the
 * coloured trace. open() stores the chosen signals before the screen starts.
 */
package com.pelnora.android.car_obd_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphActivityTest extends AppTest {

	static String signal(GraphActivity graph, int id) {
		return ((TextView) graph.findViewById(id)).getText().toString();
	}

	/** Whether the graph's bitmap holds a coloured trace beside its white ground and grey lines. */
	static boolean plotted(GraphActivity graph) {
		// mBitmap is a private field of the Graph view, read by reflection.
		Bitmap bitmap = ReflectionHelpers.getField(graph.findViewById(R.id.graph1), "mBitmap");
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int c = bitmap.getPixel(x, y);
				// White and grey pixels have about equal channels, so red or green more than 40
				// away from blue marks a coloured trace.
				if (Math.abs(Color.red(c) - Color.blue(c)) > 40 || Math.abs(Color.green(c) - Color.blue(c)) > 40) return true;
			}
		}
		return false;
	}

	static ActivityController<GraphActivity> open(Elm327 elm, String... signals) throws Exception {
		// Stored before opening, so the screen reads the selection when it starts.
		prefs().putStringSet("signal_selection", new HashSet<String>(Arrays.asList(signals))).commit();
		return AppStart.open(connect(elm), R.id.graph);
	}

	@Test
	public void chosenSignalsShowAndPlot() throws Exception {
		GraphActivity graph = open(new Elm327(AppStart.pair()).pid("0D", "3C").pid("0C", "1AF8"), "Vehicle speed", "Engine RPM").get();
		// Waiting for the RPM label and a plotted pixel together shows that both signals were
		// polled and drawn.
		assertTrue(AppStart.runUntil(5000, () -> signal(graph, R.id.Signal2).equals("Engine RPM: 1726.0") && plotted(graph)));
		assertEquals("Vehicle speed: 60.0", signal(graph, R.id.Signal1));
	}

	@Test
	public void signalWithNoDataIsNotAvailable() throws Exception {
		GraphActivity graph = open(new Elm327(AppStart.pair()).pid("0D", "3C"), "Vehicle speed", "Engine load").get();
		// Speed still polls normally next to a PID that gives no data.
		assertTrue(AppStart.runUntil(5000, () -> signal(graph, R.id.Signal2).equals("Engine load: Not Avail")));
		assertEquals("Vehicle speed: 60.0", signal(graph, R.id.Signal1));
	}

	@Test
	public void normalizedGraphPlots() throws Exception {
		prefs().putBoolean("normalize_preference", true).commit();
		GraphActivity graph = open(new Elm327(AppStart.pair()).pid("0D", "3C").pid("0C", "1AF8"), "Vehicle speed", "Engine RPM").get();
		assertTrue(AppStart.runUntil(5000, () -> plotted(graph)));
	}

	@Test
	public void pollingGoesOnAfterAPause() throws Exception {
		Elm327 elm = new Elm327(AppStart.pair()).pid("0D", "3C");
		ActivityController<GraphActivity> graph = open(elm, "Vehicle speed");
		assertTrue(AppStart.runUntil(5000, () -> signal(graph.get(), R.id.Signal1).equals("Vehicle speed: 60.0")));
		// A dialog over the graph pauses it without stopping it
		graph.pause().resume();
		elm.pid("0D", "50");
		assertTrue(AppStart.runUntil(5000, () -> signal(graph.get(), R.id.Signal1).equals("Vehicle speed: 80.0")));
	}

	@Test
	public void moreThanFortyTimeLinesOnAWideGraph() {
		Graph graph = new Graph(RuntimeEnvironment.getApplication(), null);
		graph.layout(0, 0, 1200, 300);
		for (int i = 0; i < 60; i++) {
			// A line spacing of 1 s has passed since the last time line
			ReflectionHelpers.setField(graph, "lineTime", System.currentTimeMillis() - 1001);
			// Sixty calls, each after a 1001 ms gap, add more than forty time lines; the test
			// passes if none of them throws.
			graph.setValues(new float[] {i, 0, 0, 0, 0}, false, false, 1, 1);
		}
	}
}
