package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAnimatableEnum;

import java.util.Collection;

/**
 * The base of the animatable enum classes that EffectClassProcessor generates, one per enum type
 * of an effect property (from AnimatableEnumTemplate). A generated class has the constructors
 * (E, Collection&lt;Keyframe&lt;E&gt;&gt;, String) and (E), and its generic superclass names E.
 */
public abstract class AbstractAnimatableEnum<E extends Enum<E>> extends AnimatableValue<E>
		implements AnimatableEnum<E>, IAnimatableEnum<E> {

	private final Class<E> _enumType;

	protected AbstractAnimatableEnum(Class<E> enumType, E staticValue, Collection<Keyframe<E>> keyframes,
			String expression) {
		super(staticValue, keyframes, expression);
		_enumType = enumType;
	}

	protected AbstractAnimatableEnum(Class<E> enumType, E staticValue) {
		this(enumType, staticValue, null, null);
	}

	public Class<E> getEnumType() {
		return _enumType;
	}

}
