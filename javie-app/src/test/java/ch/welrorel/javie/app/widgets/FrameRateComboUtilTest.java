/*
 * Checks that every frame-rate combo item survives conversion to a duration and back, and that
 * NTSC rates become exact ratios such as 1001/24000 for 23.976.
 */
package ch.welrorel.javie.app.widgets;

import static org.junit.Assert.assertEquals;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.FrameDuration;

import org.junit.Test;

public class FrameRateComboUtilTest {

	@Test
	public void itemsRoundTripAndNtscRatesAreExact() {
		for (String item : FrameRateComboUtil.getComboItems()) {
			assertEquals(item, FrameRateComboUtil.toComboItem(FrameRateComboUtil.toFrameDuration(item)));
		}
		assertExact(FrameDuration.FPS_29_97, FrameRateComboUtil.toFrameDuration("29.97"));
		assertExact(FrameDuration.FPS_59_94, FrameRateComboUtil.toFrameDuration("59.94"));
		assertExact(new Time(1001, 24000), FrameRateComboUtil.toFrameDuration("23.976"));
		assertEquals("29.97", FrameRateComboUtil.toComboItem(FrameDuration.FPS_29_97));
	}

	/**
	 * Compares the terms as text, so an equal ratio with other terms, such as 2002/48000, fails.
	 */
	private static void assertExact(Time expected, Time actual) {
		assertEquals(expected.timeValue + "/" + expected.timeScale, actual.timeValue + "/" + actual.timeScale);
	}

}
