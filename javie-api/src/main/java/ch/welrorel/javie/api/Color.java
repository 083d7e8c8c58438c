package ch.welrorel.javie.api;

/**
 * An immutable, straight (not premultiplied) RGBA color. The raw channels hold the values as
 * given, which may lie outside 0..1; r, g, b and a are the same values clamped to 0..1. For
 * example, new Color(1.5, 0.5, -0.2) has r 1.0, rawRed 1.5, b 0.0, rawBlue -0.2 and a 1.0.
 */
public final class Color {

	public static final Color BLACK = new Color(0, 0, 0, 1);

	/**
	 * All four channels 0: fully transparent and without color.
	 */
	public static final Color COLORLESS_TRANSPARENT = new Color(0, 0, 0, 0);

	public final double r;

	public final double g;

	public final double b;

	public final double a;

	public final double rawRed;

	public final double rawGreen;

	public final double rawBlue;

	public final double rawAlpha;

	/**
	 * An opaque color (alpha 1).
	 */
	public Color(double r, double g, double b) {
		this(r, g, b, 1);
	}

	public Color(double r, double g, double b, double a) {
		this.rawRed = r;
		this.rawGreen = g;
		this.rawBlue = b;
		this.rawAlpha = a;
		this.r = clamp(r);
		this.g = clamp(g);
		this.b = clamp(b);
		this.a = clamp(a);
	}

	private static double clamp(double value) {
		return Math.min(Math.max(value, 0), 1);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Color)) {
			return false;
		}
		Color other = (Color) obj;
		return Double.compare(rawRed, other.rawRed) == 0
				&& Double.compare(rawGreen, other.rawGreen) == 0
				&& Double.compare(rawBlue, other.rawBlue) == 0
				&& Double.compare(rawAlpha, other.rawAlpha) == 0;
	}

	@Override
	public int hashCode() {
		int result = Double.hashCode(rawRed);
		result = 31 * result + Double.hashCode(rawGreen);
		result = 31 * result + Double.hashCode(rawBlue);
		result = 31 * result + Double.hashCode(rawAlpha);
		return result;
	}

	@Override
	public String toString() {
		return "Color[" + rawRed + ", " + rawGreen + ", " + rawBlue + ", " + rawAlpha + "]";
	}

}
