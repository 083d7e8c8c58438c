package ch.welrorel.javie.core;

import ch.welrorel.javie.api.Time;

public final class TimeCode {

	/**
	 * The time code "H:MM:SS:FF" of the frame that contains time. The base (frames per second) is
	 * the rounded frame rate.
	 */
	public static String toTimeCode(Time time, Time frameDuration) {
		int base = (int) Math.round((double) frameDuration.timeScale / frameDuration.timeValue);
		long frames = time.toFrameNumber(frameDuration);
		long sec = frames / base;
		return String.format("%d:%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60, frames % base);
	}

	private TimeCode() {}

}
