package ch.welrorel.javie.core;

/**
 * How a keyframe's value goes on to the next keyframe's.
 */
public enum Interpolation {

	/**
	 * The value stays until the next keyframe.
	 */
	HOLD,

	/**
	 * The value changes linearly in time up to the next keyframe's.
	 */
	LINEAR

}
