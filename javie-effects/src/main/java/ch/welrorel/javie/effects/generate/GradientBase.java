package ch.welrorel.javie.effects.generate;

import ch.welrorel.javie.api.BlendMode;
import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.IArray;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.api.services.IBlendSupport;
import ch.welrorel.javie.api.services.ITexture1DSupport;
import ch.welrorel.javie.api.services.IVideoEffectContext;

import com.jogamp.opengl.GL2;

/**
 * The base of the gradient effects: a gradient of the layer's bounds, drawn from a 1D texture
 * that runs from the first colour (coordinate 0) to the second (1), blended over the layer.
 */
public abstract class GradientBase {

	protected final IVideoEffectContext context;

	private final IBlendSupport blendSupport;

	private final ITexture1DSupport tex1DSupport;

	private final IArrayPools arrayPools;

	protected GradientBase(IVideoEffectContext context, IBlendSupport blendSupport,
			ITexture1DSupport tex1DSupport, IArrayPools arrayPools) {
		this.context = context;
		this.blendSupport = blendSupport;
		this.tex1DSupport = tex1DSupport;
		this.arrayPools = arrayPools;
	}

	public abstract IVideoBuffer doVideoEffect();

	/**
	 * A new buffer of bounds holding the gradient; the caller owns it.
	 */
	protected abstract IVideoBuffer createGradient(VideoBounds bounds);

	/**
	 * The gradient blended over the previous effect's result with blendMode and opacity (0..1).
	 */
	protected IVideoBuffer doGradientEffect(BlendMode blendMode, double opacity) {
		IVideoBuffer input = context.doPreviousEffect();
		IVideoBuffer gradient = null;
		try {
			if (input.getBounds().isEmpty()) {
				IVideoBuffer result = input;
				input = null;
				return result;
			}
			gradient = createGradient(input.getBounds());
			return blendSupport.blend(gradient, input, null, blendMode, opacity, context);
		} finally {
			if (input != null)
				input.dispose();
			if (gradient != null)
				gradient.dispose();
		}
	}

	protected int createRGBGradientTexture(Color colorA, Color colorB, int texSize, RepeatMode repeatMode) {
		return createGradientTexture(colorA, colorB, null, texSize, repeatMode);
	}

	/**
	 * A gradient through HSL: the hue goes up from colorA's to colorB's, or down when reverseHue.
	 * A grey colour takes the other colour's hue.
	 */
	protected int createHSLGradientTexture(Color colorA, Color colorB, boolean reverseHue,
			int texSize, RepeatMode repeatMode) {
		return createGradientTexture(colorA, colorB, reverseHue, texSize, repeatMode);
	}

	protected void deleteTextures(int... textures) {
		context.getGL().glDeleteTextures(textures.length, textures, 0);
	}

	/**
	 * Texel i holds the colour at i / (texSize-1), premultiplied; reverseHue null means RGB.
	 */
	private int createGradientTexture(Color c0, Color c1, Boolean reverseHue, int texSize, RepeatMode repeatMode) {
		double[] hsl0 = rgb2hsl(c0), hsl1 = rgb2hsl(c1);
		if (hsl0[1] == 0) hsl0[0] = hsl1[0];
		if (hsl1[1] == 0) hsl1[0] = hsl0[0];
		double dh = hsl1[0] - hsl0[0];
		if (reverseHue != null && !reverseHue && dh < 0) dh += 1;
		if (reverseHue != null && reverseHue && dh > 0) dh -= 1;
		IArray<float[]> data = arrayPools.getFloatArray(texSize * 4);
		try {
			float[] array = data.getArray();
			for (int i = 0; i < texSize; i++) {
				double t = (double) i / (texSize - 1), u = 1 - t;
				double[] rgb = (reverseHue == null)
						? new double[] { c0.r*u + c1.r*t, c0.g*u + c1.g*t, c0.b*u + c1.b*t }
						: hsl2rgb(hsl0[0] + dh*t, hsl0[1]*u + hsl1[1]*t, hsl0[2]*u + hsl1[2]*t);
				double a = c0.a*u + c1.a*t;
				for (int k = 0; k < 3; k++)
					array[i*4 + k] = (float) (rgb[k] * a);
				array[i*4 + 3] = (float) a;
			}
			return tex1DSupport.texture1DFromArray(data, GL2.GL_RGBA,
					context.getColorMode().glInternalFormat, GL2.GL_LINEAR, repeatMode.glWrapMode);
		} finally {
			data.release();
		}
	}

	private static double[] rgb2hsl(Color c) {
		double max = Math.max(c.r, Math.max(c.g, c.b)), min = Math.min(c.r, Math.min(c.g, c.b));
		double l = (max + min) / 2, d = max - min;
		if (d == 0)
			return new double[] { 0, 0, l };
		double s = (l < 0.5) ? d / (max + min) : d / (2 - max - min);
		double h = (c.r == max) ? (c.g - c.b) / d : (c.g == max) ? 2 + (c.b - c.r) / d : 4 + (c.r - c.g) / d;
		return new double[] { (h / 6 + 1) % 1, s, l };
	}

	private static double[] hsl2rgb(double h, double s, double l) {
		double q = (l < 0.5) ? l * (1 + s) : l + s - l * s, p = 2 * l - q;
		return new double[] { hue2rgb(p, q, h + 1.0/3), hue2rgb(p, q, h), hue2rgb(p, q, h - 1.0/3) };
	}

	private static double hue2rgb(double p, double q, double h) {
		h -= Math.floor(h);
		return (h < 1.0/6) ? p + (q - p) * 6 * h : (h < 0.5) ? q : (h < 2.0/3) ? p + (q - p) * (2.0/3 - h) * 6 : p;
	}

}
