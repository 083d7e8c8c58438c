package ch.welrorel.javie.app.project;

import ch.welrorel.javie.app.PropertyUtil;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;

/**
 * A change of an animatable property of a layer, found by id in the project and in the shadow.
 * Operations of one gesture (the same non-null relation, class, layer and property) merge.
 */
abstract class LayerPropertyOperation<V> extends ProjectOperation {

	private final String _compId;

	private final String _layerId;

	protected final String _property;

	private final String _relation;

	LayerPropertyOperation(ProjectManager pm, Layer layer, String property, String relation, String label) {
		super(pm, label);
		_compId = pm.checkLayer(layer).getId();
		_layerId = layer.getId();
		_property = property;
		_relation = relation;
	}

	protected Layer layer(Project project) {
		for (Layer layer : ((LayerComposition) project.getComposition(_compId)).getLayers()) {
			if (layer.getId().equals(_layerId))
				return layer;
		}
		throw new IllegalStateException("no such layer: " + _layerId);
	}

	@SuppressWarnings("unchecked")
	protected AnimatableValue<V> value(Layer layer) {
		return (AnimatableValue<V>) PropertyUtil.getProperty(layer, _property);
	}

	boolean sameGesture(ProjectOperation op) {
		if (_relation == null || op.getClass() != getClass())
			return false;
		LayerPropertyOperation<?> o = (LayerPropertyOperation<?>) op;
		return _relation.equals(o._relation) && _layerId.equals(o._layerId) && _property.equals(o._property);
	}

	protected void fireKeyframesChange(ProjectManager pm, Layer layer) {
		if (pm != null)
			pm.fireProjectEvent(ProjectEvent.createKeyframesChangeEvent(pm, pm.checkLayer(layer),
					new Object[][] { { layer, -1, _property } }));
	}

}
