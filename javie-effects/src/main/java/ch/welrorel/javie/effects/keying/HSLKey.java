package ch.welrorel.javie.effects.keying;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.IAnimatableBoolean;
import ch.welrorel.javie.api.IAnimatableColor;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.effects.TexCoords;

import com.google.inject.Inject;

import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Set;

import com.jogamp.opengl.GLUniformData;

/**
 * Removes pixels close to a key color based on hue, saturation and luma.
 * <p>
 * The key color is converted to HSL, and similarity and blending ranges
 * around its hue, saturation and luma are passed to the keying shader,
 * together with a fully saturated "bleach" color of the key hue and the
 * correction parameters.
 * <p>
 * The algorithm consists of up to 2 passes: the keying itself and an
 * optional smoothing of the result using 8 or 24 neighboring texels.
 */
@Effect(
	id = "ch.welrorel.javie.HSLKey",
	category = "ch.welrorel.javie.api.effectCategory.keying"
)
public class HSLKey {

	/**
	 * The source key color that is removed. This value is an (r,g,b) tuple.
	 * This value will be converted to HSL and used to determine the
	 * similarity ranges.
	 */
	@Property(value = "1,1,1")
	private IAnimatableColor keyColor;

	/**
	 * The similarity area of the hue in degrees.
	 */
	@Property(value = "10", min = "0", max = "360")
	private IAnimatableVec2d similarityHue;

	/**
	 * The similarity area of the saturation, as a percentage of 
	 * [0,1] referred to HSL.
	 */
	@Property(value = "10", min = "0", max = "200")
	private IAnimatableVec2d similaritySat;

	/**
	 * The similarity area of the luma, as a percentage of 
	 * [0,1] referred to HSL.
	 */
	@Property(value = "10", min = "0", max = "100")
	private IAnimatableVec2d similarityLuma;

	/**
	 * The blending area of the hue in degrees.
	 */
	@Property(value = "10", min = "0", max = "360")
	private IAnimatableVec2d blendHue;

	/**
	 * The blending area of the saturation, as a percentage of 
	 * [0,1] referred to HSL.
	 */
	@Property(value = "10", min = "0", max = "200")
	private IAnimatableVec2d blendSat;

	/**
	 * The blending area of the luma, as a percentage of 
	 * [0,1] referred to HSL.
	 */
	@Property(value = "10", min = "0", max = "100")
	private IAnimatableVec2d blendLuma;

	/**
	 * Amount of hue correction.
	 */
	@Property(value = "1", min = "0", max = "3")
	private IAnimatableVec2d correctionHue;

	/**
	 * Amount of saturation correction. Passed to the shader as 2 minus
	 * this value.
	 */
	@Property(value = "1", min = "0", max = "2")
	private IAnimatableDouble correctionSat;

	/**
	 * Amount of alpha correction.
	 */
	@Property(value = "0", min = "0", max = "1")
	private IAnimatableDouble correctionAlpha;

	/**
	 * Smoothing to apply to the image after the keying.
	 */
	@Property
	private IAnimatableEnum<Smoothing> smoothing;
	
	/**
	 * Show the mask only.
	 */
	@Property
	private IAnimatableBoolean maskOnly;
	
	private final IVideoEffectContext context;
	private final IVideoRenderSupport support;
	
	private final IShaderProgram keyingProgram;
	private final IShaderProgram maskOnlyProgram;
	private final IShaderProgram smoothingLowProgram;
	private final IShaderProgram smoothingHighProgram;
	
	
	@Inject
	public HSLKey(
		final IVideoEffectContext context,
		final IVideoRenderSupport renderSupport,
		final IShaderRegistry shaderRegistry)
	{
		this.context = context;
		this.support = renderSupport;
		keyingProgram = 
			shaderRegistry.getProgram(KeyingShaders.class, "HSL_KEY");
		maskOnlyProgram = 
			shaderRegistry.getProgram(KeyingShaders.class, "HSL_KEY_MASK_ONLY");
		smoothingLowProgram = 
			shaderRegistry.getProgram(KeyingShaders.class, "SMOOTHING_LOW");
		smoothingHighProgram = 
			shaderRegistry.getProgram(KeyingShaders.class, "SMOOTHING_HIGH");
	}
	
