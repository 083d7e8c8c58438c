/*
 * Holds one video frame of fixed bounds and color mode either as an OpenGL texture or as a pooled
 * Java array, keeping at most one of the two between calls. getTexture and getArray create the
 * requested form on demand, move the pixels across from the other form and free it. Every
 * texture-side operation (filter, wrap mode, clearing) goes through getTexture first, so calling
 * one on an array-backed buffer uploads the array and drops it. GL calls save the current texture
 * or buffer binding and restore it in a finally block so callers' GL state is left as it was.
 * dispose frees whichever form exists, and finalize logs and returns the array to its pool if
 * dispose was never called.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IArray;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.RenderContext;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import com.jogamp.opengl.GL2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoBufferImpl implements IVideoBuffer {

	private static final Logger logger = LoggerFactory.getLogger(VideoBufferImpl.class);
	
	
	private final ColorMode colorMode;
	private final VideoBounds bounds;
	/**
	 * OpenGL texture name; 0 means no texture is held.
	 */
	private int texture;
	/**
	 * Pooled pixel array with four components per pixel; null means no array is held.
	 */
	private IArray<?> array;

	private final RenderContext context;
	private final IVideoRenderSupport support;
	private final IArrayPools arrayPools;
	private final GLGlobal glGlobal;
	
	/**
	 * Allocates neither a texture nor an array; both are created lazily.
	 */
	public VideoBufferImpl(
			ColorMode colorMode, VideoBounds bounds,
			RenderContext context, IVideoRenderSupport support,
			IArrayPools arrayPools, GLGlobal glGlobal) {
		
		super();
		this.colorMode = colorMode;
		this.bounds = bounds;
		this.context = context;
		this.support = support;
		this.arrayPools = arrayPools;
		this.glGlobal = glGlobal;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Only the pooled array is returned here; the texture name is left as is.
		if (this.texture != 0 || this.array != null) {
			VideoBufferImpl.logger.warn("finalizing a VideoBufferImpl object, but the object is not disposed.");
			if (this.array != null) {
				this.array.release();
				this.array = null;
			}
		}
		
		super.finalize();
	}

	@Override
	public void dispose() {
		// Each field is reset right after its release, so calling dispose twice does nothing the
		// second time.
		if (this.texture != 0) {
			deleteTexture(this.texture);
			this.texture = 0;
		}
		if (this.array != null) {
			this.array.release();
			this.array = null;
		}
	}
	
	@Override
	public boolean isTexture() {
		if (this.texture != 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isArray() {
		if (this.array != null) {
			return true;
		}
		return false;
	}

	
	@Override
	public int getTexture() {
		// First call with an array present creates the texture, uploads the array into it and
		// releases the array, so afterwards isArray returns false.
		if (this.texture == 0) {
			this.texture = createTexture(this.colorMode, this.bounds.width, this.bounds.height);
			if (this.array != null) {
				copyArrayToTexture(this.array.getArray(), this.texture, this.colorMode, this.bounds.width, this.bounds.height);
				this.array.release();
				this.array = null;
			}
		} else if (this.array != null) {
			// textureとarray が両方存在
			throw new IllegalStateException("both texture and array exist.");
		}
		return this.texture;
	}

	@Override
	public Object getArray() {
		// Mirror of getTexture: the texture is read back into a new pooled array through a pixel
		// pack buffer, then deleted.
		if (this.array == null) {
			this.array = createArray(this.colorMode, this.bounds.width, this.bounds.height);
			if (this.texture != 0) {
				copyTextureToArray(this.texture, this.array.getArray(), this.colorMode, this.bounds.width, this.bounds.height);
				deleteTexture(this.texture);
				this.texture = 0;
			}
		} else if (this.texture != 0) {
			// textureとarray が両方存在
			throw new IllegalStateException("both texture and array exist.");
		}
		
		return this.array.getArray();
	}
	
	@Override
	public ColorMode getColorMode() {
		return this.colorMode;
	}

	@Override
	public VideoBounds getBounds() {
		return this.bounds;
	}
		
	@Override
	public IVideoBuffer.TextureFilter getTextureFilter() {
		// Goes through getTexture, so querying an array-backed buffer moves its pixels to the GPU.
		int texture = getTexture();
		GL2 gl = this.context.getGL().getGL2();

		int[] minMag = new int[2];
		int[] bound = new int[1];

		gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_2D, bound, 0);
		try {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
			gl.glGetTexParameteriv(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, minMag, 0);
			gl.glGetTexParameteriv(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, minMag, 1);
		} finally {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, bound[0]);
		}

		// Only three min/mag pairs map to a filter: NEAREST/NEAREST, LINEAR/LINEAR and
		// LINEAR_MIPMAP_LINEAR/LINEAR; any other pair throws.
		switch (minMag[0]) {
		case GL2.GL_NEAREST:
			// minMag[1]== GL_NEARESTの保証
			if (minMag[1] != GL2.GL_NEAREST) {
				throw new IllegalStateException();
			}
			return IVideoBuffer.TextureFilter.NEAREST;

		case GL2.GL_LINEAR:
			// minMag[1]== GL_LINEARの保証
			if (minMag[1] != GL2.GL_LINEAR) {
				throw new IllegalStateException();
			}
			return IVideoBuffer.TextureFilter.LINEAR;

		case GL2.GL_LINEAR_MIPMAP_LINEAR:
			// minMag[1]== GL_LINEARの保証
			if (minMag[1] != GL2.GL_LINEAR) {
				throw new IllegalStateException();
			}
			return IVideoBuffer.TextureFilter.MIPMAP;

		default:
			throw new IllegalStateException("unsupported filter: " + minMag[0]);
		}

	}
	
	@Override
	public void setTextureFilter(IVideoBuffer.TextureFilter textureFilter) {
		int texture = getTexture();

		GL2 gl = this.context.getGL().getGL2();

		int[] bound = new int[1];
		gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_2D, bound, 0);
		try {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);

			switch (textureFilter) {
			case NEAREST: {
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
				break;
			}
			case LINEAR: {
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
				break;
			}
			case MIPMAP: {
				// update a texture filter
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
								
				// mipmapは未生成の場合のみ生成する
				int[] minFilter = new int[1];
				// Because the current min filter is checked, a second MIPMAP request on the same
				// texture keeps the existing levels; they are rebuilt only if the min filter was
				// first set to something else.
				gl.glGetTexParameteriv(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, minFilter, 0);
				if (minFilter[0] != GL2.GL_LINEAR_MIPMAP_LINEAR) {
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR_MIPMAP_LINEAR);
					// Anisotropic filtering of 16 is set together with the mipmap min filter.
					gl.glTexParameterf(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAX_ANISOTROPY_EXT, 16);
					// On this platform the levels are filled by generateMipmap below, which draws
					// each level by hand instead of calling glGenerateMipmap.
					if (this.glGlobal.isWindows() && this.glGlobal.isRadeonHD5k6k()) {
						// Windows with Radeon HD5000,HD6000
						generateMipmap(gl, texture);
					} else {
						gl.glGenerateMipmap(GL2.GL_TEXTURE_2D);
					}
				}
				break;
			}
			default:
				throw new UnsupportedOperationException("unsupported filter: " + textureFilter.name());
			}
		} finally {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, bound[0]);
		}
	}

	@Override
	public IVideoBuffer.TextureWrapMode getTextureWrapMode() {
		int texture = getTexture();
		GL2 gl = this.context.getGL().getGL2();

		int[] wraps = new int[2];
		int[] bound = new int[1];

		gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_2D, bound, 0);
		try {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
			gl.glGetTexParameteriv(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, wraps, 0);
			gl.glGetTexParameteriv(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, wraps, 1);
		} finally {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, bound[0]);
		}

		// S and T must share one mode, since the result is a single value.
		if (wraps[0] != wraps[1]) {
			throw new IllegalStateException("wrap mode of GL_TEXTURE_WRAP_S and GL_TEXTURE_WRAP_T differ");
		}

		switch (wraps[0]) {
		case GL2.GL_CLAMP_TO_BORDER:
			return IVideoBuffer.TextureWrapMode.CLAMP_TO_BORDER;

		case GL2.GL_CLAMP_TO_EDGE:
			return IVideoBuffer.TextureWrapMode.CLAMP_TO_EDGE;

		case GL2.GL_REPEAT:
			return IVideoBuffer.TextureWrapMode.REPEAT;

		case GL2.GL_MIRRORED_REPEAT:
			return IVideoBuffer.TextureWrapMode.MIRRORED_REPEAT;

		default:
			throw new IllegalStateException("unsupported wrap mode: " + wraps[0]);
		}
	}

	@Override
	public void setTextureWrapMode(IVideoBuffer.TextureWrapMode textureWrapMode) {
		int wrap;
		// The mode is mapped before getTexture, so an unsupported value throws without moving any
		// pixels to the GPU.
		switch (textureWrapMode) {
		case CLAMP_TO_BORDER:
			wrap = GL2.GL_CLAMP_TO_BORDER;
			break;
		case CLAMP_TO_EDGE:
			wrap = GL2.GL_CLAMP_TO_EDGE;
			break;
		case REPEAT:
			wrap = GL2.GL_REPEAT;
			break;
		case MIRRORED_REPEAT:
			wrap = GL2.GL_MIRRORED_REPEAT;
			break;
		default:
			throw new UnsupportedOperationException("unsupported wrap mode: " + textureWrapMode.name());
		}

		int texture = getTexture();

		GL2 gl = this.context.getGL().getGL2();

		int[] bound = new int[1];
		gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_2D, bound, 0);
		try {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, wrap);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, wrap);
		} finally {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, bound[0]);
		}
	}
	
	@Override
	public void clear() {
		clear(Color.COLORLESS_TRANSPARENT);
	}
	
	@Override
	public void clear(Color color) {
		// An array-backed buffer is cleared in place; otherwise the clear is drawn on the GPU,
		// which is also the path taken when neither form exists yet.
		if (this.array != null) {
			clearArray(this.array, color);
		} else {
			clearTexture(color);
		}
	}
	
	@Override
	public void copyToTexture(Object array, ColorMode colorMode) {
		// The array is dropped first so that getTexture below finds no array and creates an empty
		// texture instead of uploading stale pixels that are about to be overwritten.
		if (this.array != null) {
			this.array.release();
			this.array = null;
		}
		copyArrayToTexture(array, getTexture(), colorMode, this.bounds.width, this.bounds.height);
	}
	
	/**
	 * New textures default to nearest filtering and clamp-to-border wrapping with a transparent
	 * black border.
	 */
	private int createTexture(ColorMode colorMode, int width, int height) {
		GL2 gl = context.getGL().getGL2();

		int[] texture = new int[1];
		int[] bound = new int[1];
		
		gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_2D, bound, 0);
		try {
			gl.glGenTextures(1, texture, 0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, texture[0]);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_BORDER);
			gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_BORDER);

			// Border colorはtransparentionのみ(クランプ時のピクセルの色)
			gl.glTexParameterfv(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_BORDER_COLOR, ZERO_FLOATS, 0);

			// Math.max keeps a 0x0 buffer valid by giving it a 1x1 texture; no pixel data is
			// passed, so the contents start undefined.
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, colorMode.glInternalFormat,
					Math.max(1, width), Math.max(1, height), 0,
					GL2.GL_BGRA, colorMode.glDataType, null);

			// Zeroing texture[0] marks success, so the finally block deletes the new name only
			// when a GL call above threw.
			int result = texture[0];
			texture[0] = 0;
			return result;

		} finally {
			gl.glBindTexture(GL2.GL_TEXTURE_2D, bound[0]);
			if (texture[0] != 0) {
				gl.glDeleteTextures(1, texture, 0);
			}
		}
	}
	
	private void deleteTexture(int texture) {
		GL2 gl = this.context.getGL().getGL2();
		gl.glDeleteTextures(1, new int[] { texture }, 0);
	}
	
	private final static float[] ZERO_FLOATS =
			new float[] { 0, 0, 0, 0 };

	

	/**
	 * Four components per pixel, e.g. 640x480 in RGBA8 needs 640*480*4 = 1,228,800 bytes; both
	 * float modes are held in float arrays.
	 */
	private IArray<?> createArray(ColorMode colorMode, int width, int height) {
		int arraySize = width * height * 4;
		switch (colorMode) {
		case RGBA8:
			return arrayPools.getByteArray(arraySize);
		case RGBA16:
			return arrayPools.getShortArray(arraySize);
		case RGBA16_FLOAT:
		case RGBA32_FLOAT:
			return arrayPools.getFloatArray(arraySize);
		default:
			throw new UnsupportedOperationException("ColorMode: " + colorMode.name());
		}
	}
	
	private void copyArrayToTexture(Object array, int texture,
			ColorMode colorMode, int width, int height) {
		
		GL2 gl = this.context.getGL().getGL2();
		
		// Direct upload path with glTexSubImage2D; the pixel unpack buffer path below is used only
		// for RGBA8 when neither of the two platform checks holds.
		if (this.glGlobal.isMacOSX() || this.glGlobal.isIntel() || colorMode != ColorMode.RGBA8) {
			
			int[] bound = new int[1];
	
			gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_2D, bound, 0);
			try {
				gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
		
				// The buffer is capped at width*height*4 elements so only the frame's pixels are
				// read from the array.
				gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, width, height,
						GL2.GL_BGRA, colorMode.glDataType, toNioBuffer(array, width * height * 4));
		
			} finally {
				gl.glBindTexture(GL2.GL_TEXTURE_2D, bound[0]);
			}
		} else {
			int[] pbo = new int[1];
			int[] bound = new int[2];

			gl.glGetIntegerv(GL2.GL_PIXEL_UNPACK_BUFFER_BINDING, bound, 0);
			gl.glGetIntegerv(GL2.GL_TEXTURE_BINDING_2D, bound, 1);
			try {
				gl.glGenBuffers(1, pbo, 0);
				gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, pbo[0]);

				gl.glBindTexture(GL2.GL_TEXTURE_2D, texture);
				
				// Buffer size in bytes is pixel count times the mode's bytes per Java pixel.
				int pboBytes = width * height * colorMode.javaPixelBytes;
				gl.glBufferData(
						GL2.GL_PIXEL_UNPACK_BUFFER, pboBytes, null, GL2.GL_STREAM_DRAW);
				
				ByteBuffer pbobb = gl.glMapBuffer(
						GL2.GL_PIXEL_UNPACK_BUFFER, GL2.GL_WRITE_ONLY);
				
				// This branch only runs for RGBA8, the mode createArray backs with byte[], so
				// toNioBuffer yields a ByteBuffer here.
				pbobb.put((ByteBuffer) toNioBuffer(array, width * height * 4));
				
				// The buffer must be unmapped before GL can read from it in the upload below.
				gl.glUnmapBuffer(GL2.GL_PIXEL_UNPACK_BUFFER);

				// With a pixel unpack buffer bound, the final argument 0 is a byte offset into
				// that buffer rather than a client pointer.
				gl.glTexImage2D(
						GL2.GL_TEXTURE_2D, 0,
						GL2.GL_RGBA8,
						width, height, 0,
						GL2.GL_BGRA, colorMode.glDataType, 0);
			} finally {
				// Restores the texture and unpack buffer bindings in reverse order, then deletes
				// the temporary buffer if it was created.
				gl.glBindTexture(GL2.GL_TEXTURE_2D, bound[1]);
				gl.glBindBuffer(GL2.GL_PIXEL_UNPACK_BUFFER, bound[0]);
				if (pbo[0] != 0) {
					gl.glDeleteBuffers(1, pbo, 0);
				}
			}
		}
	}
	
	/**
	 * Wraps the Java array without copying and sets the limit to the given element count.
	 */
	private Buffer toNioBuffer(Object array, int length) {
		Buffer buffer;
		if (array instanceof byte[]) {
			buffer = ByteBuffer.wrap((byte[]) array);
		} else if (array instanceof short[]) {
			buffer = ShortBuffer.wrap((short[]) array);
		} else if (array instanceof float[]) {
			buffer = FloatBuffer.wrap((float[]) array);
		} else {
			throw new IllegalArgumentException(
					"not array or unsupported array type: " + array.getClass().getName());
		}
		buffer.limit(length);
		return buffer;
	}
	
	private void copyTextureToArray(int texture, Object array,
			ColorMode colorMode, int width, int height) {

		// The global lock serialises use of the current framebuffer's first color attachment
		// across buffers.
		ReentrantLock lock = this.glGlobal.getGlobalLock();
		lock.lock(); 
		
		try {
			GL2 gl = this.context.getGL().getGL2();
			int[] framebuffer = new int[1];
	
			gl.glGetFramebufferAttachmentParameteriv(
					GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0, GL2.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME, framebuffer, 0);
	
			// Reading requires that nothing is attached at COLOR_ATTACHMENT0 of the current
			// framebuffer, since the texture is attached there and detached again afterwards.
			if (framebuffer[0] != 0) {
				throw new IllegalStateException("framebuffer is in use");
			}
	
			int[] pbo = new int[1];
			int[] bound = new int[2];
	
			gl.glGetIntegerv(GL2.GL_PIXEL_PACK_BUFFER_BINDING, bound, 0);
			// The current read buffer is saved so it can be restored in the finally block.
			gl.glGetIntegerv(GL2.GL_READ_BUFFER, bound, 1);
			try {
				gl.glGenBuffers(1, pbo, 0);
				gl.glBindBuffer(GL2.GL_PIXEL_PACK_BUFFER, pbo[0]);
	
				int pboBytes = width * height * colorMode.javaPixelBytes;
	
				gl.glBufferData(
						GL2.GL_PIXEL_PACK_BUFFER, pboBytes, null, GL2.GL_STREAM_READ);
	
				gl.glFramebufferTexture2D(
						GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0,
						GL2.GL_TEXTURE_2D, texture, 0);
				
				gl.glReadBuffer(GL2.GL_COLOR_ATTACHMENT0);
			
				// With a pixel pack buffer bound, glReadPixels writes into it at offset 0 instead
				// of into client memory.
				gl.glReadPixels(
						0, 0,
						width, height, GL2.GL_BGRA, colorMode.glDataType, 0);
				
				ByteBuffer pbobb = gl.glMapBuffer(
						GL2.GL_PIXEL_PACK_BUFFER, GL2.GL_READ_ONLY);
					
				// The mapped buffer must stay mapped until the copy is done; it is unmapped right
				// after.
				copyPBOToArray(pbobb, array);
				
				gl.glUnmapBuffer(GL2.GL_PIXEL_PACK_BUFFER);
			} finally {
				gl.glReadBuffer(bound[1]);
				gl.glBindBuffer(GL2.GL_PIXEL_PACK_BUFFER, bound[0]);
				if (pbo[0] != 0) {
					gl.glDeleteBuffers(1, pbo, 0);
				}
				// Detaching the texture restores the empty-attachment state that the check at the
				// top requires.
				gl.glFramebufferTexture2D(
						GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0,
						GL2.GL_TEXTURE_2D, 0, 0);
			}
		} finally {
			lock.unlock();
		}
	}
	
	private void copyPBOToArray(
			ByteBuffer pborb, Object array) {
		if (array instanceof byte[]) {
			// The whole mapped buffer is copied, so the target array must hold at least its
			// capacity; for short and float arrays an N-byte buffer yields N/2 shorts or N/4
			// floats.
			pborb.get((byte[]) array, 0, pborb.capacity());
		} else if (array instanceof short[]) {
			pborb.asShortBuffer().get((short[]) array, 0, pborb.capacity() / (Short.SIZE / 8));
		} else if (array instanceof float[]) {
			pborb.asFloatBuffer().get((float[]) array, 0, pborb.capacity() / (Float.SIZE / 8));
		} else {
			throw new IllegalArgumentException(
					"not array or unsupported array type: " + array.getClass().getName());
		}
	}
	
	private void clearTexture(Color color) {
		final float a = (float) color.a;
		// Color channels are premultiplied by alpha, e.g. r=1, g=0.5, b=0, a=0.5 clears to (0.5,
		// 0.25, 0, 0.5).
		final float r = (float) color.r * a;
		final float g = (float) color.g * a;
		final float b = (float) color.b * a;
		
		Runnable render = new Runnable() {
			@Override
			public void run() {
				GL2 gl = VideoBufferImpl.this.context.getGL().getGL2();
		        gl.glClearColor(r, g, b, a);
		        gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
			}
		};
		
		// The clear is drawn with this buffer as the framebuffer target, and the color buffer
		// attribute bits are passed to be saved.
		this.support.useFramebuffer(render,
				GL2.GL_COLOR_BUFFER_BIT, this);
	}

	private void clearArray(IArray<?> array, Color color) {
		Object arr = array.getArray();
		int len = array.getLength();
		
		// A fully transparent black clear zero-fills the first getLength() elements of the array.
		if (color.r == 0 && color.g == 0 && color.b == 0 && color.a == 0) {
			
			if (arr instanceof byte[]) {
				Arrays.fill((byte[]) arr, 0, len, (byte) 0);
			} else if (arr instanceof short[]) {
				Arrays.fill((short[]) arr, 0, len, (short) 0);
			} else  if (arr instanceof float[]) {
				Arrays.fill((float[]) arr, 0, len, 0);
			} else {
				throw new IllegalArgumentException(
						"unsupported array type: " + array.getClass().getName());
			}
		} else {
			throw new UnsupportedOperationException("not implemented");
		}
	}
	
	
	/**
	 * Fills mipmap levels by drawing each level from a linearly downscaled copy of the level
	 * above, as an alternative to glGenerateMipmap.
	 */
	private void generateMipmap(final GL2 gl, final int texture) {
		final int[] size = new int[2];

		gl.glGetTexLevelParameteriv(
				GL2.GL_TEXTURE_2D, 0,
				GL2.GL_TEXTURE_WIDTH, size, 0);
		gl.glGetTexLevelParameteriv(
				GL2.GL_TEXTURE_2D, 0,
				GL2.GL_TEXTURE_HEIGHT, size, 1);

		int level = 1;
		// First pass allocates every level by halving, e.g. 5x3 gives 2x1 at level 1 and 1x1 at
		// level 2, leaving level at 3.
		while (size[0] > 1 || size[1] > 1) {
			size[0] = Math.max(size[0] / 2, 1);
			size[1] = Math.max(size[1] / 2, 1);
			gl.glTexImage2D(
					GL2.GL_TEXTURE_2D, level,
					this.colorMode.glInternalFormat, size[0], size[1], 0,
					GL2.GL_BGRA, this.colorMode.glDataType, null);
			++level;
		}
		// A 1x1 or empty texture has no level below level 0 to fill.
		if (level == 1) {
			return;
		}

		// previous starts as this buffer, so level 1 is drawn from level 0; it is never disposed
		// while it still refers to this.
		IVideoBuffer previous = this;
		try {
			level = 1;
			while (true) {
				IVideoBuffer minified = null;
				// Bindings, enables and the current color are changed for each level, so they are
				// pushed and popped around it.
				gl.glPushAttrib(GL2.GL_CURRENT_BIT | GL2.GL_ENABLE_BIT | GL2.GL_TEXTURE_BIT);
				try {
					gl.glGetTexLevelParameteriv(
							GL2.GL_TEXTURE_2D, level,
							GL2.GL_TEXTURE_WIDTH, size, 0);
					gl.glGetTexLevelParameteriv(
							GL2.GL_TEXTURE_2D, level,
							GL2.GL_TEXTURE_HEIGHT, size, 1);
					// The level size is read back from GL rather than reusing the first pass's
					// values.
					VideoBounds levelBounds = new VideoBounds(size[0], size[1]);

					// Downscales the previous level into a new buffer of this level's size, which
					// is then drawn into the level attached below.
					minified = minify(previous, levelBounds);
					gl.glFramebufferTexture2D(
							GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0,
							GL2.GL_TEXTURE_2D, texture, level);
					
					gl.glDrawBuffer(GL2.GL_COLOR_ATTACHMENT0);

					gl.glActiveTexture(GL2.GL_TEXTURE0);
					gl.glBindTexture(GL2.GL_TEXTURE_2D, minified.getTexture());
					gl.glEnable(GL2.GL_TEXTURE_2D);

					gl.glColor4f(1, 1, 1, 1);

					this.support.ortho2D(levelBounds);

					this.support.quad2D(levelBounds,
							new double[][][] { { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } } });
					
					// The buffer for the level above is freed once the current level has been
					// drawn, and minified is nulled so the finally block keeps it as the next
					// source.
					if (previous != this) previous.dispose();
					previous = minified;
					minified = null;
					
					// Stops after the 1x1 level, the last level allocated in the first pass.
					if (size[0] == 1 && size[1] == 1) {
						break;
					}

					++level;
				} finally {
					gl.glFramebufferTexture2D(
							GL2.GL_FRAMEBUFFER, GL2.GL_COLOR_ATTACHMENT0,
							GL2.GL_TEXTURE_2D, 0, 0);
					gl.glPopAttrib();
					// Only reached with a non-null minified buffer when drawing this level threw.
					if (minified != null) minified.dispose();
				}
			}
		} finally {
			// Frees the last downscaled buffer, or the one in use when an exception left the loop.
			if (previous != this) previous.dispose();
		}
	}

	/**
	 * Returns a new buffer of levelBounds size holding source drawn with linear filtering; the
	 * caller owns and must dispose it.
	 */
	private IVideoBuffer minify(final IVideoBuffer source, final VideoBounds levelBounds) {
		IVideoBuffer result = null;
		try {
			result = this.support.createVideoBuffer(levelBounds, source.getColorMode());

			Runnable render = new Runnable() {
				@Override
				public void run() {
					GL2 gl = VideoBufferImpl.this.context.getGL().getGL2();

					gl.glActiveTexture(GL2.GL_TEXTURE0);
					// MinMagは同じFilter
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);

					gl.glEnable(GL2.GL_TEXTURE_2D);

					gl.glColor4f(1, 1, 1, 1);

					VideoBufferImpl.this.support.ortho2D(levelBounds);

					VideoBufferImpl.this.support.quad2D(levelBounds,
							new double[][][] { { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } } });
				}
			};

			// The attribute bits passed here cover the texture, enable and color state the render
			// changes.
			this.support.useFramebuffer(render,
					GL2.GL_CURRENT_BIT | GL2.GL_ENABLE_BIT | GL2.GL_TEXTURE_BIT,
					result, source);

			IVideoBuffer r = result;
			// Nulling result hands ownership to the caller, so the finally block disposes it only
			// when creation or drawing threw.
			result = null;
			return r;
		} finally {
			if (result != null) result.dispose();
		}
	}
}
