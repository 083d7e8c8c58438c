/*
 * Renders a glow from the previous effect's output. It keeps the pixels above a threshold, blurs
 * them, can recolor them through an A/B gradient, scales their strength, and then composites the
 * result with the untouched input. doVideoEffect runs these steps in that fixed order, and each
 * step is a GPU pass driven by a shader program fetched by name in the constructor. getVideoBounds
 * repeats the blur step's radius logic so that the reported bounds match the blurred output. The
 * composite step picks one of three injected blend supports by the composite setting's ordinal.
 */
package ch.welrorel.javie.effects.stylize;

import ch.welrorel.javie.api.BlendMode;
import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IAnimatableBoolean;
import ch.welrorel.javie.api.IAnimatableColor;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IArray;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Quality;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.api.services.IBlendSupport;
import ch.welrorel.javie.api.services.IBlurSupport;
import ch.welrorel.javie.api.services.IBlurSupport.BlurDimensions;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.ITexture1DSupport;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.api.services.IVideoRenderSupport;

import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLUniformData;

/**
 * Property values are read fresh from the context on each call. Apart from the injected services
 * and programs, no state is kept in fields between frames.
 */
@Effect(id = "ch.welrorel.javie.Glow",
category="ch.welrorel.javie.api.effectCategory.stylize")
public class Glow {
	
	/**
	 * ORIGINAL_COLORS keeps the input's own colors. The other two modes reduce the image to one
	 * gray value (luma or alpha), which abColors then maps onto a gradient.
	 */
	public static enum GlowColors {
		ORIGINAL_COLORS,
		A_AND_B_COLORS,
		A_AND_B_COLORS_ALPHA_BASE};
		
	/**
	 * Declaration order matters: composite indexes blendSupports by ordinal, so ON_TOP, BEHIND,
	 * NONE must stay in step with the array built in the constructor.
	 */
	public static enum GlowComposite {
		ON_TOP, BEHIND, NONE};
		
	/**
	 * The SAWTOOTH variants use the sawtooth shader with a repeating texture, and the TRIANGLE
	 * variants use the triangle shader with a mirrored one. The _BA and _BAB variants swap colors
	 * A and B before the gradient is built.
	 */
	public static enum GlowLooping {
		SAWTOOTH_AB,
		SAWTOOTH_BA,
		TRIANGLE_ABA,
		TRIANGLE_BAB};
	
	@Property("ORIGINAL_COLORS") 
	private IAnimatableEnum<GlowColors> colors;
	/**
	 * A percentage. threshold divides it by 100 and centers a ramp 0.125 wide on the result.
	 */
	@Property(value = "60", min = "0", max = "100")  
	private IAnimatableDouble threshold;
	/**
	 * In pixels at full resolution, scaled by the current resolution before blurring. Values above
	 * 50 force the fast blur.
	 */
	@Property(value = "10", min = "0", max = "500")
	private IAnimatableDouble radius;
	/**
	 * The multiplier used in intensity. A value of exactly 1 skips that pass.
	 */
	@Property(value = "1", min = "0", max = "255")
	private IAnimatableDouble intensity;
	@Property("NONE") 
	private IAnimatableEnum<GlowComposite> composite;
	@Property("ADD") 
	private IAnimatableEnum<BlendMode> operation;
	@Property("TRIANGLE_ABA") 
	private IAnimatableEnum<GlowLooping> colorLooping;
	/**
	 * How many times the gradient repeats as the glow's alpha goes from 0 to 1.
	 */
	@Property(value = "1", min = "1", max = "127")
	private IAnimatableDouble colorLoops;
	/**
	 * In degrees, divided by 360 in abColors. For example, 90 shifts the gradient coordinate by a
	 * quarter of a loop.
	 */
	@Property
	private IAnimatableDouble colorPhase;
	/**
	 * A percentage. abColors turns it into midpoint = 1 - value/100, so raising it moves the mixed
	 * color toward index 0, the colorB end of the gradient.
	 */
	@Property(value = "50", min = "0", max = "100")
	private IAnimatableDouble abMidpoint;
	@Property("1,1,1")
	private IAnimatableColor colorA;
	@Property("0,0,0")
	private IAnimatableColor colorB;
	@Property 
	private IAnimatableEnum<BlurDimensions> dimensions;
	@Property("true")
	private IAnimatableBoolean fast;
	
