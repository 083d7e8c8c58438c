package ch.welrorel.javie.api;

/**
 * The scale at which the current layer or effect is actually rendered, relative to its full
 * size. Effects convert values given in full-resolution pixels with scale(...).
 */
public final class RenderResolution {

	public final double scale;

	public RenderResolution(double scale) {
		this.scale = scale;
	}

	/**
	 * value * scale.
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
		if (!(obj instanceof RenderResolution)) {
			return false;
		}
		return Double.compare(scale, ((RenderResolution) obj).scale) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(scale);
	}

	@Override
	public String toString() {
		return "RenderResolution[" + scale + "]";
	}

}
