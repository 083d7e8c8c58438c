package ch.welrorel.javie.api;

import java.math.BigInteger;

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
		return floorMulDiv(timeValue, frameDuration.timeScale,
				(long) timeScale * frameDuration.timeValue);
	}

	public double toSecond() {
		return (double) timeValue / timeScale;
	}

	/**
	 * this + t. With equal time scales the values are added. Otherwise the result takes the least
	 * common multiple of both scales, which is exact; only when that multiple or the values do not
	 * fit, the larger of the two scales is used and both values are rounded to it.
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
		try {
			return Long.compare(Math.multiplyExact(timeValue, (long) t.timeScale),
					Math.multiplyExact(t.timeValue, (long) timeScale));
		} catch (ArithmeticException e) {
			return BigInteger.valueOf(timeValue).multiply(BigInteger.valueOf(t.timeScale)).compareTo(
					BigInteger.valueOf(t.timeValue).multiply(BigInteger.valueOf(timeScale)));
		}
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
		long lcm = (long) timeScale / gcd(timeScale, scale) * scale;
		if (lcm > 0 && lcm <= Integer.MAX_VALUE) {
			try {
				long v1 = Math.multiplyExact(timeValue, lcm / timeScale);
				long v2 = Math.multiplyExact(value, lcm / scale);
				return new Time(Math.addExact(v1, v2), (int) lcm);
			} catch (ArithmeticException e) {
				// falls through to the rounded form
			}
		}
		int maxScale = Math.max(timeScale, scale);
		return new Time(rescale(timeValue, timeScale, maxScale) + rescale(value, scale, maxScale), maxScale);
	}

	/**
	 * value / fromScale expressed in toScale, rounded to the nearest (halves up).
	 */
	private static long rescale(long value, int fromScale, int toScale) {
		if (fromScale == toScale) {
			return value;
		}
		BigInteger[] qr = BigInteger.valueOf(value).multiply(BigInteger.valueOf(2L * toScale))
				.add(BigInteger.valueOf(fromScale))
				.divideAndRemainder(BigInteger.valueOf(2L * fromScale));
		BigInteger q = qr[0];
		if (qr[1].signum() < 0) {
			q = q.subtract(BigInteger.ONE);
		}
		return q.longValue();
	}

	/**
	 * floor(a * b / c) without overflow of the product.
	 */
	private static long floorMulDiv(long a, long b, long c) {
		try {
			return Math.floorDiv(Math.multiplyExact(a, b), c);
		} catch (ArithmeticException e) {
			if (c == 0) {
				throw e;
			}
			BigInteger[] qr = BigInteger.valueOf(a).multiply(BigInteger.valueOf(b))
					.divideAndRemainder(BigInteger.valueOf(c));
			BigInteger q = qr[0];
			if (qr[1].signum() != 0 && (qr[1].signum() != Long.signum(c))) {
				q = q.subtract(BigInteger.ONE);
			}
			return q.longValue();
		}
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
