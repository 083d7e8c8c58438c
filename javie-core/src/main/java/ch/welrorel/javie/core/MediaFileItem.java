package ch.welrorel.javie.core;

import java.io.File;

/**
 * A media file (an audio file: WAV, AIFF, MP3), read by a MediaSource.
 */
public interface MediaFileItem extends MediaItem {

	public File getFile();

}
