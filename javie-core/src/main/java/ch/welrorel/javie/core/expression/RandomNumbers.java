/*
 * Implements the random-number and noise functions for JavaScript expressions, each taking Rhino's
 * (Context, Scriptable, Object[], Function) arguments, plus wiggle helpers for VectorProperty. The
 * static functions store no state of their own: they fetch a per-thread RandomNumbers instance
 * from the Context under the RandomNumbers.class key, so that instance must be registered before
 * any of them run. seedRandom changes the seed and timeless flag and drops the Random, and the
 * next random or gaussRandom call rebuilds it lazily. Wiggle output depends on the seed and time
 * but not on the Random's state.
 */
package ch.welrorel.javie.core.expression;

import ch.welrorel.javie.api.Time;

import java.util.Random;

import noise.ImprovedNoise;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Implementation of the random functions in JavaScript.
 */
public class RandomNumbers {

	/**
	 * Each entry matches a public static method of that name in this class.
	 */
	public static final String[] METHOD_NAMES =
			{"seedRandom", "random", "gaussRandom", "noise",
			"wiggle1", "wiggle2", "wiggle3", "wiggle"};

	/**
	 * Takes one or two arguments (seed, optional timeless flag); any other count throws
	 * IllegalArgumentException.
	 */
	public static Object seedRandom(Context cx, Scriptable thisObj,
			Object[] args, Function funOb) {
		Boolean timeless = false;
		switch (args.length) {
		case 1:
			break;
		case 2:
			timeless = (Boolean) Context.jsToJava(args[1], boolean.class);
			break;
		default:
			throw new IllegalArgumentException();
		}
		Number seed = (Number) Context.jsToJava(args[0], Number.class);
		RandomNumbers rn = (RandomNumbers)
				cx.getThreadLocal(RandomNumbers.class);
		rn.seedRandom(seed.longValue(), timeless);
		return Context.getUndefinedValue();
	}
	
	public static Object random(Context cx, Scriptable thisObj,
			Object[] args, Function funOb) {
		return random(cx, args, false);
	}

	public static Object gaussRandom(Context cx, Scriptable thisObj,
			Object[] args, Function funOb) {
		return random(cx, args, true);
	}

	/**
	 * With zero arguments the range is [0,1), with one it is [0,max), and with two or more it is
	 * [min,max), ignoring extra arguments. Array arguments work per component, and the shorter
	 * array is padded with 0.0 for min or 1.0 for max; for example, random([1,2,3]) gives min
	 * [0.0] and a 3-element result whose component i lies in [0,i+1).
	 */
	private static Object random(
			Context cx, Object[] args, boolean gaussian) {
		Object minArg = 0.0;
		Object maxArg = 1.0;
		switch (args.length) {
		case 0:
			break;
		case 1:
			maxArg = ExpressionUtils.toDoubleOrDoubleArray(args[0]);
			break;
		default:
			minArg = ExpressionUtils.toDoubleOrDoubleArray(args[0]);
			maxArg = ExpressionUtils.toDoubleOrDoubleArray(args[1]);
			break;
		}
		RandomNumbers rn = (RandomNumbers)
				cx.getThreadLocal(RandomNumbers.class);
		Random r = rn.getRandom();
		if (minArg instanceof Double && maxArg instanceof Double) {
			double min = (Double) minArg;
			double max = (Double) maxArg;
			return random(r, min, max, gaussian);
		}
		double[] minArray = (minArg instanceof Double) ?
				new double[] {(Double) minArg} : (double[]) minArg;
		double[] maxArray = (maxArg instanceof Double) ?
				new double[] {(Double) maxArg} : (double[]) maxArg;
		double[] result = new double[
				Math.max(minArray.length, maxArray.length)];
		for (int i = 0; i < result.length; i++) {
			double min = (i < minArray.length) ? minArray[i] : 0.0;
			double max = (i < maxArray.length) ? maxArray[i] : 1.0;
			result[i] = random(r, min, max, gaussian);
		}
		return result;
	}

	/**
	 * The Gaussian value is shifted so its centre maps to the midpoint of min and max, but it is
	 * not clamped and can fall outside that range. The uniform case uses nextFloat, so it has only
	 * float precision.
	 */
	private static double random(
			Random r, double min, double max, boolean gaussian) {
		double d;
		if (gaussian)
			d = (0.5 + r.nextGaussian() / 3.2894);
		else
			d = r.nextFloat();
		return (d * (max - min) + min);
	}

	/**
	 * Requires exactly one argument; missing array components become 0.0 and components beyond the
	 * third are ignored.
	 */
	public static double noise(Context cx, Scriptable thisObj,
			Object[] args, Function funOb) {
		if (args.length != 1)
			throw new IllegalArgumentException();
		Object values = ExpressionUtils.toDoubleOrDoubleArray(args[0]);
		double x, y, z;
		if (values instanceof Double) {
			x = (Double) values;
			y = z = 0.0;
		}
		else {
			double[] array = (double[]) values;
			x = array.length >= 1 ? array[0] : 0.0;
			y = array.length >= 2 ? array[1] : 0.0;
			z = array.length >= 3 ? array[2] : 0.0;
		}
		return ImprovedNoise.noise(x + 0.2356, y + 0.6049, z + 0.7724);
	}

