/*
 * Base for vector properties that adds wiggle: the value is flattened by toArray, offset per
 * component by the RandomNumbers noise, and rebuilt by valueOf. These calls need a current Rhino
 * Context holding a RandomNumbers instance.
 */
package ch.welrorel.javie.core.expression;

public abstract class VectorProperty<V> {

	public abstract V getValue();
	
	public abstract V valueAtTime(double t);
	
	protected abstract double[] toArray(V value);
	
	protected abstract V valueOf(double[] d);
	
	/**
	 * Defaults to one octave, with the amplitude halved per octave.
	 */
	public V wiggle(double freq, double amp) {
		return wiggle(freq, amp, 1.0, 0.5);
	}
	
	public V wiggle(double freq, double amp, double octaves) {
		return wiggle(freq, amp, octaves, 0.5);
	}
	
	public V wiggle(double freq, double amp, double octaves, double ampMult) {
		return valueOf(RandomNumbers.wiggle(freq, amp, octaves, ampMult,
				toArray(getValue())));
	}
	
	/**
	 * Samples both the value and the noise at t instead of the current time.
	 */
	public V wiggle(double freq, double amp, double octaves, double ampMult,
			double t) {
		return valueOf(RandomNumbers.wiggle(
				freq, amp, octaves, ampMult, t, toArray(valueAtTime(t))));
	}
	
}
