package ch.welrorel.javie.core;

import java.util.List;

/**
 * A layer whose video goes through its effects, in list order.
 */
public interface EffectableLayer extends Layer {

	public List<Effect> getEffects();

}
