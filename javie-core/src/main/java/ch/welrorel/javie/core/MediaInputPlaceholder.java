package ch.welrorel.javie.core;

/**
 * The input of a media item whose media is missing: a plain frame of the item's size.
 */
public interface MediaInputPlaceholder extends MediaInput {

}
