/*
 * Holds an immutable x, y, z triple with component-wise min and max. Min with POSITIVE_INFINITY,
 * or max with NEGATIVE_INFINITY, returns the other vector's values, so these constants can seed a
 * bounding-box search.
 */
package ch.welrorel.javie.api;

/**
 * An immutable three-dimensional vector of doubles.
 */
public final class Vec3d {

	public static final Vec3d ZERO = new Vec3d(0, 0, 0);

	public static final Vec3d POSITIVE_INFINITY = new Vec3d(
			Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

	public static final Vec3d NEGATIVE_INFINITY = new Vec3d(
			Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

	public final double x;

	public final double y;

	public final double z;

	public Vec3d(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * The component-wise minimum.
	 */
	public static Vec3d min(Vec3d a, Vec3d b) {
		// min((1, 5, 0), (3, 2, 0)) is (1, 2, 0); a NaN component gives NaN there, as Math.min
		// does.
		return new Vec3d(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
	}

	/**
	 * The component-wise maximum.
	 */
	public static Vec3d max(Vec3d a, Vec3d b) {
		return new Vec3d(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Vec3d)) {
			return false;
		}
		Vec3d other = (Vec3d) obj;
		// Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, consistent with
		// hashCode.
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0
				&& Double.compare(z, other.z) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * (31 * Double.hashCode(x) + Double.hashCode(y)) + Double.hashCode(z);
	}

	@Override
	public String toString() {
		return "Vec3d[" + x + ", " + y + ", " + z + "]";
	}

}
