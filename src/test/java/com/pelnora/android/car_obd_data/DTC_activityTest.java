/*
 * Drives DTC_activity against an Elm327 with set trouble codes and compares the lines in the
 * screen's static adapter. The tests check the count line, the code lines, the clear command, the
 * retries on bad replies and the five-code cap. read() and the inline openings wait on the main
 * looper with AppStart.runUntil. answering() lets a test swap single replies while the rest still
 * come from Elm327.
 */
package com.pelnora.android.car_obd_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTC_activityTest extends AppTest {

	static List<String> listed() {
		List<String> lines = new ArrayList<String>();
		// The adapter is static, so lines can be read without the activity instance.
		for (int i = 0; i < DTC_activity.mDTCArrayAdapter.getCount(); i++) lines.add(DTC_activity.mDTCArrayAdapter.getItem(i));
		return lines;
	}

	/** Opens the codes screen, reads the codes and waits for n lines. */
	static DTC_activity read(Elm327 elm, int n) throws Exception {
		DTC_activity diag = AppStart.<DTC_activity>open(connect(elm), R.id.diag).get();
		diag.findViewById(R.id.getDTC).performClick();
		// The count line comes first, so n is the number of codes plus one.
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
		// A good reply means request 03 is sent exactly once, with no retry.
		assertEquals(1, Collections.frequency(elm.received, "03"));
	}

	@Test
	public void clearSendsFourAndTheCodesAreGone() throws Exception {
		Elm327 elm = new Elm327(AppStart.pair()).codes(true, "P0133", "C0144");
		DTC_activity diag = AppStart.<DTC_activity>open(connect(elm), R.id.diag).get();
		diag.findViewById(R.id.clearDTC).performClick();
		// The "Clear codes" line appears at once on the click, before 04 has reached the adapter.
		assertEquals(Arrays.asList("Clear codes"), listed());
		assertTrue(AppStart.runUntil(3000, () -> elm.received.contains("04")));
		diag.findViewById(R.id.getDTC).performClick();
		assertTrue(AppStart.runUntil(5000, () -> listed().size() >= 2));
		// Index 0 still holds "Clear codes", so the count line is at index 1.
		assertEquals("DTC count response:  0 Check engine light: OFF", listed().get(1));
	}

	/** A stand-in that gives the replies set in the map in place of its own. */
	static Elm327 answering(final Map<String, String> replies) throws Exception {
		return new Elm327(AppStart.pair()) {
			@Override
			protected String answer(String request) {
				// Requests not in the map fall through to Elm327's own reply, so a map change
				// during the test takes effect on the next request.
				return replies.containsKey(request) ? replies.get(request) : super.answer(request);
			}
		};
	}

	@Test
	public void badCodeRepliesAreRetriedThenGivenUp() throws Exception {
		Map<String, String> replies = new HashMap<String, String>();
		Elm327 elm = answering(replies).codes(true, "P0133");
		DTC_activity diag = AppStart.<DTC_activity>open(connect(elm), R.id.diag).get();
		// No codes, codes after a notice, a reply cut short
		String[] bad = {"NO DATA", "SEARCHING...\r43010133", "43"};
		for (int round = 1; round <= bad.length; round++) {
			replies.put("03", bad[round - 1]);
			diag.findViewById(R.id.getDTC).performClick();
			// Each round adds two lines, the count line and the error line, so after round r the
			// error is at index 2r - 1.
			int lines = 2 * round;
			assertTrue(AppStart.runUntil(5000, () -> listed().size() >= lines));
			assertEquals("Error getting codes, retrieval aborted, try again", listed().get(lines - 1));
			// The count is cumulative: each bad reply makes request 03 go out six times before the
			// screen gives up.
			assertEquals(6 * round, Collections.frequency(elm.received, "03"));
		}
	}

	@Test
	public void codesStopAtFiveAndAtTheEndOfTheReply() throws Exception {
		Map<String, String> replies = new HashMap<String, String>();
		DTC_activity diag = read(answering(replies).codes(true, "P0133", "C0144", "U0255", "P0101", "P0202", "P0303"), 7);
		// Six codes are set, but only five are listed and a sixth line reports the excess.
		assertEquals(Arrays.asList("DTC count response:  6 Check engine light: ON", "DTC code # 1 P0133", "DTC code # 2 C0144", "DTC code # 3 U0255",
				"DTC code # 4 P0101", "DTC code # 5 P0202", "Code count too high"), listed());
		// Three codes counted, two sent
		replies.put("0101", "410183000000");
		// 0x83 is 1000 0011: the top bit turns the light ON, and the low seven bits give a count
		// of 3. The 03 reply carries only 0133 and 4144, read as P0133 and C0144, so the third
		// code is missing.
		replies.put("03", "430301334144");
		diag.findViewById(R.id.getDTC).performClick();
		assertTrue(AppStart.runUntil(5000, () -> listed().size() >= 11));
		assertEquals(Arrays.asList("DTC count response:  3 Check engine light: ON", "DTC code # 1 P0133", "DTC code # 2 C0144",
				"Error getting codes, retrieval aborted, try again"), listed().subList(7, 11));
		// A count reply cut short
		replies.put("0101", "41");
		diag.findViewById(R.id.getDTC).performClick();
		// Only a new line is awaited after the short count reply; its text is not checked.
		assertTrue(AppStart.runUntil(5000, () -> listed().size() >= 12));
	}

	@Test
	public void dtcTypeGivesLetterAndDigitForEachFirstHexDigit() {
		DTC_activity diag = new DTC_activity();
		String hex = "0123456789ABCDEF";
		String[] expected = {"P0", "P1", "P2", "P3", "C0", "C1", "C2", "C3", "B0", "B1", "B2", "B3", "U0", "U1", "U2", "U3"};
		// The top two bits of the first hex digit choose P, C, B or U, and the low two bits give
		// the digit. For example, 'A' = 1010 gives B2.
		for (int i = 0; i < 16; i++) assertEquals(expected[i], diag.dtc_type(hex.charAt(i) + "133"));
	}
}
