package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;

/**
 * An effect whose interior has doVideoEffect (and maybe getVideoBounds); the generated exterior
 * forwards both to the interior.
 */
public interface VideoEffect extends Effect {

	/**
	 * The result, or null when the effect leaves its input as it is.
	 */
	public IVideoBuffer doVideoEffect();

	/**
	 * The bounds of the result, or null when the interior does not tell them.
	 */
	public VideoBounds getVideoBounds();

}
