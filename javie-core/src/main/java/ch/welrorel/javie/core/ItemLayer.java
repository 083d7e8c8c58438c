package ch.welrorel.javie.core;

/**
 * A layer showing an item of the project. Saved with the item's id.
 */
public interface ItemLayer<I extends Item> extends Layer {

	public I getItem();

}
