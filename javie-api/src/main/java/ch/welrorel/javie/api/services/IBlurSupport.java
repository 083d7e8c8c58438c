package ch.welrorel.javie.api.services;

import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;

/**
 * Gaussian and box blurs. The blur amounts are in pixels at the render resolution. Without
 * repeatEdgePixels the result grows by the blur radius along the blurred dimensions; with it the
 * result keeps the input's bounds and edge pixels are repeated outward. fast allows blurring a
 * down-sampled copy. The input is left to the caller and the result is a new buffer.
 */
public interface IBlurSupport {

	public enum BlurDimensions { BOTH, HORIZONTAL, VERTICAL }

	public IVideoBuffer gaussianBlur(IVideoBuffer input, double blur,
			BlurDimensions dimensions, boolean repeatEdgePixels, boolean fast);

	public IVideoBuffer boxBlur(IVideoBuffer input, double blur,
			BlurDimensions dimensions, boolean repeatEdgePixels, boolean fast, int iterations);

	/**
	 * The bounds gaussianBlur(input, blur, dimensions, false, fast) gives for an input of bounds.
	 */
	public VideoBounds calcGaussianBlurredBounds(VideoBounds bounds, double blur,
			BlurDimensions dimensions, boolean fast);

	/**
	 * The bounds boxBlur(input, blur, dimensions, false, fast, iterations) gives for an input of
	 * bounds.
	 */
	public VideoBounds calcBoxBlurredBounds(VideoBounds bounds, double blur,
			BlurDimensions dimensions, boolean fast, int iterations);

}