	/**
	 * These shared arrays are only read, because the core wiggle copies its input into a fresh
	 * array before adding noise.
	 */
	private static final double[] DOUBLE_0 = new double[] {0.0};
	private static final double[] DOUBLE_00 = new double[] {0.0, 0.0};
	private static final double[] DOUBLE_000 = new double[] {0.0, 0.0, 0.0};

	public static Object wiggle1(Context cx, Scriptable thisObj,
			Object[] args, Function funOb) {
		return wiggle(cx, args, DOUBLE_0)[0];
	}

	public static Object wiggle2(Context cx, Scriptable thisObj,
			Object[] args, Function funOb) {
		return wiggle(cx, args, DOUBLE_00);
	}

	public static Object wiggle3(Context cx, Scriptable thisObj,
			Object[] args, Function funOb) {
		return wiggle(cx, args, DOUBLE_000);
	}

	/**
	 * Expects the value first (a number or an array), then freq, amp, optional octaves and
	 * ampMult; a scalar value yields a scalar result.
	 */
	public static Object wiggle(Context cx, Scriptable thisObj,
			Object[] args, Function funOb) {
		if (args.length < 3 || args.length > 5)
			throw new IllegalArgumentException();
		Object values = ExpressionUtils.toDoubleOrDoubleArray(args[0]);
		Object[] restArgs = new Object[args.length - 1];
		System.arraycopy(args, 1, restArgs, 0, restArgs.length);
		if (values instanceof Double) {
			return wiggle(cx, restArgs, new double[] {(Double) values})[0];
		}
		else {
			return wiggle(cx, restArgs, (double[]) values);
		}
	}

	private static double[] wiggle(Context cx, Object[] args, double[] values) {
		if (args.length < 2 || args.length > 4)
			throw new IllegalArgumentException();
		double freq = (Double) Context.jsToJava(args[0], double.class);
		double amp  = (Double) Context.jsToJava(args[1], double.class);
		// The octave count is rounded up, so 1.5 gives 2; zero or a negative count leaves the
		// values unchanged.
		int octaves = (args.length >= 3) ? (int)
				Math.ceil((Double) Context.jsToJava(args[2], double.class)) : 1;
		double ampMult = (args.length >= 4) ?
				(Double) Context.jsToJava(args[3], double.class) : 0.5;
		RandomNumbers rn = (RandomNumbers) cx.getThreadLocal(RandomNumbers.class);
		return wiggle(freq, amp, octaves, ampMult, rn, rn.time.toSecond(), values);
	}

	/**
	 * Each octave adds amp times noise to every component, sampled at time*freq; after each octave
	 * amp is multiplied by ampMult and freq is doubled. For example, freq 2, amp 10, two octaves,
	 * ampMult 0.5 and time 3 give samples at t=6 with amp 10 and at t=12 with amp 5. Component j
	 * uses a z coordinate of 73*(j+1), so components move independently.
	 */
	private static double[] wiggle(double freq, double amp, int octaves,
			double ampMult, RandomNumbers rn, double time, double[] values) {
		double t;
		double[] result = new double[values.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = values[i];
		}
		for (int i = 0; i < octaves; i++) {
			t = time * freq;
			for (int j = 0; j < result.length; j++) {
				result[j] += amp * ImprovedNoise.noise(
						0.2356 + rn.seed, 0.6049 + t, 0.7724 + 73 * (j + 1));
			}
			amp *= ampMult;
			freq *= 2;
		}
		return result;
	}

	/**
	 * Needs a current Rhino Context on this thread and samples at the instance's current time in
	 * seconds.
	 */
	static double[] wiggle(double freq, double amp, double octaves,
			double ampMult, double[] values) {
		Context cx = Context.getCurrentContext();
		RandomNumbers rn = (RandomNumbers) cx.getThreadLocal(RandomNumbers.class);
		return wiggle(freq, amp, (int) Math.ceil(octaves), ampMult,
				rn, rn.time.toSecond(), values);
	}

	/**
	 * Same as the previous method, but it samples the noise at the caller's time t.
	 */
	static double[] wiggle(double freq, double amp, double octaves,
			double ampMult, double t, double[] values) {
		Context cx = Context.getCurrentContext();
		RandomNumbers rn = (RandomNumbers) cx.getThreadLocal(RandomNumbers.class);
		return wiggle(freq, amp, (int) Math.ceil(octaves), ampMult, rn, t, values);
	}

	/**
	 * --- Instance members ----
	 */
	private long seed;
	/**
	 * This flag is only false until seedRandom sets it; when true, the seed ignores the time.
	 */
	private boolean timeless;
	private final Time time;
	private Random random;
	
	public RandomNumbers(long seed, Time time) {
		this.seed = seed;
		this.time = time;
	}
	
	/**
	 * The generator is seeded with the seed plus the time's timeValue, unless timeless, and its
	 * first value is drawn and discarded before use.
	 */
	private Random getRandom() {
		if (random == null) {
			random = new Random(seed + (timeless ? 0L : time.timeValue));
			random.nextFloat();
		}
		return random;
	}

	/**
	 * Clearing random makes the next getRandom call rebuild the generator from the new seed.
	 */
	private void seedRandom(long seed, boolean timeless) {
		this.seed = seed;
		this.timeless = timeless;
		this.random = null;
	}

}
