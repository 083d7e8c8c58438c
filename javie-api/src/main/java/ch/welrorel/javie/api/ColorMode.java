package ch.welrorel.javie.api;

import com.jogamp.opengl.GL2;

/**
 * The pixel format of video buffers. Pixels are exchanged with GL as GL_BGRA with glDataType; in
 * Java an RGBA8 buffer is a byte[], RGBA16 a short[] and both float modes a float[], four
 * elements per pixel in B, G, R, A order.
 */
public enum ColorMode {

	RGBA8(GL2.GL_RGBA8, GL2.GL_UNSIGNED_BYTE, 4),

	RGBA16(GL2.GL_RGBA16, GL2.GL_UNSIGNED_SHORT, 8),

	/**
	 * Stored in GL as half floats, but read and written as float[] in Java.
	 */
	RGBA16_FLOAT(GL2.GL_RGBA16F, GL2.GL_FLOAT, 16),

	RGBA32_FLOAT(GL2.GL_RGBA32F, GL2.GL_FLOAT, 16);

	/**
	 * The internal format of textures in this mode.
	 */
	public final int glInternalFormat;

	/**
	 * The GL type of the pixel data exchanged with Java arrays.
	 */
	public final int glDataType;

	/**
	 * The bytes of one pixel in the Java array: 4 for RGBA8, so 640x480 takes 1,228,800 bytes.
	 */
	public final int javaPixelBytes;

	private ColorMode(int glInternalFormat, int glDataType, int javaPixelBytes) {
		this.glInternalFormat = glInternalFormat;
		this.glDataType = glDataType;
		this.javaPixelBytes = javaPixelBytes;
	}

	public boolean isFloat() {
		return this == RGBA16_FLOAT || this == RGBA32_FLOAT;
	}

}
