/*
 * Holds a project's items and compositions, and finishes decoding by letting each of them resolve
 * references to the others.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;

import java.util.ArrayList;
import java.util.List;

public class ProjectImpl implements Project {

	private List<Item> _items = new ArrayList<Item>();

	private List<Composition> _compositions = new ArrayList<Composition>();

	public List<Item> getItems() {
		return _items;
	}

	public void setItems(List<Item> items) {
		_items = items;
	}

	public List<Composition> getCompositions() {
		return _compositions;
	}

	public void setCompositions(List<Composition> compositions) {
		_compositions = compositions;
	}

	/**
	 * A linear search in which the first match wins if ids repeat; null means no match, including
	 * for a null id.
	 */
	public Item getItem(String id) {
		for (Item item : _items) {
			if (item.getId().equals(id)) {
				return item;
			}
		}
		return null;
	}

	public Composition getComposition(String id) {
		for (Composition comp : _compositions) {
			if (comp.getId().equals(id)) {
				return comp;
			}
		}
		return null;
	}

	public void afterDecode() throws ProjectDecodeException {
		// Items are finished before layers, so a layer resolving its item by id sees an item that
		// is already decoded. Only the layers of layer compositions are decoded here.
		for (Item item : _items) {
			item.afterDecode(this);
		}
		for (Composition comp : _compositions) {
			if (comp instanceof LayerComposition) {
				LayerComposition layerComp = (LayerComposition) comp;
				for (Layer layer : layerComp.getLayers()) {
					layer.afterDecode(this, layerComp);
				}
			}
		}
	}

}
