package ch.welrorel.javie.core;

/**
 * A project, or an element of one, could not be read: the text is not JSON, not a project, or
 * refers to what it does not hold (an unknown effect type, an item or composition id).
 */
public class ProjectDecodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProjectDecodeException(String message) {
		super(message);
	}

	public ProjectDecodeException(Throwable cause) {
		super(cause);
	}

}
