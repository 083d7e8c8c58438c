/*
 * JFace action that asks its LayerCompositionView to remove the selected layers or effects; it
 * stays disabled until a RemoveSelectionListener re-enables it.
 */
package ch.welrorel.javie.app.views;

import org.eclipse.jface.action.Action;

class RemoveLayersOrEffectsAction extends Action {

	final LayerCompositionView view;

	RemoveLayersOrEffectsAction(LayerCompositionView view, String name) {
		super(name);
		this.view = view;
		setEnabled(false);
		view._treeViewer.addSelectionChangedListener(new RemoveSelectionListener(this));
	}

	@Override
	public void run() {
		view.removeSelectedLayersOrEffects();
	}

}
