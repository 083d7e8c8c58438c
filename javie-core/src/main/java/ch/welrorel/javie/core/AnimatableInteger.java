/*
 * An animatable whole number with an optional range; clamping works as for doubles, and
 * interpolation rounds to an integer.
 */
package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAnimatableInteger;

import java.util.Collection;

public class AnimatableInteger extends AnimatableValue<Integer> implements IAnimatableInteger {

	public AnimatableInteger(Integer staticValue, Collection<Keyframe<Integer>> keyframes, String expression) {
		super(staticValue, keyframes, expression);
	}

	public AnimatableInteger(Integer value, Integer min, Integer max) {
		super(value, null, null);
		// The static value is clamped as soon as the range is set.
		setRange(min, max);
	}

	@Override
	protected Integer clamp(Integer value, Integer min, Integer max) {
		int i = value;
		if (min != null) {
			i = Math.max(min, i);
		}
		if (max != null) {
			i = Math.min(max, i);
		}
		return i;
	}

	/**
	 * Rounded to the nearest integer.
	 */
	@Override
	protected Integer interpolate(Integer v1, Integer v2, double ratio) {
		// Math.round rounds halves up: from 0 to 3 at ratio 0.5 gives 1.5, so 2; from 0 to -3
		// gives -1.5, so -1.
		return (int) Math.round(v1 + (v2 - v1) * ratio);
	}

}
