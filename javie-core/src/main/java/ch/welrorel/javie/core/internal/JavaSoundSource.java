/*
 * Serves audio-only media through Java Sound. initialize accepts a file by extension and by a
 * successful format probe, converts an MP3 to a temporary WAVE file, and records the duration; it
 * must succeed before getAudioChunk, which needs _file and _duration. getAudioChunk keeps one open
 * converted stream plus its byte position, so consecutive chunks read straight on. When the audio
 * mode changes or a request is not consecutive, it reopens the stream, and readAudioData skips to
 * the wanted frame and decodes the bytes into the buffer's sample array. Video queries throw.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.IArray;
import ch.welrorel.javie.api.IAudioBuffer;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IArrayPools;
import ch.welrorel.javie.core.JavieRuntimeException;
import ch.welrorel.javie.core.MediaOptions;
import ch.welrorel.javie.core.MediaSource;
import ch.welrorel.javie.core.services.AudioRenderSupport;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;
import com.sun.jna.WString;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaSoundSource implements MediaSource {
	
	private static final Logger _logger = LoggerFactory.getLogger(JavaSoundSource.class);

	private File _file;
	/**
	 * True only when _file was created by tmpWaveFromMP3, so finalize deletes that file but never
	 * a caller's file.
	 */
	private boolean _tmpfile;
	private Time _duration;
	private AudioMode _audioMode;
	private AudioInputStream _stream;
	/**
	 * Bytes consumed from _stream since it was opened; getAudioChunk compares it with frameSize *
	 * frameNumber to detect sequential reads.
	 */
	private long _streamPosition;
	
	@Inject
	private RenderContext _context;
	@Inject
	private AudioRenderSupport _arSupport;
	@Inject
	private IArrayPools _arrayPools;

	
	@Override
	protected void finalize() throws Throwable {
		if (_file != null && _tmpfile) {
			_file.delete();
			_file = null;
			_tmpfile = false;
		}
		super.finalize();
	}
	
	@Override
	public boolean initialize(File file) {
		// Names without a dot skip the extension filter and go straight to probing; "Song.WAV"
		// yields "wav".
		String fileName = file.getName();
		int lastDot = fileName.lastIndexOf('.');
		if (lastDot != -1) {
			String extension = fileName.substring(lastDot + 1).toLowerCase();
			boolean matchExtension = false;
			for (AudioFileFormat.Type type : AudioSystem.getAudioFileTypes()) {
				if (extension.equals(type.getExtension().toLowerCase())) {
					matchExtension = true;
					break;
				}
			}
			if (!matchExtension) {
				// MP3 files are accepted even if not listed among the audio file types
				if (!extension.equals("mp3")) {
					return false;
				}
			}
		}
		try {
			AudioFileFormat aff = AudioSystem.getAudioFileFormat(file);
			if ("MP3".equals(aff.getType().toString())) {
				_file = tmpWaveFromMP3(file, aff);
				_tmpfile = true;
			} else {
				_file = file;
			}
			AudioInputStream stream = AudioSystem.getAudioInputStream(_file);
			try {
				long numFrames = stream.getFrameLength();
				AudioFormat format = stream.getFormat();
				// For PCM, a frame length whose byte size exceeds the file is treated as a byte
				// count, e.g. 400000 reported with frame size 4 for a 400044-byte file gives
				// 100000 frames.
				if ((format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) ||
						format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) && 
						numFrames * format.getFrameSize() > _file.length()) {
					numFrames /= format.getFrameSize();
				}
				float frameRate = format.getFrameRate();
				// The rate is truncated, so 22050.5 becomes 22050 and only a warning is logged.
				int frameRateInt = (int)frameRate;
				if (frameRate - frameRateInt !=  0) {
					_logger.warn("frame rate is not integer: " + frameRate);
				}
				_duration = new Time(numFrames, frameRateInt);
			} finally {
				stream.close();
			}
			return true;
		} catch (UnsupportedAudioFileException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Create a temporary WAVE file from an MP3 file.
	 * 
	 * @param file
	 * @param aff
	 * @return
	 * 		Temporary WAVE file.
	 * @throws UnsupportedAudioFileException
	 * @throws IOException
	 */
	private File tmpWaveFromMP3(File file, AudioFileFormat aff) 
			throws UnsupportedAudioFileException, IOException {
		
		AudioInputStream sourceStream = null;
		AudioInputStream convertedStream = null;
		
		try {
			AudioFormat sourceFormat = aff.getFormat();
			// 16-bit signed stereo in native byte order at the source sample rate.
			AudioFormat targetFormat = new AudioFormat(
					sourceFormat.getSampleRate(),
					16,
					2,
					true,
					ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN));
			
			sourceStream = AudioSystem.getAudioInputStream(file);
			convertedStream = AudioSystem.getAudioInputStream(targetFormat,sourceStream);
			
			String prefix = file.getName();
			int lastDot = prefix.lastIndexOf('.');
			if (lastDot != -1) {
				prefix = prefix.substring(0, lastDot);
			}
			// The suffix also keeps the prefix at least three characters long, which
			// File.createTempFile requires.
			prefix += "_tmp";

			// fall back to the default temporary directory if the source directory cannot be used
			File tmpFile;
			try {
				tmpFile = File.createTempFile(prefix, ".wav",file.getParentFile());
			} catch (IOException e) {
				tmpFile = File.createTempFile(prefix, ".wav");
			}
			// Deletion at exit backs up finalize, which removes the file earlier if the source is
			// collected.
			tmpFile.deleteOnExit();
	
			if (Windows.WINDOWS) {
				// mark the file as temporary and not content indexed
				String fileName = "\\\\?\\" + tmpFile.getAbsolutePath();
				Windows.KERNEL32.SetFileAttributesW(new WString(fileName), 8448);
			}
			AudioSystem.write(convertedStream, AudioFileFormat.Type.WAVE, tmpFile);
			
			return tmpFile;
		} finally {
			if (convertedStream != null) {
				convertedStream.close();
			}
			if (sourceStream != null) {
				sourceStream.close();
			}
		}
	}


	@Override
	public void dispose() {
		closeStream();
	}

	/**
	 * Position resets to 0 even with no stream open, which makes the next readAudioData seek from
	 * the file start.
	 */
	private void closeStream() {
		if (_stream != null) {
			try {
				_stream.close();
			} catch (IOException e) {
				_logger.warn("failed to close AudioInputStream",e);
			}
			_stream = null;
		}
		_streamPosition = 0;
	}

	/**
	 * Synchronized because _stream and _streamPosition are shared state changed across calls.
	 */
	@Override
	public synchronized IAudioBuffer getAudioChunk(Time mediaTime, MediaOptions options) {
		try {
			AudioMode audioMode = _context.getAudioMode();
			long frameNumber = mediaTime.toFrameNumber(audioMode.sampleDuration);
			// The chunk must end after time zero and start before the end, e.g. with 1000 frames
			// per chunk, frameNumber -300 passes and its first 300 frames become silence.
			if (-frameNumber < _context.getAudioFrameCount() && mediaTime.before(_duration)) {
				// With frame size 4, frameNumber 1000 continues the open stream only if 4000 bytes
				// were already consumed; otherwise reading restarts from the file start.
				if (audioMode != _audioMode || audioMode.frameSize * frameNumber != _streamPosition) {
					closeStream();
				}
				if (_stream == null) {
					_stream = createAudioInputStream();
				}
				return readAudioData(frameNumber);
			} else {
				// Requests wholly outside the media get a cleared, silent buffer.
				IAudioBuffer ab = _arSupport.createAudioBuffer();
				_arSupport.clear(ab);
				return ab;
			}
		} catch (IOException e) {
			throw new JavieRuntimeException(e);
		} catch (UnsupportedAudioFileException e) {
			throw new JavieRuntimeException(e);
		}
	}
	
	private AudioInputStream createAudioInputStream() throws IOException, UnsupportedAudioFileException {
		// Stored so getAudioChunk can notice a later change of mode.
		_audioMode = _context.getAudioMode();
		int bits = _audioMode.sampleSize * 8;
		int channels = _audioMode.channels;
		boolean bigEndian = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
		// first convert to signed PCM at the file's sample rate
		AudioInputStream sourceStream = AudioSystem.getAudioInputStream(_file);
		AudioFormat convertFormat = new AudioFormat(sourceStream.getFormat().getSampleRate(), bits, channels, true, bigEndian);
		AudioInputStream convertedStream = AudioSystem.getAudioInputStream(convertFormat, sourceStream);
		// then convert to expected format
		AudioFormat outputFormat = new AudioFormat(_audioMode.sampleRate, bits, channels, true, bigEndian);
		return AudioSystem.getAudioInputStream(outputFormat, convertedStream);
	}
	
	private IAudioBuffer readAudioData(long frameNumber) throws IOException {
		IAudioBuffer ab = _arSupport.createAudioBuffer();
		AudioMode audioMode = ab.getAudioMode();
		
		Object data = ab.getData();
		int dataOffset = 0;
		int dataLength = ab.getDataLength();
		// dataLength counts samples across all channels, so bytes are samples times sampleSize.
		int lengthInBytes = dataLength * audioMode.sampleSize;
		
		if (_streamPosition == 0) {
			if (frameNumber > 0) {
				long skip = audioMode.frameSize * frameNumber;
				// skip a multiple of the sample rate, then read the remainder
				long skipped = _stream.skip(skip / audioMode.sampleRate * audioMode.sampleRate);
				_streamPosition = skipped;
				skip -= skipped;
				if (skip > 0) {
					// the only way of advancing the stream is to read; we use a pool array
					// to reduce the overhead
					IArray<byte[]> array = _arrayPools.getByteArray((int)skip);
					try {
						do {
							skipped = _stream.read(array.getArray(), 0, (int)skip);
							if (skipped != -1) {
								_streamPosition += skipped;
								skip -= skipped;
							}
						} while (skipped != -1 && skip > 0);
					} finally {
						array.release();
					}
				}
				// Nonzero means the stream ended before the target; closing resets the position so
				// the next call starts over.
				if (skip != 0) {
					_logger.warn(String.format("skip failed: frameNumber=%d, skip=%d", frameNumber, skip));
					closeStream();
					_arSupport.clear(ab);
					return ab; // stop here (don't try to continue in this case)
				}
			} else if (frameNumber < 0) {
				// Only a freshly opened stream is at time zero, so leading frames are silenced;
				// -frameNumber 300 with 2 channels gives dataOffset 600 samples and shrinks the
				// read by 600 * sampleSize bytes.
				_arSupport.clear(ab, 0, (int)-frameNumber);
				dataOffset = ((int)-frameNumber) * audioMode.channels;
				dataLength -= dataOffset;
				lengthInBytes -= dataOffset * audioMode.sampleSize;
			}
		}
		
		IArray<byte[]> array = _arrayPools.getByteArray(lengthInBytes);
		try {
			byte[] buffer = array.getArray();
			
			int readBytes = 0;
			
			// Loops until the byte count is full; at end of stream the rest is zero-filled and
			// decoding proceeds with the partial data.
			while (true) {
				int n = _stream.read(buffer, readBytes, lengthInBytes - readBytes);
				if (n == -1) {
					Arrays.fill(buffer, readBytes, lengthInBytes, (byte)0);
				} else {
					readBytes += n;
					_streamPosition += n;
					if (readBytes < lengthInBytes) {
						continue;
					}
				}
				switch (audioMode.dataType) {
				case SHORT:
					// Reads the whole byte range as native-order shorts into the sample array from
					// dataOffset on.
					ByteBuffer.wrap(buffer, 0, lengthInBytes)
							.order(ByteOrder.nativeOrder())
							.asShortBuffer()
							.get((short[])data, dataOffset, dataLength);
					break;
				case INT:
					ByteBuffer.wrap(buffer, 0, lengthInBytes)
							.order(ByteOrder.nativeOrder())
							.asIntBuffer()
							.get((int[])data, dataOffset, dataLength);
					break;
				case FLOAT:
					// Each sample is four bytes taken least significant first and scaled by
					// Integer.MAX_VALUE into about -1 to 1; bytes 00 00 00 40 give 0x40000000,
					// about 0.5.
					for (int i = 0; i < dataLength; i++) {
						int value = (buffer[i*4]&0xFF) | 
									((buffer[i*4+1]&0xFF) << 8) | 
									((buffer[i*4+2]&0xFF) << 16) | 
									((buffer[i*4+3]&0xFF) << 24);
						((float[])data)[dataOffset + i] = value/(float)Integer.MAX_VALUE;
					}
					break;
				default:
					throw new UnsupportedOperationException("unsupported AudioMode.DataType: " + audioMode.dataType);
				}
				return ab;
			}
		} finally {
			array.release();
		}
	}


	@Override
	public boolean isVideoAvailable() {
		return false;
	}

	@Override
	public boolean isAudioAvailable() {
		return true;
	}

	@Override
	public Time getDuration(MediaOptions options) {
		return _duration;
	}

	@Override
	public Time getVideoFrameDuration(MediaOptions options) {
		throw new UnsupportedOperationException("video is not available");
	}

	@Override
	public VideoBounds getVideoFrameBounds(MediaOptions options) {
		throw new UnsupportedOperationException("video is not available");
	}

	@Override
	public IVideoBuffer getVideoFrame(Time mediaTime, MediaOptions options) {
		throw new UnsupportedOperationException("video is not available");
	}

	@Override
	public MediaOptions validateOptions(MediaOptions options) {
		if (options == null) {
			options = new MediaOptions();
		} else {
			options = options.clone();
			options.clearAvailableOptions();
		}
		return options;
	}
	
}
