package ch.welrorel.javie.core;

/**
 * The item of a composition of the project. Saved with the composition's id.
 */
public interface CompositionItem extends MediaItem {

	public Composition getComposition();

}
