/*
 * JFace action that asks its LayerCompositionView to split the selected layers; it starts disabled
 * until a SplitSelectionListener enables it.
 */
package ch.welrorel.javie.app.views;

import org.eclipse.jface.action.Action;

class SplitLayersAction extends Action {

	final LayerCompositionView view;

	SplitLayersAction(LayerCompositionView view, String name) {
		super(name);
		this.view = view;
		setEnabled(false);
		view._treeViewer.addSelectionChangedListener(new SplitSelectionListener(this));
	}

	@Override
	public void run() {
		view.splitSelectedLayers();
	}

}
