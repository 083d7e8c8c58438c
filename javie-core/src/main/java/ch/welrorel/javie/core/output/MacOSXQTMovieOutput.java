package ch.welrorel.javie.core.output;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.JavieRuntimeException;

import java.util.ServiceLoader;

/**
 * Writes a QuickTime movie: the frames in 8 bit BGRA through the video compressor settings, the
 * audio in the audio mode through the audio compressor settings.
 */
public class MacOSXQTMovieOutput extends PushSourceOutput {

	/**
	 * The calls into QuickTime. The first implementation ServiceLoader finds serves: the native one
	 * on macOS, a stand-in (stubs/avqt) where QuickTime is absent.
	 */
	public interface QuickTime {

		/**
		 * The settings of QuickTime's standard compression dialog, starting from settings (null: the
		 * defaults at frameRate); shows the dialog when showDialog, and gives null when it is cancelled.
		 */
		VideoCompressorSettings videoCompressorSettings(VideoCompressorSettings settings, double frameRate, boolean showDialog);

		AudioCompressorSettings audioCompressorSettings(AudioCompressorSettings settings, int sampleRate, boolean showDialog);

		/**
		 * Opens the file; vcSettings null: no video, audioMode null: no audio.
		 */
		Object openFile(String file, Size2i size, Time frameDuration, VideoCompressorSettings vcSettings,
				AudioMode audioMode, AudioCompressorSettings acSettings);

		void writeVideo(Object handle, byte[] bgra);

		/**
		 * length samples (frames * channels) of data, an array of the audio mode's data type.
		 */
		void writeAudio(Object handle, Object data, int length);

		void closeFile(Object handle);
	}

	/**
	 * Video compression: the settings QuickTime keeps (data), their description, the frame rate and
	 * the depth in bits (32: millions of colours and alpha).
	 */
	public static class VideoCompressorSettings {

		public final byte[] data;

		public final String text;

		public final double frameRate;

		public final int depth;

		public VideoCompressorSettings(byte[] data, String text, double frameRate, int depth) {
			this.data = data;
			this.text = text;
			this.frameRate = frameRate;
			this.depth = depth;
		}
	}

	/**
	 * Audio compression: the settings QuickTime keeps (data), their description and the sample rate.
	 */
	public static class AudioCompressorSettings {

		public final byte[] data;

		public final String text;

		public final int sampleRate;

		public AudioCompressorSettings(byte[] data, String text, int sampleRate) {
			this.data = data;
			this.text = text;
			this.sampleRate = sampleRate;
		}
	}

	private static QuickTime _quickTime;

	static synchronized QuickTime quickTime() {
		if (_quickTime == null) {
			for (QuickTime qt : ServiceLoader.load(QuickTime.class, QuickTime.class.getClassLoader())) {
				return _quickTime = qt;
			}
			throw new JavieRuntimeException("QuickTime is not available");
		}
		return _quickTime;
	}

	public static VideoCompressorSettings doVideoCompressorSettings(VideoCompressorSettings settings,
			double frameRate, boolean showDialog) {
		return quickTime().videoCompressorSettings(settings, frameRate, showDialog);
	}

	public static AudioCompressorSettings doAudioCompressorSettings(AudioCompressorSettings settings,
			int sampleRate, boolean showDialog) {
		return quickTime().audioCompressorSettings(settings, sampleRate, showDialog);
	}

	private VideoCompressorSettings _vcSettings;

	private AudioCompressorSettings _acSettings;

	private Object _handle;

	public void setVideoCompressorSettings(VideoCompressorSettings vcSettings) {
		_vcSettings = vcSettings;
	}

	public void setAudioCompressorSettings(AudioCompressorSettings acSettings) {
		_acSettings = acSettings;
	}

	@Override
	protected void initialize() {
		Composition comp = getComposition();
		_handle = quickTime().openFile(getFile().getAbsolutePath(), comp.getSize(), comp.getFrameDuration(),
				isVideoEnabled() ? _vcSettings : null, isAudioEnabled() ? getAudioMode() : null, _acSettings);
	}

	@Override
	protected void finish() {
		if (_handle != null) {
			quickTime().closeFile(_handle);
			_handle = null;
		}
	}

	@Override
	protected void writeVideo(long frameNumber, Time time, IVideoBuffer vb) {
		quickTime().writeVideo(_handle, toBGRA8(vb));
	}

	@Override
	protected void writeAudio(long frameNumber, Time time, IAudioBuffer ab) {
		quickTime().writeAudio(_handle, ab.getData(), ab.getDataLength());
	}

}
