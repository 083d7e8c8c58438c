package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.SolidColorItem;

import net.arnx.jsonic.JSONHint;

public class SolidColorItemImpl extends AbstractItem implements SolidColorItem {

	private Color _color;

	private Size2i _size;

	public Color getColor() {
		return _color;
	}

	public void setColor(Color color) {
		_color = color;
	}

	public Size2i getSize() {
		return _size;
	}

	public void setSize(Size2i size) {
		_size = size;
	}

	/**
	 * None yet: the render issue gives the input that renders the solid.
	 */
	@JSONHint(ignore = true)
	public MediaInput getMediaInput() {
		return null;
	}

}
