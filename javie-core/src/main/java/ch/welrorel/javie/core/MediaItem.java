package ch.welrorel.javie.core;

public interface MediaItem extends Item {

	/**
	 * The item's media, or null when none is available.
	 */
	public MediaInput getMediaInput();

}
