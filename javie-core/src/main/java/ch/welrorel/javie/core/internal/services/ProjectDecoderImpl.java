/*
 * Parses a JSON string into an instance of the given class with ProjectJSON, which receives the
 * injector and the effect registry. When a runtime failure has a ProjectDecodeException anywhere
 * in its cause chain, that exception is rethrown as it is; any other failure is wrapped.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.services.EffectRegistry;
import ch.welrorel.javie.core.services.ProjectDecoder;

import com.google.inject.Inject;
import com.google.inject.Injector;

public class ProjectDecoderImpl implements ProjectDecoder {

	@Inject
	private Injector _injector;

	@Inject
	private EffectRegistry _effectRegistry;

	public <T> T decodeElement(String json, Class<T> clazz) throws ProjectDecodeException {
		try {
			// A new parser is created for each call, so no parser state carries over between
			// decodes.
			return new ProjectJSON(_injector, _effectRegistry).parse(json, clazz);
		} catch (RuntimeException e) {
			// jsonic wraps what its hooks throw
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof ProjectDecodeException) {
					throw (ProjectDecodeException) t;
				}
			}
			throw new ProjectDecodeException(e);
		}
	}

}
