package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;

import java.io.File;

/**
 * Reads the media of a file (JavaSoundSource: audio through Java Sound). Audio chunks come in the
 * audio mode and frame count of the thread's render context.
 */
public interface MediaSource {

	/**
	 * False when the file is not of a kind this source reads.
	 */
	public boolean initialize(File file);

	public void dispose();

	public boolean isVideoAvailable();

	public boolean isAudioAvailable();

	public Time getDuration(MediaOptions options);

	public Time getVideoFrameDuration(MediaOptions options);

	public VideoBounds getVideoFrameBounds(MediaOptions options);

	public IVideoBuffer getVideoFrame(Time mediaTime, MediaOptions options);

	public IAudioBuffer getAudioChunk(Time mediaTime, MediaOptions options);

	/**
	 * The options to use with this source, made from options (which may be null).
	 */
	public MediaOptions validateOptions(MediaOptions options);

}
