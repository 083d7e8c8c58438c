/*
 * Checks that a texture created in a context from createContext is visible, by name, in the shared
 * context, which needs the two to share objects. Each context is released in finally before the
 * next is made current, and the created context is destroyed only after the check.
 */
package ch.welrorel.javie.core.internal.services;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLContext;

import org.junit.Test;

/**
 * Needs an X display with GLX (xvfb-run -a).
 */
public class GLGlobalImplTest {

	@Test
	public void aTextureMadeInANewContextIsSeenByTheSharedOne() {
		GLGlobalImpl glGlobal = new GLGlobalImpl();
		GLContext ctx = glGlobal.createContext();
		assertNotEquals(GLContext.CONTEXT_NOT_CURRENT, ctx.makeCurrent());
		int[] tex = new int[1];
		try {
			GL gl = ctx.getGL();
			gl.glGenTextures(1, tex, 0);
			gl.glBindTexture(GL.GL_TEXTURE_2D, tex[0]);
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, 4, 4, 0, GL.GL_RGBA,
					GL.GL_UNSIGNED_BYTE, null);
			// glFinish completes the allocation before this context is released and the shared one
			// queries the name.
			gl.glFinish();
		} finally {
			ctx.release();
		}
		GLContext shared = glGlobal.getSharedContext();
		assertNotEquals(GLContext.CONTEXT_NOT_CURRENT, shared.makeCurrent());
		try {
			assertTrue(shared.getGL().glIsTexture(tex[0]));
		} finally {
			shared.release();
		}
		glGlobal.destroyContext(ctx);
	}
}
