/*
 * Remembers the keyframe at the given time when the operation is built, or null when there was
 * none. Execute puts the new value there with that keyframe's interpolation, or LINEAR when there
 * was none. Undo either puts the old keyframe back or removes the one execute added. Steps of one
 * gesture merge only when they target the same time.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.Interpolation;
import ch.welrorel.javie.core.Keyframe;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.Project;

/**
 * Puts a keyframe of newValue at time on a layer's animatable property (replacing the one there,
 * whose interpolation it keeps; a new one is LINEAR).
 */
public class ModifyLayerKeyframeOperation<V> extends LayerPropertyOperation<V> {

	private final Time _time;

	/**
	 * Undo reads the value and interpolation fields of this object.
	 */
	private final Keyframe<V> _oldKeyframe;

	private V _newValue;

	public ModifyLayerKeyframeOperation(ProjectManager pm, Layer layer, Effect effect, String property, Time time, V newValue,
			String relation, String name) {
		super(pm, layer, effect, property, relation, name + "の変更");
		_time = time;
		_oldKeyframe = value(layer).getKeyframe(time);
		_newValue = newValue;
	}

	@Override
	protected void executeOrRedo(ProjectManager pm, Project project) {
		Layer layer = layer(project);
		value(layer).putKeyframe(_time, _newValue,
				(_oldKeyframe != null) ? _oldKeyframe.interpolation : Interpolation.LINEAR);
		fireKeyframesChange(pm, layer);
	}

	@Override
	protected void undo(ProjectManager pm, Project project) {
		Layer layer = layer(project);
		AnimatableValue<V> value = value(layer);
		// With no keyframe there before, undo removes the one that execute created instead of
		// restoring a value.
		if (_oldKeyframe != null)
			value.putKeyframe(_time, _oldKeyframe.value, _oldKeyframe.interpolation);
		else
			value.removeKeyframe(_time);
		fireKeyframesChange(pm, layer);
	}

	@Override
	@SuppressWarnings("unchecked")
	boolean tryMerge(ProjectOperation op) {
		// The cast runs only after sameGesture has matched the class, since || stops at the first
		// true test. A drag step at another time is not merged and becomes its own undo step.
		if (!sameGesture(op) || !_time.equals(((ModifyLayerKeyframeOperation<V>) op)._time))
			return false;
		_newValue = ((ModifyLayerKeyframeOperation<V>) op)._newValue;
		return true;
	}

}
