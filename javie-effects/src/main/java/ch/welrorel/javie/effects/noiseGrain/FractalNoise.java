/*
 * Renders a grayscale fractal noise layer on the GPU and composites it over the output of the
 * previous effect. doVideoEffect gets the input buffer and calls doFractalNoise, which turns the
 * animatable properties into one weight and one 3x3 transform per octave and draws a full-size
 * quad with the FRACTAL_NOISE program. The resulting noise buffer is either returned as it is or
 * passed to doBlend together with the input, and doBlend picks a program whose field name equals
 * the BlendMode constant. Ownership of each buffer passes by setting the local to null before
 * returning, so the finally blocks dispose only what is not handed back.
 */
package ch.welrorel.javie.effects.noiseGrain;

import ch.welrorel.javie.api.IAnimatableBoolean;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableInteger;
import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.RenderResolution;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.effects.VideoEffectUtil;

import com.google.inject.Inject;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import javax.vecmath.Matrix3d;

@Effect(id = "ch.welrorel.javie.FractalNoise",
        category = "ch.welrorel.javie.api.effectCategory.noiseGrain")
public class FractalNoise {
	/**
	 * The constant names must equal the names of the String[] shader fields below, because doBlend
	 * looks up its program with blendMode.name().
	 */
	public static enum BlendMode {
		NONE,
		NORMAL,
		DARKEN,
		MULTIPLY,
		COLOR_BURN,
		LINEAR_BURN,
		DARKER_COLOR,
		ADD,
		LIGHTEN,
		SCREEN,
		COLOR_DODGE,
		LINEAR_DODGE,
		LIGHTER_COLOR,
		OVERLAY,
		SOFT_LIGHT,
		HARD_LIGHT,
		LINEAR_LIGHT,
		VIVID_LIGHT,
		PIN_LIGHT,
		HARD_MIX,
		DIFFERENCE,
		EXCLUSION,
		HUE,
		SATURATION,
		LUMINOSITY,
		STENCIL_LUMA,
		SILHOUETTE_LUMA;
	}
	
	/**
	 * The ordinal is sent as the fractalType uniform: 0 sums signed noise, and 1 sums abs(noise)
	 * and then shifts the sum down by one, so reordering the constants switches shader branches.
	 */
	public static enum FractalType {
		BASIC,
		TURBULENT;
	}
	
	/**
	 * The ordinal selects the shader's overflow branch: 0 clamps to 0..1, 1 uses an atan curve, 2
	 * folds the value back, and any other value (HDR) is left unclamped.
	 */
	public static enum Overflow {
		CLIP,
		SOFT_CLAMP,
		WRAP_BACK,
		HDR;
	}
	
	/**
	 * Registered as a source but not as a program; FRACTAL_NOISE attaches it to get the
	 * noise(vec3) function that it only declares.
	 */
	@ShaderSource(program = false)
	public static final String noise = "noise.frag";
	
