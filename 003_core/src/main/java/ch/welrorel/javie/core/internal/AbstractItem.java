package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.core.Folder;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;

import java.util.UUID;

import net.arnx.jsonic.JSONHint;

public abstract class AbstractItem implements Item {

	private String _id = UUID.randomUUID().toString();

	private String _name;

	private Folder _parent;

	private String _parentId;

	/**
	 * Saved as "CLASS": the name of the model interface the class implements, e.g. "Folder".
	 */
	@JSONHint(name = "CLASS")
	public String getElementClass() {
		return getClass().getInterfaces()[0].getSimpleName();
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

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
			if (!(parent instanceof Folder)) {
				throw new ProjectDecodeException("no folder of id " + _parentId);
			}
			_parent = (Folder) parent;
		}
	}

	public void dispose() {
	}

}
