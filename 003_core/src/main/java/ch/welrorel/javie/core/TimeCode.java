package ch.welrorel.javie.core;

import ch.welrorel.javie.api.Time;

public final class TimeCode {

	/**
	 * The time code "H:MM:SS:FF" of the frame that contains time. The base (frames per second) is
	 * the rounded frame rate. The NTSC rates 29.97 and 59.94 (base 30 and 60 with a frame duration
	 * of 1001/30000 and 1001/60000) give drop-frame time codes, written "H:MM:SS;FF": 2 (or 4)
	 * frame numbers are skipped at each minute but every tenth, so 0:01:00;02 follows 0:00:59;29.
	 */
	public static String toTimeCode(Time time, Time frameDuration) {
		int base = (int) Math.round((double) frameDuration.timeScale / frameDuration.timeValue);
		boolean drop = (base % 30 == 0) && (frameDuration.timeScale % frameDuration.timeValue != 0);
		long frames = time.toFrameNumber(frameDuration);
		String sign = "";
		if (frames < 0) {
			sign = "-";
			frames = -frames;
		}
		if (drop) {
			int dropFrames = base / 15;
			long framesPerMinute = base * 60 - dropFrames;
			long framesPer10Minutes = base * 600 - dropFrames * 9;
			long rest = frames % framesPer10Minutes;
			frames += dropFrames * 9 * (frames / framesPer10Minutes);
			if (rest > dropFrames) {
				frames += dropFrames * ((rest - dropFrames) / framesPerMinute);
			}
		}
		long sec = frames / base;
		return String.format("%s%d:%02d:%02d%s%02d", sign, sec / 3600, sec / 60 % 60, sec % 60,
				drop ? ";" : ":", frames % base);
	}

	private TimeCode() {}

}
