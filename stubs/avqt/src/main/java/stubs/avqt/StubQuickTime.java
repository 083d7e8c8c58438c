/*
 * Stand-in (stubs/avqt): QuickTime for machines without it (MacOSXQTMovieOutput.QuickTime, found
 * by ServiceLoader). Its compression dialogs answer with the settings they are given (without
 * any: Animation at 32 bits, linear PCM at the sample rate asked for), and it writes the file as a
 * RawMovieFile ("QTMV").
 */
package stubs.avqt;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput.AudioCompressorSettings;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput.QuickTime;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput.VideoCompressorSettings;

import java.nio.charset.StandardCharsets;

public class StubQuickTime implements QuickTime {

	public VideoCompressorSettings videoCompressorSettings(VideoCompressorSettings settings, double frameRate,
			boolean showDialog) {
		return (settings != null) ? settings : new VideoCompressorSettings("Animation".getBytes(StandardCharsets.UTF_8),
				String.format("Animation, 約 1670 万色以上, %.2f fps", frameRate), frameRate, 32);
	}

	public AudioCompressorSettings audioCompressorSettings(AudioCompressorSettings settings, int sampleRate,
			boolean showDialog) {
		return (settings != null) ? settings : new AudioCompressorSettings("lpcm".getBytes(StandardCharsets.UTF_8),
				String.format("リニア PCM, %d Hz", sampleRate), sampleRate);
	}

	public Object openFile(String file, Size2i size, Time frameDuration, VideoCompressorSettings vcSettings,
			AudioMode audioMode, AudioCompressorSettings acSettings) {
		return new RawMovieFile(file, "QTMV", size, frameDuration,
				vcSettings != null ? new String(vcSettings.data, StandardCharsets.UTF_8) : null, audioMode);
	}

	public void writeVideo(Object handle, byte[] bgra) {
		((RawMovieFile) handle).writeVideo(bgra);
	}

	public void writeAudio(Object handle, Object data, int length) {
		((RawMovieFile) handle).writeAudio(data, length);
	}

	public void closeFile(Object handle) {
		((RawMovieFile) handle).close();
	}

}
