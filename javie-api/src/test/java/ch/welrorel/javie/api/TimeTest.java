/*
 * Checks the Time value class: converting to and from frame numbers at a given frame duration,
 * adding and subtracting times of different time scales, and equality, hashing and ordering by the
 * time a value stands for rather than by its fields.
 */
package ch.welrorel.javie.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeTest {

	/**
	 * A frame duration of 1001/30000 s, about 29.97 frames per second.
	 */
	private static final Time FPS_29_97 = new Time(1001, 30000);

	@Test
	public void frameNumbersRoundTripAndFloor() {
		// Negative and large frame numbers must also survive the round trip.
		for (long frame : new long[] { 0, 1, 29, 30, 107892, -3 }) {
			assertEquals(frame, Time.fromFrameNumber(frame, FPS_29_97).toFrameNumber(FPS_29_97));
		}
		// one tick before frame 10 is still frame 9; just before zero is frame -1
		assertEquals(9, new Time(10 * 1001 - 1, 30000).toFrameNumber(FPS_29_97));
		assertEquals(-1, new Time(-1, 48000).toFrameNumber(FPS_29_97));
		// 2 seconds at 48 kHz in a 1/30 s frame duration
		assertEquals(60, new Time(96000, 48000).toFrameNumber(new Time(1, 30)));
	}

	@Test
	public void arithmeticAcrossTimeScales() {
		// 1/30 s is 1600/48000, so the sum is 1601/48000, kept in the finer scale.
		Time sum = new Time(1, 30).add(new Time(1, 48000));
		assertEquals(1601, sum.timeValue);
		assertEquals(48000, sum.timeScale);
		assertEquals(new Time(1, 30), sum.subtract(new Time(1, 48000)));
		// 1/2 − 1/3 = 3/6 − 2/6 = 1/6, compared by value.
		assertEquals(new Time(1, 6), new Time(1, 2).subtract(new Time(1, 3)));
	}

	@Test
	public void equalityAndOrderByValue() {
		assertEquals(new Time(1, 30), new Time(2, 60));
		assertEquals(new Time(1, 30).hashCode(), new Time(2, 60).hashCode());
		// Zero compares equal in every scale, so its hash must not depend on the scale.
		assertEquals(new Time(0, 30).hashCode(), new Time(0, 48000).hashCode());
		assertTrue(new Time(1, 48000).before(new Time(1, 30)));
		assertTrue(new Time(1, 30).after(new Time(1599, 48000)));
		// 1600/48000 plus zero is exactly 1/30, so neither time is after the other.
		assertFalse(new Time(1, 30).after(new Time(1600, 48000).add(new Time(0, 7))));
		assertEquals(0.5, new Time(24000, 48000).toSecond(), 0);
	}

}
