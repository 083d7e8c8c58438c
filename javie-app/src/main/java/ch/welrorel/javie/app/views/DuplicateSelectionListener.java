/*
 * Enables or disables a DuplicateLayersOrEffectsAction on each selection change in the view's
 * tree, using the same check the view offers for removing and duplicating.
 */
package ch.welrorel.javie.app.views;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class DuplicateSelectionListener implements ISelectionChangedListener {

	final DuplicateLayersOrEffectsAction action;

	DuplicateSelectionListener(DuplicateLayersOrEffectsAction action) {
		this.action = action;
	}

	public void selectionChanged(SelectionChangedEvent event) {
		action.setEnabled(action.view.canRmDupSelectedLayersOrEffects());
	}

}
