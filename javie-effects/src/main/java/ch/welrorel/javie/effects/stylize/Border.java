/*
 * Draws a colored border around the previous effect's opaque content. First it turns the source
 * alpha into a 0 to 1 mask between cutoff and threshold. It then blurs that mask with a gaussian
 * or box blur of the scaled size. A fragment shader chosen by position and borderOnly then maps
 * the blurred mask through a shared arcsine lookup table and composites the border color with the
 * source. getVideoBounds must report the same grown bounds that doVideoEffect's blur produces. The
 * lookup texture is one static GL texture name, created lazily on first render and reused by every
 * instance.
 */
package ch.welrorel.javie.effects.stylize;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IAnimatableBoolean;
import ch.welrorel.javie.api.IAnimatableColor;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Quality;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IBlurSupport;
import ch.welrorel.javie.api.services.IBlurSupport.BlurDimensions;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.ITexture1DSupport;
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.api.services.IVideoRenderSupport;

import com.google.inject.Inject;

import java.nio.FloatBuffer;
import java.util.HashSet;
import java.util.Set;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLUniformData;

/**
 * The {@code Border} effect draws a border around the non-transparent
 * content of the previous effect, derived from its blurred alpha.
 */
@Effect(id = "ch.welrorel.javie.Border", category = "ch.welrorel.javie.api.effectCategory.stylize")
public class Border {
	
	/** The border's style. */
	public enum Style {
		/** The border is smooth (gaussian blur). */
		SMOOTH,
		/** The border uses a box blur. */
		BOX
	}
	
	/** The border's position. */
	public enum Position {
		/** The border is outside the regular content boundaries. */
		OUTSIDE,
		/** The border is inside the regular content boundaries. */
		INSIDE,
		/** The border is on both sides of the regular
		 * content boundaries. */
		BOTH
	}
	
	/** The width of the border. */
	@Property(value = "3", min = "0", max = "50")
	private IAnimatableDouble size;
	
	/** The border softness: 0 is very sharp, 100 is very smooth. */
	@Property(value = "0", min = "0", max = "100")
	private IAnimatableDouble softness;
	
	/** When true, only the border is output, without the source. */
	@Property
	private IAnimatableBoolean borderOnly;
	
	/** The alpha level (in percent) at which the source counts as opaque. */
	@Property(value = "100", min = "0", max = "100")
	private IAnimatableDouble threshold;
	
	/** The alpha level (in percent) below which the source counts as
	 * fully transparent. */
	@Property(value = "0", min = "0", max = "100")
	private IAnimatableDouble cutoff;
	
	/** The border's style. */
	@Property
	private IAnimatableEnum<Style> style;
	
	/** The border's position. */
	@Property
	private IAnimatableEnum<Position> position;
	
	/** The border fill color. */
	@Property("1,0,0")
	private IAnimatableColor color;
	
	/** The border opacity. */
	@Property(value = "100", min = "0", max = "100")
	private IAnimatableDouble opacity;
	
	/** When true, the thresholded alpha is kept in a 16-bit float buffer
	 * for non-float color modes, unless the quality is DRAFT or the
	 * resolution is scaled down. */
	@Property("true")
	private IAnimatableBoolean accuracy;

	//==============================================================================
	// Variables
	//==============================================================================
	
	private final IVideoEffectContext context;
	/**
	 * Services from injection: support creates buffers and runs shader passes, blurSupport blurs
	 * and predicts blurred bounds, and tex1DSupport uploads the lookup table.
	 */
	private final IVideoRenderSupport support;
	private final IBlurSupport blurSupport;
	private final ITexture1DSupport tex1DSupport;

	/**
	 * All seven programs are fetched once in the constructor: one threshold pass plus six
	 * composite variants, one per position with and without borderOnly.
	 */
	private final IShaderProgram thresholdProgram;
	private final IShaderProgram outsideProgram;
	private final IShaderProgram outsideBOProgram;
	private final IShaderProgram insideProgram;
	private final IShaderProgram insideBOProgram;
	private final IShaderProgram bothProgram;
	private final IShaderProgram bothBOProgram;
	
