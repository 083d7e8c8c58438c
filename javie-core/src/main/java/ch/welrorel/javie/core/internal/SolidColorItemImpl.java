/*
 * A solid color item whose media input is a SolidInput that reads this item's color and size
 * through suppliers. Later calls to setColor or setSize therefore show up in frames from the same
 * cached input.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.SolidColorItem;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;

import java.util.function.Supplier;

import net.arnx.jsonic.JSONHint;

public class SolidColorItemImpl extends AbstractItem implements SolidColorItem {

	private Color _color;

	private Size2i _size;

	@Inject
	private RenderContext _context;

	@Inject
	private IVideoRenderSupport _support;

	private MediaInput _mediaInput;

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

	@JSONHint(ignore = true)
	public MediaInput getMediaInput() {
		// Built once and kept; the suppliers call the getters each time instead of capturing
		// values, which keeps the cached input current.
		if (_mediaInput == null) {
			_mediaInput = new SolidInput(_context, _support, new Supplier<Color>() {
				@Override
				public Color get() {
					return getColor();
				}
			}, new Supplier<Size2i>() {
				@Override
				public Size2i get() {
					return getSize();
				}
			});
		}
		return _mediaInput;
	}

}
