package ch.welrorel.javie.core;

/**
 * A layer that shows nothing; other layers follow its transform as their parent.
 */
public interface NullLayer extends TransformableLayer {

}