	/**
	 * Pixel coordinates divided by 128 plus z = 1 make pt a homogeneous point, so each octave
	 * matrix can translate as well as scale and rotate. With a nonzero cycle, each octave blends
	 * noise at evolution with noise at evolution-cycle, weighted by (cycle-evolution)/cycle and
	 * evolution/cycle. At evolution 0 and at evolution == cycle both blends reduce to noise at
	 * slice 0, which closes the loop. Example for wrap-back with t = 1: 0.5+0.5 = 1.0, and 1.0-0-1
	 * = 0, giving 1-0 = 1.
	 */
	@ShaderSource(attach = "noise")
	public static final String[] FRACTAL_NOISE = new String[] {
		"uniform int fractalType;",
		"uniform float contrast;",
		"uniform float brightness;",
		"uniform int overflow;",
		"uniform int complexity;",
		"uniform float influences[20];",
		"uniform mat3 matrices[20];",
		"uniform float evolution;",
		"uniform float cycle;",
		"",
		"float noise(vec3 P);",
		"",
		"void main(void)",
		"{",
		"\tfloat sum = 0.0;",
		"\tvec3 pt = vec3(gl_FragCoord.st/128.0, 1.0);",
		"",
		"\tif (fractalType == 0) {",
		"\t\tif (cycle == 0.0) {",
		"\t\t\tfor (int i = 0; i < complexity; ++i) {",
		"\t\t\t\tsum += influences[i]*noise(vec3((matrices[i]*pt).xy, evolution));",
		"\t\t\t}",
		"\t\t} else {",
		"\t\t\tfor (int i = 0; i < complexity; ++i) {",
		"\t\t\t\tsum += influences[i]/cycle*(",
		"\t\t\t\t\t\t(cycle-evolution)*noise(vec3((matrices[i]*pt).xy, evolution))",
		"\t\t\t\t\t  + evolution*noise(vec3((matrices[i]*pt).xy, evolution-cycle)));",
		"\t\t\t}",
		"\t\t}",
		"\t\tsum *= 2.0;",
		"\t} else if (fractalType == 1) {",
		"\t\tif (cycle == 0.0) {",
		"\t\t\tfor (int i = 0; i < complexity; ++i) {",
		"\t\t\t\tsum += influences[i]*abs(noise(vec3((matrices[i]*pt).xy, evolution)));",
		"\t\t\t}",
		"\t\t} else {",
		"\t\t\tfor (int i = 0; i < complexity; ++i) {",
		"\t\t\t\tsum += influences[i]/cycle*(",
		"\t\t\t\t\t\t(cycle-evolution)*abs(noise(vec3((matrices[i]*pt).xy, evolution)))",
		"\t\t\t\t\t  + evolution*abs(noise(vec3((matrices[i]*pt).xy, evolution-cycle))));",
		"\t\t\t}",
		"\t\t}",
		"\t\tsum = sum * 2.0 - 1.0;",
		"\t}",
		"",
		"\tfloat t = sum * contrast + brightness;",
		"",
		"\tif (overflow == 0) {",
		"\t\tt = min(max(0.5+0.5*t, 0.0), 1.0);",
		"\t} else if (overflow == 1) {",
		"\t\tt = 0.5+0.3183099*atan(t);",
		"\t} else if (overflow == 2) {",
		"\t\tt = abs(0.5+0.5*t);",
		"\t\tt = 1.0 - abs(t - 2.0*float(int(t*0.5)) - 1.0);",
		"\t} else {",
		"\t\tt = 0.5+0.5*t;",
		"\t}",
		"\t",
		"\tgl_FragColor = vec4(t, t, t, 1.0);",
		"}",
	};
	
	@Property
	private IAnimatableEnum<FractalType> fractalType;
	
	@Property
	private IAnimatableBoolean invert;
	
	/**
	 * A percentage: 100 becomes a factor of 1.0 in doFractalNoise, and invert flips its sign.
	 */
	@Property(value = "100", min = "0", max = "10000")
	private IAnimatableDouble contrast;
	
	@Property(value = "0", min = "-10000", max = "10000")
	private IAnimatableDouble brightness;
	
	@Property("HDR")
	private IAnimatableEnum<Overflow> overflow;
	
	@Property
	private IAnimatableDouble rotation;
	
	/**
	 * A percentage per axis: 100 leaves the noise coordinates unscaled, and 200 halves them, so
	 * the features grow twice as large.
	 */
	@Property(value = "100", min = "1", max = "10000")
	private IAnimatableVec2d scale;
	
	@Property
	private IAnimatableVec2d offset;
	
	/**
	 * A fractional value adds one more octave weighted by the fractional part. The maximum of 20
	 * matches the size of the shader's uniform arrays.
	 */
	@Property(value = "6", min = "1", max = "20")
	private IAnimatableDouble complexity;
	
	/**
	 * A percentage ratio between the weights of successive octaves: 70 gives weights 1, 0.7, 0.49
	 * and so on before normalisation.
	 */
	@Property(value = "70", min = "0", max = "10000")
	private IAnimatableDouble subInfluence;
	
	/**
	 * A percentage size of each octave relative to the one before it. Coordinates are multiplied
	 * by 100/subScale per octave, so 56 makes each octave about 1.79 times finer.
	 */
	@Property(value = "56", min = "10", max = "10000")
	private IAnimatableDouble subScale;
	
	@Property
	private IAnimatableDouble subRotation;
	
	@Property
	private IAnimatableVec2d subOffset;
	
	@Property
	private IAnimatableBoolean centerSubscale;
	
	@Property
	private IAnimatableDouble evolution;
	
	/**
	 * Doubled before use and then used as the loop length of the evolution.
	 */
	@Property(value = "0", min = "0", max = "100")
	private IAnimatableInteger cycle;
	
