package ch.welrorel.javie.api;

/**
 * A point or span of time as the rational number timeValue / timeScale seconds. For example,
 * a frame duration of 29.97 fps is new Time(1001, 30000). Instances are immutable. Two times are
 * equal when they denote the same number of seconds, whatever their time scales: 1/30 equals
 * 2/60. The time scale is expected to be positive.
 */
public final class Time implements Comparable<Time> {

	public final long timeValue;

	public final int timeScale;

	public Time(long timeValue, int timeScale) {
		this.timeValue = timeValue;
		this.timeScale = timeScale;
	}

	/**
	 * The start time of frame frameNumber: frameNumber * frameDuration, kept in the time scale of
	 * frameDuration, so that toFrameNumber(frameDuration) gives frameNumber back exactly.
	 */
	public static Time fromFrameNumber(long frameNumber, Time frameDuration) {
		return new Time(frameNumber * frameDuration.timeValue, frameDuration.timeScale);
	}

	/**
	 * The number of the frame that contains this time, rounded down: floor(this / frameDuration).
	 * A time just before the start of frame 10 gives 9, and a negative time gives a negative frame
	 * number (-0.5 frames gives -1).
	 */
	public long toFrameNumber(Time frameDuration) {
		return Math.floorDiv(timeValue * frameDuration.timeScale,
				timeScale * frameDuration.timeValue);
	}

	public double toSecond() {
		return (double) timeValue / timeScale;
	}

	/**
	 * this + t. With equal time scales the values are added. Otherwise the result takes the least
	 * common multiple of both scales, which is exact.
	 */
	public Time add(Time t) {
		return combine(t.timeValue, t.timeScale);
	}

	/**
	 * this - t, with the same choice of time scale as add.
	 */
	public Time subtract(Time t) {
		return combine(-t.timeValue, t.timeScale);
	}

	public boolean before(Time t) {
		return compareTo(t) < 0;
	}

	public boolean after(Time t) {
		return compareTo(t) > 0;
	}

	@Override
	public int compareTo(Time t) {
		if (timeScale == t.timeScale) {
			return Long.compare(timeValue, t.timeValue);
		}
		return Long.compare(timeValue * t.timeScale, t.timeValue * timeScale);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Time)) {
			return false;
		}
		return compareTo((Time) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Reduced to lowest terms so that equal times give equal hash codes (1/30 and 2/60).
		long gcd = gcd(Math.abs(timeValue), Math.abs((long) timeScale));
		if (gcd == 0) {
			gcd = 1;
		}
		return 31 * Long.hashCode(timeValue / gcd) + Long.hashCode(timeScale / gcd);
	}

	@Override
	public String toString() {
		return "Time[" + timeValue + "/" + timeScale + "]";
	}

	private Time combine(long value, int scale) {
		if (scale == timeScale) {
			return new Time(timeValue + value, timeScale);
		}
		long lcm = timeScale / gcd(timeScale, scale) * scale;
		return new Time(timeValue * (lcm / timeScale) + value * (lcm / scale), (int) lcm);
	}

	private static long gcd(long a, long b) {
		while (b != 0) {
			long t = a % b;
			a = b;
			b = t;
		}
		return Math.abs(a);
	}

}
