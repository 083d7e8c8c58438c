/*
 * A composition built from layers, which getLayers returns as a list.
 */
package ch.welrorel.javie.core;

import java.util.List;

public interface LayerComposition extends Composition {

	public List<Layer> getLayers();

}
