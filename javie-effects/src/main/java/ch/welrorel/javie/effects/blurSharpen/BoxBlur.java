/*
 * Blurs the previous effect's output with a uniform box kernel, applied as a horizontal and a
 * vertical one-dimensional pass and repeated for the configured number of iterations. In fast mode
 * each iteration first downsamples the image by the factors BlurUtil picks for the blur amount,
 * blurs at the lower resolution with a reduced radius, then upsamples back. getVideoBounds
 * predicts the output bounds by replaying the same per-iteration arithmetic as doBoxBlur:
 * integer-division shrinking, radius expansion and scaling back up. The two methods must therefore
 * change together.
 */
package ch.welrorel.javie.effects.blurSharpen;

import ch.welrorel.javie.api.IAnimatableBoolean;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableInteger;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.services.IBlurSupport.BlurDimensions;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.effects.VideoEffectUtil;

import com.google.inject.Inject;

import java.util.Arrays;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

@Effect(id="ch.welrorel.javie.BoxBlur", category="ch.welrorel.javie.api.effectCategory.blurAndSharpen")
public class BoxBlur {

	@Property(min="0", max="500")
	private IAnimatableDouble		blurriness;
	@Property(value="1", min="1", max="50")
	private IAnimatableInteger 		iterations;
	@Property
	private IAnimatableEnum<BlurDimensions>  blurDimensions;
	@Property
	private IAnimatableBoolean  	repeatEdgePixels;
	@Property("true")
	private IAnimatableBoolean  	fast;

	private final IVideoEffectContext context;
	private final IShaderRegistry shaders;

	@Inject
	public BoxBlur(IVideoEffectContext context, IShaderRegistry shaders) {
		this.context = context;
		this.shaders = shaders;
	}

	public VideoBounds getVideoBounds() {
		double blur = context.value(blurriness).doubleValue();
		// Zero blurriness makes both public methods return null. Here repeated edge pixels also
		// return null, because clamped passes keep the buffer size.
		if (blur == 0)
			return null;
		if (context.value(repeatEdgePixels).booleanValue())
			return null;
		int iterations = context.value(this.iterations).intValue();
		BlurDimensions dimensions = context.value(blurDimensions);
		boolean horz = dimensions != BlurDimensions.VERTICAL;
		boolean vert = dimensions != BlurDimensions.HORIZONTAL;
		// Fast mode is forced above 50, tested on the unscaled property value, before
		// render-resolution scaling.
		boolean fast = blur > 50 || context.value(this.fast).booleanValue();
		blur = context.getRenderResolution().scale(blur);

		VideoBounds bounds = context.getPreviousBounds();
		// Empty input bounds are passed through, so no iteration works on an empty area.
		if (bounds.isEmpty())
			return bounds;
		// Each iteration expands the bounds again, so the growth adds up over the iterations.
		for (int i = 0; i < iterations; i++) {
			bounds = calcVideoBounds(bounds, blur, horz, vert, fast);
		}
		return bounds;
	}

	private VideoBounds calcVideoBounds(VideoBounds bounds, double blur, boolean horz, boolean vert, boolean fast) {
		int sampleRatio = 1;
		if (fast) {
			for (int factor : BlurUtil.getDownSampleFactors(blur)) {
				int hFactor = horz ? factor : 1;
				int vFactor = vert ? factor : 1;
				// x truncates while width rounds up. For example, width 101 with factor 2 gives
				// (101 + 1) / 2 = 51, so the last odd pixel column is kept.
				bounds = new VideoBounds(
						bounds.x / hFactor,
						bounds.y / vFactor,
						(bounds.width + hFactor - 1) / hFactor,
						(bounds.height + vFactor - 1) / vFactor);
				sampleRatio *= factor;
			}
			if (sampleRatio != 1) {
				// The radius is converted to downsampled pixels, minus one third. For blur 40 and
				// ratio 4 this gives 10 - 0.333 = 9.667, so the radius becomes 10.
				blur = blur / sampleRatio - 1.0 / 3;
			}
		}
		int radius = (int) Math.ceil(blur);
		bounds = VideoEffectUtil.expandBounds(bounds, radius, horz, vert);
		int hRatio = horz ? sampleRatio : 1;
		int vRatio = vert ? sampleRatio : 1;
		// Scales the expanded downsampled bounds back to full resolution, as the upsample step
		// does when edges are not repeated.
		return new VideoBounds(
				bounds.x * hRatio,
				bounds.y * vRatio,
				bounds.width * hRatio,
				bounds.height * vRatio);
	}

	public IVideoBuffer doVideoEffect() {
		double blur = context.value(blurriness).doubleValue();
		if (blur == 0)
			return null;

		boolean repeatEdgePixels = context.value(this.repeatEdgePixels).booleanValue();
		int iterations = context.value(this.iterations).intValue();
		BlurDimensions dimensions = context.value(blurDimensions);
		boolean horz = dimensions != BlurDimensions.VERTICAL;
		boolean vert = dimensions != BlurDimensions.HORIZONTAL;
		boolean fast = blur > 50 || context.value(this.fast).booleanValue();
		blur = context.getRenderResolution().scale(blur);
		IVideoBuffer buffer = context.doPreviousEffect();
		if (buffer.getBounds().isEmpty())
			return buffer;
		for (int i = 0; i < iterations; i++) {
			buffer = doBoxBlur(buffer, blur, repeatEdgePixels, horz, vert, fast);
		}
		return buffer;
	}