	private final IVideoEffectContext context;
	private final IVideoRenderSupport support;
	private final IBlurSupport blurSupport;
	private final IArrayPools arrayPools;
	private final ITexture1DSupport tex1DSupport;
	
	/**
	 * Each program is fetched once by name, and each name matches one of the ShaderSource arrays
	 * declared below.
	 */
	private final IShaderProgram oColorsThresholdProgram, 
		abColorsThresholdProgram, alphaBaseThresholdProgram,
		sawtoothProgram, triangleProgram,
		oColorsIntensityProgram, oColorsIntensityFloatProgram,
		abColorsIntensityProgram;
	
	/**
	 * Ordered ON_TOP, BEHIND, then the support used for NONE, matching the GlowComposite ordinals.
	 */
	private final IBlendSupport[] blendSupports;
	
	@Inject
	public Glow(
			IVideoEffectContext context, 
			IVideoRenderSupport support,
			IBlurSupport blurSupport,
			IArrayPools arrayPools,
			ITexture1DSupport tex1DSupport,
			IShaderRegistry shaders,
			IBlendSupport blendSupportOnTop,
			IBlendSupport blendSupportBehind,
			IBlendSupport blendSupportOther) 
	{
		this.context = context;
		this.support = support;
		this.blurSupport = blurSupport;
		this.arrayPools = arrayPools;
		this.tex1DSupport = tex1DSupport;
		this.oColorsThresholdProgram = shaders.getProgram(Glow.class, "OCOLORS_THRESHOLD");
		this.abColorsThresholdProgram = shaders.getProgram(Glow.class, "ABCOLORS_THRESHOLD");
		this.alphaBaseThresholdProgram = shaders.getProgram(Glow.class, "ALPHA_BASE_THRESHOLD");
		this.sawtoothProgram = shaders.getProgram(Glow.class, 
				"SAWTOOTH");
		this.triangleProgram = shaders.getProgram(Glow.class,
				"TRIANGLE");
		this.oColorsIntensityProgram = shaders.getProgram(Glow.class, "OCOLORS_INTENSITY");
		this.oColorsIntensityFloatProgram = shaders.getProgram(Glow.class, "OCOLORS_INTENSITY_FLOAT");
		this.abColorsIntensityProgram = shaders.getProgram(Glow.class, "ABCOLORS_INTENSITY");
		// This order must match GlowComposite's declaration order. The third support gets no
		// programs class here.
		this.blendSupports = new IBlendSupport[] 
		   {blendSupportOnTop, blendSupportBehind, blendSupportOther};
		// Sets the first two supports to blend with the generated sources in CompositeOnTop and
		// CompositeBehind.
		blendSupportOnTop.setProgramsClass(CompositeOnTop.class);
		blendSupportBehind.setProgramsClass(CompositeBehind.class);
	}
	
	/**
	 * Reports the previous bounds grown by the same Gaussian blur that blur applies, using the
	 * same radius, fast and dimensions rules. The two methods must stay in step, or the rendered
	 * buffer and its reported bounds would disagree.
	 */
	public VideoBounds getVideoBounds() {
		VideoBounds bounds = context.getPreviousBounds();
		// Empty bounds, and below a zero radius, pass through unchanged.
		if (bounds.isEmpty())
			return bounds;
		double radius = context.value(this.radius);
		if (radius == 0.0)
			return bounds;
		// Radii above 50 force the fast blur whatever the fast property says.
		boolean fast = (radius > 50.0) || context.value(this.fast); 
		radius = context.getVideoResolution().scale(radius);
		BlurDimensions dimensions = 
				context.value(this.dimensions);
		return blurSupport.calcGaussianBlurredBounds(bounds, radius, dimensions, 
				fast);
	}
	