	/**
	 * GL texture name of the arcsine table, with 0 meaning it has not been created yet; volatile
	 * so the unlocked check in getAsinTexture sees a name stored by another thread.
	 */
	private static volatile int asinTexture = 0;

	//==============================================================================
	// Shader sources
	//==============================================================================
	
	/*
	 * ref = clamp((alpha-cutoff)/(threshold-cutoff), 0.0, 1.0);
	 */
	@ShaderSource
	public static final String[] THRESHOLD = {

		"uniform sampler2D texture;",
		"uniform float cutoff;",
		"uniform float t_minus_c;",
		"",
		"void main(void)",
		"{",
		"	float alpha = texture2D(texture, gl_TexCoord[0].st).a;",
		"	gl_FragColor = vec4(clamp(alpha-cutoff, 0.0, t_minus_c) / t_minus_c);",
		"}"
	};
	
	/*
	 * Texture 0: blurred, thresholded alpha
	 * Texture 1: source image (RGBA)
	 * Texture 2: asin 1D table (alpha)
	 * 
	 * Note: the table holds 2*asin(2*t-1)/PI
	 * 
	 * output = source + border_color*(1-source.a)*a
	 */
	@ShaderSource
	public static final String[] OUTSIDE = {

		"uniform sampler2D texBlurred;",
		"uniform sampler2D texSource;",
		"uniform sampler1D asinTexture;",
		"uniform float threshold;",
		"uniform float size;",
		"uniform float softness;",
		"uniform vec4 color;",
		"",
		"void main(void)",
		"{",
		"	vec4 source = texture2D(texSource, gl_TexCoord[1].st);",
		"	if (source.a >= threshold) {",
		"		gl_FragColor = source + color*(1.0-source.a);",
		"	} else {",
		"		float a = texture2D(texBlurred, gl_TexCoord[0].st).a;",
		"		if (a > 0.00621) {",
		"			a = 1.0+texture1D(asinTexture, a-0.00621).a;",
		"			a = clamp(a*size*(1.0-size*0.01), 0.0, 1.0) * smoothstep(0.0, softness, a);",
		"			gl_FragColor = source + color*(1.0-source.a)*a;",
		"		} else {",
		"			gl_FragColor = source;",
		"		}",
		"	}",
		"}"
	};

	/**
	 * Same as OUTSIDE without the source term: where the source is opaque it outputs color times
	 * (1 - source.a), which is zero at full opacity, and past the border it outputs transparent
	 * black.
	 */
	@ShaderSource
	public static final String[] OUTSIDE_BORDER_ONLY = {

		"uniform sampler2D texBlurred;",
		"uniform sampler2D texSource;",
		"uniform sampler1D asinTexture;",
		"uniform float threshold;",
		"uniform float size;",
		"uniform float softness;",
		"uniform vec4 color;",
		"",
		"void main(void)",
		"{",
		"	vec4 source = texture2D(texSource, gl_TexCoord[1].st);",
		"	if (source.a >= threshold) {",
		"		gl_FragColor = color*(1.0-source.a);",
		"	} else {",
		"		float a = texture2D(texBlurred, gl_TexCoord[0].st).a;",
		"		if (a > 0.00621) {",
		"			a = 1.0+texture1D(asinTexture, a-0.00621).a;",
		"			a = clamp(a*size*(1.0-size*0.01), 0.0, 1.0) * smoothstep(0.0, softness, a);",
		"			gl_FragColor = color*(1.0-source.a)*a;",
		"		} else {",
		"			gl_FragColor = vec4(0.0);",
		"		}",
		"	}",
		"}"
	};
	
