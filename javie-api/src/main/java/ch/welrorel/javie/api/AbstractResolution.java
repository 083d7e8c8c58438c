package ch.welrorel.javie.api;

/**
 * A scale of the full size, shared by Resolution and RenderResolution. Values given in
 * full-resolution pixels are converted with scale(...). Equal to values of the same class and scale.
 */
public abstract class AbstractResolution {

	public final double scale;

	protected AbstractResolution(double scale) {
		this.scale = scale;
	}

	/**
	 * value * scale: 10 pixels at 0.5 give 5.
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
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return Double.compare(scale, ((AbstractResolution) obj).scale) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(scale);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + scale + "]";
	}

}
