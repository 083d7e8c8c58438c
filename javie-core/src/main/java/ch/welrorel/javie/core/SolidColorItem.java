package ch.welrorel.javie.core;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Size2i;

/**
 * A solid of one color and size.
 */
public interface SolidColorItem extends MediaItem {

	public Color getColor();

	public Size2i getSize();

}
