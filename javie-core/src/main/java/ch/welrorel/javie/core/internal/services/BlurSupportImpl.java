/*
 * Blurs video buffers on the GPU with a one-dimensional convolution shader run once per blurred
 * axis. The gaussian and box methods each build a kernel whose weights sum to 1. blur() uploads it
 * as a 1D texture and chains the passes, each rendering the previous buffer into a new one and
 * disposing the intermediate. The kernel texture is deleted once the chain ends. The calc methods
 * give the bounds grown by the kernel radius on each blurred axis, times the iterations for the
 * box blur.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.IVideoBuffer.TextureWrapMode;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IBlurSupport;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.api.services.ITexture1DSupport;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLUniformData;

/**
 * Separable blurs: a horizontal and a vertical pass of a 1D kernel of radius ceil(blur) (a
 * gaussian of sigma blur/2.5, or a box of width 2*blur+1 whose end taps take the fraction), the
 * box repeated iterations times. The blur is always done at full size: fast is not used.
 */
@Singleton
public class BlurSupportImpl implements IBlurSupport {

	/**
	 * Sums 2*radius+1 texels along texelStep, each weighted by the kernel texel at the centre of
	 * cell i+radius; with radius 2, tap -2 reads the kernel at 0.5/5 = 0.1.
	 */
	@ShaderSource
	public static final String[] CONVOLUTION = {
		"uniform sampler2D texture;",
		"uniform sampler1D kernel;",
		"uniform int radius;",
		"uniform vec2 texelStep;",
		"",
		"void main(void)",
		"{",
		"\tvec2 tc = gl_TexCoord[0].st;",
		"\tfloat n = float(radius*2+1);",
		"\tvec4 sum = vec4(0.0);",
		"\tfor (int i = -radius; i <= radius; ++i) {",
		"\t\tsum += texture1D(kernel, (float(i+radius)+0.5)/n).r * texture2D(texture, tc + float(i)*texelStep);",
		"\t}",
		"\tgl_FragColor = sum;",
		"}"
	};

	@Inject
	private RenderContext _context;

	@Inject
	private IVideoRenderSupport _support;

	@Inject
	private IShaderRegistry _shaders;

	@Inject
	private ITexture1DSupport _texture1DSupport;