	@Property(value = "0", min = "0", max = "100000")
	private IAnimatableInteger randomSeed;
	
	/**
	 * A percentage that becomes 0..1. At 100, together with blend mode NONE or NORMAL, the blend
	 * pass is skipped.
	 */
	@Property(value = "100", min = "0", max = "100")
	private IAnimatableDouble opacity;
	
	@Property("NORMAL")
	private IAnimatableEnum<BlendMode> blendMode;
	
	
	private final IVideoEffectContext context;
	private final IShaderRegistry shaders;
	/**
	 * Compiled once here, while the blend programs are looked up on every doBlend call.
	 */
	private final IShaderProgram program;
	
	
	@Inject
	public FractalNoise(IVideoEffectContext context, IShaderRegistry shaders) {
		this.context = context;
		this.shaders = shaders;
		this.program = shaders.getProgram(FractalNoise.class, "FRACTAL_NOISE");
	}
	
	/**
	 * Returns a new buffer that the caller owns, and disposes the input and any intermediate
	 * buffer it does not return.
	 */
	public IVideoBuffer doVideoEffect() {
		GL2 gl = context.getGL().getGL2();
		GLU glu = context.getGLU();
		IVideoBuffer input = null;
		IVideoBuffer buf1 = null; 
		IVideoBuffer buf2 = null;
		
		try {
			input = context.doPreviousEffect();
			// An empty input is passed through unchanged. Clearing input before returning keeps
			// the finally block from disposing the buffer that was handed back.
			if (input.getBounds().isEmpty()) {
				IVideoBuffer result = input;
				input = null;
				return result;
			}
			
			buf1 = doFractalNoise(gl, glu, input);
			
			BlendMode blendMode = context.value(this.blendMode);
			double opacity = context.value(this.opacity)/100.0;
			
			// In this case the noise buffer itself becomes the result and the input is discarded,
			// so only one render pass runs.
			if ((blendMode == BlendMode.NONE || blendMode == BlendMode.NORMAL) && opacity == 1.0) {
				buf2 = buf1;
				buf1 = null;
			} else {
				buf2 = doBlend(gl, glu, buf1, input, blendMode, opacity);
			}
			
			// Moving the buffer out of buf2 before returning keeps finally from disposing the
			// result.
			IVideoBuffer result = buf2;
			buf2 = null;
			return result;
		} finally {
			if (input != null) input.dispose();
			if (buf1 != null) buf1.dispose();
			if (buf2 != null) buf2.dispose();
		}
	}
	