	/*
	 * Texture 0: blurred, thresholded alpha
	 * Texture 1: source image (RGBA)
	 * Texture 2: asin 1D table (alpha)
	 * 
	 * output = border_color*a + source*(1-border_color.a*a)
	 */
	@ShaderSource
	public static final String[] INSIDE = {

		"uniform sampler2D texBlurred;",
		"uniform sampler2D texSource;",
		"uniform sampler1D asinTexture;",
		"uniform float threshold;",
		"uniform float size;",
		"uniform float softness;",
		"uniform vec4 color;",
		"",
		"void main(void)",
		"{",
		"	vec4 source = texture2D(texSource, gl_TexCoord[1].st);",
		"	if (source.a < threshold) {",
		"		gl_FragColor = color*(source.a/threshold) + source*(1.0-color.a);",
		"	} else {",
		"		float a = texture2D(texBlurred, gl_TexCoord[0].st).a;",
		"		if (a < 0.99379) {",
		"			a = 1.0-texture1D(asinTexture, a+0.00621).a;",
		"			a = clamp(a*size*(1.0-size*0.01), 0.0, 1.0) * smoothstep(0.0, softness, a);",
		"			gl_FragColor = color*a + source*(1.0-color.a*a);",
		"		} else {",
		"			gl_FragColor = source;",
		"		}",
		"	}",
		"}"
	};

	/**
	 * Same as INSIDE without the source term: pixels below threshold get the color scaled by
	 * source.a/threshold, and pixels deep inside, where the blurred mask stays near 1, become
	 * transparent black.
	 */
	@ShaderSource
	public static final String[] INSIDE_BORDER_ONLY = {

		"uniform sampler2D texBlurred;",
		"uniform sampler2D texSource;",
		"uniform sampler1D asinTexture;",
		"uniform float threshold;",
		"uniform float size;",
		"uniform float softness;",
		"uniform vec4 color;",
		"",
		"void main(void)",
		"{",
		"	vec4 source = texture2D(texSource, gl_TexCoord[1].st);",
		"	if (source.a < threshold) {",
		"		gl_FragColor = color*(source.a/threshold);",
		"	} else {",
		"		float a = texture2D(texBlurred, gl_TexCoord[0].st).a;",
		"		if (a < 0.99379) {",
		"			a = 1.0-texture1D(asinTexture, a+0.00621).a;",
		"			a = clamp(a*size*(1.0-size*0.01), 0.0, 1.0) * smoothstep(0.0, softness, a);",
		"			gl_FragColor = color*a;",
		"		} else {",
		"			gl_FragColor = vec4(0.0);",
		"		}",
		"	}",
		"}"
	};
	
	/*
	 * Texture 0: blurred, thresholded alpha
	 * Texture 1: source image (RGBA)
	 * Texture 2: asin 1D table (alpha)
	 * 
	 * Uses the outside curve below 0.5 and the inside curve above it.
	 * 
	 * output = border_color*a + source*(1-border_color.a*a)
	 */
	@ShaderSource
	public static final String[] BOTH = {

		"uniform sampler2D texBlurred;",
		"uniform sampler2D texSource;",
		"uniform sampler1D asinTexture;",
		"uniform float threshold;",
		"uniform float size;",
		"uniform float softness;",
		"uniform vec4 color;",
		"",
		"void main(void)",
		"{",
		"	vec4 source = texture2D(texSource, gl_TexCoord[1].st);",
		"	float a = texture2D(texBlurred, gl_TexCoord[0].st).a;",
		"	if (a > 0.00621 && a < 0.99379) {",
		"		if (a < 0.5) {",
		"			a = 1.0+texture1D(asinTexture, a-0.00621).a;",
		"		} else {",
		"			a = 1.0-texture1D(asinTexture, a+0.00621).a;",
		"		}",
		"		a = clamp(a*size*(1.0-size*0.01), 0.0, 1.0) * smoothstep(0.0, softness, a);",
		"		gl_FragColor = color*a + source*(1.0-color.a*a);",
		"	} else {",
		"		gl_FragColor = source;",
		"	}",
		"}"
	};

