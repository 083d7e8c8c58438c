/*
 * A video input that draws one color, reading color and size from its suppliers on every call, so
 * a change of either takes effect at the next frame. Duration and frame duration are null.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.services.RenderContext;

import java.util.function.Supplier;

/**
 * A still frame of one color (read from its item at each frame).
 */
public class SolidInput extends VideoInput {

	private final Supplier<Color> _color;

	private final Supplier<Size2i> _size;

	public SolidInput(RenderContext context, IVideoRenderSupport support, Supplier<Color> color, Supplier<Size2i> size) {
		super(context, support);
		_color = color;
		_size = size;
	}

	public Time getDuration() {
		return null;
	}

	public Time getVideoFrameDuration() {
		return null;
	}

	public VideoBounds getVideoFrameBounds() {
		// The supplier's size as it is, without the render scale.
		Size2i size = _size.get();
		return new VideoBounds(size.width, size.height);
	}

	public IVideoBuffer getVideoFrame(Time time) {
		// The time is ignored, and the buffer is sized by VideoInput's scaledBounds. If clearing
		// throws, the buffer is disposed; only a successful result reaches the caller, who then
		// owns it.
		IVideoBuffer vb = _support.createVideoBuffer(scaledBounds());
		try {
			vb.clear(_color.get());
			IVideoBuffer result = vb;
			vb = null;
			return result;
		} finally {
			if (vb != null) vb.dispose();
		}
	}

}
