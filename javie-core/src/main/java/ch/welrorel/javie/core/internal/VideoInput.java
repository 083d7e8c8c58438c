package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.services.RenderContext;

import com.jogamp.opengl.GL2;

/**
 * The base of the inputs of the items of this package: video without audio, whose frames are
 * rendered at the resolution of the thread's render context.
 */
public abstract class VideoInput implements MediaInput {

	protected final RenderContext _context;

	protected final IVideoRenderSupport _support;

	protected VideoInput(RenderContext context, IVideoRenderSupport support) {
		_context = context;
		_support = support;
	}

	public boolean isVideoAvailable() {
		return true;
	}

	public boolean isAudioAvailable() {
		return false;
	}

	public IAudioBuffer getAudioChunk(Time time) {
		throw new UnsupportedOperationException("audio is not available");
	}

	/**
	 * Draws src, bound to texture unit 0 (by useFramebuffer), as a quad over its bounds through
	 * the current matrices, filtered linearly. The caller pushes GL_ENABLE_BIT and GL_CURRENT_BIT.
	 */
	static void drawTextured(RenderContext context, IVideoRenderSupport support, IVideoBuffer src) {
		GL2 gl = context.getGL().getGL2();
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glColor4f(1, 1, 1, 1);
		support.quad2D(src.getBounds(), new double[][][] { { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } } });
	}

	/**
	 * The frame bounds at the render context's resolution: 640x480 at HALF gives 320x240.
	 */
	protected VideoBounds scaledBounds() {
		VideoBounds b = getVideoFrameBounds();
		double scale = _context.getVideoResolution().scale;
		return new VideoBounds((int) Math.ceil(b.width * scale), (int) Math.ceil(b.height * scale));
	}

}