	/**
	 * Same as BOTH but outputs only the border color weighted by the mapped mask, and transparent
	 * black outside the ring.
	 */
	@ShaderSource
	public static final String[] BOTH_BORDER_ONLY = {

		"uniform sampler2D texBlurred;",
		"uniform sampler2D texSource;",
		"uniform sampler1D asinTexture;",
		"uniform float threshold;",
		"uniform float size;",
		"uniform float softness;",
		"uniform vec4 color;",
		"",
		"void main(void)",
		"{",
		"	vec4 source = texture2D(texSource, gl_TexCoord[1].st);",
		"	float a = texture2D(texBlurred, gl_TexCoord[0].st).a;",
		"	if (a > 0.00621 && a < 0.99379) {",
		"		if (a < 0.5) {",
		"			a = 1.0+texture1D(asinTexture, a-0.00621).a;",
		"		} else {",
		"			a = 1.0-texture1D(asinTexture, a+0.00621).a;",
		"		}",
		"		a = clamp(a*size*(1.0-size*0.01), 0.0, 1.0) * smoothstep(0.0, softness, a);",
		"		gl_FragColor = color*a;",
		"	} else {",
		"		gl_FragColor = vec4(0.0);",
		"	}",
		"}"
	};
	
	//==============================================================================
	// Initialization
	//==============================================================================

	@Inject
	public Border(
			IVideoEffectContext context,
			IVideoRenderSupport support,
			IBlurSupport blurSupport,
			ITexture1DSupport tex1DSupport,
			IShaderRegistry shaders) {
		// Services are only stored here; all GL work happens later, in the effect methods.
		this.context = context;
		this.support = support;
		this.blurSupport = blurSupport;
		this.tex1DSupport = tex1DSupport;

		// Each name matches a @ShaderSource field of this class, so renaming one of those arrays
		// requires changing the string here.
		this.thresholdProgram = shaders.getProgram(Border.class, "THRESHOLD");
		this.outsideProgram = shaders.getProgram(Border.class, "OUTSIDE");
		this.outsideBOProgram = shaders.getProgram(Border.class, "OUTSIDE_BORDER_ONLY");
		this.insideProgram = shaders.getProgram(Border.class, "INSIDE");
		this.insideBOProgram = shaders.getProgram(Border.class, "INSIDE_BORDER_ONLY");
		this.bothProgram = shaders.getProgram(Border.class, "BOTH");
		this.bothBOProgram = shaders.getProgram(Border.class, "BOTH_BORDER_ONLY");
	}

	//==============================================================================
	// Effect methods
	//==============================================================================
	
	public VideoBounds getVideoBounds() {
		// Empty previous bounds are passed through unchanged, as doVideoEffect also returns an
		// empty source untouched.
		VideoBounds bounds = context.getPreviousBounds();
		if (bounds.isEmpty()) {
			return bounds;
		}
		Resolution resolution = context.getVideoResolution();
		// The size property is converted through the current resolution, so the blur radius is in
		// pixels of the frame actually rendered.
		double blurSize = resolution.scale(context.value(size));
		Style style = context.value(this.style);
		
		// The blur calls below must use the same kind, size, dimensions and flags as
		// doVideoEffect, box iterations 1 included; otherwise the reported bounds would not match
		// the rendered buffer. A size of 0 means no blur, so the bounds stay as they were.
		if (blurSize > 0) {
			switch (style) {
			case SMOOTH:
				return blurSupport.calcGaussianBlurredBounds(
						bounds,
						blurSize,
						BlurDimensions.BOTH,
						false);
			case BOX:
				return blurSupport.calcBoxBlurredBounds(
						bounds,
						blurSize,
						BlurDimensions.BOTH,
						false,
						1);
			default:
				// Only reachable if Style gains a constant this switch does not handle.
				throw new RuntimeException("unknown Style: "+style);
			}
		} else {
			return bounds;
		}
	}
	
