/*
 * Enables or disables a SplitLayersAction on each selection change in the view's tree, according
 * to whether the view reports that the selected layers can be split.
 */
package ch.welrorel.javie.app.views;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class SplitSelectionListener implements ISelectionChangedListener {

	final SplitLayersAction action;

	SplitSelectionListener(SplitLayersAction action) {
		this.action = action;
	}

	public void selectionChanged(SelectionChangedEvent event) {
		action.setEnabled(action.view.canSplitSelectedLayers());
	}

}
