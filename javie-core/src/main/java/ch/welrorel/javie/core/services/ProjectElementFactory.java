package ch.welrorel.javie.core.services;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.NullLayer;
import ch.welrorel.javie.core.Project;

/**
 * Creates the elements of a project. A new element is not in a project yet: the caller adds it
 * (project.getItems().add(item), comp.getLayers().add(layer) ...).
 */
public interface ProjectElementFactory {

	public Project newProject();

	public LayerComposition newLayerComposition(ColorMode colorMode, Size2i size, Time frameDuration,
			Time duration);

	public CompositionItem newCompositionItem(Composition composition);

	public NullLayer newNullLayer();

	public CameraLayer newCameraLayer();

}
