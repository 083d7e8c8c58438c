package ch.welrorel.javie.core;

/**
 * Unchecked wrapper for the failures the core cannot recover from.
 */
public class JavieRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JavieRuntimeException(String message) {
		super(message);
	}

	public JavieRuntimeException(Throwable cause) {
		super(cause);
	}

}
