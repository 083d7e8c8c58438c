/*
 * Holds an item's name and its parent folder, which is saved only as the folder's id: setParent
 * keeps the id in step, and afterDecode turns a decoded id back into the folder once the project's
 * items can be looked up.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.core.Folder;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;

import net.arnx.jsonic.JSONHint;

public abstract class AbstractItem extends AbstractElement implements Item {

	private String _name;

	private Folder _parent;

	private String _parentId;

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * Left out of JSON, so the folder is saved only through parentId.
	 */
	@JSONHint(ignore = true)
	public Folder getParent() {
		return _parent;
	}

	public void setParent(Folder parent) {
		_parent = parent;
		_parentId = (parent != null) ? parent.getId() : null;
	}

	public String getParentId() {
		return _parentId;
	}

	public void setParentId(String parentId) {
		_parentId = parentId;
	}

	public void afterDecode(Project p) throws ProjectDecodeException {
		if (_parentId != null) {
			Item parent = p.getItem(_parentId);
			// An unknown id and an item that is not a folder both fail decoding.
			if (!(parent instanceof Folder)) {
				throw new ProjectDecodeException("no folder of id " + _parentId);
			}
			_parent = (Folder) parent;
		}
	}

	public void dispose() {
	}

}