	/**
	 * Every intermediate buffer, the input included, is collected in tmpBuffers and disposed in
	 * the finally block, whether the steps succeed or throw. Only the final result is taken out of
	 * the set and returned. A set is used because blur and intensity can hand back their own
	 * input, and adding the same buffer twice keeps a single entry.
	 */
	public IVideoBuffer doVideoEffect() { 
		IVideoBuffer input = context.doPreviousEffect();
		// An empty input is returned as it is, before it is registered for disposal.
		if (input.getBounds().isEmpty())
			return input;
		Set<IVideoBuffer> tmpBuffers = new HashSet<IVideoBuffer>();
		tmpBuffers.add(input);
		try {
			GlowColors colors = context.value(this.colors);
			
			IVideoBuffer buffer = threshold(input, colors);
			tmpBuffers.add(buffer);
			buffer = blur(buffer);
			tmpBuffers.add(buffer);
			
			// The A/B recoloring runs only for the two gray modes, whose threshold output carries
			// no color of its own.
			if (colors != GlowColors.ORIGINAL_COLORS) {
				buffer = abColors(buffer);
				tmpBuffers.add(buffer);
			}
			
			buffer = intensity(buffer, colors);
			tmpBuffers.add(buffer);
			buffer = composite(buffer, input);
			// The result must leave the set before the finally loop, or the returned buffer would
			// be disposed. When composite returns glow unchanged, this removes the intensity
			// output.
			tmpBuffers.remove(buffer);
			
			return buffer;
		} finally {
			for (IVideoBuffer vb: tmpBuffers)
				vb.dispose();
		}
	}
	
	/**
	 * Works on straight color: it divides by alpha, remaps each channel from [lower, upper] to [0,
	 * 1], and premultiplies again. Fully transparent pixels get zero color instead of a division
	 * by zero.
	 */
	@ShaderSource
	public final static String[] OCOLORS_THRESHOLD = {
		"uniform sampler2D texture;",
		"uniform float upper;",
		"uniform float lower;", "",
		"void main(void)", "{",
		"	vec4 color = texture2D(texture, gl_TexCoord[0].st);",
		"	float a = color.a;",
		"	vec3 rgb = (a != 0.0) ? color.rgb/a : vec3(0.0);", "",
		"	rgb = clamp((rgb - lower) / (upper - lower), 0.0, 1.0);", "",
		"	gl_FragColor = vec4(rgb*a, a);",
		"}"};
	
	/**
	 * Takes the luma of the premultiplied color, remaps it the same way, and writes it to all four
	 * channels. The result is a gray image whose alpha equals its brightness.
	 */
	@ShaderSource
	public final static String[] ABCOLORS_THRESHOLD = {
		"uniform sampler2D texture;",
		"uniform float upper;",
		"uniform float lower;", "",
		"const vec3 lumaVec = vec3(0.299, 0.587, 0.114);", "",
		"void main(void)", "{",
		"	vec4 color = texture2D(texture, gl_TexCoord[0].st);", "",
		"	float luma = dot(color.rgb, lumaVec);",
		"	luma = clamp((luma - lower) / (upper - lower), 0.0, 1.0);", "",
		"	gl_FragColor = vec4(luma);",
		"}"};
	
	/**
	 * Remaps only the input's alpha and writes it to all four channels, ignoring color.
	 */
	@ShaderSource
	public final static String[] ALPHA_BASE_THRESHOLD = {
		"uniform sampler2D texture;",
		"uniform float upper;",
		"uniform float lower;", "",
		"void main(void)", "{",
		"	float a = texture2D(texture, gl_TexCoord[0].st).a;", "",
		"	a = clamp((a - lower) / (upper - lower), 0.0, 1.0);", "",
		"	gl_FragColor = vec4(a);",
		"}"};
	
