/*
 * Stand-in for noise.ImprovedNoise, outside code that no registry serves: 3D gradient noise,
 * written here from its callers (RandomNumbers' noise and wiggle). noise(x, y, z) is smooth,
 * lies in -1..1 and is 0 at every integer lattice point. Own code.
 */
package noise;

public final class ImprovedNoise {

	/**
	 * Each lattice point gets one of the 12 directions to the edge midpoints of a cube; the
	 * noise at a point blends the dot products of the 8 surrounding corners' directions with
	 * the offsets from those corners.
	 */
	private static final int[][] DIRS = {
		{1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0},
		{1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
		{0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}};

	public static double noise(double x, double y, double z) {
		long ix = (long) Math.floor(x), iy = (long) Math.floor(y), iz = (long) Math.floor(z);
		double fx = x - ix, fy = y - iy, fz = z - iz;
		double u = fade(fx), v = fade(fy), w = fade(fz);
		double[] c = new double[8];
		for (int i = 0; i < 8; i++) {
			int dx = i & 1, dy = (i >> 1) & 1, dz = (i >> 2) & 1;
			int[] g = DIRS[direction(ix + dx, iy + dy, iz + dz)];
			c[i] = g[0] * (fx - dx) + g[1] * (fy - dy) + g[2] * (fz - dz);
		}
		double y0 = lerp(v, lerp(u, c[0], c[1]), lerp(u, c[2], c[3]));
		double y1 = lerp(v, lerp(u, c[4], c[5]), lerp(u, c[6], c[7]));
		return Math.max(-1, Math.min(1, lerp(w, y0, y1)));
	}

	/**
	 * 6t^5 - 15t^4 + 10t^3: 0 at 0, 1 at 1, with zero first and second derivatives at both ends.
	 */
	private static double fade(double t) {
		return t * t * t * (t * (t * 6 - 15) + 10);
	}

	private static double lerp(double t, double a, double b) {
		return a + t * (b - a);
	}

	/**
	 * A direction index for a lattice point, from an integer hash of its coordinates.
	 */
	private static int direction(long x, long y, long z) {
		long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		return (int) Long.remainderUnsigned(h, DIRS.length);
	}

	private ImprovedNoise() {}

}
