/*
 * Runs compositing blends on the GPU by drawing a source buffer over a destination buffer with a
 * fragment shader program chosen per BlendMode. The constructor and setProgramsClass fill a map
 * from each mode to a program that the shader registry keeps under a source class and the mode's
 * name; replace can swap single entries afterwards. The public blend and dissolve methods compute
 * a dissolve seed or reject modes that need one, then pass through the private blend, which builds
 * the uniforms and runs the mapped program. The nested classes hold the GLSL main functions for
 * four ways of handling alpha, and each calls a blend_<name> function that comes from the attached
 * source.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.BlendMode;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IBlendSupport;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.Util;

import com.google.inject.Inject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.jogamp.opengl.GLUniformData;

/**
 * Holds one program set at a time, so a call to setProgramsClass affects every later blend on this
 * instance.
 */
public class BlendSupportImpl implements IBlendSupport {
	
	private static final String BLEND_FUNCTIONS =
			"ch.welrorel.javie.core.shaders.BlendModeShaders.blend_functions";
	
	private final IVideoRenderSupport support;
	private final IShaderRegistry shaders;
	/**
	 * Remembered only so that replace(mode, null) can reload that mode's program from the class
	 * currently in use.
	 */
	private Class<?> programsClass;
	/**
	 * Has a key for every BlendMode except DANCING_DISSOLVE, which reuses the DISSOLVE entry.
	 */
	private Map<BlendMode,IShaderProgram> programs;

	/**
	 * Starts with the Premult programs; if the registry lacks any of them, setProgramsClass throws
	 * and construction fails.
	 */
	@Inject
	public BlendSupportImpl(IVideoRenderSupport support,
			IShaderRegistry shaders) {
		this.support = support;
		this.shaders = shaders;
		setProgramsClass(Premult.class);
	}
	
	/**
	 * Returns a class token meant for setProgramsClass, whose programs premultiply a
	 * straight-alpha source before blending.
	 */
	public Class<?> getUnmultSrcClass() {
		return UnmultSrc.class;
	}
	
	/**
	 * True selects programs that also rescale NONE, NORMAL and DISSOLVE by the destination alpha;
	 * false keeps those three as plain Premult and mattes only the other modes.
	 */
	public Class<?> getPremultAndMatteClass(boolean normalCategory) {
		return normalCategory ? PremultAndMatteWithNormalCategory.class :
			                    PremultAndMatteWithoutNormalCategory.class;
	}
	
	/**
	 * Looks up each mode's program by the mode's constant name in the given class and throws
	 * IllegalArgumentException on the first one that is missing.
	 */
	@Override
	public void setProgramsClass(Class<?> programsClass) {
		// Fills a local map and assigns both fields only after every lookup has succeeded. A
		// failed call therefore leaves the previous class and programs in place, while a
		// successful call drops any earlier replace overrides.
		Map<BlendMode,IShaderProgram> programs = new HashMap<>();
		Set<BlendMode> values = Util.newSet(Arrays.asList(BlendMode.values()));
		// DANCING_DISSOLVE gets no lookup and no entry, because the private blend remaps it to
		// DISSOLVE before reading the map.
		values.remove(BlendMode.DANCING_DISSOLVE);
		for (BlendMode blendMode : values) {
			IShaderProgram program =
					shaders.getProgram(programsClass, blendMode.name());
			if (program == null)
				throw new IllegalArgumentException(String.format(
						"no shader program found for BlendMode.%s in class %s",
						blendMode.name(), programsClass.getName()));
			programs.put(blendMode, program);
		}
		this.programsClass = programsClass;
		this.programs = programs;
	}
	
