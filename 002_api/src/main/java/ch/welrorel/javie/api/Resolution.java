package ch.welrorel.javie.api;

/**
 * The resolution a composition is rendered at, as a scale of its full size: HALF renders every
 * dimension at 0.5. Values given in full-resolution pixels are converted with scale(...).
 */
public final class Resolution {

	public static final Resolution FULL = new Resolution(1.0);

	public static final Resolution HALF = new Resolution(0.5);

	public static final Resolution ONETHIRD = new Resolution(1.0 / 3.0);

	public static final Resolution QUARTER = new Resolution(0.25);

	public final double scale;

	public Resolution(double scale) {
		this.scale = scale;
	}

	/**
	 * value * scale: 10 pixels at HALF give 5.
	 */
	public double scale(double value) {
		return value * scale;
	}

	/**
	 * Both components times scale.
	 */
	public Vec2d scale(Vec2d value) {
		return new Vec2d(value.x * scale, value.y * scale);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Resolution)) {
			return false;
		}
		return Double.compare(scale, ((Resolution) obj).scale) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(scale);
	}

	@Override
	public String toString() {
		return "Resolution[" + scale + "]";
	}

}
