package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.ImageSequenceItem;
import ch.welrorel.javie.core.MediaInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.arnx.jsonic.JSONHint;

public class ImageSequenceItemImpl extends AbstractItem implements ImageSequenceItem {

	private List<File> _files = new ArrayList<File>();

	private Time _frameDuration;

	public List<File> getFiles() {
		return _files;
	}

	public void setFiles(List<File> files) {
		_files = files;
	}

	public Time getFrameDuration() {
		return _frameDuration;
	}

	public void setFrameDuration(Time frameDuration) {
		_frameDuration = frameDuration;
	}

	/**
	 * None yet: the render issue gives the input that reads the files.
	 */
	@JSONHint(ignore = true)
	public MediaInput getMediaInput() {
		return null;
	}

}
