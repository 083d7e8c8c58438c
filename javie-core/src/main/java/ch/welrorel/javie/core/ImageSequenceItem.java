package ch.welrorel.javie.core;

import ch.welrorel.javie.api.Time;

import java.io.File;
import java.util.List;

/**
 * A sequence of image files, one a frame.
 */
public interface ImageSequenceItem extends MediaItem {

	/**
	 * The image files in frame order.
	 */
	public List<File> getFiles();

	public Time getFrameDuration();

}
