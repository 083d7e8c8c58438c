package ch.welrorel.javie.api;

/**
 * An effect property whose value is a constant of the enum E that may change over time. Effects
 * declare fields of this type, with the type argument, with @Property and read the value at the
 * current time through IVideoEffectContext.value.
 */
public interface IAnimatableEnum<E extends Enum<E>> {

}