	public IVideoBuffer doVideoEffect()
	{
		final IVideoBuffer input = context.doPreviousEffect();
		final VideoBounds inputBounds = input.getBounds();
		// An empty frame is passed through untouched, and no shader runs on it.
		if (inputBounds.isEmpty())
		{
			return input;
		}

		final Smoothing smooth = context.value(smoothing);
		final boolean showMaskOnly = context.value(maskOnly);
		
		final IVideoBuffer result;
		try
		{
			final IShaderProgram program =
				showMaskOnly ? maskOnlyProgram : keyingProgram;	
			result = support.useShaderProgram(
				program,
				prepareUniforms(),
				null,
				input
			);
		}
		finally
		{
			// The input is released in a finally block so it is freed even when the shader call
			// throws; from here on only the keyed result is used.
			input.dispose();
		}

		final IShaderProgram smoothingProgram;
		final float[] neighboringOffsets;
		switch (smooth)
		{
			case NONE:
				return result;
	
			case LOW:
				smoothingProgram = smoothingLowProgram;
				// Offsets are derived from the input size so that each one spans a single texel.
				neighboringOffsets = TexCoords.neighboringOffset8(
						inputBounds.width, inputBounds.height);
				break;
	
			case HIGH:
				smoothingProgram = smoothingHighProgram;
				neighboringOffsets = TexCoords.neighboringOffset24(
						inputBounds.width, inputBounds.height);
				break;
	
			default:
				return result;
		}
		
		try
		{
			final Set<GLUniformData> uniforms = new HashSet<>();
			uniforms.add(new GLUniformData("texture", 0));
			// Neighbor offsets are uploaded as an array of 2-component vectors, one pair of floats
			// per neighbor.
			uniforms.add(
				new GLUniformData("neib[0]", 2,
					FloatBuffer.wrap(neighboringOffsets)));
			return support.useShaderProgram(
				smoothingProgram,
				uniforms,
				null,
				result
			);
		}
		finally
		{
			// The keyed intermediate is released whether or not smoothing succeeds; the caller
			// receives only the smoothed buffer.
			result.dispose();
		}
	}
	
	private Set<GLUniformData> prepareUniforms()
	{
		final Set<GLUniformData> result = new HashSet<>();
		result.add(new GLUniformData("texture", 0));
		
		final Color keyColor = context.value(this.keyColor);
		final Vec2d similarityHue = context.value(this.similarityHue);
		final Vec2d similaritySat = context.value(this.similaritySat);
		final Vec2d similarityLuma = context.value(this.similarityLuma);
		final Vec2d blendingHue = context.value(this.blendHue);
		final Vec2d blendingSat = context.value(this.blendSat);
		final Vec2d blendingLuma = context.value(this.blendLuma);
		
		final Vec2d correctionHue = context.value(this.correctionHue);
		final double correctionSat = context.value(this.correctionSat);
		final double correctionAlpha = context.value(this.correctionAlpha);
		
		// compute HSL representation of the key color
		// h in [0,1], hue in degrees mapped by dividing by 360
		final double[] keyHSL = new double[3];
		rgb2hsl(keyColor, keyHSL);
		
		// h: degrees
		// s: percent
		// l: percent
		final double hmin = keyHSL[0] - similarityHue.x / 360;
		// The hue range is not wrapped here, so it may leave [0,1]. For example, a key hue of 0.02
		// with a lower similarity of 10 gives hmin = 0.02 - 10/360 ≈ -0.0078.
		final double hmax = keyHSL[0] + similarityHue.y / 360;
		final double smin = keyHSL[1] - similaritySat.x / 100;
		// Saturation similarity allows up to 200, so smax can exceed 1 and smin can go below 0.
		final double smax = keyHSL[1] + similaritySat.y / 100;
		final double lmin = keyHSL[2] - similarityLuma.x / 100;
		final double lmax = keyHSL[2] + similarityLuma.y / 100;
		
		// next, compute blending ranges
		final double bhMin = Math.max(blendingHue.x / 360, 1e-10f); 
		final double bhMax = Math.max(blendingHue.y / 360, 1e-10f);
		final double bsMin = Math.max(blendingSat.x / 100, 1e-10f);
		final double bsMax = Math.max(blendingSat.y / 100, 1e-10f);
		final double blMin = Math.max(blendingLuma.x / 100, 1e-10f);
		final double blMax = Math.max(blendingLuma.y / 100, 1e-10f);
		
		result.add(
			new GLUniformData(
				"similarityMin", 3,
				toFloatBuffer(hmin, smin, lmin)));
		result.add(
			new GLUniformData(
				"similarityMax", 3,
				toFloatBuffer(hmax, smax, lmax)));
		result.add(
			new GLUniformData(
				"blendMin", 3,
				toFloatBuffer(bhMin, bsMin, blMin)));
		result.add(
			new GLUniformData(
				"blendMax", 3,
				toFloatBuffer(bhMax, bsMax, blMax)));
		
		// bleach color
		final double[] bleachHSL = 
			new double[] {keyHSL[0], 1, 0.5};
		final double[] bleachRGB = new double[3];
		hsl2rgb(bleachHSL, bleachRGB);
		result.add(
			new GLUniformData(
				"bleachHSL", 3,
				toFloatBuffer(bleachHSL[0], bleachHSL[1], bleachHSL[2])));
		result.add(
			new GLUniformData(
				"bleachRGB", 3,
				toFloatBuffer(bleachRGB[0], bleachRGB[1], bleachRGB[2])));

		// correction params
		result.add(
			new GLUniformData(
				"correctionHue", 2,
				toFloatBuffer(correctionHue.x, correctionHue.y)));
		// This inverts the property range, so 0..2 becomes 2..0. The default of 1 is passed as 1.
		result.add(
			new GLUniformData(
				"correctionSat", (float) (2-correctionSat)));
		result.add(
			new GLUniformData("correctionAlpha", (float) correctionAlpha));
		
		return result;
	}

