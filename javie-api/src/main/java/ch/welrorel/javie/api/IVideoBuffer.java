package ch.welrorel.javie.api;

/**
 * A frame of video with fixed bounds and color mode. The pixels live either in a GL texture or in
 * a Java array, never in both: getTexture moves them into a texture and getArray moves them into
 * an array. A new buffer holds neither until one of the two is asked for, and its contents are
 * undefined until written or cleared. The creator owns a buffer and must dispose it.
 */
public interface IVideoBuffer {

	public enum TextureFilter { NEAREST, LINEAR, MIPMAP }

	public enum TextureWrapMode { CLAMP_TO_BORDER, CLAMP_TO_EDGE, REPEAT, MIRRORED_REPEAT }

	/**
	 * Releases the texture or array. Disposing twice does nothing.
	 */
	public void dispose();

	public boolean isTexture();

	public boolean isArray();

	/**
	 * The name of the GL_TEXTURE_2D holding the pixels, created (from the array if there is one)
	 * when needed. A new texture filters NEAREST and wraps CLAMP_TO_BORDER with a transparent
	 * border.
	 */
	public int getTexture();

	/**
	 * The Java array holding the pixels (byte[], short[] or float[] after the color mode), read
	 * back from the texture if there is one. It has at least width * height * 4 elements in B, G,
	 * R, A order.
	 */
	public Object getArray();

	public ColorMode getColorMode();

	public VideoBounds getBounds();

	public TextureFilter getTextureFilter();

	public void setTextureFilter(TextureFilter textureFilter);

	public TextureWrapMode getTextureWrapMode();

	public void setTextureWrapMode(TextureWrapMode textureWrapMode);

	/**
	 * Clears to Color.COLORLESS_TRANSPARENT.
	 */
	public void clear();

	/**
	 * Clears every pixel to color, premultiplied by its alpha.
	 */
	public void clear(Color color);

	/**
	 * Replaces the whole contents with array, which holds pixels of colorMode in B, G, R, A
	 * order, width * height * 4 elements.
	 */
	public void copyToTexture(Object array, ColorMode colorMode);

}
