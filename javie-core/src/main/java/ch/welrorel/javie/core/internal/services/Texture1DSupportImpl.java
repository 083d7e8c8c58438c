/*
 * Uploads a float array to a new 1D texture on the current thread's GL context and returns its
 * name, which the caller then owns; the previous 1D binding is restored, and if any GL call
 * throws, the half-made texture is deleted.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.IArray;
import ch.welrorel.javie.api.services.ITexture1DSupport;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.nio.FloatBuffer;

import com.jogamp.opengl.GL2;

@Singleton
public class Texture1DSupportImpl implements ITexture1DSupport {

	@Inject
	private RenderContext _context;

	public int texture1DFromArray(float[] data, int format, int internalFormat) {
		return create(data, data.length, format, internalFormat, GL2.GL_LINEAR, GL2.GL_CLAMP_TO_EDGE);
	}

	public int texture1DFromArray(IArray<float[]> data, int format, int internalFormat, int filter, int wrapMode) {
		return create(data.getArray(), data.getLength(), format, internalFormat, filter, wrapMode);
	}

	private int create(float[] data, int length, int format, int internalFormat, int filter, int wrapMode) {
		GL2 gl = _context.getGL().getGL2();
		// The texel width is the length divided by the components: 12 floats in GL_RGBA give 3
		// texels, and any format not listed here counts as 1 component.
		int components = (format == GL2.GL_RGBA || format == GL2.GL_BGRA) ? 4
				: (format == GL2.GL_RGB || format == GL2.GL_BGR) ? 3
				: (format == GL2.GL_LUMINANCE_ALPHA) ? 2 : 1;
		// Any filter other than GL_NEAREST or GL_LINEAR is taken as a mipmap filter, and mipmaps
		// are then generated after the upload.
		boolean mipmap = filter != GL2.GL_NEAREST && filter != GL2.GL_LINEAR;
		int[] texture = new int[1];
		int[] bound = new int[1];
		gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_1D, bound, 0);
		try {
			gl.glGenTextures(1, texture, 0);
			gl.glBindTexture(GL2.GL_TEXTURE_1D, texture[0]);
			gl.glTexParameteri(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MIN_FILTER, filter);
			// The mag filter accepts only GL_NEAREST or GL_LINEAR, so GL_NEAREST_MIPMAP_NEAREST
			// maps to GL_NEAREST and every other filter, such as GL_NEAREST_MIPMAP_LINEAR, maps to
			// GL_LINEAR.
			gl.glTexParameteri(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_MAG_FILTER,
					(filter == GL2.GL_NEAREST || filter == GL2.GL_NEAREST_MIPMAP_NEAREST) ? GL2.GL_NEAREST : GL2.GL_LINEAR);
			gl.glTexParameteri(GL2.GL_TEXTURE_1D, GL2.GL_TEXTURE_WRAP_S, wrapMode);
			gl.glTexImage1D(GL2.GL_TEXTURE_1D, 0, internalFormat, length / components, 0, format, GL2.GL_FLOAT,
					FloatBuffer.wrap(data, 0, length));
			if (mipmap) {
				gl.glGenerateMipmap(GL2.GL_TEXTURE_1D);
			}
			int result = texture[0];
			// Clearing the name tells the finally block that the texture has been handed to the
			// caller and must not be deleted.
			texture[0] = 0;
			return result;
		} finally {
			gl.glBindTexture(GL2.GL_TEXTURE_1D, bound[0]);
			if (texture[0] != 0) gl.glDeleteTextures(1, texture, 0);
		}
	}

}
