/*
 * Supplies a JFace tree viewer with the folders and items of a ProjectManager and keeps the tree
 * in step with that manager's project events. The viewer's input is the ProjectManager itself, and
 * inputChanged moves the listener registration from the old manager to the new one. The content
 * methods query the manager, with null standing for the top level. Each handled project event
 * updates or refreshes tree rows and then selects the affected items by their full tree path.
 */
package ch.welrorel.javie.app.views;

import ch.welrorel.javie.app.project.ProjectEvent;
import ch.welrorel.javie.app.project.ProjectListener;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.Folder;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.Util;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class ItemTreeContentProvider implements ITreeContentProvider, ProjectListener {
	
	private TreeViewer _viewer;
	private ProjectManager _projectManager;

	/* ITreeContentProvider */

	public void dispose() {
		_viewer = null;
		_projectManager = null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// The old manager is unregistered first, so events from a replaced input no longer reach
		// this provider.
		if (_projectManager != null)
			_projectManager.removeProjectListener(this);
		_viewer = (TreeViewer) viewer;
		_projectManager = (ProjectManager) newInput;
		if (_projectManager != null)
			_projectManager.addProjectListener(this);
	}

	public boolean hasChildren(Object element) {
		return (element instanceof Folder)
		? _projectManager.hasChildren((Folder) element)
		: false;
	}

	public Object[] getChildren(Object parentElement) {
		return (parentElement instanceof Folder)
		? _projectManager.listChildren((Folder) parentElement).toArray()
		: null;
	}

	public Object[] getElements(Object inputElement) {
		return _projectManager.listChildren(null).toArray();
	}

	public Object getParent(Object element) {
		return ((Item) element).getParent();
	}

	/* ProjectListener */

	public void handleProjectEvent(ProjectEvent event) {
		// Events whose manager is not the current input are ignored.
		if (event.getProjectManager() != _projectManager)
			return;
		switch (event.type) {
		case ITEM_NAME_CHANGE:
		case ITEM_UPDATE: {
			update(ProjectEvent.getItem(event));
			break;
		}
		case ITEMS_ADD:
		case ITEMS_REPARENT: {
			refresh(ProjectEvent.getItems(event), ProjectEvent.getRelatedItems(event));
			break;
		}
		case ITEMS_REMOVE: {
			// Removed items cannot be selected, so an empty set is passed, which clears the
			// selection after the related items are refreshed.
			refresh(Collections.<Item> emptySet(), ProjectEvent.getRelatedItems(event));
			break;
		}
		default:
			break;
		}
	}

	/* Private */

	private void update(Item item) {
		_viewer.update(item, null);
		select(Collections.singleton(item));
	}

	private void refresh(Set<Item> items, Set<Item> relatedItems) {
		// With no related items, the whole tree is refreshed instead.
		if (!relatedItems.isEmpty()) {
			for (Item i : relatedItems)
				_viewer.refresh(i);
		}
		else
			_viewer.refresh();
		select(items);
	}

	private void select(Set<Item> items) {
		List<TreePath> list = Util.newList();
		for (Item i : items) {
			LinkedList<Item> segmentList = new LinkedList<Item>();
			// Walks up the parents so that the path runs from the top-level item down to i; for
			// example, item B inside folder A inside folder R gives the path [R, A, B].
			do {
				segmentList.addFirst(i);
			}
			while ((i = i.getParent()) != null);
			list.add(new TreePath(segmentList.toArray()));
		}
		// The second argument asks the viewer to reveal the selected items.
		_viewer.setSelection(new TreeSelection(list.toArray(new TreePath[list.size()])), true);
	}

}
