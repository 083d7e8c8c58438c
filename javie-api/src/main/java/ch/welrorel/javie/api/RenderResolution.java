package ch.welrorel.javie.api;

/**
 * The scale at which the current layer or effect is actually rendered, relative to its full
 * size. Effects convert values given in full-resolution pixels with scale(...).
 */
public final class RenderResolution extends AbstractResolution {

	public RenderResolution(double scale) {
		super(scale);
	}

}