	private IVideoBuffer threshold(IVideoBuffer input, GlowColors colors) {
		IShaderProgram program;
		if (colors == GlowColors.ORIGINAL_COLORS)
			program = oColorsThresholdProgram;
		else if (colors == GlowColors.A_AND_B_COLORS)
			program = abColorsThresholdProgram;
		else
			program = alphaBaseThresholdProgram;
			
		// For example, a threshold of 60 gives 0.6, with upper 0.6625 and lower 0.5375. The clamps
		// keep the window inside 0..1; a threshold of 100 gives lower 0.9375 and upper 1.0. For
		// thresholds in 0..100, upper minus lower stays at least 0.0625, so the shaders never
		// divide by zero.
		double threshold = context.value(this.threshold)/100.0,
				upper = Math.min(threshold + 0.0625, 1.0),
				lower = Math.max(threshold - 0.0625, 0.0);
				
		Set<GLUniformData> uniforms = new HashSet<GLUniformData>();
		// Sampler value 0 selects texture unit 0, which holds the input.
		uniforms.add(new GLUniformData("texture", 0));
		uniforms.add(new GLUniformData("upper", (float)upper));
		uniforms.add(new GLUniformData("lower", (float)lower));
		
		return support.useShaderProgram(program, uniforms, 
				null, input);
	}
	
	private IVideoBuffer blur(IVideoBuffer input) {
		// A zero radius returns the input object itself. doVideoEffect's set then holds it only
		// once.
		double radius = context.value(this.radius);
		if (radius == 0.0)
			return input;
		boolean fast = (radius > 50.0) || context.value(this.fast);
		radius = context.getVideoResolution().scale(radius);
		BlurDimensions dimensions = 
			context.value(this.dimensions);
		return blurSupport.gaussianBlur(input, radius, dimensions, false,
				fast);
	}
	
	/**
	 * Uses the glow's alpha as a coordinate into the 1D gradient: t = phase + alpha * loops. With
	 * loops 3, the gradient runs three times as alpha goes from 0 to 1, and the repeat wrap set in
	 * abColors makes each run restart. The looked-up color is multiplied by alpha, so transparent
	 * pixels stay transparent.
	 */
	@ShaderSource
	public final static String[] SAWTOOTH = {
		"uniform sampler2D texture;",
		"uniform sampler1D abColors;",
		"uniform float loops;",
		"uniform float phase;", "",
		"void main(void)", "{",
		"	vec4 color = texture2D(texture, gl_TexCoord[0].st);",
		"	float a = color.a;",
		"	float t = phase + a * loops;",
		"	gl_FragColor = vec4(texture1D(abColors, t).rgb, 1.0)*a;",
		"}"};
	
	/**
	 * Does the same lookup with t doubled. Under the mirrored wrap set in abColors, coordinates 0
	 * to 1 walk the gradient forward and 1 to 2 walk it back. With loops 1 and phase 0, alpha 0.5
	 * reaches index 255 and alpha 1 is back at index 0.
	 */
	@ShaderSource
	public final static String[] TRIANGLE = {
		"uniform sampler2D texture;",
		"uniform sampler1D abColors;",
		"uniform float loops;",
		"uniform float phase;", "",
		"void main(void)", "{",
		"	vec4 color = texture2D(texture, gl_TexCoord[0].st);",
		"	float a = color.a;",
		"	float t = (phase + a * loops) * 2.0;",
		"	gl_FragColor = vec4(texture1D(abColors, t).rgb, 1.0)*a;",
		"}"};
	
