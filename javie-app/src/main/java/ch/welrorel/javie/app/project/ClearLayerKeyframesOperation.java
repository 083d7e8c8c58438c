/*
 * An undoable operation that clears the keyframes of one animatable layer property, resetting it
 * to its static value. Undo puts the saved keyframes back. Both directions fire a keyframes-change
 * event.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.Keyframe;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes every keyframe of a layer's animatable property; its static value is used again.
 */
public class ClearLayerKeyframesOperation<V> extends LayerPropertyOperation<V> {

	private final List<Keyframe<V>> _keyframes;

	public ClearLayerKeyframesOperation(ProjectManager pm, Layer layer, Effect effect, String property) {
		super(pm, layer, effect, property, null, "キーフレームの消去");
		// The keyframes are copied when the operation is built, before any execution, so undo
		// restores the state at that moment.
		_keyframes = new ArrayList<Keyframe<V>>(value(layer).getKeyframes());
	}

	@Override
	protected void executeOrRedo(ProjectManager pm, Project project) {
		Layer layer = layer(project);
		AnimatableValue<V> value = value(layer);
		// Resetting to the current static value drops every keyframe while keeping that value.
		value.reset(value.getStaticValue());
		fireKeyframesChange(pm, layer);
	}

	@Override
	protected void undo(ProjectManager pm, Project project) {
		Layer layer = layer(project);
		for (Keyframe<V> kf : _keyframes)
			value(layer).putKeyframe(kf.time, kf.value, kf.interpolation);
		fireKeyframesChange(pm, layer);
	}

}
