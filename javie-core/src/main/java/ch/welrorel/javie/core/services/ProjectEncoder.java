package ch.welrorel.javie.core.services;

public interface ProjectEncoder {

	/**
	 * The JSON text of a project or of an element of one (a layer, an item ...).
	 */
	public String encodeElement(Object element);

}