	/**
	 * Runs three GPU passes: threshold the source alpha, blur the result, then composite with the
	 * chosen shader. The returned buffer is new and owned by the caller. Every intermediate buffer
	 * and the source are disposed in the finally block.
	 */
	public IVideoBuffer doVideoEffect() {
		IVideoBuffer source = context.doPreviousEffect();
		// Returning before any allocation keeps the source alive, since the finally block below is
		// not yet entered.
		if (source.getBounds().isEmpty()) {
			return source;
		}
		
    	Resolution resolution = context.getVideoResolution();
		// Percent properties become 0 to 1 fractions. With threshold 80 and cutoff 20 the
		// threshold shader maps alpha 0.1 to 0, 0.5 to (0.5-0.2)/0.6 = 0.5 and 0.8 or more to 1;
		// the defaults of 100 and 0 pass alpha through unchanged.
		double threshold = context.value(this.threshold)/100.0;
		double cutoff = context.value(this.cutoff)/100.0;
		Style style = context.value(this.style);
		Position position = context.value(this.position);
		double size = resolution.scale(context.value(this.size));
		// Softness becomes the upper edge of the smoothstep that the composite shaders apply to
		// the mapped mask value.
		double softness = context.value(this.softness)/100.0;
		boolean accuracy = context.value(this.accuracy);
		
		Color color = context.value(this.color);

		double opacity = context.value(this.opacity)/100.0;

		boolean borderOnly = context.value(this.borderOnly);
    	
    	IShaderProgram program;
		// Position picks the shader family and borderOnly picks whether the source is added back
		// in.
		switch (position) {
		case OUTSIDE:
			program = borderOnly ? outsideBOProgram : outsideProgram;
			break;
		case INSIDE:
			program = borderOnly ? insideBOProgram : insideProgram;
			break;
		case BOTH:
			program = borderOnly ? bothBOProgram : bothProgram;
			break;
		default:
			throw new RuntimeException("unknown Position: "+position);
		}
		
    	IVideoBuffer blurred = null;
    	IVideoBuffer thresholded = null;
    	IVideoBuffer output = null;
    	
    	try {
			// One set serves both passes and is cleared before the composite uniforms are added.
			Set<GLUniformData> uniforms = new HashSet<GLUniformData>();
	    	// Threshold the source
			uniforms.add(new GLUniformData("texture", 0));
			uniforms.add(new GLUniformData("cutoff", (float)cutoff));
			// The shader clamps alpha-cutoff to the range 0 to t_minus_c and divides by it, which
			// gives the normalized ramp.
			uniforms.add(new GLUniformData("t_minus_c", (float)(threshold-cutoff)));
			
			// A 16-bit float mask is used only when the color mode is not already float, accuracy
			// is on, quality is not DRAFT and the resolution scale is at least 1; otherwise the
			// default buffer for the bounds is used.
			if (!context.getColorMode().isFloat() && accuracy && (context.getQuality() != Quality.DRAFT) && !(resolution.scale < 1.0)) {
				thresholded = support.createVideoBuffer(source.getBounds(), ColorMode.RGBA16_FLOAT);
			} else {
				thresholded = support.createVideoBuffer(source.getBounds());
			}
			// The threshold shader writes the ramp into all four channels; the later passes read
			// only its alpha.
			support.useShaderProgram(
					thresholdProgram,
					uniforms,
					thresholded,
					source);
			
	    	// Blur the source
			if (size > 0) {
				// Flags, dimensions and box iterations mirror getVideoBounds so that
				// blurred.getBounds() equals the bounds reported there.
				switch (style) {
				case SMOOTH:
					blurred = blurSupport.gaussianBlur(
							thresholded,
							size,
							BlurDimensions.BOTH,
							false,
							false);
					break;
				case BOX:
					blurred = blurSupport.boxBlur(
							thresholded,
							size,
							BlurDimensions.BOTH,
							false,
							false,
							1);
					break;
				default:
					throw new RuntimeException("unknown Style: "+style);
				}
			} else {
				// With no blur both variables point at the same buffer; the finally block compares
				// identities so that it is disposed only once.
				blurred = thresholded;
			}

	    	// Render the actual effect
			output = support.createVideoBuffer(blurred.getBounds());
			// The table is fetched, and created on first use, before the composite pass, and
			// captured as a final local so that the Runnable can bind it.
			final int asinTexture = getAsinTexture();
			final IVideoBuffer outbuf = output;
			final IVideoBuffer inbuf0 = blurred;
			final IVideoBuffer inbuf1 = source;
			// Binds the table to texture unit 2 to match the asinTexture sampler uniform. It then
			// draws the output quad with the blurred mask as the first input and the source as the
			// second, matching samplers 0 and 1 and texture coordinates 0 and 1 in the shaders.
			Runnable operation = new Runnable() {
				public void run() {
					GL2 gl = context.getGL().getGL2();
					gl.glActiveTexture(GL2.GL_TEXTURE2);
					gl.glBindTexture(GL2.GL_TEXTURE_1D, asinTexture);
					support.ortho2D(outbuf);
					support.quad2D(outbuf, inbuf0, inbuf1);
				}
			};
			
			uniforms.clear();
			uniforms.add(new GLUniformData("texBlurred", 0));
			uniforms.add(new GLUniformData("texSource", 1));
			uniforms.add(new GLUniformData("asinTexture", 2));
			// The composite shaders compare this threshold against the raw source alpha, not
			// against the thresholded mask.
			uniforms.add(new GLUniformData("threshold", (float)threshold));
			// Size is in scaled pixels, and the shaders multiply the mapped mask by
			// size*(1-size*0.01). At size 3 that factor is 2.91, so any mapped value above about
			// 0.344 reaches full border strength. At size 50 the factor is 25.
			uniforms.add(new GLUniformData("size", (float)size));
			// In the color uniform below, the default red at opacity 50 becomes (0.5, 0, 0, 0.5).
			uniforms.add(new GLUniformData("softness", (float)softness));
			// Note: the color is premultiplied by opacity
			uniforms.add(new GLUniformData("color", 4,
					toFloatBuffer(
							color.r*opacity,
							color.g*opacity,
							color.b*opacity,
							opacity)));
			
			// GL_TEXTURE_BIT is the OpenGL attribute group covering texture bindings, which the
			// Runnable changes on unit 2.
			int pushAttribs = GL2.GL_TEXTURE_BIT;
			support.useShaderProgram(program, uniforms, operation, pushAttribs, output, blurred, source);
			
			IVideoBuffer result = output;
			output = null; // keep the finally block from disposing it
			return result;
    	} finally {
    		// When size is 0, blurred is the same object as thresholded and is freed only by the
    		// next check.
    		if ((blurred != null) && (blurred != thresholded)) {
    			blurred.dispose();
    		}
    		if (thresholded != null) {
    			thresholded.dispose();
    		}
    		// Output is still non-null here only when an exception was thrown after it was
    		// created.
    		if (output != null) {
    			output.dispose();
    		}
    		// The source is disposed on every path that reaches the try block, because the result
    		// is always the separate output buffer.
    		source.dispose();
    	}
	}

