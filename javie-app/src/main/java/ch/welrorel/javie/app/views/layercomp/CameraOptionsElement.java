/*
 * A tree node under a layer row that groups the layer's zoom, near-clip and far-clip properties.
 * It builds one LayerAnimatableValueElement per property on first request and keeps that array.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.core.Layer;

public class CameraOptionsElement extends Element {

	private Element[] children;

	public CameraOptionsElement(LayerElement parent) {
		super(parent);
	}

	@Override
	public String getColumnText(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "カメラオプション";
		}
		return null;
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	public Element[] getChildren() {
		if (children == null) {
			// The constructor accepts only a LayerElement, so this cast holds.
			Layer layer = ((LayerElement)parent).layer;
			children = new Element[] {
					new LayerAnimatableValueElement(this, layer, "zoom",  "ズーム"),
					new LayerAnimatableValueElement(this, layer, "near",  "ニアクリップ"),
					new LayerAnimatableValueElement(this, layer, "far",   "ファクリップ")
			};
		}
		return children;
	}

}
