/*
 * An animatable text value with no range and no interpolation, so LINEAR keyframes hold each text
 * until the next keyframe.
 */
package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAnimatableString;

import java.util.Collection;

public class AnimatableString extends AnimatableValue<String> implements IAnimatableString {

	public AnimatableString(String staticValue, Collection<Keyframe<String>> keyframes, String expression) {
		super(staticValue, keyframes, expression);
	}

	public AnimatableString(String value) {
		super(value, null, null);
	}

}
