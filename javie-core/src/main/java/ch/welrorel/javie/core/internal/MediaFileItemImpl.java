/*
 * Holds a media file and opens it lazily through a JavaSoundSource taken from the injector. The
 * result is a MediaInput that forwards each query to that source, using the options validated when
 * the file was opened. getMediaInput and dispose share _source, _options and _mediaInput under the
 * item's lock; after dispose, the next getMediaInput opens the file again.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.core.MediaFileItem;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.MediaOptions;
import ch.welrorel.javie.core.MediaSource;

import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.File;
import java.util.concurrent.Callable;

import net.arnx.jsonic.JSONHint;

/**
 * A media file read by JavaSoundSource. Java Sound finds its readers and converters (the embedded
 * MP3 decoder among them) through the thread's context class loader, which is this class's loader
 * during each call to the source, so that they are found inside the OSGi runtime too.
 */
public class MediaFileItemImpl extends AbstractItem implements MediaFileItem {

	@Inject
	private Injector _injector;

	private File _file;

	private MediaSource _source;

	private MediaOptions _options;

	private MediaInput _mediaInput;

	public File getFile() {
		return _file;
	}

	public void setFile(File file) {
		_file = file;
	}

	/**
	 * Null while the file cannot be read.
	 */
	@JSONHint(ignore = true)
	public synchronized MediaInput getMediaInput() {
		// A null file gives null without trying; a failed initialize leaves all three fields null,
		// so each later call tries again.
		if (_mediaInput == null && _file != null) {
			final MediaSource source = _injector.getInstance(JavaSoundSource.class);
			if (withLoader(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return source.initialize(_file);
				}
			})) {
				_source = source;
				// The options come from validateOptions given null and are passed along on every
				// later call to the source.
				_options = source.validateOptions(null);
				_mediaInput = new SourceInput();
			}
		}
		return _mediaInput;
	}

	@Override
	public synchronized void dispose() {
		// Only an opened source is disposed; clearing _mediaInput makes the next getMediaInput
		// reopen the file.
		if (_source != null) {
			_source.dispose();
			_source = null;
			_mediaInput = null;
		}
	}

	/**
	 * Runs call with this class's loader as the context class loader and restores the previous one
	 * even when call throws. Unchecked exceptions pass through, and checked ones are wrapped in
	 * IllegalStateException.
	 */
	private static <T> T withLoader(Callable<T> call) {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		thread.setContextClassLoader(MediaFileItemImpl.class.getClassLoader());
		try {
			return call.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			thread.setContextClassLoader(old);
		}
	}

	private class SourceInput implements MediaInput {

		public boolean isVideoAvailable() {
			return _source.isVideoAvailable();
		}

		public boolean isAudioAvailable() {
			return _source.isAudioAvailable();
		}

		public Time getDuration() {
			return _source.getDuration(_options);
		}

		public Time getVideoFrameDuration() {
			return _source.getVideoFrameDuration(_options);
		}

		public VideoBounds getVideoFrameBounds() {
			return _source.getVideoFrameBounds(_options);
		}

		public IVideoBuffer getVideoFrame(Time time) {
			return _source.getVideoFrame(time, _options);
		}

		/**
		 * Only initialize and audio reads go through withLoader; the other queries reach the
		 * source directly.
		 */
		public IAudioBuffer getAudioChunk(final Time time) {
			return withLoader(new Callable<IAudioBuffer>() {
				@Override
				public IAudioBuffer call() {
					return _source.getAudioChunk(time, _options);
				}
			});
		}

	}

}
