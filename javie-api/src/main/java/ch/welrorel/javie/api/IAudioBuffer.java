package ch.welrorel.javie.api;

/**
 * A chunk of audio in an AudioMode. The data is an array of the mode's data type (short[], int[]
 * or float[]) with the channels interleaved; getDataLength is the number of samples in use, that
 * is frames * channels.
 */
public interface IAudioBuffer {

	public AudioMode getAudioMode();

	public Object getData();

	public int getDataLength();

}
