package ch.welrorel.javie.core.services;

import ch.welrorel.javie.api.AudioMode;

/**
 * Holds information about the audio rendering context.
 */
public interface AudioRenderContext extends RenderContext {

	/**
	 * Returns the current audio mode.
	 * @return the audio mode.
	 */
	public AudioMode getAudioMode();

	/**
	 * Sets the current audio mode.
	 * @param audioMode the audio mode.
	 */
	public void setAudioMode( AudioMode audioMode );

	/**
	 * Returns the current frame count.
	 * @return the frame count.
	 */
	public int getFrameCount();

	/**
	 * Sets the current frame count.
	 * @param frameCount the frame count.
	 */
	public void setFrameCount( int frameCount );

	/**
	 * Returns the audio evaluation resolution.
	 * @return the audio evaluation resolution.
	 */
	public int getEvaluationResolution();

	/**
	 * Sets the audio evaluation resolution.
	 * @param evaluationResolution the audio evaluation resolution.
	 */
	public void setEvaluationResolution( int evaluationResolution );

}
