package ch.welrorel.javie.core;

public interface MediaItem extends Item {

	/**
	 * The item's media, or null when none is available (the render issue provides them).
	 */
	public MediaInput getMediaInput();

}
