package ch.welrorel.javie.core;

/**
 * How a media source reads its file. No source has options yet; clearAvailableOptions forgets
 * what a source found out about its file.
 */
public class MediaOptions implements Cloneable {

	@Override
	public MediaOptions clone() {
		try {
			return (MediaOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new JavieRuntimeException(e);
		}
	}

	public void clearAvailableOptions() {
	}

}
