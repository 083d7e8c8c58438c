package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;

/**
 * The media of a media item: its video frames (and later its audio), rendered in the current
 * thread's render context. The render issue writes the implementations.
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

}
