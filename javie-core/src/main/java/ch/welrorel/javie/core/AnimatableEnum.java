package ch.welrorel.javie.core;

/**
 * An animatable value whose values are the constants of an enum. Every such value is an
 * AbstractAnimatableEnum, and so an AnimatableValue&lt;E&gt;.
 */
public interface AnimatableEnum<E extends Enum<E>> {

	public Class<E> getEnumType();

}
