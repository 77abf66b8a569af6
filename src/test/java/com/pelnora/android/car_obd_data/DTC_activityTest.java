package com.pelnora.android.car_obd_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DTC_activityTest extends AppTest {

	static List<String> listed() {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < DTC_activity.mDTCArrayAdapter.getCount(); i++) lines.add(DTC_activity.mDTCArrayAdapter.getItem(i));
		return lines;
	}

	/** Opens the codes screen, reads the codes and waits for n lines. */
	static DTC_activity read(Elm327 elm, int n) throws Exception {
		DTC_activity diag = AppStart.<DTC_activity>open(connect(elm), R.id.diag).get();
		diag.findViewById(R.id.getDTC).performClick();
		assertTrue(AppStart.runUntil(5000, () -> listed().size() >= n));
		return diag;
	}

	@Test
	public void readsCountLightAndCodes() throws Exception {
		read(new Elm327(AppStart.pair()).codes(true, "P0133", "C0144"), 3);
		assertEquals(Arrays.asList("DTC count response:  2 Check engine light: ON", "DTC code # 1 P0133", "DTC code # 2 C0144"), listed());
	}

	@Test
	public void readsThreeCodesFromFrames() throws Exception {
		read(new Elm327(AppStart.pair()).codes(true, "P0133", "B0144", "U0255"), 4);
		assertEquals(Arrays.asList("DTC count response:  3 Check engine light: ON", "DTC code # 1 P0133", "DTC code # 2 B0144", "DTC code # 3 U0255"), listed());
	}

	@Test
	public void readsOneCode() throws Exception {
		Elm327 elm = new Elm327(AppStart.pair()).codes(false, "P0133");
		read(elm, 2);
		assertEquals(Arrays.asList("DTC count response:  1 Check engine light: OFF", "DTC code # 1 P0133"), listed());
		assertEquals(1, Collections.frequency(elm.received, "03"));
	}

	@Test
	public void clearSendsFourAndTheCodesAreGone() throws Exception {
		Elm327 elm = new Elm327(AppStart.pair()).codes(true, "P0133", "C0144");
		DTC_activity diag = AppStart.<DTC_activity>open(connect(elm), R.id.diag).get();
		diag.findViewById(R.id.clearDTC).performClick();
		assertEquals(Arrays.asList("Clear codes"), listed());
		assertTrue(AppStart.runUntil(3000, () -> elm.received.contains("04")));
		diag.findViewById(R.id.getDTC).performClick();
		assertTrue(AppStart.runUntil(5000, () -> listed().size() >= 2));
		assertEquals("DTC count response:  0 Check engine light: OFF", listed().get(1));
	}

	@Test
	public void badCodeRepliesAreRetriedThenGivenUp() throws Exception {
		Elm327 elm = new Elm327(AppStart.pair()) {
			@Override
			protected String answer(String request) {
				return request.equals("03") ? "NO DATA" : super.answer(request);
			}
		}.codes(true, "P0133");
		read(elm, 2);
		assertEquals("Error getting codes, retrieval aborted, try again", listed().get(1));
		assertEquals(6, Collections.frequency(elm.received, "03"));
	}

	@Test
	public void dtcTypeGivesLetterAndDigitForEachFirstHexDigit() {
		DTC_activity diag = new DTC_activity();
		String hex = "0123456789ABCDEF";
		String[] expected = {"P0", "P1", "P2", "P3", "C0", "C1", "C2", "C3", "B0", "B1", "B2", "B3", "U0", "U1", "U2", "U3"};
		for (int i = 0; i < 16; i++) assertEquals(expected[i], diag.dtc_type(hex.charAt(i) + "133"));
	}
}
