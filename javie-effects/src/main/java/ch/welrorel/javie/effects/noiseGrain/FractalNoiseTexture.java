package ch.welrorel.javie.effects.noiseGrain;

import java.nio.ByteBuffer;
import java.util.Random;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

/**
 * The permutation texture of noise.frag: a 256 x 256 GL_TEXTURE_2D (nearest, repeated) whose
 * texel (x, y) holds in alpha v = perm[(perm[x] + y) & 255] and in rgb the gradient number
 * v & 15 of the 3D noise (components -1, 0, 1 stored as 0, 64, 128).
 */
public class FractalNoiseTexture {

	private static final int[][] GRADIENTS = {
		{1,1,0}, {-1,1,0}, {1,-1,0}, {-1,-1,0}, {1,0,1}, {-1,0,1}, {1,0,-1}, {-1,0,-1},
		{0,1,1}, {0,-1,1}, {0,1,-1}, {0,-1,-1}, {1,1,0}, {0,-1,1}, {-1,1,0}, {0,-1,-1}};

	private static int texture;

	private FractalNoiseTexture() { }

	/**
	 * The texture, created on gl's context (shared by every render context) the first time.
	 */
	public static synchronized int getPermTexture(GL2 gl) {
		if (texture != 0 && gl.glIsTexture(texture))
			return texture;
		int[] perm = new int[256];
		for (int i = 0; i < 256; i++)
			perm[i] = i;
		Random random = new Random(1);
		for (int i = 255; i > 0; i--) {
			int j = random.nextInt(i + 1), t = perm[i];
			perm[i] = perm[j];
			perm[j] = t;
		}
		ByteBuffer pixels = ByteBuffer.allocateDirect(256 * 256 * 4);
		for (int y = 0; y < 256; y++) {
			for (int x = 0; x < 256; x++) {
				int v = perm[(perm[x] + y) & 255];
				for (int k = 0; k < 3; k++)
					pixels.put((byte) (GRADIENTS[v & 15][k] * 64 + 64));
				pixels.put((byte) v);
			}
		}
		pixels.flip();
		int[] name = new int[1];
		int[] bound = new int[1];
		gl.glGetIntegerv(GL.GL_TEXTURE_BINDING_2D, bound, 0);
		gl.glGenTextures(1, name, 0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, name[0]);
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, 256, 256, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, pixels);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
		gl.glBindTexture(GL.GL_TEXTURE_2D, bound[0]);
		texture = name[0];
		return texture;
	}

}
