package ch.welrorel.javie.core;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;

import org.mozilla.javascript.Scriptable;

public interface Composition {

	public String getId();

	public Size2i getSize();

	public ColorMode getColorMode();

	public Time getFrameDuration();

	public Time getDuration();

	/**
	 * Prepares the expressions of the composition's properties in scope (from
	 * RenderContext.createInitialExpressionScope) before a frame is rendered on this thread.
	 */
	public void prepareExpression(Scriptable scope);

	/**
	 * Renders the frame at the current time of the thread's render context; the caller owns the
	 * buffer.
	 */
	public IVideoBuffer renderVideoFrame();

	/**
	 * Whether a layer of the composition has audio.
	 */
	public boolean isAudioAvailable();

	/**
	 * The audio of the layers mixed, from the current time of the thread's render context, in its
	 * audio mode and audio frame count; the caller owns the buffer.
	 */
	public IAudioBuffer renderAudioChunk();

}
