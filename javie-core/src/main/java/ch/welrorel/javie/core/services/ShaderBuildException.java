package ch.welrorel.javie.core.services;

/**
 * A shader source that could not be read, compiled, attached or linked.
 */
public class ShaderBuildException extends Exception {

	private static final long serialVersionUID = 1L;

	public ShaderBuildException(String message) {
		super(message);
	}

}
