package ch.welrorel.javie.api.services;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;

import java.util.Set;

import com.jogamp.opengl.GLUniformData;

/**
 * Drawing helpers for video buffers on the current GL context. In the methods taking an output
 * and inputs, the inputs are bound as GL_TEXTURE_2D to texture units 0, 1, ... in the order
 * given, and texture coordinate set i maps the output's bounds onto input i, so buffers of
 * different bounds line up in layer coordinates. Inputs are never disposed.
 */
public interface IVideoRenderSupport {

	/**
	 * A new buffer of bounds in the current color mode.
	 */
	public IVideoBuffer createVideoBuffer(VideoBounds bounds);

	public IVideoBuffer createVideoBuffer(VideoBounds bounds, ColorMode colorMode);

	/**
	 * Sets the viewport to bounds' size and a 2D orthographic projection of bounds in layer
	 * coordinates, with an identity model view matrix.
	 */
	public void ortho2D(VideoBounds bounds);

	/**
	 * ortho2D(output.getBounds()).
	 */
	public void ortho2D(IVideoBuffer output);

	/**
	 * Draws a quad covering bounds, without texture coordinates.
	 */
	public void quad2D(VideoBounds bounds);

	/**
	 * Draws a quad covering bounds; texCoords[unit][corner] are the s, t coordinates of texture
	 * unit unit at the corners (x, y), (x+w, y), (x+w, y+h), (x, y+h).
	 */
	public void quad2D(VideoBounds bounds, double[][][] texCoords);

	/**
	 * Draws a quad covering output's bounds with coordinates for each input (see above).
	 */
	public void quad2D(IVideoBuffer output, IVideoBuffer... input);

	/**
	 * Attaches output to a framebuffer as the draw buffer, binds the inputs, pushes pushAttribs
	 * and runs operation; everything is restored afterwards, also when operation throws.
	 */
	public void useFramebuffer(Runnable operation, int pushAttribs, IVideoBuffer output, IVideoBuffer... input);

	/**
	 * Draws the inputs through program with uniforms into output: ortho2D(output) and
	 * quad2D(output, input). A null output is replaced by a new buffer of the first input's
	 * bounds. Returns the buffer drawn into.
	 */
	public IVideoBuffer useShaderProgram(IShaderProgram program, Set<GLUniformData> uniforms,
			IVideoBuffer output, IVideoBuffer... input);

	/**
	 * Like useFramebuffer, with program current and uniforms set while operation runs. A null
	 * output is replaced by a new buffer of the first input's bounds. Returns the buffer drawn
	 * into.
	 */
	public IVideoBuffer useShaderProgram(IShaderProgram program, Set<GLUniformData> uniforms,
			Runnable operation, int pushAttribs, IVideoBuffer output, IVideoBuffer... input);

}
