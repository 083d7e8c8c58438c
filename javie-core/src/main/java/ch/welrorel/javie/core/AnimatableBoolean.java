/*
 * An animatable true/false value with no range; since interpolate is not overridden, a LINEAR
 * keyframe keeps its value until the next one, like HOLD.
 */
package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAnimatableBoolean;

import java.util.Collection;

public class AnimatableBoolean extends AnimatableValue<Boolean> implements IAnimatableBoolean {

	public AnimatableBoolean(Boolean staticValue, Collection<Keyframe<Boolean>> keyframes, String expression) {
		super(staticValue, keyframes, expression);
	}

	public AnimatableBoolean(Boolean value) {
		super(value, null, null);
	}

}