	/**
	 * Overrides one mode's program until the next setProgramsClass. Passing null restores the
	 * program the registry holds for the current class.
	 */
	@Override
	public void replace(BlendMode blendMode, IShaderProgram program) {
		if (blendMode == BlendMode.DANCING_DISSOLVE)
			throw new IllegalArgumentException(
					"DANCING_DISSOLVE uses same program as DISSOLVE");
		if (program == null)
			program = shaders.getProgram(programsClass, blendMode.name());
		programs.put(blendMode, program);
	}

	/**
	 * Every public blend path ends here. opacity and dissolveSeed are narrowed to float because
	 * the shaders declare them as float uniforms.
	 */
	private IVideoBuffer blend(IVideoBuffer src, IVideoBuffer dstIn,
			IVideoBuffer dstOut, BlendMode blendMode, double opacity,
			double dissolveSeed) {
		// Uses a new set on each call, so concurrent calls do not share uniform state through this
		// object.
		Set<GLUniformData> uniforms = new HashSet<>();
		uniforms.add(new GLUniformData("opacity", (float)opacity));
		// DISSOLVE deliberately falls through into DANCING_DISSOLVE, so both get the seed uniform.
		// Other modes match no case and skip it, because their shaders do not declare
		// dissolveSeed.
		switch (blendMode) {
		case DISSOLVE:
			// ...no break
		case DANCING_DISSOLVE:
			// This remap is required, because programs has no DANCING_DISSOLVE key and the lookup
			// below would otherwise return null.
			blendMode = BlendMode.DISSOLVE;
			uniforms.add(new GLUniformData("dissolveSeed", (float)dissolveSeed));
		}
		// The samplers read texture units 0 and 1, and dstIn is passed to the support ahead of src
		// in the call below, in the same order.
		uniforms.add(new GLUniformData("texDst", 0));
		uniforms.add(new GLUniformData("texSrc", 1));
		// dstOut is passed through unchanged, and the buffer the support returns is handed back to
		// the caller.
		return support.useShaderProgram(programs.get(blendMode), uniforms, dstOut, dstIn, src);
	}

	/**
	 * Derives the seed from the effect's name, so different effects dissolve differently and the
	 * same effect repeats the same pattern.
	 */
	@Override
	public IVideoBuffer blend(IVideoBuffer src, IVideoBuffer dstIn,
			IVideoBuffer dstOut, BlendMode blendMode, double opacity,
			IVideoEffectContext context) {
		double dissolveSeed;
		switch (blendMode) {
		case DISSOLVE:
			// Scales the name's hash into roughly -100 to 100. For example, a hash of 1073741823
			// gives 100 * 1073741823 / 2147483647, about 50.0. The 100. literal forces double
			// arithmetic, so the int division cannot truncate to 0.
			dissolveSeed = 100. * context.getEffectName().hashCode()
					/ Integer.MAX_VALUE;
			break;
		case DANCING_DISSOLVE:
			// Adds the current time in seconds to the same value, so the pattern moves over time.
			// With the hash above, at 2.5 s the seed is about 52.5.
			dissolveSeed = 100. * context.getEffectName().hashCode()
					/ Integer.MAX_VALUE + context.getTime().toSecond();
			break;
		// Non-dissolve modes ignore the seed, because the private blend adds the uniform only for
		// the two dissolve cases.
		default:
			dissolveSeed = 0.;
			break;
		}
		return blend(src, dstIn, dstOut, blendMode, opacity, dissolveSeed);
	}
	
	/**
	 * Has no context from which to derive a seed, so it refuses both dissolve modes. Callers must
	 * use the context overload or dissolve(), which takes an explicit seed.
	 */
	@Override
	public IVideoBuffer blend(IVideoBuffer src, IVideoBuffer dstIn,
			IVideoBuffer dstOut, BlendMode blendMode, double opacity) {
		if (blendMode == BlendMode.DISSOLVE |
				blendMode == BlendMode.DANCING_DISSOLVE)
			throw new IllegalArgumentException("Neither DISSOLVE nor "
					+ "DANCING_DISSOLVE can be used. Use anothor blend "
					+ "method or dissolve method.");
		return blend(src, dstIn, dstOut, blendMode, opacity, 0.);
	}

