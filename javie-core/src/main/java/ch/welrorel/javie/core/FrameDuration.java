package ch.welrorel.javie.core;

import ch.welrorel.javie.api.Time;

/**
 * Frame durations of the usual frame rates.
 */
public final class FrameDuration {

	public static final Time FPS_29_97 = new Time(1001, 30000);

	public static final Time FPS_30 = new Time(1, 30);

	public static final Time FPS_59_94 = new Time(1001, 60000);

	private FrameDuration() {}

}
