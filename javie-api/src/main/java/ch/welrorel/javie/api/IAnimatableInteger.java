package ch.welrorel.javie.api;

/**
 * An effect property whose value is an Integer that may change over time. Effects declare fields of
 * this type with @Property and read the value at the current time through
 * IVideoEffectContext.value.
 */
public interface IAnimatableInteger {

}
