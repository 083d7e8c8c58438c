/*
 * Allocates one primitive array for an audio chunk. Its element type follows the mode's data type,
 * with float for any type other than SHORT and INT.
 */
package ch.welrorel.javie.core.internal;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.IAudioBuffer;

public class AudioBufferImpl implements IAudioBuffer {

	private final AudioMode _audioMode;

	private final Object _data;

	private final int _dataLength;

	public AudioBufferImpl(AudioMode audioMode, int frameCount) {
		_audioMode = audioMode;
		// Counts samples, not frames: e.g. 1024 frames of a two-channel mode give 2048 elements.
		_dataLength = frameCount * audioMode.channels;
		switch (audioMode.dataType) {
		case SHORT:
			_data = new short[_dataLength];
			break;
		case INT:
			_data = new int[_dataLength];
			break;
		default:
			_data = new float[_dataLength];
			break;
		}
	}

	public AudioMode getAudioMode() {
		return _audioMode;
	}

	public Object getData() {
		return _data;
	}

	public int getDataLength() {
		return _dataLength;
	}

}
