/*
 * A transformable layer showing a media item, with its effects and a switch for its video. The
 * item is kept both as an object and as an id: the id is what gets serialized, and the object is
 * resolved from it in afterDecode.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.MediaItem;
import ch.welrorel.javie.core.MediaItemLayer;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;

import java.util.ArrayList;
import java.util.List;

import net.arnx.jsonic.JSONHint;

public class MediaItemLayerImpl extends AbstractTransformableLayer implements MediaItemLayer {

	private MediaItem _item;

	private String _itemId;

	private List<Effect> _effects = new ArrayList<Effect>();

	private boolean _videoEnabled = true;

	/**
	 * Left out of JSON, so only the item id is written and read back.
	 */
	@JSONHint(ignore = true)
	public MediaItem getItem() {
		return _item;
	}

	public void setItem(MediaItem item) {
		_item = item;
		// Keeps the id in step with the item; item must not be null.
		_itemId = item.getId();
	}

	public String getItemId() {
		return _itemId;
	}

	public void setItemId(String itemId) {
		_itemId = itemId;
	}

	public List<Effect> getEffects() {
		return _effects;
	}

	public void setEffects(List<Effect> effects) {
		_effects = effects;
	}

	public boolean isVideoEnabled() {
		return _videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		_videoEnabled = videoEnabled;
	}

	@Override
	public void afterDecode(Project p, LayerComposition comp) throws ProjectDecodeException {
		super.afterDecode(p, comp);
		// An unknown id, or an item that is not a media item, fails the decode.
		Item item = p.getItem(_itemId);
		if (!(item instanceof MediaItem)) {
			throw new ProjectDecodeException("no media item of id " + _itemId);
		}
		_item = (MediaItem) item;
		// Each effect gets the project after the item is resolved, in list order.
		for (Effect effect : _effects) {
			effect.afterDecode(p);
		}
	}

}