	/**
	 * Builds the octave weights and matrices on the CPU, uploads them as uniforms and renders the
	 * noise into a new buffer the size of the input bounds. The caller owns the returned buffer,
	 * and it is disposed here only if a step fails.
	 */
	private IVideoBuffer doFractalNoise(GL2 gl, GLU glu, IVideoBuffer input) {
		// Bound to texture unit 0 and exposed through the permTexture uniform, which FRACTAL_NOISE
		// does not declare itself.
		final int permTexture = FractalNoiseTexture.getPermTexture(gl);
		
		final VideoBounds bounds = input.getBounds();
		final int w = bounds.width;
		final int h = bounds.height;
		RenderResolution resolution = context.getRenderResolution();
		
		final FractalType fractalType = context.value(this.fractalType);
		final boolean invert = context.value(this.invert);
		final double contrast = context.value(this.contrast);
		final double brightness = context.value(this.brightness);
		final Overflow overflow = context.value(this.overflow);
		final double rotation = Math.toRadians(context.value(this.rotation));
		// Scale and offset follow the render resolution, while subOffset below is used unscaled.
		final Vec2d scale = resolution.scale(context.value(this.scale));
		final Vec2d offset = resolution.scale(context.value(this.offset));
		final double complexity = context.value(this.complexity);
		final double subInfluence = context.value(this.subInfluence);
		final double subScale = context.value(this.subScale);
		final double subRotation = Math.toRadians(context.value(this.subRotation));
		final Vec2d subOffset = context.value(this.subOffset);
		final boolean centerSubscale = context.value(this.centerSubscale);
		double evolution = context.value(this.evolution);
		int cycle = context.value(this.cycle);
		final int randomSeed = context.value(this.randomSeed);
		
		// gl_FragCoord counts from the buffer's own origin, so the bounds origin is subtracted to
		// keep the noise fixed in layer space.
		final Vec2d off = new Vec2d(offset.x-bounds.x, offset.y-bounds.y);
		// Invert negates the contrast, which mirrors the noise around the brightness level. For
		// example, 100 with invert becomes -1.0.
		final float fcontrast = (float)((invert ? -1 : 1)*contrast/100.0);
		final float fbrightness = (float)(brightness/100.0);
		final double finfluence = subInfluence/100.0;
		// the random seed shifts the evolution so that each seed samples a different slice of the noise
		evolution += randomSeed*367;
		// Evolution is measured in units of 180, so 360 becomes a slice position of 2.
		evolution /= 180.0;
		// With a cycle the evolution is wrapped into one doubled period. Example: cycle 3 becomes
		// 6, and evolution 720/180 = 4 stays 4. Java's % keeps the sign, so a negative result is
		// moved up by one period into 0..cycle.
		if (cycle != 0) {
			cycle *= 2;
			evolution %= cycle;
			if (evolution < 0) {
				evolution += cycle;
			}
		}
		final float fevolution = (float)evolution;
		final int fcycle = cycle;
		
		final double cosRot = Math.cos(rotation);
		final double sinRot = Math.sin(rotation);
		// The product applies to pt from right to left: translate by the offset in 128-pixel
		// units, then rotate, then scale by 100/scale.
		Matrix3d transformMat = new Matrix3d(100.0/scale.x, 0, 0, 0, 100.0/scale.y, 0, 0, 0, 1);
		transformMat.mul(new Matrix3d(cosRot, sinRot, 0, -sinRot, cosRot, 0, 0, 0, 1));
		transformMat.mul(new Matrix3d(1, 0, -off.x/128.0, 0, 1, -off.y/128.0, 0, 0, 1));
		
		final double cosSubRot = Math.cos(subRotation);
		final double sinSubRot = Math.sin(subRotation);
		Matrix3d subScaleMat1 = new Matrix3d(100.0/subScale, 0, 0, 0, 100.0/subScale, 0, 0, 0, 1);
		Matrix3d subRotMat1 = new Matrix3d(cosSubRot, sinSubRot, 0, -sinSubRot, cosSubRot, 0, 0, 0, 1);
		Matrix3d subOffsetMat1 = new Matrix3d(1, 0, -subOffset.x/128.0, 0, 1, -subOffset.y/128.0, 0, 0, 1);
		
		// The running octave matrices start at identity, so octave 0 uses the main transform
		// alone.
		Matrix3d subScaleMat = new Matrix3d(); subScaleMat.setIdentity();
		Matrix3d subRotMat = new Matrix3d(); subRotMat.setIdentity();
		Matrix3d subOffsetMat = new Matrix3d();
		// Centered mode uses the same subOffset for every octave. Otherwise the offset starts at
		// identity and accumulates once per octave.
		if (centerSubscale) {
			subOffsetMat.set(subOffsetMat1);
		} else {
			subOffsetMat.setIdentity();
		}
		
		// Example: complexity 6.5 gives 7 octaves, and the last one gets half its weight.
		final int ceiledComplexity = (int)Math.ceil(complexity);
		final float influences[] = new float[ceiledComplexity];
		float infTotal = 0;
		final float matrices[] = new float[9*ceiledComplexity];
		for (int i = 0; i < ceiledComplexity; ++i) {
			// Math.pow(0, 0) is 1, so with a subInfluence of 0 the first weight is still 1 and the
			// total later divided by is never 0. Example with 0.7 and complexity 2.5: weights 1,
			// 0.7 and 0.49*0.5 = 0.245.
			influences[i] = (float)Math.pow(finfluence, i);
			if (i+1 > complexity) {
				influences[i] *= complexity-i;
			}
			infTotal += influences[i];
			
			// Composed as subOffset*subScale*subRot*transform, so the main transform acts on pt
			// first and the octave offset acts last.
			Matrix3d mat = new Matrix3d(subOffsetMat);
			mat.mul(subScaleMat);
			mat.mul(subRotMat);
			mat.mul(transformMat);
			
			for (int j = 0; j < 9; ++j) {
				// Column-major order, with element j taken from row j%3 and column j/3, which
				// matches the non-transposed upload in glUniformMatrix3fv.
				matrices[i*9+j] = (float)mat.getElement(j%3, j/3);
			}
			
			// After octave i these matrices hold the (i+1)th power of the per-octave scale and
			// rotation, so each octave compounds on the one before it.
			subScaleMat.mul(subScaleMat1);
			subRotMat.mul(subRotMat1);
			if (!centerSubscale) {
				// In non-centered mode, each octave's offset grows by the buffer size divided by
				// resolution.scale, in 128-pixel units, followed by subOffset.
				subOffsetMat.mul(new Matrix3d(1, 0, w/resolution.scale/128.0, 0, 1,  h/resolution.scale/128.0, 0, 0, 1));
				subOffsetMat.mul(subOffsetMat1);
			}
		}
		// Normalising makes the weights sum to 1, so the range of the sum does not depend on
		// complexity or subInfluence. In the example above, 1, 0.7 and 0.245 become about 0.514,
		// 0.360 and 0.126.
		for (int i = 0; i < ceiledComplexity; ++i) {
			influences[i] /= infTotal;
		}
		
		// The orthographic projection matches the buffer in pixels, so the quad's vertices cover
		// exactly w by h.
		VideoEffectUtil.ortho2D(gl, glu, w, h);
		IVideoBuffer buffer = context.createVideoBuffer(bounds);
		try {
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, buffer.getTexture(), 0);
			gl.glDrawBuffer(GL.GL_COLOR_ATTACHMENT0);
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, permTexture);
			// Uniforms are set inside the Runnable because they apply to the program that is in
			// use. The arrays are uploaded from their [0] element with ceiledComplexity entries.
			program.useProgram(new Runnable() {
				public void run() {
					gl.glUniform1i(program.getUniformLocation("permTexture"), 0);
					gl.glUniform1i(program.getUniformLocation("fractalType"), fractalType.ordinal());
					gl.glUniform1f(program.getUniformLocation("contrast"), fcontrast);
					gl.glUniform1f(program.getUniformLocation("brightness"), fbrightness);
					gl.glUniform1i(program.getUniformLocation("overflow"), overflow.ordinal());
					gl.glUniform1i(program.getUniformLocation("complexity"), ceiledComplexity);
					gl.glUniform1fv(program.getUniformLocation("influences[0]"), ceiledComplexity, influences, 0);
					gl.glUniformMatrix3fv(program.getUniformLocation("matrices[0]"), ceiledComplexity, false, matrices, 0);
					gl.glUniform1f(program.getUniformLocation("evolution"), fevolution);
					gl.glUniform1f(program.getUniformLocation("cycle"), fcycle);
					
					// The quad carries no texture coordinates, because the shader works only from
					// gl_FragCoord.
					gl.glBegin(GL2.GL_QUADS);
					gl.glVertex2f(0, 0);
					gl.glVertex2f(w, 0);
					gl.glVertex2f(w, h);
					gl.glVertex2f(0, h);
					gl.glEnd();
				}
			});
			// Unbinding the texture and detaching the framebuffer attachment keeps this pass's
			// state out of later rendering.
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, 0, 0);
			
			IVideoBuffer result = buffer;
			buffer = null;
			return result;
		} finally {
			if (buffer != null) buffer.dispose();
		}
	}
	
	/**
	 * Texture unit 0 holds the noise and unit 1 holds the original input. The result covers the
	 * input bounds, and the caller keeps ownership of both arguments.
	 */
	private IVideoBuffer doBlend(GL2 gl, GLU glu, IVideoBuffer noise, IVideoBuffer input, final BlendMode blendMode, final double opacity) {
		final VideoBounds bounds = input.getBounds();
		final int w = bounds.width;
		final int h = bounds.height;
		
		VideoEffectUtil.ortho2D(gl, glu, w, h);
		IVideoBuffer buffer = context.createVideoBuffer(bounds);
		
		try {
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, buffer.getTexture(), 0);
			gl.glDrawBuffer(GL.GL_COLOR_ATTACHMENT0);
			
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, noise.getTexture());
			gl.glActiveTexture(GL.GL_TEXTURE1);
			gl.glBindTexture(GL.GL_TEXTURE_2D, input.getTexture());
			IShaderProgram program = this.shaders.getProgram(FractalNoise.class, blendMode.name());
			program.useProgram(new Runnable() {
				public void run() {
					gl.glUniform1i(program.getUniformLocation("texNoise"), 0);
					// The NONE program has no texOrig sampler, so that uniform is set only for the
					// other blend modes.
					if (blendMode != BlendMode.NONE) {
						gl.glUniform1i(program.getUniformLocation("texOrig"), 1);
					}
					gl.glUniform1f(program.getUniformLocation("opacity"), (float)opacity);
					
					gl.glBegin(GL2.GL_QUADS);
					// Texture coordinates 0..1 at the quad's corners map each whole texture onto
					// the output.
					gl.glTexCoord2f(0.0f, 0.0f);
					gl.glVertex2f(0.0f, 0.0f);
					gl.glTexCoord2f(1.0f, 0.0f);
					gl.glVertex2f(w, 0.0f);
					gl.glTexCoord2f(1.0f, 1.0f);
					gl.glVertex2f(w, h);
					gl.glTexCoord2f(0.0f, 1.0f);
					gl.glVertex2f(0.0f, h);
					gl.glEnd();
				}
			});
			
			// Units are cleared in reverse order, which leaves unit 0 active, as it was before the
			// blend pass.
			gl.glActiveTexture(GL.GL_TEXTURE1);
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, 0, 0);
			
			IVideoBuffer result = buffer;
			buffer = null;
			return result;
		} finally {
			if (buffer != null) buffer.dispose();
		}
	}
	
	
	/**
	 * Ignores the original and outputs noise scaled by opacity with alpha 1. Example: gray 0.8 at
	 * opacity 0.5 becomes 0.4.
	 */
	@ShaderSource
	public static final String[] NONE = new String[] {
		"uniform sampler2D texNoise;",
		"uniform float opacity;",
		"",
		"void main(void)",
		"{",
		"\tvec3 rgb = texture2D(texNoise, gl_TexCoord[0].st).rgb;",
		"\tgl_FragColor = vec4(rgb*opacity, 1.0);",
		"}",
	};
	
	/**
	 * Attached only to HUE. Example: hsl(0, 1, 0.5) gives t2 = 1 and t1 = 0, and the three
	 * channels come out as 1, 0 and 0, which is pure red.
	 */
	@ShaderSource(program = false)
	public static final String[] hsl2rgb = new String[] {
		"float hue2rgb(float t1, float t2, float hue)",
		"{",
		"\tif (hue < 0.0) hue += 1.0;",
		"\telse if (hue > 1.0) hue -= 1.0;",
		"",
		"\treturn (hue*6.0 < 1.0) ? t1 + (t2-t1)*6.0*hue :",
		"\t\t   (hue*2.0 < 1.0) ? t2 :",
		"\t\t   (hue*3.0 < 2.0) ? t1 + (t2-t1)*(2.0/3.0-hue)*6.0 :",
		"\t\t                     t1;",
		"}",
		"",
		"vec3 hsl2rgb(vec3 hsl)",
		"{",
		"\tfloat hue = hsl.x;",
		"\tfloat sat = hsl.y;",
		"\tfloat luma = hsl.z;",
		"\tvec3 rgb;",
		"",
		"\tif (sat == 0.0) {",
		"\t\trgb = vec3(luma);",
		"\t} else {",
		"\t\tfloat t2 = (luma < 0.5) ? luma*(1.0+sat) : luma+sat-luma*sat;",
		"\t\tfloat t1 = luma*2.0 - t2;",
		"",
		"\t\trgb = vec3(",
		"\t\t\t\thue2rgb(t1, t2, hue+1.0/3.0),",
		"\t\t\t\thue2rgb(t1, t2, hue),",
		"\t\t\t\thue2rgb(t1, t2, hue-1.0/3.0));",
		"\t}",
		"\treturn rgb;",
		"}",
	};
	
	/**
	 * The noise's red channel serves as a hue at full saturation and half lightness, and is then
	 * given the saturation and luma of the original.
	 */
	@ShaderSource(attach = {"ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions", "hsl2rgb"})
	public static final String[] HUE = createHueOrSaturationBlendSource(true);

	/**
	 * The noise's red channel becomes the target saturation of the original color, and the
	 * original's luma is kept.
	 */
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] SATURATION = createHueOrSaturationBlendSource(false);

	/**
	 * The flag swaps the declarations and the line that computes the new color. Blank strings take
	 * the place of the unused declarations. The result mixes the new color, scaled by the
	 * destination alpha and by the source alpha times opacity, with the premultiplied original
	 * weighted by 1-sa.
	 */
	private static String[] createHueOrSaturationBlendSource(boolean hue) {
		return new String[] {
			"uniform sampler2D texNoise;",
			"uniform sampler2D texOrig;",
			"uniform float opacity;",
			"",
			"const vec3 lumaVec = vec3(0.299, 0.587, 0.114);",
			"",
			hue ? "vec3 hsl2rgb(vec3 hsl);" : "",
			hue ? "float sat(vec3 color);" : "",
			"vec3 set_sat(vec3 color, float s);",
			"vec3 set_lum(vec3 color, float l);",
			"",
			"void main(void)",
			"{",
			"\tvec2 texCoord = gl_TexCoord[0].st;",
			"\tvec4 pSrc = texture2D(texNoise, texCoord);",
			"\tvec4 pDst = texture2D(texOrig, texCoord);",
			"",
			"\tfloat da = pDst.a;",
			"\tfloat sa = pSrc.a*opacity;",
			"\tfloat csa = 1.0 - sa;",
			"\tfloat a = sa + da*csa;",
			"",
			"\tvec3 pDst3 = pDst.rgb;",
			"\tvec3 uDst3 = (pDst.a != 0.0) ? pDst.rgb/pDst.a : vec3(0.0);",
			"",
			hue ? "\tvec3 newDst3 = set_lum(set_sat(hsl2rgb(vec3(pSrc.r, 1.0, 0.5)), sat(uDst3)), dot(uDst3, lumaVec));"
				: "\tvec3 newDst3 = set_lum(set_sat(uDst3, pSrc.r), dot(uDst3, lumaVec));",
			"",
			"\tgl_FragColor = vec4(newDst3*da*sa + pDst3*csa, a);",
			"}",
		};
	}
	
	
	/**
	 * Builds a main that samples both textures and forwards them to blend_<name>(orig, noise,
	 * opacity), which comes from the attached blend functions. For example, "multiply" calls
	 * blend_multiply, so the name must match a function defined there.
	 */
	private static String[] createBlendSource(String name) {
		return new String[] {
			"uniform sampler2D texNoise;",
			"uniform sampler2D texOrig;",
			"uniform float opacity;",
			"",
			String.format("vec4 blend_%s(vec4 pDst, vec4 pSrc, float opacity);", name),
			"",
			"void main(void)",
			"{",
			"\tvec2 texCoord = gl_TexCoord[0].st;",
			"\tvec4 noise = texture2D(texNoise, texCoord);",
			"\tvec4 orig = texture2D(texOrig, texCoord);",
			String.format("\tgl_FragColor = blend_%s(orig, noise, opacity);", name),
			"}",
		};
	}
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] NORMAL = createBlendSource("normal");

	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] DARKEN = createBlendSource("darken");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] MULTIPLY = createBlendSource("multiply");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] COLOR_BURN = createBlendSource("color_burn");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] LINEAR_BURN = createBlendSource("linear_burn");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] DARKER_COLOR = createBlendSource("darker_color");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] ADD = createBlendSource("add");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] LIGHTEN = createBlendSource("lighten");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] SCREEN = createBlendSource("screen");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] COLOR_DODGE = createBlendSource("color_dodge");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] LINEAR_DODGE = createBlendSource("linear_dodge");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] LIGHTER_COLOR = createBlendSource("lighter_color");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] OVERLAY = createBlendSource("overlay");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] SOFT_LIGHT = createBlendSource("soft_light");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] HARD_LIGHT = createBlendSource("hard_light");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] LINEAR_LIGHT = createBlendSource("linear_light");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] VIVID_LIGHT = createBlendSource("vivid_light");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] PIN_LIGHT = createBlendSource("pin_light");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] HARD_MIX = createBlendSource("hard_mix");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] DIFFERENCE = createBlendSource("difference");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] EXCLUSION = createBlendSource("exclusion");
	
	/**
	 * Luminosity uses the generic forwarding path, while hue and saturation above have their own
	 * composition code.
	 */
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] LUMINOSITY = createBlendSource("luminosity");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] STENCIL_LUMA = createBlendSource("stencil_luma");
	
	@ShaderSource(attach = "ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions")
	public static final String[] SILHOUETTE_LUMA = createBlendSource("silhouette_luma");
}
