/*
 * JFace action that asks its LayerCompositionView to duplicate the selected layers or effects; it
 * starts disabled until a DuplicateSelectionListener re-enables it.
 */
package ch.welrorel.javie.app.views;

import org.eclipse.jface.action.Action;

class DuplicateLayersOrEffectsAction extends Action {

	final LayerCompositionView view;

	DuplicateLayersOrEffectsAction(LayerCompositionView view, String name) {
		super(name);
		this.view = view;
		setEnabled(false);
		view._treeViewer.addSelectionChangedListener(new DuplicateSelectionListener(this));
	}

	@Override
	public void run() {
		view.duplicateSelectedLayersOrEffects();
	}

}