	/**
	 * Narrows each double to a float and wraps the array, so the buffer's length equals the
	 * argument count: four for the color uniform, matching the component count passed with it.
	 */
	private FloatBuffer toFloatBuffer(double... data) {
		float[] floats = new float[data.length];
		for (int i = 0; i < data.length; i++) {
			floats[i] = (float)data[i];
		}
		return FloatBuffer.wrap(floats);
	}
	
	/**
	 * Uses double-checked creation. The table is computed without the lock, so threads racing on
	 * first use may each compute it, but only the first to enter the block uploads it. Entry i
	 * holds 2*asin(2*i/255-1)/PI: index 0 gives -1, index 255 gives 1, and index 128 gives about
	 * 0.0025. The float format GL_ALPHA32F is what keeps the negative half of the table.
	 */
	private int getAsinTexture() {
		if (asinTexture == 0) {
			float[] texData = new float[256];
			for (int i = 0; i < texData.length; i++) { 
				double y = i / 255.0;
				texData[i] = (float)(2*Math.asin(2*y-1)/Math.PI);
			}
			synchronized (Border.class) {
				if (asinTexture == 0) {
					asinTexture = tex1DSupport.texture1DFromArray(
							texData, GL2.GL_ALPHA, GL2.GL_ALPHA32F);
				}
			}
		}
		return asinTexture;
	}
}
