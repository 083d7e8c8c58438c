/*
 * A transformable layer with no media, contributing only its transform.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.core.NullLayer;

public class NullLayerImpl extends AbstractTransformableLayer implements NullLayer {

}
