package ch.welrorel.javie.api.services;

import ch.welrorel.javie.api.Color;

/**
 * Multisample anti-aliasing for drawing into the current framebuffer.
 */
public interface IAntiAliasSupport {

	/**
	 * Runs operation into a multisampled buffer of width x height, cleared to clearColor and with
	 * a depth buffer and depth test when depthTest is true, and resolves the result into the draw
	 * buffer that is current when this is called. The caller's GL state (matrices, program,
	 * vertex arrays, textures) is used as it is.
	 */
	public void antiAlias(int width, int height, boolean depthTest, Color clearColor, Runnable operation);

}
