/*
 * Checks blur results on an 8x8 float buffer at (2, 1) whose only non-zero value is an alpha of 1
 * at column 4, row 3. Each blur must give the bounds its calc method predicts, or the input bounds
 * when asked to keep them. In each result the alpha must still sum to 1 with no pixel above 0.34.
 * The context is deactivated in finally even when an assertion fails.
 */
package ch.welrorel.javie.core.internal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IBlurSupport;
import ch.welrorel.javie.api.services.IBlurSupport.BlurDimensions;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.RenderTestInjector;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Injector;

import org.junit.Test;

public class BlurSupportImplTest {

	/**
	 * The sum and the largest of the alpha values.
	 */
	private static double[] alphaSumAndMax(IVideoBuffer vb) {
		float[] p = (float[]) vb.getArray();
		double[] sumMax = new double[2];
		// Starts at index 3 and steps by 4 to visit only the alpha of each RGBA float pixel.
		for (int i = 3; i < vb.getBounds().width * vb.getBounds().height * 4; i += 4) {
			sumMax[0] += p[i];
			sumMax[1] = Math.max(sumMax[1], p[i]);
		}
		return sumMax;
	}

	@Test
	public void blursGrowByTheirRadiusAndKeepTheSum() throws Exception {
		Injector injector = RenderTestInjector.get();
		RenderContext context = injector.getInstance(RenderContext.class);
		context.activate();
		try {
			IVideoRenderSupport support = injector.getInstance(IVideoRenderSupport.class);
			IBlurSupport blur = injector.getInstance(IBlurSupport.class);
			VideoBounds bounds = new VideoBounds(2, 1, 8, 8);
			IVideoBuffer input = support.createVideoBuffer(bounds, ColorMode.RGBA32_FLOAT);
			float[] pixels = new float[8 * 8 * 4];
			// Index (row 3 × 8 + column 4) × 4 + 3 is that pixel's alpha; every other float stays
			// 0.
			pixels[(3 * 8 + 4) * 4 + 3] = 1;
			input.copyToTexture(pixels, ColorMode.RGBA32_FLOAT);

			IVideoBuffer[] results = {
				blur.gaussianBlur(input, 3, BlurDimensions.BOTH, false, false),
				blur.boxBlur(input, 2.5, BlurDimensions.HORIZONTAL, false, false, 2),
				blur.boxBlur(input, 1, BlurDimensions.VERTICAL, true, false, 1),
			};
			// The third blur passes true as its fourth argument and is expected to keep the input
			// bounds.
			VideoBounds[] expected = {
				blur.calcGaussianBlurredBounds(bounds, 3, BlurDimensions.BOTH, false),
				blur.calcBoxBlurredBounds(bounds, 2.5, BlurDimensions.HORIZONTAL, false, 2),
				bounds,
			};
			// Radius 3 in both dimensions grows each side by 3: x 2 − 3 = −1, y 1 − 3 = −2, size 8
			// + 6 = 14.
			assertEquals(new VideoBounds(-1, -2, 14, 14), expected[0]);
			// Box radius 2.5 with 2 passes grows only horizontally, by 6 per side: x 2 − 6 = −4,
			// width 8 + 12 = 20, with y and height unchanged.
			assertEquals(new VideoBounds(-4, 1, 20, 8), expected[1]);
			for (int i = 0; i < results.length; i++) {
				assertEquals(expected[i], results[i].getBounds());
				double[] sumMax = alphaSumAndMax(results[i]);
				assertEquals(1, sumMax[0], 1e-4);
				// The tightest case, the vertical box of radius 1, spreads the pixel as 1/3 over
				// three pixels, just under 0.34.
				assertTrue(sumMax[1] < 0.34);
				results[i].dispose();
			}
			input.dispose();
		} finally {
			context.deactivate();
		}
	}

}
