/*
 * Drawing helpers built on the current thread's RenderContext. They create buffers, set an
 * orthographic projection that matches a buffer's bounds, and draw quads whose texture coordinates
 * line the inputs up with the output. useFramebuffer attaches the output to color attachment 0 and
 * binds input i to texture unit i. useShaderProgram combines these with a shader program and
 * restores the previous attachment and program afterwards.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.internal.VideoBufferImpl;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Set;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLUniformData;

@Singleton
public class VideoRenderSupportImpl implements IVideoRenderSupport {

	@Inject
	private RenderContext _context;

	@Inject
	private IArrayPools _arrayPools;

	@Inject
	private Provider<GLGlobal> _glGlobal;

	public IVideoBuffer createVideoBuffer(VideoBounds bounds) {
		// The buffer takes the color mode currently set for the calling thread.
		return createVideoBuffer(bounds, _context.getColorMode());
	}

	public IVideoBuffer createVideoBuffer(VideoBounds bounds, ColorMode colorMode) {
		return new VideoBufferImpl(colorMode, bounds, _context, this, _arrayPools, _glGlobal.get());
	}

	public void ortho2D(VideoBounds bounds) {
		GL2 gl = _context.getGL().getGL2();
		// The viewport matches the buffer size, so one unit of the projection is one pixel.
		gl.glViewport(0, 0, bounds.width, bounds.height);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// buffer row 0 is at bounds.y: the top of the frame in layer coordinates
		_context.getGLU().gluOrtho2D(bounds.x, bounds.x + bounds.width, bounds.y, bounds.y + bounds.height);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public void ortho2D(IVideoBuffer output) {
		ortho2D(output.getBounds());
	}

	public void quad2D(VideoBounds bounds) {
		quad2D(bounds, new double[0][][]);
	}

	/**
	 * The corners go (x, y), (x+w, y), (x+w, y+h), (x, y+h), and texCoords[unit][corner] gives the
	 * coordinate for each texture unit at each corner.
	 */
	public void quad2D(VideoBounds bounds, double[][][] texCoords) {
		GL2 gl = _context.getGL().getGL2();
		double[][] corners = { { bounds.x, bounds.y }, { bounds.x + bounds.width, bounds.y },
				{ bounds.x + bounds.width, bounds.y + bounds.height }, { bounds.x, bounds.y + bounds.height } };
		gl.glBegin(GL2.GL_QUADS);
		for (int c = 0; c < 4; c++) {
			for (int unit = 0; unit < texCoords.length; unit++) {
				gl.glMultiTexCoord2d(GL.GL_TEXTURE0 + unit, texCoords[unit][c][0], texCoords[unit][c][1]);
			}
			gl.glVertex2d(corners[c][0], corners[c][1]);
		}
		gl.glEnd();
	}

	/**
	 * Each input's coordinates place its own bounds in layer space: for an output with x=10 and
	 * width 100 and an input with x=0 and width 200, s runs from 0.05 to 0.55.
	 */
	public void quad2D(IVideoBuffer output, IVideoBuffer... input) {
		VideoBounds o = output.getBounds();
		double[][][] texCoords = new double[input.length][][];
		for (int i = 0; i < input.length; i++) {
			VideoBounds b = input[i].getBounds();
			double s0 = (double) (o.x - b.x) / b.width, s1 = (double) (o.x + o.width - b.x) / b.width;
			double t0 = (double) (o.y - b.y) / b.height, t1 = (double) (o.y + o.height - b.y) / b.height;
			texCoords[i] = new double[][] { { s0, t0 }, { s1, t0 }, { s1, t1 }, { s0, t1 } };
		}
		quad2D(o, texCoords);
	}

	public void useFramebuffer(Runnable operation, int pushAttribs, IVideoBuffer output, IVideoBuffer... input) {
		GL2 gl = _context.getGL().getGL2();
		int[] previous = new int[1];
		// The attachment in place now is read so it can be put back, which lets nested calls
		// return to the outer output.
		gl.glGetFramebufferAttachmentParameteriv(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0,
				GL.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME, previous, 0);
		int texture = output.getTexture();
		int[] inputTextures = new int[input.length];
		for (int i = 0; i < input.length; i++) {
			inputTextures[i] = input[i].getTexture();
		}
		gl.glPushAttrib(pushAttribs);
		try {
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, texture, 0);
			for (int i = 0; i < input.length; i++) {
				// Input i goes on unit i, the same unit that quad2D gives its texture coordinates.
				gl.glActiveTexture(GL.GL_TEXTURE0 + i);
				gl.glBindTexture(GL.GL_TEXTURE_2D, inputTextures[i]);
			}
			operation.run();
		} finally {
			for (int i = input.length - 1; i >= 0; i--) {
				gl.glActiveTexture(GL.GL_TEXTURE0 + i);
				gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
			}
			// The previous attachment and the pushed attributes are restored even when the
			// operation throws.
			gl.glFramebufferTexture2D(GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0, GL.GL_TEXTURE_2D, previous[0], 0);
			gl.glPopAttrib();
		}
	}

	/**
	 * With no operation, the default draw is used: ortho2D and quad2D of the output over the
	 * inputs.
	 */
	public IVideoBuffer useShaderProgram(IShaderProgram program, Set<GLUniformData> uniforms,
			final IVideoBuffer output, final IVideoBuffer... input) {
		return useShaderProgram(program, uniforms, null, 0, output, input);
	}

	public IVideoBuffer useShaderProgram(final IShaderProgram program, final Set<GLUniformData> uniforms,
			final Runnable operation, int pushAttribs, IVideoBuffer output, final IVideoBuffer... input) {
		// With no output given, the new buffer takes the bounds of input[0], so at least one input
		// is needed then.
		final IVideoBuffer out = (output != null) ? output : createVideoBuffer(input[0].getBounds());
		try {
			useFramebuffer(new Runnable() {
				@Override
				public void run() {
					program.useProgram(new Runnable() {
						@Override
						public void run() {
							GL2 gl = _context.getGL().getGL2();
							if (uniforms != null) {
								for (GLUniformData u : uniforms) {
									int location = program.getUniformLocation(u.getName());
									// Uniforms that the program does not have, where the location
									// is -1, are skipped.
									if (location != -1) {
										u.setLocation(location);
										gl.glUniform(u);
									}
								}
							}
							if (operation != null) {
								operation.run();
							} else {
								ortho2D(out);
								quad2D(out, input);
							}
						}
					});
				}
			}, pushAttribs, out, input);
		} catch (RuntimeException e) {
			// Only a buffer created here is disposed on failure, never an output the caller passed
			// in; on success the caller owns the returned buffer.
			if (out != output) out.dispose();
			throw e;
		} catch (Error e) {
			if (out != output) out.dispose();
			throw e;
		}
		return out;
	}

}
