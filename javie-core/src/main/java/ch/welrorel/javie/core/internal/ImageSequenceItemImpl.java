/*
 * Holds the ordered image files and frame duration of an image sequence, and builds its media
 * input lazily on the first request. Only the first file is decoded, with ImageIO, and only to
 * learn the frame bounds, so those bounds are fixed at that first call.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.ImageSequenceItem;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.arnx.jsonic.JSONHint;

public class ImageSequenceItemImpl extends AbstractItem implements ImageSequenceItem {

	private List<File> _files = new ArrayList<File>();

	private Time _frameDuration;

	private static final Size2i PLACEHOLDER_SIZE = new Size2i(640, 480);

	@Inject
	private RenderContext _context;

	@Inject
	private IVideoRenderSupport _support;

	private MediaInput _mediaInput;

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
	 * Reads the files, the size from the first; a placeholder when it cannot be read.
	 */
	@JSONHint(ignore = true)
	public MediaInput getMediaInput() {
		// A null field means not built yet; whichever input is built, sequence or placeholder, is
		// cached and returned from then on.
		if (_mediaInput == null) {
			BufferedImage image = null;
			try {
				// An empty list gives null here, as does ImageIO.read when no registered reader
				// recognizes the file; both fall to the placeholder, just like an IOException.
				image = _files.isEmpty() ? null : ImageIO.read(_files.get(0));
			} catch (IOException e) {
				// a placeholder
			}
			// A 1920x1080 first image gives bounds of 1920x1080; any failure gives a 640x480
			// placeholder instead.
			_mediaInput = (image != null)
					? new ImageSequenceInput(_context, _support, this, new VideoBounds(image.getWidth(), image.getHeight()))
					: new MediaInputPlaceholderImpl(_context, _support, PLACEHOLDER_SIZE);
		}
		return _mediaInput;
	}

}
