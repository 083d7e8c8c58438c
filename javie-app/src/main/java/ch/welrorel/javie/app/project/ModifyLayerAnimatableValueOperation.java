/*
 * Captures the property's static value at construction and switches between it and the new value
 * with reset, firing a property change on the project pass. Later steps of one gesture fold into
 * the first operation, which takes over their new value but keeps its own old value. One undo
 * therefore returns to the value from before the whole drag.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.Project;

/**
 * Sets the static value of a layer's (or its effect's) animatable property that has no keyframes.
 */
public class ModifyLayerAnimatableValueOperation<V> extends LayerPropertyOperation<V> {

	private final V _oldValue;

	/**
	 * Not final because tryMerge replaces it.
	 */
	private V _newValue;

	public ModifyLayerAnimatableValueOperation(ProjectManager pm, Layer layer, Effect effect, String property, V newValue,
			String relation, String name) {
		super(pm, layer, effect, property, relation, name + "の変更");
		_oldValue = value(layer).getStaticValue();
		_newValue = newValue;
	}

	@Override
	protected void executeOrRedo(ProjectManager pm, Project project) {
		set(pm, project, _newValue);
	}

	@Override
	protected void undo(ProjectManager pm, Project project) {
		set(pm, project, _oldValue);
	}

	private void set(ProjectManager pm, Project project, V value) {
		Layer layer = layer(project);
		value(layer).reset(value);
		firePropertyChange(pm, layer);
	}

	@Override
	@SuppressWarnings("unchecked")
	boolean tryMerge(ProjectOperation op) {
		if (!sameGesture(op))
			return false;
		// The merged operation's old value is dropped; only the first one's counts.
		_newValue = ((ModifyLayerAnimatableValueOperation<V>) op)._newValue;
		return true;
	}

}
