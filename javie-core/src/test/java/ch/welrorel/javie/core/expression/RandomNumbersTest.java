/*
 * Calls the expression functions of RandomNumbers directly, without a script. A Rhino Context is
 * entered before each test and exited after it. The RandomNumbers state lives in the context's
 * thread locals under the RandomNumbers class key, and at(seed, time) replaces that state before
 * each series of calls.
 */
package ch.welrorel.javie.core.expression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.welrorel.javie.api.Time;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;

public class RandomNumbersTest {

	private Context _cx;

	@Before
	public void enter() {
		_cx = Context.enter();
	}

	@After
	public void exit() {
		Context.exit();
	}

	/**
	 * The time is counted in frames of 1/30 s, so time 45 is 1.5 s.
	 */
	private void at(long seed, long time) {
		_cx.putThreadLocal(RandomNumbers.class, new RandomNumbers(seed, new Time(time, 30)));
	}

	/**
	 * Only the context and the arguments are passed; the other two parameters are null.
	 */
	private Object random(Object... args) {
		return RandomNumbers.random(_cx, null, args, null);
	}

	@Test
	public void wrongArgumentCountsAreErrors() {
		at(1, 0);
		// The rejected counts lie just outside the counts the other tests use: seedRandom with 1
		// or 2 arguments, wiggle with 5.
		Object[][] seedRandom = { {}, { 1, true, 2 } };
		Object[][] noise = { {}, { 1, 2 } };
		Object[][] wiggle = { { 1, 2 }, { 1, 2, 3, 4, 5, 6 } };
		for (Object[] args : seedRandom) {
			try {
				RandomNumbers.seedRandom(_cx, null, args, null);
				fail("seedRandom with " + args.length);
			} catch (IllegalArgumentException expected) {
			}
		}
		for (Object[] args : noise) {
			try {
				RandomNumbers.noise(_cx, null, args, null);
				fail("noise with " + args.length);
			} catch (IllegalArgumentException expected) {
			}
		}
		for (Object[] args : wiggle) {
			try {
				RandomNumbers.wiggle(_cx, null, args, null);
				fail("wiggle with " + args.length);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void arraysOfUnequalLengthFillMissingBoundsWithZeroAndOne() {
		boolean belowOne = false;
		// Fifty seeds make a value below 1 for r[1] practically certain. This shows the lower
		// bound of a single array is 0, not 1.
		for (int seed = 0; seed < 50; seed++) {
			at(seed, 0);
			double[] r = (double[]) random(new double[] { 10, 20 });
			assertEquals(2, r.length);
			assertTrue(r[0] >= 0 && r[0] < 10 && r[1] >= 0 && r[1] < 20);
			belowOne |= r[1] < 1;
			// Lower bounds (5, 5, 5) with upper bounds (10): the missing upper bounds become 1, so
			// r[2] lies between 1 and 5.
			r = (double[]) random(new double[] { 5, 5, 5 }, new double[] { 10 });
			assertEquals(3, r.length);
			assertTrue(r[0] >= 5 && r[0] < 10 && r[2] > 1 && r[2] <= 5);
		}
		assertTrue(belowOne);
	}

	@Test
	public void aTimelessSeedGivesTheSameNumbersAtEveryTime() {
		double[] timeless = new double[2];
		double[] timed = new double[2];
		for (int i = 0; i < 2; i++) {
			// The same seed at frames 0 and 7: the timeless seed gives equal numbers, the timed
			// seed gives different numbers.
			at(1, i * 7);
			RandomNumbers.seedRandom(_cx, null, new Object[] { 5, true }, null);
			timeless[i] = (Double) random();
			at(1, i * 7);
			RandomNumbers.seedRandom(_cx, null, new Object[] { 5 }, null);
			timed[i] = (Double) random();
		}
		assertEquals(timeless[0], timeless[1], 0);
		assertNotEquals(timed[0], timed[1], 0);
	}

	@Test
	public void gaussRandomKeepsNinetyPercentInRange() {
		at(3, 0);
		int inside = 0;
		double sum = 0;
		for (int i = 0; i < 4000; i++) {
			double d = (Double) RandomNumbers.gaussRandom(_cx, null, new Object[] { 10, 20 }, null);
			inside += (d >= 10 && d <= 20) ? 1 : 0;
			sum += d;
		}
		// About 90 % of 4000 draws must fall within 10..20, and their mean must be within 0.2 of
		// 15.
		assertEquals(0.9, inside / 4000.0, 0.02);
		assertEquals(15, sum / 4000, 0.2);
	}

	@Test
	public void wiggleAddsOctavesOfHalvingAmplitude() {
		double[] value = { 100, 200 };
		double[][] results = new double[4][];
		// Octaves 2.5 and 3 must give equal results. The last run repeats 3 octaves at frame 45
		// instead of 30.
		double[] octaves = { 1, 2.5, 3, 3 };
		for (int i = 0; i < 4; i++) {
			at(9, (i == 3) ? 45 : 30);
			results[i] = (double[]) RandomNumbers.wiggle(_cx, null, new Object[] { value, 2, 10, octaves[i], 0.5 }, null);
			for (int j = 0; j < 2; j++) {
				// 10 * 1.75 is the amplitude summed over three octaves that halve: 10 + 5 + 2.5.
				assertEquals(value[j], results[i][j], 10 * 1.75);
			}
		}
		assertNotEquals(results[0][0], results[2][0], 1e-9);
		assertArrayEquals(results[1], results[2], 0);
		assertNotEquals(results[2][0], results[3][0], 1e-9);
	}

}
