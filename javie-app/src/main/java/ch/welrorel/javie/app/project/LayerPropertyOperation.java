/*
 * Base for undoable edits to one animatable property of a layer or of one of its effects. The
 * constructor keeps ids, an effect position and a property name rather than object references, so
 * layer(project) and value(layer) find the same property in the edited project or in the shadow,
 * whose elements share those ids. Subclasses read the old state through value() in their
 * constructor, apply or reverse the change in executeOrRedo and undo, then call a fire helper. The
 * fire helpers do nothing when pm is null, which is the shadow pass. Subclasses build tryMerge on
 * sameGesture.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.app.PropertyUtil;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectableLayer;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;

/**
 * A change of an animatable property of a layer, or with an effect of one of its effects' (found
 * by its index), found by id in the project and in the shadow. Operations of one gesture (the
 * same non-null relation, class, layer, effect and property) merge.
 */
abstract class LayerPropertyOperation<V> extends ProjectOperation {

	private final String _compId;

	private final String _layerId;

	/**
	 * -1 means the property is the layer's own. Otherwise the effect is found again by this
	 * position, so the list must hold it at the same place whenever the operation runs.
	 */
	private final int _effectIndex;

	protected final String _property;

	/**
	 * The gesture key that sameGesture compares; with null the operation never merges.
	 */
	private final String _relation;

	LayerPropertyOperation(ProjectManager pm, Layer layer, Effect effect, String property, String relation, String label) {
		super(pm, label);
		// checkLayer throws IllegalArgumentException unless the layer sits in a layer composition
		// of the manager's project, so no operation is built on a layer outside it.
		_compId = pm.checkLayer(layer).getId();
		_layerId = layer.getId();
		// When an effect is given, the layer must be an EffectableLayer, or this cast throws
		// ClassCastException.
		_effectIndex = (effect != null) ? ((EffectableLayer) layer).getEffects().indexOf(effect) : -1;
		_property = property;
		_relation = relation;
	}

	/**
	 * Searches the layers of the composition with this id in whichever project is passed, the
	 * edited one or the shadow, and throws IllegalStateException when none has the id.
	 */
	protected Layer layer(Project project) {
		for (Layer layer : ((LayerComposition) project.getComposition(_compId)).getLayers()) {
			if (layer.getId().equals(_layerId))
				return layer;
		}
		throw new IllegalStateException("no such layer: " + _layerId);
	}

	@SuppressWarnings("unchecked")
	protected AnimatableValue<V> value(Layer layer) {
		// The owner is the effect at the stored position or the layer itself; PropertyUtil then
		// looks up the property by name on that object.
		Object owner = (_effectIndex != -1) ? ((EffectableLayer) layer).getEffects().get(_effectIndex) : layer;
		return (AnimatableValue<V>) PropertyUtil.getProperty(owner, _property);
	}

	/**
	 * The class test means two different subclasses never merge. For example, two value operations
	 * with relation "drag" on the same layer and property match, while one with a null relation
	 * matches nothing.
	 */
	boolean sameGesture(ProjectOperation op) {
		if (_relation == null || op.getClass() != getClass())
			return false;
		LayerPropertyOperation<?> o = (LayerPropertyOperation<?>) op;
		return _relation.equals(o._relation) && _layerId.equals(o._layerId) && _effectIndex == o._effectIndex
				&& _property.equals(o._property);
	}

	protected void fireKeyframesChange(ProjectManager pm, Layer layer) {
		// The event carries a one-row table of layer, effect position and property.
		if (pm != null)
			pm.fireProjectEvent(ProjectEvent.createKeyframesChangeEvent(pm, pm.checkLayer(layer),
					new Object[][] { { layer, _effectIndex, _property } }));
	}

	protected void firePropertyChange(ProjectManager pm, Layer layer) {
		if (pm != null)
			pm.fireProjectEvent((_effectIndex != -1)
					? ProjectEvent.createEffectPropertyChangeEvent(pm, (EffectableLayer) layer, _effectIndex, _property)
					: ProjectEvent.createLayerPropertyChangeEvent(pm, layer, _property));
	}

	protected void fireExpressionChange(ProjectManager pm, Layer layer) {
		if (pm != null)
			pm.fireProjectEvent((_effectIndex != -1)
					? ProjectEvent.createEffectExpressionChangeEvent(pm, (EffectableLayer) layer, _effectIndex, _property)
					: ProjectEvent.createLayerExpressionChangeEvent(pm, layer, _property));
	}

}