	/**
	 * Always uses the DISSOLVE program with the caller's seed as given. A seed that changes per
	 * frame gives a moving dissolve.
	 */
	@Override
	public IVideoBuffer dissolve(IVideoBuffer src, IVideoBuffer dstIn,
			IVideoBuffer dstOut, double opacity, double seed) {
		return blend(src, dstIn, dstOut, BlendMode.DISSOLVE, opacity, seed);
	}

	/**
	 * Each array is a fragment shader main that passes the sampled premultiplied dst and src
	 * straight to blend_<name>. setProgramsClass finds an array by matching a field name to a
	 * BlendMode name, so every mode except DANCING_DISSOLVE needs a field here.
	 */
	public static class Premult {
		
		/**
		 * With dissolve true, this adds the dissolveSeed uniform and an extra blend_<name>
		 * parameter. With dissolve false, that slot holds an empty line, so the array keeps the
		 * same layout. The dst coordinates come from gl_TexCoord[0] and the src coordinates from
		 * gl_TexCoord[1].
		 */
		private static String[] createSource(String name, boolean dissolve) {
			return new String[] {
					"uniform sampler2D texDst;",
			    	"uniform sampler2D texSrc;",
			    	"uniform float opacity;",
			    	dissolve ? "uniform float dissolveSeed;" : "",
			    	"",
			    	String.format("vec4 blend_%s(vec4 pDst, vec4 pSrc, float opacity%s);", name, dissolve ? ", float dissolveSeed" : ""),
			    	"",
			    	"void main(void)",
			    	"{",
			    	"\tvec4 dst = texture2D(texDst, gl_TexCoord[0].st);",
			        "\tvec4 src = texture2D(texSrc, gl_TexCoord[1].st);",
			        String.format("\tgl_FragColor = blend_%s(dst, src, opacity%s);", name, dissolve ? ", dissolveSeed" : ""),
			    	"}"
			};
		}
		
