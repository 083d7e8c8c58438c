package ch.welrorel.javie.effects.generate;

import com.jogamp.opengl.GL2;

/**
 * What a gradient shows beyond its end points: the end colours, nothing, the gradient again or
 * the gradient mirrored; the texture wrap mode of the gradient texture.
 */
public enum RepeatMode {

	CLAMP_TO_EDGE(GL2.GL_CLAMP_TO_EDGE),
	CLAMP_TO_BORDER(GL2.GL_CLAMP_TO_BORDER),
	REPEAT(GL2.GL_REPEAT),
	MIRRORED_REPEAT(GL2.GL_MIRRORED_REPEAT);

	public final int glWrapMode;

	private RepeatMode(int glWrapMode) {
		this.glWrapMode = glWrapMode;
	}

}
