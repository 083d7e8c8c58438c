package ch.welrorel.javie.core;

import ch.welrorel.javie.api.Time;

/**
 * An immutable keyframe: the value at time, and how it goes on to the next keyframe.
 */
public final class Keyframe<V> {

	public final Time time;

	public final V value;

	public final Interpolation interpolation;

	public Keyframe(Time time, V value, Interpolation interpolation) {
		this.time = time;
		this.value = value;
		this.interpolation = interpolation;
	}

}