	public IVideoBuffer gaussianBlur(IVideoBuffer input, double blur, BlurDimensions dimensions,
			boolean repeatEdgePixels, boolean fast) {
		int radius = (int) Math.ceil(blur);
		float[] kernel = new float[radius * 2 + 1];
		// Blur 5 gives radius 5 and sigma 2; blur 0 gives radius 0 and sigma 0, and that single
		// tap weighs 1 instead of dividing by zero.
		double sigma = blur / 2.5, sum = 0;
		for (int i = -radius; i <= radius; i++) {
			sum += kernel[i + radius] = (float) ((sigma > 0) ? Math.exp(-i * i / (sigma * sigma * 2)) : 1);
		}
		// Dividing by the sum makes the weights add up to 1, so overall brightness is kept.
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] /= sum;
		}
		return blur(input, kernel, dimensions, repeatEdgePixels, 1);
	}

	public IVideoBuffer boxBlur(IVideoBuffer input, double blur, BlurDimensions dimensions,
			boolean repeatEdgePixels, boolean fast, int iterations) {
		int radius = (int) Math.ceil(blur);
		float[] kernel = new float[radius * 2 + 1];
		// Each tap gets 1/(2*blur+1) and the end taps are scaled by 1-(radius-blur): blur 2.5
		// gives radius 3, five taps of 1/6 and end taps of 1/12, summing to 1.
		Arrays.fill(kernel, (float) (1 / (blur * 2 + 1)));
		kernel[0] *= 1 - (radius - blur);
		kernel[kernel.length - 1] *= 1 - (radius - blur);
		return blur(input, kernel, dimensions, repeatEdgePixels, iterations);
	}

	public VideoBounds calcGaussianBlurredBounds(VideoBounds bounds, double blur,
			BlurDimensions dimensions, boolean fast) {
		return expand(bounds, (int) Math.ceil(blur), dimensions);
	}

	public VideoBounds calcBoxBlurredBounds(VideoBounds bounds, double blur,
			BlurDimensions dimensions, boolean fast, int iterations) {
		// Each box iteration widens the result by the radius again, so 3 iterations of blur 2 grow
		// it by 6 on each side.
		return expand(bounds, (int) Math.ceil(blur) * iterations, dimensions);
	}

	/**
	 * 100x100 bounds at (0,0) expanded by 3 on both axes become 106x106 at (-3,-3); an axis that
	 * is not blurred keeps its extent.
	 */
	private static VideoBounds expand(VideoBounds b, int r, BlurDimensions dimensions) {
		int h = (dimensions != BlurDimensions.VERTICAL) ? r : 0;
		int v = (dimensions != BlurDimensions.HORIZONTAL) ? r : 0;
		return new VideoBounds(b.x - h, b.y - v, b.width + 2 * h, b.height + 2 * v);
	}

	private IVideoBuffer blur(IVideoBuffer input, float[] kernel, BlurDimensions dimensions,
			boolean repeatEdgePixels, int iterations) {
		// The kernel goes to the GPU as a single-channel 32-bit float 1D texture, which the shader
		// reads through its kernel uniform.
		int kernelTexture = _texture1DSupport.texture1DFromArray(kernel, GL2.GL_RED, GL2.GL_R32F);
		IVideoBuffer buffer = input;
		try {
			// For both dimensions each iteration runs a horizontal and then a vertical pass; the
			// radius is recovered from the kernel length, as (2r+1)/2 = r.
			for (int i = 0; i < iterations; i++) {
				if (dimensions != BlurDimensions.VERTICAL) {
					buffer = pass(buffer, input, kernelTexture, kernel.length / 2, true, repeatEdgePixels);
				}
				if (dimensions != BlurDimensions.HORIZONTAL) {
					buffer = pass(buffer, input, kernelTexture, kernel.length / 2, false, repeatEdgePixels);
				}
			}
			return buffer;
		} finally {
			// Deleted in finally, so a failing pass still frees the kernel texture.
			_context.getGL().glDeleteTextures(1, new int[] { kernelTexture }, 0);
		}
	}

	/**
	 * One pass from src into a new buffer; src is disposed unless it is the caller's input.
	 */
	private IVideoBuffer pass(final IVideoBuffer src, IVideoBuffer input, final int kernelTexture, int radius,
			boolean horz, boolean repeatEdgePixels) {
		VideoBounds b = src.getBounds();
		// Without edge repetition the output grows by the radius on the pass's axis, and taps
		// outside src read the border, so the blur spreads outward; with repetition the output
		// keeps src's bounds and taps clamp to the edge pixels.
		VideoBounds bounds = repeatEdgePixels ? b
				: expand(b, radius, horz ? BlurDimensions.HORIZONTAL : BlurDimensions.VERTICAL);
		// Saved so it can be restored on the caller's input after the pass; intermediates are
		// disposed instead.
		TextureWrapMode wrapMode = src.getTextureWrapMode();
		src.setTextureWrapMode(repeatEdgePixels ? TextureWrapMode.CLAMP_TO_EDGE : TextureWrapMode.CLAMP_TO_BORDER);
		final IVideoBuffer output = _support.createVideoBuffer(bounds, src.getColorMode());
		try {
			Set<GLUniformData> uniforms = new HashSet<>();
			uniforms.add(new GLUniformData("texture", 0));
			uniforms.add(new GLUniformData("kernel", 1));
			uniforms.add(new GLUniformData("radius", radius));
			// One texel in src's normalized coordinates: a src 200 pixels wide steps 0.005
			// horizontally.
			uniforms.add(new GLUniformData("texelStep", 2, FloatBuffer.wrap(horz
					? new float[] { 1f / b.width, 0 } : new float[] { 0, 1f / b.height })));
			// The program is looked up by this class and the CONVOLUTION field name; the kernel
			// goes on texture unit 1 to match the kernel uniform, while the texture uniform reads
			// unit 0.
			_support.useShaderProgram(_shaders.getProgram(BlurSupportImpl.class, "CONVOLUTION"), uniforms, new Runnable() {
				@Override
				public void run() {
					GL2 gl = _context.getGL().getGL2();
					gl.glActiveTexture(GL2.GL_TEXTURE1);
					gl.glBindTexture(GL2.GL_TEXTURE_1D, kernelTexture);
					_support.ortho2D(output);
					_support.quad2D(output, src);
				}
			}, GL2.GL_TEXTURE_BIT, output, src);
			return output;
		} catch (RuntimeException e) {
			output.dispose();
			throw e;
		} catch (Error e) {
			output.dispose();
			throw e;
		} finally {
			// Intermediates are disposed on success and on failure alike, since the chain drops
			// them either way.
			if (src != input) src.dispose();
			else src.setTextureWrapMode(wrapMode);
		}
	}

}
