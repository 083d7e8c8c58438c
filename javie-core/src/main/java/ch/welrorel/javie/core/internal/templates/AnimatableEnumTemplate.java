/*
 * Generic animatable-enum subclass whose two private constructors only pass their arguments to the
 * matching AbstractAnimatableEnum constructors, adding no fields or behaviour; being
 * package-private with private constructors, it can only be constructed from inside itself.
 */
package ch.welrorel.javie.core.internal.templates;

import ch.welrorel.javie.core.AbstractAnimatableEnum;
import ch.welrorel.javie.core.Keyframe;

import java.util.Collection;

/**
 * Template for AnimatableEnum classes.
 */
@SuppressWarnings("unused")
class AnimatableEnumTemplate<E extends Enum<E>> extends AbstractAnimatableEnum<E> {
	/**
	 * @see AbstractAnimatableEnum#AbstractAnimatableEnum(Class, Enum, Collection, String)
	 */
	private AnimatableEnumTemplate(Class<E> enumType, E staticValue, Collection<Keyframe<E>> keyframes,
		String expression) {
		super(enumType, staticValue, keyframes, expression);
	}

	/**
	 * @see AbstractAnimatableEnum#AbstractAnimatableEnum(Class, Enum)
	 */
	private AnimatableEnumTemplate(Class<E> enumType, E staticValue) {
		super(enumType, staticValue);
	}
}
