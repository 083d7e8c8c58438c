package ch.welrorel.javie.api;

/**
 * The resolution a composition is rendered at, as a scale of its full size: HALF renders every
 * dimension at 0.5. Values given in full-resolution pixels are converted with scale(...).
 */
public final class Resolution extends AbstractResolution {

	public static final Resolution FULL = new Resolution(1.0);

	public static final Resolution HALF = new Resolution(0.5);

	public static final Resolution ONETHIRD = new Resolution(1.0 / 3.0);

	public static final Resolution QUARTER = new Resolution(0.25);

	public Resolution(double scale) {
		super(scale);
	}

}