	private FloatBuffer toFloatBuffer(double... d)
	{
		float[] f = new float[d.length];
		for (int i=0; i<d.length; i++)
		{
			f[i] = (float) d[i];
		}
		return FloatBuffer.wrap(f);
	}
	
	private void rgb2hsl(final Color rgb, final double[] hsl)
	{
		final double min = Math.min(Math.min(rgb.r, rgb.g), rgb.b);
		final double max = Math.max(Math.max(rgb.r, rgb.g), rgb.b);
		final double dmax = max - min;
		
		final double luma = (max + min) * 0.5;
		final double sat;
		double hue;
		
		// For gray pixels (r = g = b) hue and saturation are fixed at 0, which avoids dividing by
		// dmax = 0 below.
		if (dmax == 0)
		{
			sat = 0;
			hue = 0;
		}
		else
		{
			// Saturation
			sat = luma < 0.5
				? dmax / (max + min)
				: dmax / (2 - max - min);
			
			// Hue
			final double dR = ((max - rgb.r) / 6 + dmax / 2) / dmax;
			final double dG = ((max - rgb.g) / 6 + dmax / 2) / dmax;
			final double dB = ((max - rgb.b) / 6 + dmax / 2) / dmax;
			
			// When two channels share the maximum, red is checked first, then green.
			if (rgb.r == max)
			{
				hue = dB - dG;
			}
			else if (rgb.g == max)
			{
				hue = (1.0 / 3) + dR - dB;
			}
			else
			{
				hue = (2.0 / 3) + dG - dR;
			}
			
			// correct hue if it is out of range
			if (hue < 0)
			{
				hue += 1;
			}
			else if (hue > 1)
			{
				hue -= 1;
			}
		}
		
		hsl[0] = hue;
		hsl[1] = sat;
		hsl[2] = luma;
	}

	private void hsl2rgb(final double[] hsl, final double[] rgb)
	{
		final double h = hsl[0];
		final double s = hsl[1];
		final double l = hsl[2];
		
		final double r, g, b, m1, m2;
		
		// Only a single wrap is applied, so h must stay below 2.
		final double hue = (h > 1) ? h - 1 : h;
		if (s == 0)
		{
			b = g = r = l;
		}
		else
		{
			m2 = (l < 0.5)
				? l*(1+s)
				: l+s-l*s;
			m1 = 2 * l - m2;
			// Red and blue sample the hue a third of a turn ahead and behind; hue2rgb wraps these
			// shifted values.
			r = hue2rgb(m1, m2, hue + 1.0 / 3);
			g = hue2rgb(m1, m2, hue);
			b = hue2rgb(m1, m2, hue - 1.0 / 3);
		}
		rgb[0] = r;
		rgb[1] = g;
		rgb[2] = b;
	}

	/**
	 * The hue is wrapped once into [0,1]. The result then rises linearly from t1 to t2 over
	 * [0,1/6), holds t2 until 1/2, falls back to t1 by 2/3, and stays at t1 after that.
	 */
	private double hue2rgb( final double t1, final double t2, double hue)
	{
		if (hue < 0.0)
		{
			hue++;
		}
		else if (hue > 1.0)
		{
			hue--;
		}
		
		if (6*hue < 1)
		{
			return (t1 + (t2-t1)*6*hue);
		}
		else if (2*hue < 1)
		{
			return (t2);
		}
		else if (3*hue < 2)
		{
			return (t1 + (t2-t1)*((2.0/3.0)-hue)*6);
		}
		
		return t1;
	}
}
