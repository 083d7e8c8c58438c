/*
 * Enables or disables a RemoveLayersOrEffectsAction on every change of the view's tree selection,
 * using the view's shared remove-or-duplicate check.
 */
package ch.welrorel.javie.app.views;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

class RemoveSelectionListener implements ISelectionChangedListener {

	final RemoveLayersOrEffectsAction action;

	RemoveSelectionListener(RemoveLayersOrEffectsAction action) {
		this.action = action;
	}

	public void selectionChanged(SelectionChangedEvent event) {
		action.setEnabled(action.view.canRmDupSelectedLayersOrEffects());
	}

}
