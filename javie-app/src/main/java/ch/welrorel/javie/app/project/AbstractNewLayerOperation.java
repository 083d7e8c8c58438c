/*
 * An undoable project operation that appends a new layer to one composition, found by id in
 * whichever project it runs on. With a project manager, the layer is made once and reused on every
 * redo. Without one, a copy of that layer is decoded into the given project. Undo removes the
 * layer whose id matches and fires a removal event only when a manager is present.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.services.ProjectElementFactory;

import java.util.Collections;

import org.eclipse.core.commands.ExecutionException;

/**
 * Adds the layer that createNewLayer makes (once, on the first execution) at the end of the
 * composition's layers.
 */
public abstract class AbstractNewLayerOperation<L extends Layer> extends ProjectOperation {

	private final String _compId;

	private L _layer;

	public AbstractNewLayerOperation(ProjectManager pm, LayerComposition comp, String label) {
		super(pm, label);
		// Only the id is kept, so the composition can be looked up afresh in each project passed
		// in.
		_compId = comp.getId();
	}

	/**
	 * The new layer, linked to comp of the project of projectManager.
	 */
	protected abstract L createNewLayer(ProjectManager projectManager, LayerComposition comp,
			ProjectElementFactory factory);

	@Override
	protected void executeOrRedo(ProjectManager pm, Project project) throws ExecutionException {
		LayerComposition comp = (LayerComposition) project.getComposition(_compId);
		Layer layer;
		if (pm != null) {
			// The layer is created only on the first execution, so redo re-adds the same object
			// with the same id that undo searches for.
			if (_layer == null) {
				_layer = createNewLayer(pm, comp, pm.getElementFactory());
			}
			layer = _layer;
		} else {
			// With no manager, the stored layer is copied rather than shared, and afterDecode ties
			// the copy to this project's composition; this needs _layer set by an earlier run with
			// a manager.
			try {
				layer = _projectManager.copy(_layer, Layer.class);
				layer.afterDecode(project, comp);
			} catch (ProjectDecodeException e) {
				throw new ExecutionException("cannot copy the layer", e);
			}
		}
		comp.getLayers().add(layer);
		if (pm != null) {
			pm.fireProjectEvent(ProjectEvent.createLayersAddEvent(pm, comp, Collections.singleton(layer)));
		}
	}

	@Override
	protected void undo(ProjectManager pm, Project project) throws ExecutionException {
		LayerComposition comp = (LayerComposition) project.getComposition(_compId);
		for (Layer layer : comp.getLayers()) {
			if (layer.getId().equals(_layer.getId())) {
				comp.getLayers().remove(layer);
				if (pm != null) {
					pm.fireProjectEvent(ProjectEvent.createLayersRemoveEvent(pm, comp, Collections.singleton(layer)));
				}
				// Returning right after the removal keeps the loop from going on over the changed
				// list.
				return;
			}
		}
	}

}
