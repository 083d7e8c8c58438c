package ch.welrorel.javie.api.services;

import ch.welrorel.javie.api.IArray;

/**
 * Creation of one-dimensional textures from float data. The returned texture name belongs to the
 * caller, who deletes it with glDeleteTextures.
 */
public interface ITexture1DSupport {

	/**
	 * A GL_TEXTURE_1D of data.length texels from data, given in format (e.g. GL_ALPHA, GL_RGBA)
	 * and stored as internalFormat, filtered GL_LINEAR and wrapped GL_CLAMP_TO_EDGE.
	 */
	public int texture1DFromArray(float[] data, int format, int internalFormat);

	/**
	 * A GL_TEXTURE_1D from the first data.getLength() floats of data, given in format and stored
	 * as internalFormat, with filter as min filter (mipmaps are built for a mipmap filter; the
	 * mag filter is GL_NEAREST or GL_LINEAR accordingly) and wrapMode (e.g. GL_REPEAT) as wrap
	 * mode.
	 */
	public int texture1DFromArray(IArray<float[]> data, int format, int internalFormat, int filter, int wrapMode);

}