		/**
		 * Shortcut for every mode except DISSOLVE, the only one whose shader needs the seed.
		 */
		private static String[] createSource(String name) {
			return createSource(name, false);
		}
		
		
		/**
		 * The GLSL name passed here must match a function defined in the attached source, or the
		 * program will not link.
		 */
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] NONE = createSource("none");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] NORMAL = createSource("normal");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DISSOLVE = createSource("dissolve", true);
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DARKEN = createSource("darken");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] MULTIPLY = createSource("multiply");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR_BURN = createSource("color_burn");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_BURN = createSource("linear_burn");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DARKER_COLOR = createSource("darker_color");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] ADD = createSource("add");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LIGHTEN = createSource("lighten");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SCREEN = createSource("screen");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR_DODGE = createSource("color_dodge");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_DODGE = createSource("linear_dodge");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LIGHTER_COLOR = createSource("lighter_color");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] OVERLAY = createSource("overlay");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SOFT_LIGHT = createSource("soft_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HARD_LIGHT = createSource("hard_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_LIGHT = createSource("linear_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] VIVID_LIGHT = createSource("vivid_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] PIN_LIGHT = createSource("pin_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HARD_MIX = createSource("hard_mix");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DIFFERENCE = createSource("difference");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] EXCLUSION = createSource("exclusion");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HUE = createSource("hue");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SATURATION = createSource("saturation");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR = createSource("color");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LUMINOSITY = createSource("luminosity");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] STENCIL_ALPHA = createSource("stencil_alpha");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] STENCIL_LUMA = createSource("stencil_luma");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SILHOUETTE_ALPHA = createSource("silhouette_alpha");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SILHOUETTE_LUMA = createSource("silhouette_luma");
		
	}
	
	/**
	 * Blends like Premult, then forces the result to the destination's coverage so the layer
	 * cannot spread beyond the destination's matte.
	 */
	public static class PremultAndMatteWithNormalCategory {

		/**
		 * Divides the blend result by its own alpha and multiplies by dst.a, so the output alpha
		 * always equals dst.a. For example, blend (0.4,0.2,0.1,0.5) with dst.a 0.8 becomes
		 * (0.8,0.4,0.2,1.0) * 0.8 = (0.64,0.32,0.16,0.8). A zero blend alpha yields transparent
		 * black, which avoids dividing by zero.
		 */
		private static String[] createSource(String name, boolean dissolve) {
			return new String[] {
					"uniform sampler2D texDst;",
			    	"uniform sampler2D texSrc;",
			    	"uniform float opacity;",
			    	dissolve ? "uniform float dissolveSeed;" : "",
			    	"",
			    	String.format("vec4 blend_%s(vec4 pDst, vec4 pSrc, float opacity%s);", name, dissolve ? ", float dissolveSeed" : ""),
			    	"",
			    	"void main(void)",
			    	"{",
			    	"\tvec4 dst = texture2D(texDst, gl_TexCoord[0].st);",
			        "\tvec4 src = texture2D(texSrc, gl_TexCoord[1].st);",
			        String.format("\tvec4 blend = blend_%s(dst, src, opacity%s);", name, dissolve ? ", dissolveSeed" : ""),
			        "\tif (blend.a != 0.0) {",
			        "\t\tgl_FragColor = blend/blend.a * dst.a;",
			        "\t} else {",
			        "\t\tgl_FragColor = vec4(0.0);",
			        "\t}",
			    	"}"
			};
		}
		
		/**
		 * Shortcut for every mode except DISSOLVE, the only one whose shader needs the seed.
		 */
		private static String[] createSource(String name) {
			return createSource(name, false);
		}

		/**
		 * Written in full without attach, because it calls no blend function: the source is scaled
		 * by opacity and masked by dst.a, and the destination is dropped. For example, src alpha 1
		 * with opacity 0.5 and dst.a 0.8 gives alpha 0.4.
		 */
		@ShaderSource
		public static final String[] NONE = new String[] {
			"uniform sampler2D texDst;",
	    	"uniform sampler2D texSrc;",
	    	"uniform float opacity;",
	    	"",
	    	"",
	    	"void main(void)",
	    	"{",
	    	"\tvec4 dst = texture2D(texDst, gl_TexCoord[0].st);",
	        "\tvec4 src = texture2D(texSrc, gl_TexCoord[1].st);",
	        "\tgl_FragColor = src * opacity * dst.a;",
	    	"}"
		};
		
		/**
		 * Built by the local createSource, so the alpha rescaling from the matte step applies.
		 */
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] NORMAL = createSource("normal");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DISSOLVE = createSource("dissolve", true);
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DARKEN = createSource("darken");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] MULTIPLY = createSource("multiply");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR_BURN = createSource("color_burn");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_BURN = createSource("linear_burn");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DARKER_COLOR = createSource("darker_color");
		
		/**
		 * Written in full and unattached: src.rgb is scaled by opacity and dst.a and then added
		 * onto dst.rgb, and the alpha stays dst.a. Because there is no divide by alpha, dst.a of 0
		 * contributes no source color.
		 */
		@ShaderSource
		public static final String[] ADD = new String[] {
			"uniform sampler2D texDst;",
	    	"uniform sampler2D texSrc;",
	    	"uniform float opacity;",
	    	"",
	    	"void main(void)",
	    	"{",
	    	"\tvec4 dst = texture2D(texDst, gl_TexCoord[0].st);",
	        "\tvec4 src = texture2D(texSrc, gl_TexCoord[1].st);",
	        "\tgl_FragColor = vec4(src.rgb*opacity*dst.a + dst.rgb, dst.a);",
	    	"}"
		};
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LIGHTEN = createSource("lighten");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SCREEN = createSource("screen");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR_DODGE = createSource("color_dodge");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_DODGE = createSource("linear_dodge");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LIGHTER_COLOR = createSource("lighter_color");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] OVERLAY = createSource("overlay");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SOFT_LIGHT = createSource("soft_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HARD_LIGHT = createSource("hard_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_LIGHT = createSource("linear_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] VIVID_LIGHT = createSource("vivid_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] PIN_LIGHT = createSource("pin_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HARD_MIX = createSource("hard_mix");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DIFFERENCE = createSource("difference");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] EXCLUSION = createSource("exclusion");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HUE = createSource("hue");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SATURATION = createSource("saturation");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR = createSource("color");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LUMINOSITY = createSource("luminosity");
		
		/**
		 * Reuses the Premult shader array unchanged, so the four stencil and silhouette modes get
		 * no matte rescaling.
		 */
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] STENCIL_ALPHA = Premult.STENCIL_ALPHA;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] STENCIL_LUMA = Premult.STENCIL_LUMA;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SILHOUETTE_ALPHA = Premult.SILHOUETTE_ALPHA;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SILHOUETTE_LUMA = Premult.SILHOUETTE_LUMA;
		
	}
	
	/**
	 * Field-for-field reuse of the other two classes, so both classes hold exactly the same
	 * arrays. It has no source builder of its own.
	 */
	public static class PremultAndMatteWithoutNormalCategory {

		/**
		 * NONE, NORMAL and DISSOLVE take the unmatted Premult versions. This is the only
		 * difference from the class with the normal category, which includes them in the matte.
		 */
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] NONE = Premult.NONE;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] NORMAL = Premult.NORMAL;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DISSOLVE = Premult.DISSOLVE;
		
		/**
		 * From here through LUMINOSITY every mode uses the matted shader, including the
		 * hand-written ADD.
		 */
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DARKEN = PremultAndMatteWithNormalCategory.DARKEN;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] MULTIPLY = PremultAndMatteWithNormalCategory.MULTIPLY;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR_BURN = PremultAndMatteWithNormalCategory.COLOR_BURN;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_BURN = PremultAndMatteWithNormalCategory.LINEAR_BURN;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DARKER_COLOR = PremultAndMatteWithNormalCategory.DARKER_COLOR;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] ADD = PremultAndMatteWithNormalCategory.ADD;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LIGHTEN = PremultAndMatteWithNormalCategory.LIGHTEN;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SCREEN = PremultAndMatteWithNormalCategory.SCREEN;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR_DODGE = PremultAndMatteWithNormalCategory.COLOR_DODGE;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_DODGE = PremultAndMatteWithNormalCategory.LINEAR_DODGE;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LIGHTER_COLOR = PremultAndMatteWithNormalCategory.LIGHTER_COLOR;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] OVERLAY = PremultAndMatteWithNormalCategory.OVERLAY;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SOFT_LIGHT = PremultAndMatteWithNormalCategory.SOFT_LIGHT;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HARD_LIGHT = PremultAndMatteWithNormalCategory.HARD_LIGHT;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_LIGHT = PremultAndMatteWithNormalCategory.LINEAR_LIGHT;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] VIVID_LIGHT = PremultAndMatteWithNormalCategory.VIVID_LIGHT;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] PIN_LIGHT = PremultAndMatteWithNormalCategory.PIN_LIGHT;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HARD_MIX = PremultAndMatteWithNormalCategory.HARD_MIX;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DIFFERENCE = PremultAndMatteWithNormalCategory.DIFFERENCE;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] EXCLUSION = PremultAndMatteWithNormalCategory.EXCLUSION;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HUE = PremultAndMatteWithNormalCategory.HUE;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SATURATION = PremultAndMatteWithNormalCategory.SATURATION;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR = PremultAndMatteWithNormalCategory.COLOR;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LUMINOSITY = PremultAndMatteWithNormalCategory.LUMINOSITY;
		
		/**
		 * The stencil and silhouette modes stay unmatted, as in both other classes.
		 */
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] STENCIL_ALPHA = Premult.STENCIL_ALPHA;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] STENCIL_LUMA = Premult.STENCIL_LUMA;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SILHOUETTE_ALPHA = Premult.SILHOUETTE_ALPHA;
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SILHOUETTE_LUMA = Premult.SILHOUETTE_LUMA;
	}
	
	/**
	 * Used when the source buffer holds straight, non-premultiplied alpha: main premultiplies src
	 * before the same blend_<name> call that Premult makes.
	 */
	public static class UnmultSrc {
		
		/**
		 * Multiplies src.rgb by src.a inside main; dst is passed through untouched. For example,
		 * src (1,0.5,0,0.5) reaches the blend function as (0.5,0.25,0,0.5), the same form
		 * Premult's blend functions receive.
		 */
		private static String[] createSource(String name, boolean dissolve) {
			return new String[] {
					"uniform sampler2D texDst;",
			    	"uniform sampler2D texSrc;",
			    	"uniform float opacity;",
			    	dissolve ? "uniform float dissolveSeed;" : "",
			    	"",
			    	String.format("vec4 blend_%s(vec4 pDst, vec4 pSrc, float opacity%s);", name, dissolve ? ", float dissolveSeed" : ""),
			    	"",
			    	"void main(void)",
			    	"{",
			    	"\tvec4 dst = texture2D(texDst, gl_TexCoord[0].st);",
			        "\tvec4 src = texture2D(texSrc, gl_TexCoord[1].st);",
			        String.format("\tgl_FragColor = blend_%s(dst, vec4(src.rgb*src.a, src.a), opacity%s);", name, dissolve ? ", dissolveSeed" : ""),
			    	"}"
			};
		}
		
		/**
		 * Shortcut for every mode except DISSOLVE, the only one whose shader needs the seed.
		 */
		private static String[] createSource(String name) {
			return createSource(name, false);
		}
		
		
		/**
		 * Unlike the matte classes, every entry here, NONE and ADD included, is built by
		 * createSource and goes through the attached blend function.
		 */
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] NONE = createSource("none");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] NORMAL = createSource("normal");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DISSOLVE = createSource("dissolve", true);
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DARKEN = createSource("darken");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] MULTIPLY = createSource("multiply");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR_BURN = createSource("color_burn");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_BURN = createSource("linear_burn");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DARKER_COLOR = createSource("darker_color");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] ADD = createSource("add");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LIGHTEN = createSource("lighten");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SCREEN = createSource("screen");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR_DODGE = createSource("color_dodge");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_DODGE = createSource("linear_dodge");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LIGHTER_COLOR = createSource("lighter_color");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] OVERLAY = createSource("overlay");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SOFT_LIGHT = createSource("soft_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HARD_LIGHT = createSource("hard_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LINEAR_LIGHT = createSource("linear_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] VIVID_LIGHT = createSource("vivid_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] PIN_LIGHT = createSource("pin_light");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HARD_MIX = createSource("hard_mix");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] DIFFERENCE = createSource("difference");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] EXCLUSION = createSource("exclusion");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] HUE = createSource("hue");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SATURATION = createSource("saturation");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] COLOR = createSource("color");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] LUMINOSITY = createSource("luminosity");
		
		/**
		 * The stencil and silhouette modes are built here as well, so their sources are
		 * premultiplied like the others rather than reused from Premult.
		 */
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] STENCIL_ALPHA = createSource("stencil_alpha");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] STENCIL_LUMA = createSource("stencil_luma");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SILHOUETTE_ALPHA = createSource("silhouette_alpha");
		
		@ShaderSource(attach = BLEND_FUNCTIONS)
		public static final String[] SILHOUETTE_LUMA = createSource("silhouette_luma");
		
	}

}
