/*
 * Renders a frame of an image sequence. It picks the file for the asked time, decodes it and
 * premultiplies its colors by alpha into BGRA bytes. It uploads them to an RGBA8 buffer, and when
 * the scaled bounds differ from the image's size it draws that buffer with linear filtering into
 * one of the scaled size. The buffer returned belongs to the caller; the other one is disposed.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.ImageSequenceItem;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.services.RenderContext;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import com.jogamp.opengl.GL2;

/**
 * The frames of an image sequence item, one file a frame read with ImageIO, in 8 bits.
 */
public class ImageSequenceInput extends VideoInput {

	private final ImageSequenceItem _item;

	private final VideoBounds _bounds;

	/**
	 * bounds: the size of the first image.
	 */
	public ImageSequenceInput(RenderContext context, IVideoRenderSupport support, ImageSequenceItem item, VideoBounds bounds) {
		super(context, support);
		_item = item;
		_bounds = bounds;
	}

	public Time getDuration() {
		Time fd = _item.getFrameDuration();
		// E.g. a frame duration of 1/30 (value 1, scale 30) and 90 files give 90/30, three
		// seconds.
		return new Time(fd.timeValue * _item.getFiles().size(), fd.timeScale);
	}

	public Time getVideoFrameDuration() {
		return _item.getFrameDuration();
	}

	public VideoBounds getVideoFrameBounds() {
		return _bounds;
	}

	public IVideoBuffer getVideoFrame(Time time) {
		List<File> files = _item.getFiles();
		// Clamped to the list: a time before the first frame reads the first file, a time past the
		// end reads the last.
		int index = (int) Math.max(0, Math.min(files.size() - 1, time.toFrameNumber(_item.getFrameDuration())));
		BufferedImage image;
		try {
			image = ImageIO.read(files.get(index));
		} catch (IOException e) {
			throw new JavieRuntimeException(e);
		}
		// ImageIO.read gives null when no installed reader accepts the file, rather than throwing.
		if (image == null) {
			throw new JavieRuntimeException("not an image: " + files.get(index));
		}
		int w = image.getWidth(), h = image.getHeight();
		int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
		byte[] bgra = new byte[w * h * 4];
		for (int i = 0; i < argb.length; i++) {
			// The unsigned shift keeps alpha in 0 to 255 even when its top bit is set.
			int p = argb[i], a = p >>> 24;
			// Each channel is multiplied by alpha over 255, rounded to nearest by adding 127: red
			// 200 at alpha 128 gives (25600 + 127) / 255 = 100. Bytes go blue, green, red, alpha.
			bgra[i * 4] = (byte) (((p & 0xff) * a + 127) / 255);
			bgra[i * 4 + 1] = (byte) (((p >> 8 & 0xff) * a + 127) / 255);
			bgra[i * 4 + 2] = (byte) (((p >> 16 & 0xff) * a + 127) / 255);
			bgra[i * 4 + 3] = (byte) a;
		}
		final IVideoBuffer full = _support.createVideoBuffer(new VideoBounds(w, h), ColorMode.RGBA8);
		IVideoBuffer scaled = null;
		try {
			full.copyToTexture(bgra, ColorMode.RGBA8);
			VideoBounds bounds = scaledBounds();
			if (bounds.width == w && bounds.height == h) {
				// Setting scaled to full tells the finally block that the full buffer is handed
				// out, so nothing is disposed.
				scaled = full;
				return full;
			}
			scaled = _support.createVideoBuffer(bounds, ColorMode.RGBA8);
			full.setTextureFilter(IVideoBuffer.TextureFilter.LINEAR);
			final int vw = bounds.width, vh = bounds.height;
			_support.useFramebuffer(new Runnable() {
				@Override
				public void run() {
					_support.ortho2D(full.getBounds());
					_context.getGL().glViewport(0, 0, vw, vh);
					// The projection covers the full image while the viewport has the target size,
					// so the whole image is stretched to fit.
					drawTextured(_context, _support, full);
				}
			}, GL2.GL_ENABLE_BIT | GL2.GL_CURRENT_BIT | GL2.GL_VIEWPORT_BIT, scaled, full);
			IVideoBuffer result = scaled;
			// Clearing scaled before returning leaves only full to dispose.
			scaled = null;
			return result;
		} finally {
			// If anything above throws, both buffers are disposed. After a scaled return only full
			// is, and after an unscaled return neither is.
			if (scaled != full) {
				full.dispose();
				if (scaled != null) scaled.dispose();
			}
		}
	}

}