	/**
	 * Builds a 256-texel gradient from the A/B colors and the midpoint, uploads it as a temporary
	 * 1D texture, and runs the sawtooth or triangle shader with that texture on unit 1. The pooled
	 * float array and the texture are released in finally, even when the pass throws.
	 */
	private IVideoBuffer abColors(IVideoBuffer input) {
		IArray<float[]> colorData = null;
		// Kept in a one-element array so the anonymous Runnable can read the texture name and
		// glDeleteTextures can take it. A value of 0 means no texture was created.
		final int[] colorTex = new int[1];
		final GL2 gl = context.getGL().getGL2();
		try {
			GlowLooping looping = context.value(colorLooping);
			double loops = context.value(colorLoops),
					phase = context.value(colorPhase)/360.0,
					midpoint = 1.0 - context.value(abMidpoint)/100.0;
			IShaderProgram program;
			int wrapMode;
			if ((looping == GlowLooping.SAWTOOTH_AB) || 
					(looping == GlowLooping.SAWTOOTH_BA)) {
				program = sawtoothProgram;
				wrapMode = GL2.GL_REPEAT;
			} else {
				program = triangleProgram;
				wrapMode = GL2.GL_MIRRORED_REPEAT;
			}
			Color colorA, colorB;
			// For the BA and BAB variants, A and B are swapped here so the rest of the method
			// stays shared.
			if ((looping == GlowLooping.SAWTOOTH_AB) || 
					(looping == GlowLooping.TRIANGLE_ABA)) {
				colorA = context.value(this.colorA);
				colorB = context.value(this.colorB);
			} else {
				colorA = context.value(this.colorB);
				colorB = context.value(this.colorA);
			}
			// The midpoint color is the plain per-channel average of A and B.
			Color colorM = new Color(
					(colorA.r+colorB.r)/2.0, 
					(colorA.g+colorB.g)/2.0, 
					(colorA.b+colorB.b)/2.0);
			// 256 texels of 4 RGBA floats each.
			colorData = arrayPools.getFloatArray(1024);
			float[] colorArray = colorData.getArray();
			for (int i = 0; i < 256; i++) {
				double t = i/255.0, u;
				// Above the midpoint, a texel blends from colorM at the midpoint to colorA at
				// index 255. At or below it, a texel blends from colorB at index 0 to colorM. With
				// midpoint 0.5, index 128 (t about 0.502) is almost pure colorM. A midpoint of 1
				// sends every index to the else branch, so colorA is never reached and 1 -
				// midpoint is never divided by.
				if (t > midpoint) {
					u = (t - midpoint)/(1.0 - midpoint);
					colorArray[i*4] = (float)(colorA.r*u + colorM.r*(1.0-u));
					colorArray[i*4+1] = (float)(colorA.g*u + colorM.g*(1.0-u));
					colorArray[i*4+2] = (float)(colorA.b*u + colorM.b*(1.0-u));
				} else {
					// A midpoint of 0 (A/B midpoint 100) leaves only index 0 here, which holds colorB.
					u = (midpoint == 0.0) ? 0.0 : t/midpoint;
					colorArray[i*4] = (float)(colorB.r*(1.0-u) + colorM.r*u);
					colorArray[i*4+1] = (float)(colorB.g*(1.0-u) + colorM.g*u);
					colorArray[i*4+2] = (float)(colorB.b*(1.0-u) + colorM.b*u);
				}
				// Texel alpha is fixed at 1; the shaders take alpha from the glow instead.
				colorArray[i*4+3] = 1.0f;
			}
			Quality quality = context.getQuality();
			Resolution resolution = context.getVideoResolution();
			ColorMode colorMode = context.getColorMode();
			final int internalFormat;
			// Draft quality or a reduced resolution uses 8-bit texels. Otherwise, float color
			// modes get a matching float format, and other modes get 16-bit float only at BEST
			// quality.
			if ((quality == Quality.DRAFT) || (resolution.scale < 1.0))
				internalFormat = GL2.GL_RGBA8;
			else if (colorMode == ColorMode.RGBA32_FLOAT)
				internalFormat = GL2.GL_RGBA32F;
			else if (colorMode == ColorMode.RGBA16_FLOAT)
				internalFormat = GL2.GL_RGBA16F;
			else
				internalFormat = (quality == Quality.BEST) ? 
						GL2.GL_RGBA16F : GL2.GL_RGBA8;
            // Uses mipmapped linear filtering with the wrap mode chosen above. A nonzero name here
            // is what the finally block deletes.
            colorTex[0] = tex1DSupport.texture1DFromArray(colorData, GL2.GL_RGBA, 
            		internalFormat,	GL2.GL_LINEAR_MIPMAP_LINEAR, wrapMode);
    		
			Set<GLUniformData> uniforms = new HashSet<GLUniformData>();
    		uniforms.add(new GLUniformData("texture", 0));
    		// Unit 1 must match the glActiveTexture call in the Runnable.
    		uniforms.add(new GLUniformData("abColors", 1));
    		uniforms.add(new GLUniformData("loops", (float)loops));
    		uniforms.add(new GLUniformData("phase", (float)phase));
    		final VideoBounds bounds = input.getBounds();
    		// Runs inside useShaderProgram. It binds the gradient to unit 1 and draws one quad
    		// over the input bounds, with unit-0 texture coordinates from 0 to 1.
    		Runnable operation = new Runnable() {
    			public void run() {    				
    				gl.glActiveTexture(GL2.GL_TEXTURE1);
    				gl.glBindTexture(GL2.GL_TEXTURE_1D, colorTex[0]);    				
    				support.ortho2D(bounds);
    				support.quad2D(bounds, new double[][][] 
    						{{{0, 0}, {1, 0}, {1, 1}, {0, 1}}});
    			}
    		};
    		// In OpenGL, GL_TEXTURE_BIT covers texture bindings. It is passed to useShaderProgram
    		// together with the operation that changes the unit-1 binding.
    		int pushAttribs = GL2.GL_TEXTURE_BIT;
    		return support.useShaderProgram(program, uniforms, 
    				operation, pushAttribs, null, input);
		} finally {
			if (colorData != null)
				colorData.release();
			if (colorTex[0] != 0) 
				gl.glDeleteTextures(1, colorTex, 0);
		}
	}
	
