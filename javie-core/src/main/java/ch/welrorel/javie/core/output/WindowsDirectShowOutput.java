package ch.welrorel.javie.core.output;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.JavieRuntimeException;

import java.util.List;
import java.util.ServiceLoader;

/**
 * Writes an AVI file through DirectShow: the frames in 8 bit BGRA through the chosen video
 * compressor (or uncompressed), and the audio in the audio mode.
 */
public class WindowsDirectShowOutput extends PushSourceOutput {

	/**
	 * The calls into DirectShow. The first implementation ServiceLoader finds serves: the native one
	 * on Windows, a stand-in (stubs/avqt) where DirectShow is absent.
	 */
	public interface DirectShow {

		/**
		 * The compressors that take frames of this size and duration; a mutable list.
		 */
		List<VideoCompressorDescriptor> listVideoCompressors(Size2i size, Time frameDuration);

		void openConfigDialog(VideoCompressorDescriptor desc, VideoCompressorSettings settings, Size2i size, Time frameDuration, long hwnd);

		void openAboutDialog(VideoCompressorDescriptor desc, long hwnd);

		/**
		 * Opens the file; vcSettings null: no video, audioMode null: no audio.
		 */
		Object openFile(String file, Size2i size, Time frameDuration, VideoCompressorSettings vcSettings,
				AudioMode audioMode);

		void writeVideo(Object handle, byte[] bgra);

		/**
		 * length samples (frames * channels) of data, an array of the audio mode's data type.
		 */
		void writeAudio(Object handle, Object data, int length);

		void closeFile(Object handle);
	}

	/**
	 * What a video compressor can be set to, and its defaults.
	 */
	public static class VideoCompressorDescriptor {

		/**
		 * Names the compressor; null for uncompressed.
		 */
		public final String moniker;

		public final String friendlyName;

		public final boolean canQuality, canKeyFrame, canBFrame, canCrunch, canWindow, canConfigDialog, canAboutDialog;

		public final double defaultQuality;

		public final int defaultKeyFrameRate, defaultPFramesPerKey;

		public final long defaultBitRate, defaultWindowSize;

		public VideoCompressorDescriptor(String moniker, String friendlyName, boolean canQuality, boolean canKeyFrame,
				boolean canBFrame, boolean canCrunch, boolean canWindow, boolean canConfigDialog, boolean canAboutDialog,
				double defaultQuality, int defaultKeyFrameRate, int defaultPFramesPerKey, long defaultBitRate,
				long defaultWindowSize) {
			this.moniker = moniker;
			this.friendlyName = friendlyName;
			this.canQuality = canQuality;
			this.canKeyFrame = canKeyFrame;
			this.canBFrame = canBFrame;
			this.canCrunch = canCrunch;
			this.canWindow = canWindow;
			this.canConfigDialog = canConfigDialog;
			this.canAboutDialog = canAboutDialog;
			this.defaultQuality = defaultQuality;
			this.defaultKeyFrameRate = defaultKeyFrameRate;
			this.defaultPFramesPerKey = defaultPFramesPerKey;
			this.defaultBitRate = defaultBitRate;
			this.defaultWindowSize = defaultWindowSize;
		}

		public static VideoCompressorDescriptor uncompressedDescriptor(String friendlyName) {
			return new VideoCompressorDescriptor(null, friendlyName, false, false, false, false, false, false, false,
					0, 0, 0, 0, 1);
		}
	}

	/**
	 * The settings of one video compressor: quality 0..1, key frame every keyFrameRate frames (0:
	 * none), bitRate in bytes per second (0: none), windowSize in frames.
	 */
	public static class VideoCompressorSettings implements Cloneable {

		public String moniker;

		public String friendlyName;

		public double quality;

		public int keyFrameRate;

		public int PFramesPerKey;

		public long bitRate;

		public long windowSize;

		public VideoCompressorSettings(VideoCompressorDescriptor desc) {
			moniker = desc.moniker;
			friendlyName = desc.friendlyName;
			quality = desc.defaultQuality;
			keyFrameRate = desc.defaultKeyFrameRate;
			PFramesPerKey = desc.defaultPFramesPerKey;
			bitRate = desc.defaultBitRate;
			windowSize = desc.defaultWindowSize;
		}

		@Override
		public VideoCompressorSettings clone() {
			try {
				return (VideoCompressorSettings) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new JavieRuntimeException(e);
			}
		}
	}

	private static DirectShow _directShow;

	static synchronized DirectShow directShow() {
		if (_directShow == null) {
			for (DirectShow ds : ServiceLoader.load(DirectShow.class, DirectShow.class.getClassLoader())) {
				return _directShow = ds;
			}
			throw new JavieRuntimeException("DirectShow is not available");
		}
		return _directShow;
	}

	public static List<VideoCompressorDescriptor> listVideoCompressors(Composition composition) {
		return directShow().listVideoCompressors(composition.getSize(), composition.getFrameDuration());
	}

	public static void openVideoCompressorConfigDialog(Composition composition, VideoCompressorDescriptor desc,
			VideoCompressorSettings settings, long hwnd) {
		directShow().openConfigDialog(desc, settings, composition.getSize(), composition.getFrameDuration(), hwnd);
	}

	public static void openVideoCompressorAboutDialog(VideoCompressorDescriptor desc, long hwnd) {
		directShow().openAboutDialog(desc, hwnd);
	}

	private VideoCompressorSettings _vcSettings;

	private Object _handle;

	public void setVideoCompressorSettings(VideoCompressorSettings vcSettings) {
		_vcSettings = vcSettings;
	}

	@Override
	protected void initialize() {
		Composition comp = getComposition();
		_handle = directShow().openFile(getFile().getAbsolutePath(), comp.getSize(), comp.getFrameDuration(),
				isVideoEnabled() ? _vcSettings : null, isAudioEnabled() ? getAudioMode() : null);
	}

	@Override
	protected void finish() {
		if (_handle != null) {
			directShow().closeFile(_handle);
			_handle = null;
		}
	}

	@Override
	protected void writeVideo(long frameNumber, Time time, IVideoBuffer vb) {
		directShow().writeVideo(_handle, toBGRA8(vb));
	}

	@Override
	protected void writeAudio(long frameNumber, Time time, IAudioBuffer ab) {
		directShow().writeAudio(_handle, ab.getData(), ab.getDataLength());
	}

}
