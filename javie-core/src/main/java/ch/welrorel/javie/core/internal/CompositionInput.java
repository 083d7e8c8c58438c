package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.Camera;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.services.RenderContext;

/**
 * The frames of a composition item: its composition rendered at the time asked for, in the
 * composition's color mode; the render context's time, color mode, frame duration and camera are
 * restored afterwards (a composition may be nested in another).
 */
public class CompositionInput extends VideoInput {

	private final CompositionItem _item;

	public CompositionInput(RenderContext context, IVideoRenderSupport support, CompositionItem item) {
		super(context, support);
		_item = item;
	}

	public Time getDuration() {
		return _item.getComposition().getDuration();
	}

	public Time getVideoFrameDuration() {
		return _item.getComposition().getFrameDuration();
	}

	public VideoBounds getVideoFrameBounds() {
		Size2i size = _item.getComposition().getSize();
		return new VideoBounds(size.width, size.height);
	}

	@Override
	public boolean isAudioAvailable() {
		return _item.getComposition().isAudioAvailable();
	}

	/**
	 * The audio layers mixed from time on; the render context's time is restored afterwards.
	 */
	@Override
	public IAudioBuffer getAudioChunk(Time time) {
		Time savedTime = _context.getTime();
		try {
			_context.setTime(time);
			return _item.getComposition().renderAudioChunk();
		} finally {
			_context.setTime(savedTime);
		}
	}

	public IVideoBuffer getVideoFrame(Time time) {
		Composition comp = _item.getComposition();
		Time savedTime = _context.getTime();
		ColorMode savedColorMode = _context.getColorMode();
		Time savedFrameDuration = _context.getVideoFrameDuration();
		Camera savedCamera = _context.getCamera();
		try {
			_context.setTime(time);
			_context.setColorMode(comp.getColorMode());
			_context.setVideoFrameDuration(comp.getFrameDuration());
			comp.prepareExpression(_context.createInitialExpressionScope(comp));
			return comp.renderVideoFrame();
		} finally {
			_context.setTime(savedTime);
			_context.setColorMode(savedColorMode);
			_context.setVideoFrameDuration(savedFrameDuration);
			_context.setCamera(savedCamera);
		}
	}

}