	/**
	 * Scales color but caps each channel at alpha, so premultiplied color never exceeds alpha in
	 * fixed-point buffers. For example, intensity 2 on (0.3, 0.3, 0.3, 0.5) gives 0.5 per channel.
	 */
	@ShaderSource
	public final static String[] OCOLORS_INTENSITY = {
		"uniform sampler2D texture;",
		"uniform float intensity;", "",
		"void main(void)", "{",
		"	vec4 color = texture2D(texture, gl_TexCoord[0].st);",
		"	gl_FragColor = vec4(min(color.rgb*intensity, color.a), color.a);",
		"}"};
	
	/**
	 * Float buffers can hold color above alpha, so the scale is left uncapped; the same example
	 * gives 0.6.
	 */
	@ShaderSource
	public final static String[] OCOLORS_INTENSITY_FLOAT = {
		"uniform sampler2D texture;",
		"uniform float intensity;", "",
		"void main(void)", "{",
		"	vec4 color = texture2D(texture, gl_TexCoord[0].st);",
		"	gl_FragColor = vec4(color.rgb*intensity, color.a);",
		"}"};
	
	/**
	 * For A/B glows, alpha is scaled too and capped at 1, so a higher intensity also makes the
	 * glow more opaque. Color is not capped.
	 */
	@ShaderSource
	public final static String[] ABCOLORS_INTENSITY = {
		"uniform sampler2D texture;",
		"uniform float intensity;", "",
		"void main(void)", "{",
		"	vec4 color = texture2D(texture, gl_TexCoord[0].st);",
		"	gl_FragColor = vec4(color.rgb*intensity, min(color.a*intensity, 1.0));",
		"}"};
	
	/**
	 * The generated composite sources only declare their blend_ prototypes. This name is given to
	 * each of them as its ShaderSource attach value.
	 */
	private final static String BLEND_FUNCTIONS =
		"ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions";
	
	/**
	 * At intensity 1 the input is returned unchanged, and doVideoEffect's set absorbs the
	 * duplicate. Any non-original mode uses the A/B program. For original colors, the buffer's
	 * color mode picks the capped or the uncapped version.
	 */
	private IVideoBuffer intensity(IVideoBuffer input, GlowColors colors) {
		double intensity = context.value(this.intensity);
		if (intensity == 1.0)
			return input;
		IShaderProgram program;
		if (colors != GlowColors.ORIGINAL_COLORS)
			program = abColorsIntensityProgram;
		else if (input.getColorMode().isFloat())
			program = oColorsIntensityFloatProgram;
		else
			program = oColorsIntensityProgram;
		Set<GLUniformData> uniforms = new HashSet<GLUniformData>();
		uniforms.add(new GLUniformData("texture", 0));
		uniforms.add(new GLUniformData("intensity", (float)intensity));
		return support.useShaderProgram(program, uniforms, null, input);
	}
	
