/*
 * Stand-in (stubs/avqt): the file the DirectShow and QuickTime stand-ins write in place of an AVI
 * or QuickTime movie. Big-endian: the magic ("DSHW" or "QTMV"), then the ints width, height,
 * frame count, frame duration (value, scale), audio channels, sample rate, bytes per sample and
 * audio frame count (channels 0: no audio), then the compressor's name (DataOutput.writeUTF, ""
 * for no video); then the chunks in the order given: 'V' and width * height * 4 bytes B, G, R, A
 * of a frame; 'A', an int n and n samples (short, int or float as the audio mode says).
 */
package stubs.avqt;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.JavieRuntimeException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

class RawMovieFile {

	private final RandomAccessFile _file;

	private final AudioMode _audioMode;

	private int _frames;

	private int _audioFrames;

	RawMovieFile(String path, String magic, Size2i size, Time frameDuration, String compressor, AudioMode audioMode) {
		_audioMode = audioMode;
		try {
			_file = new RandomAccessFile(path, "rw");
			_file.setLength(0);
			_file.writeBytes(magic);
			for (int i : new int[] { size.width, size.height, 0, (int) frameDuration.timeValue, frameDuration.timeScale,
					audioMode != null ? audioMode.channels : 0, audioMode != null ? audioMode.sampleRate : 0,
					audioMode != null ? audioMode.sampleSize : 0, 0 }) {
				_file.writeInt(i);
			}
			_file.writeUTF(compressor != null ? compressor : "");
		} catch (IOException e) {
			throw new JavieRuntimeException(e);
		}
	}

	void writeVideo(byte[] bgra) {
		try {
			_file.write('V');
			_file.write(bgra);
			_frames++;
		} catch (IOException e) {
			throw new JavieRuntimeException(e);
		}
	}

	void writeAudio(Object data, int length) {
		ByteBuffer buf = ByteBuffer.allocate(5 + length * _audioMode.sampleSize);
		buf.put((byte) 'A').putInt(length);
		for (int i = 0; i < length; i++) {
			if (data instanceof short[]) {
				buf.putShort(((short[]) data)[i]);
			} else if (data instanceof int[]) {
				buf.putInt(((int[]) data)[i]);
			} else {
				buf.putFloat(((float[]) data)[i]);
			}
		}
		try {
			_file.write(buf.array());
			_audioFrames += length / _audioMode.channels;
		} catch (IOException e) {
			throw new JavieRuntimeException(e);
		}
	}

	void close() {
		try {
			_file.seek(12);
			_file.writeInt(_frames);
			_file.seek(36);
			_file.writeInt(_audioFrames);
			_file.close();
		} catch (IOException e) {
			throw new JavieRuntimeException(e);
		}
	}

}
