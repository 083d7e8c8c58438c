/*
 * An animatable number that may be kept within an optional range, with keyframes blended linearly
 * between their values.
 */
package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAnimatableDouble;

import java.util.Collection;

public class AnimatableDouble extends AnimatableValue<Double> implements IAnimatableDouble {

	public AnimatableDouble(Double staticValue, Collection<Keyframe<Double>> keyframes, String expression) {
		super(staticValue, keyframes, expression);
	}

	public AnimatableDouble(Double value) {
		super(value, null, null);
	}

	public AnimatableDouble(Double value, Double min, Double max) {
		super(value, null, null);
		// The range is set after the super call, so the static value passed here is clamped into
		// it at once.
		setRange(min, max);
	}

	@Override
	protected Double clamp(Double value, Double min, Double max) {
		// Lower bound first, then upper: with min 0 and max 100, 150 gives 100 and -5 gives 0; if
		// min exceeds max, max wins.
		double d = value;
		if (min != null) {
			d = Math.max(min, d);
		}
		if (max != null) {
			d = Math.min(max, d);
		}
		return d;
	}

	@Override
	protected Double interpolate(Double v1, Double v2, double ratio) {
		return v1 + (v2 - v1) * ratio;
	}

}