	/**
	 * Generates a fragment shader that first applies the chosen blend to glow (sampled from
	 * texDst) and orig (sampled from texSrc) at the given opacity. It then combines the result
	 * with orig through blend_normal at opacity 1, and onTop only swaps the two color arguments of
	 * that final call. For example, "multiply" with onTop true calls blend_multiply(glow, orig,
	 * opacity) and then blend_normal(orig, glow, 1.0).
	 */
	private static String[] createCompositeSource(boolean onTop, String name, boolean dissolve) {
		boolean normal = name.equals("normal");
		// The dissolve flag adds the dissolveSeed uniform and passes it as a fourth argument. The
		// blend_normal prototype is emitted only when name is not "normal", because the line
		// before already declares it in that case.
		return new String[] {
			"uniform sampler2D texDst;",
			"uniform sampler2D texSrc;",
			"uniform float opacity;",
			dissolve ? "uniform float dissolveSeed;" : "",
			"",
			String.format("vec4 blend_%s(vec4 pDst, vec4 pSrc, float opacity%s);", 
					name, dissolve ? ", float dissolveSeed" : ""),
			!normal ? "vec4 blend_normal(vec4 pDst, vec4 pSrc, float opacity);" : "",
			"",
			"void main(void)", "{",
			"	vec4 glow = texture2D(texDst, gl_TexCoord[0].st);",
			"	vec4 orig = texture2D(texSrc, gl_TexCoord[1].st);",
			String.format("	glow = blend_%s(glow, orig, opacity%s);", 
					name, dissolve ? ", dissolveSeed" : ""),
			String.format(
			"	gl_FragColor = blend_normal(%s, 1.0);", 
					onTop ? "orig, glow" : "glow, orig"),
			"}"};
	}
	
