package ch.welrorel.javie.core.output;

import ch.welrorel.javie.core.Composition;

import java.io.File;

/**
 * Writes a composition to a file. A batch output is queued and written later.
 */
public abstract class Output {

	/**
	 * The channels of the video written; the output wizards list them in this order.
	 */
	public static enum VideoChannels { RGB, ALPHA, RGBA_STRAIGHT, RGBA_PREMULTIPLIED }

	private File _file;

	private Composition _composition;

	private boolean _batch;

	private boolean _videoEnabled = true;

	private boolean _audioEnabled = true;

	public File getFile() {
		return _file;
	}

	public void setFile(File file) {
		_file = file;
	}

	public Composition getComposition() {
		return _composition;
	}

	public void setComposition(Composition composition) {
		_composition = composition;
	}

	public boolean isBatch() {
		return _batch;
	}

	public void setBatch(boolean batch) {
		_batch = batch;
	}

	public boolean isVideoEnabled() {
		return _videoEnabled;
	}

	public void setVideoEnabled(boolean videoEnabled) {
		_videoEnabled = videoEnabled;
	}

	public boolean isAudioEnabled() {
		return _audioEnabled;
	}

	public void setAudioEnabled(boolean audioEnabled) {
		_audioEnabled = audioEnabled;
	}

	/**
	 * Writes the whole composition on the calling thread, reporting to monitor and stopping when it
	 * is cancelled.
	 */
	public abstract void doOutput(ProgressMonitor monitor);

}
