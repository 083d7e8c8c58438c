package ch.welrorel.javie.core.services;

import ch.welrorel.javie.api.IAudioBuffer;

/**
 * Audio buffers in the audio mode and frame count of the thread's render context.
 */
public interface AudioRenderSupport {

	public IAudioBuffer createAudioBuffer();

	/**
	 * Fills the buffer with silence.
	 */
	public void clear(IAudioBuffer ab);

	/**
	 * Fills frameCount frames from frame frameOffset with silence.
	 */
	public void clear(IAudioBuffer ab, int frameOffset, int frameCount);

}
