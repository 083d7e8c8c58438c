/*
 * Renders a radial colour gradient into a video buffer for the given bounds. A fragment shader
 * measures each pixel's distance from the centre and looks up a 1D colour texture built between
 * two radii. createGradient works out the inner radius and the radius span, swapping the colours
 * when radiusA is the larger radius. It then draws one quad with the shader, deletes the texture
 * on every path and hands the buffer over only on success.
 */
package ch.welrorel.javie.effects.generate;

import ch.welrorel.javie.api.BlendMode;
import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.IAnimatableColor;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.Effect;
import ch.welrorel.javie.api.annotations.Property;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.api.services.IBlendSupport;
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

@Effect(
	id = "ch.welrorel.javie.RadialGradient2",
	category = "ch.welrorel.javie.api.effectCategory.generate"
)
public class RadialGradient2 extends GradientBase {

	@Property
	private IAnimatableVec2d center;
	
	@Property(value = "0", min = "0", max = "4000")
	private IAnimatableDouble radiusA;
	
	@Property(value = "100", min = "0", max = "4000")
	private IAnimatableDouble radiusB;
	
	@Property("1,1,1")
	private IAnimatableColor colorA;
	
	@Property("0,0,0")
	private IAnimatableColor colorB;
	
	@Property("RGB")
	private IAnimatableEnum<ColorSpace> colorSpace;
	
	@Property("CLAMP_TO_EDGE")
	private IAnimatableEnum<RepeatMode> repeatMode;
	
	@Property(value = "100", min = "0", max = "100")
	private IAnimatableDouble opacity;
	
	@Property
	private IAnimatableEnum<BlendMode> blendMode;
	
	private final IVideoRenderSupport support;
	private final IShaderProgram program;
	
	/**
	 * The shader maps a distance of innerRadius to texture coordinate 0 and innerRadius+radiusDiff
	 * to 1. With innerRadius 50 and radiusDiff 100, a pixel 100 away samples at 0.5, and how
	 * values outside 0..1 appear is left to the texture's repeat mode.
	 */
	@ShaderSource
	public static final String[] RADIAL_SAMPLER = {
		"uniform sampler1D texture;",
		"uniform vec2 center;",
		"uniform float innerRadius;",
		"uniform float radiusDiff;",
		"",
		"void main(void)",
		"{",
		"\tfloat d = distance(center, gl_FragCoord.st);",
		"\tgl_FragColor = texture1D(texture, (d-innerRadius)/radiusDiff);",
		"}",
	};
	
	@Inject
	public RadialGradient2 (
		IVideoEffectContext context,
		IBlendSupport blendSupport,
		ITexture1DSupport tex1DSupport,
		IArrayPools arrayPools,
		IVideoRenderSupport support,
		IShaderRegistry shaders
	) {
		super(context, blendSupport, tex1DSupport, arrayPools);
		this.support = support;
		// Looks up the program compiled from the RADIAL_SAMPLER field of this class.
		program = shaders.getProgram(RadialGradient2.class, "RADIAL_SAMPLER");
	}
	
	@Override
	public IVideoBuffer doVideoEffect () {
		// Opacity runs from 0 to 100 and is passed on as a fraction, for example 25 becomes 0.25.
		return doGradientEffect(context.value(blendMode), context.value(opacity) / 100.0);
	}
	
	protected IVideoBuffer createGradient (VideoBounds bounds) {
		Resolution resolution = context.getVideoResolution();
		Vec2d center = resolution.scale(context.value(this.center));
		double radiusA = resolution.scale(context.value(this.radiusA));
		double radiusB = resolution.scale(context.value(this.radiusB));
		Color colorA = context.value(this.colorA);
		Color colorB = context.value(this.colorB);
		ColorSpace colorSpace = context.value(this.colorSpace);
		RepeatMode repeatMode = context.value(this.repeatMode);
		final double innerRadius;
		final double radiusDiff;
		// The texture always runs from the smaller radius outward, so radiusDiff is never
		// negative.
		if (radiusA <= radiusB) {
			innerRadius = radiusA;
			radiusDiff = radiusB - radiusA;
		} else {
			innerRadius = radiusB;
			radiusDiff = radiusA - radiusB;
			// Swapping the colours keeps colorA at radiusA. For radiusA 150 and radiusB 50, the
			// texture runs from colorB at 50 to colorA at 150.
			Color tmp = colorA;
			colorA = colorB;
			colorB = tmp;
			// Exchanges the two HSL modes to go with the swapped endpoints, while RGB needs no
			// change.
			switch (colorSpace) {
			case HSL:
				colorSpace = ColorSpace.HSL_REVERSE_HUE;
				break;
			case HSL_REVERSE_HUE:
				colorSpace = ColorSpace.HSL;
				break;
			default:
				break;
			}
		}
		// One texel per pixel of radius span, clamped to 2..4000, so a span of 100 gives 100
		// texels and a span of 0 gives 2.
		int texSize = Math.min(Math.max((int) Math.ceil(radiusDiff), 2), 4000);

		int texture;
		switch (colorSpace) {
		case RGB:
			texture = createRGBGradientTexture(colorA, colorB, texSize, repeatMode);
			break;
		case HSL:
			texture = createHSLGradientTexture(colorA, colorB, false, texSize, repeatMode);
			break;
		case HSL_REVERSE_HUE:
			texture = createHSLGradientTexture(colorA, colorB, true, texSize, repeatMode);
			break;
		default:
			throw new Error();
		}

		IVideoBuffer gradient = null;
		try {
			Set<GLUniformData> uniforms = new HashSet<>();
			// Sampler unit 0 matches the GL_TEXTURE0 unit that the operation binds the texture to.
			uniforms.add(new GLUniformData("texture", 0));
			// The centre is made relative to the bounds origin to match gl_FragCoord, which counts
			// pixels of the buffer being drawn.
			uniforms.add(new GLUniformData("center", 2, FloatBuffer.wrap(new float[] { (float) (center.x - bounds.x), (float) (center.y - bounds.y) })));
			uniforms.add(new GLUniformData("innerRadius", (float) innerRadius));
			uniforms.add(new GLUniformData("radiusDiff", (float) radiusDiff));
			
			Runnable operation = new Runnable() {
				public void run () {
					GL2 gl = context.getGL().getGL2();
					gl.glActiveTexture(GL2.GL_TEXTURE0);
					gl.glBindTexture(GL2.GL_TEXTURE_1D, texture);
					support.ortho2D(bounds);
					support.quad2D(bounds);
				}
			};
			
			gradient = context.createVideoBuffer(bounds);
			gradient.clear();
			// Only texture state is named in the mask, because the operation binds a texture but
			// enables nothing.
			support.useShaderProgram(program, uniforms, operation, GL2.GL_TEXTURE_BIT, gradient);
			IVideoBuffer result = gradient;
			// Clearing the local variable hands ownership to the caller, so the finally block
			// disposes the buffer only when an exception occurred first.
			gradient = null;
			return result;
		} finally {
			if (gradient != null)
				gradient.dispose();
			// The texture is deleted once drawing ends, whether or not it succeeded.
			deleteTextures(texture);
		}
	}
}
