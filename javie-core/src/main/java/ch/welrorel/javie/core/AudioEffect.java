package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAudioBuffer;

/**
 * An effect whose interior has doAudioEffect; the generated exterior forwards it.
 */
public interface AudioEffect extends Effect {

	public IAudioBuffer doAudioEffect();

}
