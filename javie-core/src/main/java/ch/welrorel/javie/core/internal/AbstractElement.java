package ch.welrorel.javie.core.internal;

import java.util.UUID;

import net.arnx.jsonic.JSONHint;

/**
 * The id and saved class name that items, layer compositions and layers share.
 */
public abstract class AbstractElement {

	private String _id = UUID.randomUUID().toString();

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

}
