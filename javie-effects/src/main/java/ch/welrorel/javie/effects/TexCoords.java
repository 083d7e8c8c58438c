package ch.welrorel.javie.effects;

/**
 * Texture coordinate offsets of neighbouring texels in a texture of width x height texels.
 */
public class TexCoords {

	private TexCoords() { }

	/**
	 * The (s, t) offsets of the 8 texels around one, 16 floats.
	 */
	public static float[] neighboringOffset8(int width, int height) {
		return neighboringOffset(1, width, height);
	}

	/**
	 * The (s, t) offsets of the 24 texels of the 5 x 5 block around one, 48 floats.
	 */
	public static float[] neighboringOffset24(int width, int height) {
		return neighboringOffset(2, width, height);
	}

	private static float[] neighboringOffset(int r, int width, int height) {
		float[] offsets = new float[((2*r+1)*(2*r+1) - 1) * 2];
		int k = 0;
		for (int j = -r; j <= r; j++) {
			for (int i = -r; i <= r; i++) {
				if (i != 0 || j != 0) {
					offsets[k++] = (float) i / width;
					offsets[k++] = (float) j / height;
				}
			}
		}
		return offsets;
	}

}
