package ch.welrorel.javie.core.services;

import ch.welrorel.javie.core.ProjectDecodeException;

public interface ProjectDecoder {

	/**
	 * Reads JSON text made by ProjectEncoder as an element of class clazz (Project.class, Layer.class
	 * ...). The element still has to be linked: Project.afterDecode(), or Layer.afterDecode(project,
	 * comp) for a layer.
	 */
	public <T> T decodeElement(String json, Class<T> clazz) throws ProjectDecodeException;

}
