/*
 * Holds an immutable x, y pair with component-wise min and max. Min with POSITIVE_INFINITY, or max
 * with NEGATIVE_INFINITY, returns the other vector's values unchanged.
 */
package ch.welrorel.javie.api;

/**
 * An immutable two-dimensional vector of doubles.
 */
public final class Vec2d {

	public static final Vec2d ZERO = new Vec2d(0, 0);

	public static final Vec2d POSITIVE_INFINITY = new Vec2d(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

	public static final Vec2d NEGATIVE_INFINITY = new Vec2d(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

	public final double x;

	public final double y;

	public Vec2d(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * The component-wise minimum: min((1, 5), (3, 2)) is (1, 2).
	 */
	public static Vec2d min(Vec2d a, Vec2d b) {
		return new Vec2d(Math.min(a.x, b.x), Math.min(a.y, b.y));
	}

	/**
	 * The component-wise maximum: max((1, 5), (3, 2)) is (3, 5).
	 */
	public static Vec2d max(Vec2d a, Vec2d b) {
		return new Vec2d(Math.max(a.x, b.x), Math.max(a.y, b.y));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Vec2d)) {
			return false;
		}
		Vec2d other = (Vec2d) obj;
		// Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, unlike ==, which keeps
		// equals consistent with hashCode.
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0;
	}

	@Override
	public int hashCode() {
		// Weighting x by 31 makes (1, 2) and (2, 1) usually hash differently.
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "Vec2d[" + x + ", " + y + "]";
	}

}