	/**
	 * Holds one generated source per blend mode, built with onTop true. Each field name is the
	 * upper-case form of the name it passes, and only DISSOLVE passes dissolve as true.
	 */
	public static class CompositeOnTop {
		private static String[] createCompositeSource(String name, boolean dissolve) {
			return Glow.createCompositeSource(true, name, dissolve);
		}
		private static String[] createCompositeSource(String name) {
			return Glow.createCompositeSource(true, name, false);
		}
		@ShaderSource(attach = BLEND_FUNCTIONS) 
		public final static String[] NONE = 
			createCompositeSource("none"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] NORMAL = 
			createCompositeSource("normal"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] DISSOLVE = 
			createCompositeSource("dissolve", true);
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] DARKEN = 
			createCompositeSource("darken"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] MULTIPLY = 
			createCompositeSource("multiply"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] COLOR_BURN = 
			createCompositeSource("color_burn"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LINEAR_BURN = 
			createCompositeSource("linear_burn"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] DARKER_COLOR = 
			createCompositeSource("darker_color");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] ADD = 
			createCompositeSource("add"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LIGHTEN = 
			createCompositeSource("lighten"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SCREEN = 
			createCompositeSource("screen"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] COLOR_DODGE = 
			createCompositeSource("color_dodge"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LINEAR_DODGE = 
			createCompositeSource("linear_dodge"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LIGHTER_COLOR = 
			createCompositeSource("lighter_color");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] OVERLAY = 
			createCompositeSource("overlay"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SOFT_LIGHT = 
			createCompositeSource("soft_light"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] HARD_LIGHT = 
			createCompositeSource("hard_light"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LINEAR_LIGHT = 
			createCompositeSource("linear_light"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] VIVID_LIGHT = 
			createCompositeSource("vivid_light"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] PIN_LIGHT = 
			createCompositeSource("pin_light");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] HARD_MIX = 
			createCompositeSource("hard_mix");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] DIFFERENCE = 
			createCompositeSource("difference"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] EXCLUSION = 
			createCompositeSource("exclusion");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] HUE = 
			createCompositeSource("hue"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SATURATION = 
			createCompositeSource("saturation"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] COLOR = 
			createCompositeSource("color"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LUMINOSITY = 
			createCompositeSource("luminosity"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] STENCIL_ALPHA = 
			createCompositeSource("stencil_alpha"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] STENCIL_LUMA = 
			createCompositeSource("stencil_luma"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SILHOUETTE_ALPHA = 
			createCompositeSource("silhouette_alpha");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SILHOUETTE_LUMA = 
			createCompositeSource("silhouette_luma");
	} 
	
	/**
	 * Holds the same list built with onTop false, so the final blend_normal call receives glow
	 * first and orig second.
	 */
	public static class CompositeBehind {
		private static String[] createCompositeSource(String name, boolean dissolve) {
			return Glow.createCompositeSource(false, name, dissolve);
		}
		private static String[] createCompositeSource(String name) {
			return Glow.createCompositeSource(false, name, false);
		}
		@ShaderSource(attach = BLEND_FUNCTIONS) 
		public final static String[] NONE = 
			createCompositeSource("none"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] NORMAL = 
			createCompositeSource("normal"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] DISSOLVE = 
			createCompositeSource("dissolve", true);
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] DARKEN = 
			createCompositeSource("darken"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] MULTIPLY = 
			createCompositeSource("multiply"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] COLOR_BURN = 
			createCompositeSource("color_burn"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LINEAR_BURN = 
			createCompositeSource("linear_burn"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] DARKER_COLOR = 
			createCompositeSource("darker_color");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] ADD = 
			createCompositeSource("add"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LIGHTEN = 
			createCompositeSource("lighten"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SCREEN = 
			createCompositeSource("screen"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] COLOR_DODGE = 
			createCompositeSource("color_dodge"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LINEAR_DODGE = 
			createCompositeSource("linear_dodge"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LIGHTER_COLOR = 
			createCompositeSource("lighter_color");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] OVERLAY = 
			createCompositeSource("overlay"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SOFT_LIGHT = 
			createCompositeSource("soft_light"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] HARD_LIGHT = 
			createCompositeSource("hard_light"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LINEAR_LIGHT = 
			createCompositeSource("linear_light"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] VIVID_LIGHT = 
			createCompositeSource("vivid_light"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] PIN_LIGHT = 
			createCompositeSource("pin_light");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] HARD_MIX = 
			createCompositeSource("hard_mix");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] DIFFERENCE = 
			createCompositeSource("difference"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] EXCLUSION = 
			createCompositeSource("exclusion");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] HUE = 
			createCompositeSource("hue"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SATURATION = 
			createCompositeSource("saturation"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] COLOR = 
			createCompositeSource("color"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] LUMINOSITY = 
			createCompositeSource("luminosity"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] STENCIL_ALPHA = 
			createCompositeSource("stencil_alpha"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] STENCIL_LUMA = 
			createCompositeSource("stencil_luma"); 
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SILHOUETTE_ALPHA = 
			createCompositeSource("silhouette_alpha");
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public final static String[] SILHOUETTE_LUMA = 
			createCompositeSource("silhouette_luma");
	}
	
	/**
	 * When both composite and operation are NONE, the glow alone is returned. Otherwise the
	 * support at the composite's ordinal blends orig and glow at opacity 1. ON_TOP and BEHIND use
	 * the generated classes, and NONE uses the third support, which gets no programs class in the
	 * constructor.
	 */
	private IVideoBuffer composite(IVideoBuffer glow, IVideoBuffer orig) {
		GlowComposite composite = 
			context.value(this.composite);
		BlendMode operation = context.value(this.operation);
		if ((composite == GlowComposite.NONE) && 
				(operation == BlendMode.NONE))
			return glow;
		return blendSupports[composite.ordinal()].
			blend(orig, glow, null, operation, 1.0, context);
	}
		
}
