package ch.welrorel.javie.api;

/**
 * The internal audio format. The declaration order is the order of the output wizards' lists,
 * which select by ordinal. A sample is one value of one channel and sampleSize is its size in
 * bytes; a frame holds one sample per channel, frameSize bytes.
 */
public enum AudioMode {

	STEREO_48KHZ_INT16(2, 48000, 2, DataType.SHORT),

	STEREO_48KHZ_INT32(2, 48000, 4, DataType.INT),

	STEREO_48KHZ_FLOAT32(2, 48000, 4, DataType.FLOAT),

	STEREO_96KHZ_INT16(2, 96000, 2, DataType.SHORT),

	STEREO_96KHZ_INT32(2, 96000, 4, DataType.INT),

	STEREO_96KHZ_FLOAT32(2, 96000, 4, DataType.FLOAT);

	/**
	 * The Java array type of audio data: short[], int[] or float[].
	 */
	public enum DataType { SHORT, INT, FLOAT }

	public final int channels;

	/**
	 * Frames per second.
	 */
	public final int sampleRate;

	/**
	 * Bytes per sample of one channel.
	 */
	public final int sampleSize;

	/**
	 * Bytes per frame: channels * sampleSize.
	 */
	public final int frameSize;

	/**
	 * The duration of one frame: 1 / sampleRate seconds.
	 */
	public final Time sampleDuration;

	public final DataType dataType;

	private AudioMode(int channels, int sampleRate, int sampleSize, DataType dataType) {
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.sampleSize = sampleSize;
		this.frameSize = channels * sampleSize;
		this.sampleDuration = new Time(1, sampleRate);
		this.dataType = dataType;
	}

}
