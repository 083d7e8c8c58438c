/*
 * Renders a caller's drawing into a temporary multisampled framebuffer, then resolves it with a
 * blit into whatever draw framebuffer was bound before the call. It records the current binding
 * and creates one framebuffer and two renderbuffers: color in the context's color mode, and a
 * 24-bit depth buffer only when depth testing is asked for. It clears them, runs the operation
 * against them, and blits the result. In finally it restores the binding and the pushed attributes
 * and deletes the GL objects, so nothing leaks when the operation throws.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.services.IAntiAliasSupport;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import com.jogamp.opengl.GL2;

@Singleton
public class AntiAliasSupportImpl implements IAntiAliasSupport {

	@Inject
	private RenderContext _context;

	@Inject
	private GLGlobal _glGlobal;

	public void antiAlias(int width, int height, boolean depthTest, Color clearColor, Runnable operation) {
		GL2 gl = _context.getGL().getGL2();
		// Capped at 8 samples, or fewer when the driver's maximum is lower.
		int samples = Math.min(8, _glGlobal.getMaxSamples());
		int[] drawFramebuffer = new int[1];
		// Saved so the result can be blitted back into it and the binding restored afterwards.
		gl.glGetIntegerv(GL2.GL_DRAW_FRAMEBUFFER_BINDING, drawFramebuffer, 0);
		int[] fb = new int[1];
		int[] rb = new int[2];
		gl.glGenFramebuffers(1, fb, 0);
		gl.glGenRenderbuffers(2, rb, 0);
		gl.glPushAttrib(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT | GL2.GL_ENABLE_BIT);
		try {
			gl.glBindFramebuffer(GL2.GL_DRAW_FRAMEBUFFER, fb[0]);
			gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, rb[0]);
			gl.glRenderbufferStorageMultisample(GL2.GL_RENDERBUFFER, samples,
					_context.getColorMode().glInternalFormat, width, height);
			gl.glFramebufferRenderbuffer(GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_RENDERBUFFER, rb[0]);
			if (depthTest) {
				gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, rb[1]);
				gl.glRenderbufferStorageMultisample(GL2.GL_RENDERBUFFER, samples, GL2.GL_DEPTH_COMPONENT24, width, height);
				gl.glFramebufferRenderbuffer(GL2.GL_DRAW_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, GL2.GL_RENDERBUFFER, rb[1]);
				gl.glEnable(GL2.GL_DEPTH_TEST);
			}
			gl.glBindRenderbuffer(GL2.GL_RENDERBUFFER, 0);
			gl.glDrawBuffer(GL2.GL_COLOR_ATTACHMENT0);
			float a = (float) clearColor.a;
			// The clear color is premultiplied by alpha: (1, 0.5, 0, 0.5) clears to (0.5, 0.25, 0,
			// 0.5).
			gl.glClearColor((float) clearColor.r * a, (float) clearColor.g * a, (float) clearColor.b * a, a);
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT | (depthTest ? GL2.GL_DEPTH_BUFFER_BIT : 0));

			operation.run();

			gl.glBindFramebuffer(GL2.GL_READ_FRAMEBUFFER, fb[0]);
			gl.glBindFramebuffer(GL2.GL_DRAW_FRAMEBUFFER, drawFramebuffer[0]);
			// Blitting from the multisampled read framebuffer resolves the samples; both
			// rectangles are the same size, so NEAREST does no scaling.
			gl.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL2.GL_COLOR_BUFFER_BIT, GL2.GL_NEAREST);
		} finally {
			// Binding GL_FRAMEBUFFER sets both the read and the draw binding back to the saved
			// draw framebuffer.
			gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, drawFramebuffer[0]);
			gl.glPopAttrib();
			gl.glDeleteRenderbuffers(2, rb, 0);
			gl.glDeleteFramebuffers(1, fb, 0);
		}
	}

}
