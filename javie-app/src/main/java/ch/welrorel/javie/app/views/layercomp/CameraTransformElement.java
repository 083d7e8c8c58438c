/*
 * A tree node under a layer row that groups the layer's point of interest, position, orientation
 * and X, Y and Z rotation properties. Its children are built once and then cached. Each child
 * names a layer property by string, and the angle properties add a degree unit.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.core.Layer;

public class CameraTransformElement extends Element {

	private Element[] children;

	public CameraTransformElement(LayerElement parent) {
		super(parent);
	}

	@Override
	public String getColumnText(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return "トランスフォーム";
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
			// Safe to cast because the constructor takes a LayerElement parent.
			Layer layer = ((LayerElement)parent).layer;
			children = new Element[] {
					new LayerAnimatableValueElement(this, layer, "pointOfInterest", "目標点"),
					new LayerAnimatableValueElement(this, layer, "position", "位置"),
					new LayerAnimatableValueElement(this, layer, "orientation", "方向", "°"),
					new LayerAnimatableValueElement(this, layer, "rotationX", "X 回転", "°"),
					new LayerAnimatableValueElement(this, layer, "rotationY", "Y 回転", "°"),
					new LayerAnimatableValueElement(this, layer, "rotationZ", "Z 回転", "°")
			};
		}
		return children;
	}

}
