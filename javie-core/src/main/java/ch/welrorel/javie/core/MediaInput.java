package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;

/**
 * The media of a media item: its video frames and its audio, rendered in the current
 * thread's render context.
 */
public interface MediaInput {

	public boolean isVideoAvailable();

	public boolean isAudioAvailable();

	public Time getDuration();

	/**
	 * The duration of a video frame, or null for a still image; a time value of 0 means no fixed
	 * frame rate.
	 */
	public Time getVideoFrameDuration();

	public VideoBounds getVideoFrameBounds();

	/**
	 * The frame at time; the caller owns (and disposes) the buffer.
	 */
	public IVideoBuffer getVideoFrame(Time time);

	/**
	 * The audio from time on, in the audio mode and audio frame count of the thread's render
	 * context; the caller owns the buffer.
	 */
	public IAudioBuffer getAudioChunk(Time time);

}
