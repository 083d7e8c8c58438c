package ch.welrorel.javie.effects.blurSharpen;

import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IShaderRegistry;
import ch.welrorel.javie.effects.VideoEffectUtil;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

/**
 * The down- and up-sampling of the fast blurs: a large blur is done on a smaller copy.
 */
public class BlurUtil {

	/**
	 * The average of the factor.x by factor.y input texels each output pixel covers.
	 */
	@ShaderSource
	public static final String[] DOWN_SAMPLE = {
		"uniform sampler2D texture;",
		"uniform vec2 origin;",
		"uniform vec2 size;",
		"uniform vec2 factor;",
		"",
		"void main(void)",
		"{",
		"	vec2 p = floor(gl_FragCoord.xy)*factor + origin + 0.5;",
		"	vec4 sum = vec4(0.0);",
		"	for (float i = 0.0; i < factor.x; ++i) {",
		"		for (float j = 0.0; j < factor.y; ++j) {",
		"			sum += texture2D(texture, (p + vec2(i, j))/size);",
		"		}",
		"	}",
		"	gl_FragColor = sum/(factor.x*factor.y);",
		"}"
	};

	private BlurUtil() { }

	/**
	 * The factors (2 each) by which a blur of blur pixels is down-sampled, one step after another,
	 * until the blur left is at most 25 pixels: 100 gives {2, 2}, 20 none.
	 */
	public static int[] getDownSampleFactors(double blur) {
		int n = 0;
		for (; blur > 25; blur /= 2)
			n++;
		int[] factors = new int[n];
		java.util.Arrays.fill(factors, 2);
		return factors;
	}

	/**
	 * Averages hFactor x vFactor blocks of input into output, whose bounds are input's divided by
	 * the factors: output pixel x covers input's layer pixels x*hFactor ... x*hFactor+hFactor-1.
	 */
	public static void doDownSample(IVideoBuffer input, IVideoBuffer output, int hFactor, int vFactor,
			GL2 gl, GLU glu, IShaderRegistry shaders) {
		IShaderProgram program = shaders.getProgram(BlurUtil.class, "DOWN_SAMPLE");
		VideoBounds ob = output.getBounds(), ib = input.getBounds();
		VideoEffectUtil.draw(input, output, program, gl, glu, new Runnable() {
			@Override
			public void run() {
				gl.glUniform2f(program.getUniformLocation("origin"), ob.x*hFactor - ib.x, ob.y*vFactor - ib.y);
				gl.glUniform2f(program.getUniformLocation("factor"), hFactor, vFactor);
			}
		});
	}

	/**
	 * Draws input scaled up by the ratios, linearly filtered, into output.
	 */
	public static void doUpSample(IVideoBuffer input, IVideoBuffer output, int hRatio, int vRatio,
			GL2 gl, GLU glu) {
		input.setTextureFilter(IVideoBuffer.TextureFilter.LINEAR);
		VideoBounds ob = output.getBounds(), ib = input.getBounds();
		float s0 = ((float) ob.x/hRatio - ib.x)/ib.width, t0 = ((float) ob.y/vRatio - ib.y)/ib.height;
		float s1 = s0 + (float) ob.width/hRatio/ib.width, t1 = t0 + (float) ob.height/vRatio/ib.height;
		VideoEffectUtil.draw(input, output, null, gl, glu, new Runnable() {
			@Override
			public void run() {
				gl.glEnable(GL.GL_TEXTURE_2D);
				gl.glTexEnvi(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_REPLACE);
				gl.glBegin(GL2.GL_QUADS);
				gl.glTexCoord2f(s0, t0); gl.glVertex2f(0, 0);
				gl.glTexCoord2f(s1, t0); gl.glVertex2f(ob.width, 0);
				gl.glTexCoord2f(s1, t1); gl.glVertex2f(ob.width, ob.height);
				gl.glTexCoord2f(s0, t1); gl.glVertex2f(0, ob.height);
				gl.glEnd();
			}
		});
	}

}