	/**
	 * Consumes the input: it is disposed here and a new buffer is returned. Intermediate buffers
	 * are released in the finally block.
	 */
	private IVideoBuffer doBoxBlur(IVideoBuffer input, double blur, boolean repeatEdgePixels, boolean horz, boolean vert, boolean fast) {

		GL2 gl = context.getGL().getGL2();
		GLU glu = context.getGLU();
		VideoBounds inputBounds = input.getBounds();
		int sampleRatio = 1;

		if (fast) {
			VideoBounds bounds = inputBounds;
			for (int factor : BlurUtil.getDownSampleFactors(blur)) {
				// Clamps sampling so that reads outside the image repeat the edge pixels instead
				// of fading to empty.
				if (repeatEdgePixels)
					VideoEffectUtil.setClampToEdge(input, gl);
				int hFactor = horz ? factor : 1;
				int vFactor = vert ? factor : 1;
				bounds = new VideoBounds(
						bounds.x / hFactor,
						bounds.y / vFactor,
						(bounds.width + hFactor - 1) / hFactor,
						(bounds.height + vFactor - 1) / vFactor);
				IVideoBuffer buf = context.createVideoBuffer(bounds);
				BlurUtil.doDownSample(input, buf, hFactor, vFactor, gl, glu, shaders);
				input.dispose();
				input = buf;
				sampleRatio *= factor;
			}
			if (sampleRatio != 1) {
				blur = blur / sampleRatio - 1.0 / 3;
			}
		}

		int radius = (int) Math.ceil(blur);
		float[] kernel = new float[radius * 2 + 1];
		// Every tap gets weight 1 / (2 * blur + 1). For blur 9.667 there are 21 taps, each
		// weighted 1 / 20.333.
		Arrays.fill(kernel, (float) (1 / (blur * 2 + 1)));

		// For a fractional blur both outer taps are scaled by 1 - (radius - blur). In the example
		// that is 0.667, so the weights total 19 + 2 * 0.667 = 20.333 and the kernel sums to 1.
		if (blur != radius) {
        	kernel[0] *= 1 - (radius - blur);
        	kernel[kernel.length - 1] *= 1 - (radius - blur);
        }

		IVideoBuffer buf1 = null;
		IVideoBuffer buf2 = null;
		IVideoBuffer buf3 = null;

		try {
			if (horz) {
				VideoBounds bounds = input.getBounds();
				// With repeated edges the pass keeps its size and samples clamped. Otherwise the
				// output grows by the radius so the blur can spread outward.
				if (repeatEdgePixels)
					VideoEffectUtil.setClampToEdge(input, gl);
				else
					bounds = VideoEffectUtil.expandBounds(bounds, radius, true, false);
				buf1 = context.createVideoBuffer(bounds);
				VideoEffectUtil.convolution1D(input, buf1, true, radius, kernel, gl, glu, shaders);
			} else {
				// Passing ownership to buf1 and nulling input keeps the finally block from
				// disposing the buffer that is still in use.
				buf1 = input;
				input = null;
			}

			if (vert) {
				VideoBounds bounds = buf1.getBounds();
				if (repeatEdgePixels)
					VideoEffectUtil.setClampToEdge(buf1, gl);
				else
					bounds = VideoEffectUtil.expandBounds(bounds, radius, false, true);
				buf2 = context.createVideoBuffer(bounds);
				VideoEffectUtil.convolution1D(buf1, buf2, false, radius, kernel, gl, glu, shaders);
			} else {
				buf2 = buf1;
				buf1 = null;
			}

			if (sampleRatio != 1) {
				int hRatio = horz ? sampleRatio : 1;
				int vRatio = vert ? sampleRatio : 1;
				VideoBounds bounds;
				if (repeatEdgePixels) {
					VideoEffectUtil.setClampToEdge(buf2, gl);
					// With repeated edges the upsample goes straight back to the original input
					// bounds. Otherwise the downsampled bounds are multiplied up, matching
					// calcVideoBounds.
					bounds = inputBounds;
				} else {
					bounds = buf2.getBounds();
					bounds = new VideoBounds(
							bounds.x * hRatio,
							bounds.y * vRatio,
							bounds.width * hRatio,
							bounds.height * vRatio);
				}
				buf3 = context.createVideoBuffer(bounds);
				BlurUtil.doUpSample(buf2, buf3, hRatio, vRatio, gl, glu);

			} else {
				buf3 = buf2;
				buf2 = null;
			}

			// buf3 is the only buffer not disposed by the finally block, and the caller owns it.
			return buf3;

		}
		finally {
			if (input != null)
				input.dispose();
			if (buf1 != null)
				buf1.dispose();
			if (buf2 != null)
				buf2.dispose();
		}

	}

}
