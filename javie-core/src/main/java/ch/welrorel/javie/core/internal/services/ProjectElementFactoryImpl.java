/*
 * Creates project elements through the Guice injector, so their injected fields are filled before
 * the factory method sets the values it receives. Projects, null layers and camera layers come out
 * with whatever their classes set by default. Layer compositions get their color mode, size, frame
 * duration and duration. Composition items get the composition they show.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.NullLayer;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.internal.CameraLayerImpl;
import ch.welrorel.javie.core.internal.CompositionItemImpl;
import ch.welrorel.javie.core.internal.LayerCompositionImpl;
import ch.welrorel.javie.core.internal.NullLayerImpl;
import ch.welrorel.javie.core.internal.ProjectImpl;
import ch.welrorel.javie.core.services.ProjectElementFactory;

import com.google.inject.Inject;
import com.google.inject.Injector;

public class ProjectElementFactoryImpl implements ProjectElementFactory {

	@Inject
	private Injector _injector;

	public Project newProject() {
		return _injector.getInstance(ProjectImpl.class);
	}

	public LayerComposition newLayerComposition(ColorMode colorMode, Size2i size, Time frameDuration,
			Time duration) {
		// The setters run on an instance whose dependencies are already injected, in the order
		// color mode, size, frame duration, duration.
		LayerCompositionImpl comp = _injector.getInstance(LayerCompositionImpl.class);
		comp.setColorMode(colorMode);
		comp.setSize(size);
		comp.setFrameDuration(frameDuration);
		comp.setDuration(duration);
		return comp;
	}

	public CompositionItem newCompositionItem(Composition composition) {
		// The item is given the composition passed in, after injection has completed.
		CompositionItemImpl item = _injector.getInstance(CompositionItemImpl.class);
		item.setComposition(composition);
		return item;
	}

	public NullLayer newNullLayer() {
		return _injector.getInstance(NullLayerImpl.class);
	}

	public CameraLayer newCameraLayer() {
		return _injector.getInstance(CameraLayerImpl.class);
	}

}
