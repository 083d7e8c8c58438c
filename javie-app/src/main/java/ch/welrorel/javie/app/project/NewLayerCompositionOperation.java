/*
 * Adds a layer composition together with a new item for it. The constructor creates, names and
 * parents the item once, so every redo adds the same objects with the same ids. The shadow pass
 * adds encoded and decoded copies instead. Undo finds both objects by id in the project it is
 * given and removes them, firing an items-remove event on the project pass and disposing the
 * shadow's item.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.Folder;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;

import java.util.Collections;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;

/**
 * Adds a layer composition and its item (named name, in parent or at the top when null).
 */
public class NewLayerCompositionOperation extends ProjectOperation {

	private final LayerComposition _comp;

	private final CompositionItem _item;

	public NewLayerCompositionOperation(ProjectManager pm, Folder parent, String name, LayerComposition comp,
			String label) {
		super(pm, label);
		_comp = comp;
		// Made once here, so redo reuses this item and its id.
		_item = pm.getElementFactory().newCompositionItem(comp);
		_item.setName(name);
		_item.setParent(parent);
	}

	@Override
	protected void executeOrRedo(ProjectManager pm, Project project) throws ExecutionException {
		try {
			// the shadow gets copies (with the same ids)
			LayerComposition comp = (pm != null) ? _comp : _projectManager.copy(_comp, LayerComposition.class);
			CompositionItem item = (pm != null) ? _item : _projectManager.copy(_item, CompositionItem.class);
			project.getCompositions().add(comp);
			project.getItems().add(item);
			// Linking happens after the composition and item are in the project's lists, then each
			// layer is linked to the project and composition.
			item.afterDecode(project);
			for (Layer layer : comp.getLayers()) {
				layer.afterDecode(project, comp);
			}
			if (pm != null) {
				pm.fireProjectEvent(ProjectEvent.createItemsAddEvent(pm, Collections.singleton(item), parentOf(item)));
			}
		} catch (ProjectDecodeException e) {
			throw new ExecutionException("cannot add the composition", e);
		}
	}

	@Override
	protected void undo(ProjectManager pm, Project project) throws ExecutionException {
		// Looked up by id because on the shadow pass the objects are copies, not _item and _comp.
		Item item = project.getItem(_item.getId());
		project.getItems().remove(item);
		project.getCompositions().remove(project.getComposition(_comp.getId()));
		if (pm != null) {
			pm.fireProjectEvent(ProjectEvent.createItemsRemoveEvent(pm, Collections.singleton(item), parentOf(item)));
		} else {
			// The project's item is not disposed because redo adds the same _item back. Each redo
			// makes a new shadow copy, so the removed copy is disposed.
			item.dispose();
		}
	}

	/**
	 * The item's parent as a one-element set, or an empty set for a top-level item.
	 */
	private static Set<Item> parentOf(Item item) {
		return (item.getParent() != null) ? Collections.<Item> singleton(item.getParent())
				: Collections.<Item> emptySet();
	}

}
