package ch.welrorel.javie.effects;

import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.annotations.ShaderSource;
import ch.welrorel.javie.api.services.IShaderRegistry;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;

/**
 * Drawing helpers of the effects that draw with GL themselves. They draw into the framebuffer
 * object bound while an effect renders, attaching the output texture to it, and work in the
 * output buffer's pixels (ortho2D): buffers of different bounds line up in layer coordinates.
 */
public class VideoEffectUtil {

	/**
	 * kernel[i] weighs the texel (i - radius) steps along dir from the fragment; outside the input
	 * the texture's wrap mode decides (transparent, or the edge with setClampToEdge).
	 */
	@ShaderSource
	public static final String[] CONVOLUTION_1D = {
		"uniform sampler2D texture;",
		"uniform vec2 origin;",
		"uniform vec2 size;",
		"uniform vec2 dir;",
		"uniform int radius;",
		"uniform float kernel[101];",
		"",
		"void main(void)",
		"{",
		"	vec2 p = gl_FragCoord.xy + origin;",
		"	vec4 sum = vec4(0.0);",
		"	for (int i = 0; i <= 2*radius; ++i) {",
		"		sum += kernel[i]*texture2D(texture, (p + dir*float(i-radius))/size);",
		"	}",
		"	gl_FragColor = sum;",
		"}"
	};

	private VideoEffectUtil() { }

	/**
	 * bounds grown by n pixels on both sides of each chosen dimension.
	 */
	public static VideoBounds expandBounds(VideoBounds bounds, int n, boolean horz, boolean vert) {
		int h = horz ? n : 0, v = vert ? n : 0;
		return new VideoBounds(bounds.x - h, bounds.y - v, bounds.width + 2*h, bounds.height + 2*v);
	}

	/**
	 * Makes reads outside buffer repeat its edge pixels.
	 */
	public static void setClampToEdge(IVideoBuffer buffer, GL2 gl) {
		buffer.setTextureWrapMode(IVideoBuffer.TextureWrapMode.CLAMP_TO_EDGE);
	}

	/**
	 * Viewport and projection for drawing a w x h buffer in its pixels, model view identity.
	 */
	public static void ortho2D(GL2 gl, GLU glu, int w, int h) {
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		glu.gluOrtho2D(0, w, 0, h);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	/**
	 * Clears buffer to transparent.
	 */
	public static void clearTexture(IVideoBuffer buffer, GL2 gl) {
		attach(gl, buffer.getTexture());
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
		attach(gl, 0);
	}

	/**
	 * Convolves input with kernel (2 * radius + 1 taps) horizontally or vertically into output.
	 */
	public static void convolution1D(IVideoBuffer input, IVideoBuffer output, boolean horz,
			int radius, float[] kernel, GL2 gl, GLU glu, IShaderRegistry shaders) {
		IShaderProgram program = shaders.getProgram(VideoEffectUtil.class, "CONVOLUTION_1D");
		draw(input, output, program, gl, glu, new Runnable() {
			@Override
			public void run() {
				gl.glUniform2f(program.getUniformLocation("dir"), horz ? 1 : 0, horz ? 0 : 1);
				gl.glUniform1i(program.getUniformLocation("radius"), radius);
				gl.glUniform1fv(program.getUniformLocation("kernel[0]"), kernel.length, kernel, 0);
			}
		});
	}

	/**
	 * Draws into output with input on unit 0: through program with the uniforms texture, origin
	 * (output's origin in input's pixels), size (input's) and those operation sets, over a quad of
	 * output's size; or, without program, runs operation alone.
	 */
	public static void draw(IVideoBuffer input, IVideoBuffer output, IShaderProgram program,
			GL2 gl, GLU glu, Runnable operation) {
		VideoBounds ob = output.getBounds(), ib = input.getBounds();
		attach(gl, output.getTexture());
		gl.glPushAttrib(GL2.GL_ENABLE_BIT | GL2.GL_TEXTURE_BIT | GL2.GL_COLOR_BUFFER_BIT);
		try {
			gl.glDisable(GL.GL_BLEND);
			ortho2D(gl, glu, ob.width, ob.height);
			gl.glActiveTexture(GL.GL_TEXTURE0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, input.getTexture());
			if (program == null) {
				operation.run();
				return;
			}
			program.useProgram(new Runnable() {
				@Override
				public void run() {
					gl.glUniform1i(program.getUniformLocation("texture"), 0);
					gl.glUniform2f(program.getUniformLocation("origin"), ob.x - ib.x, ob.y - ib.y);
					gl.glUniform2f(program.getUniformLocation("size"), ib.width, ib.height);
					operation.run();
					gl.glBegin(GL2.GL_QUADS);
					gl.glVertex2f(0, 0);
					gl.glVertex2f(ob.width, 0);
					gl.glVertex2f(ob.width, ob.height);
					gl.glVertex2f(0, ob.height);
					gl.glEnd();
				}
			});
		} finally {
			gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			gl.glPopAttrib();
			attach(gl, 0);
		}
	}

	private static void attach(GL2 gl, int texture) {
		gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, texture, 0);
		if (texture != 0)
			gl.glDrawBuffer(GL.GL_COLOR_ATTACHMENT0);
	}

}
