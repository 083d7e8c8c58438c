/*
 * Stand-in (stubs/avqt): DirectShow for machines without it (WindowsDirectShowOutput.DirectShow,
 * found by ServiceLoader). Lists three compressors, leaves the settings as they are given when
 * asked for a compressor's own dialogs, and writes the file as a RawMovieFile ("DSHW").
 */
package stubs.avqt;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput.DirectShow;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput.VideoCompressorDescriptor;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput.VideoCompressorSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StubDirectShow implements DirectShow {

	/**
	 * Ignores size and frameDuration, giving the same fixed list on every machine.
	 */
	public List<VideoCompressorDescriptor> listVideoCompressors(Size2i size, Time frameDuration) {
		return new ArrayList<VideoCompressorDescriptor>(Arrays.asList(
				new VideoCompressorDescriptor("stub:mpeg4", "Stub MPEG-4", true, true, true, true, true, true, true,
						0.75, 15, 0, 0, 1),
				new VideoCompressorDescriptor("stub:mjpeg", "Stub Motion JPEG", true, false, false, false, false, false,
						false, 0.9, 0, 0, 0, 1),
				new VideoCompressorDescriptor("stub:rle", "Stub RLE", false, true, false, false, false, false, true,
						0, 30, 0, 0, 1)));
	}

	public void openConfigDialog(VideoCompressorDescriptor desc, VideoCompressorSettings settings, Size2i size,
			Time frameDuration, long hwnd) {
	}

	/**
	 * Shows nothing and ignores its arguments, whereas DirectShow opens the compressor's own about
	 * box.
	 */
	public void openAboutDialog(VideoCompressorDescriptor desc, long hwnd) {
	}

	public Object openFile(String file, Size2i size, Time frameDuration, VideoCompressorSettings vcSettings,
			AudioMode audioMode) {
		return new RawMovieFile(file, "DSHW", size, frameDuration, vcSettings != null ? vcSettings.friendlyName : null,
				audioMode);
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
