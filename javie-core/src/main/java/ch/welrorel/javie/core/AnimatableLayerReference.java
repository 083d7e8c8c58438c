package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAnimatableLayerReference;

import java.util.Collection;

/**
 * A reference to a layer of the same composition, by the layer's id (null for none).
 */
public class AnimatableLayerReference extends AnimatableValue<String> implements IAnimatableLayerReference {

	public AnimatableLayerReference(String staticValue, Collection<Keyframe<String>> keyframes, String expression) {
		super(staticValue, keyframes, expression);
	}

	public AnimatableLayerReference(String value) {
		super(value, null, null);
	}

}
