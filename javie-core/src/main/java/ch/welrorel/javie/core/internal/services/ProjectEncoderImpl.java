/*
 * Encodes a project element as tab-indented JSON text through ProjectJSON, with null properties
 * left out.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.core.services.ProjectEncoder;

public class ProjectEncoderImpl implements ProjectEncoder {

	public String encodeElement(Object element) {
		return new ProjectJSON(null, null).format(element);
	}

}
