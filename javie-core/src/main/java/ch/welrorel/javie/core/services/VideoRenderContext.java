package ch.welrorel.javie.core.services;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.RenderResolution;
import ch.welrorel.javie.api.Time;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.glu.GLU;

/**
 * Holds information about the video rendering context.
 */
public interface VideoRenderContext extends RenderContext {

	/**
	 * Returns the GL interface to use for rendering.
	 * @return the GL interface
	 */
	public GL getGL();

	/**
	 * Returns the GLU interface to use for rendering.
	 * @return the GLU interface
	 */
	public GLU getGLU();

	/**
	 * Returns the current render resolution.
	 * @return the render resolution
	 */
	public RenderResolution getRenderResolution();

	/**
	 * Sets the current render resolution.
	 * @param renderResolution the render resolution
	 */
	public void setRenderResolution( RenderResolution renderResolution );

	/**
	 * Returns the target color mode.
	 * @return the color mode
	 */
	public ColorMode getColorMode();

	/**
	 * Set the color mode
	 * @param colorMode the color mode
	 */
	public void setColorMode( ColorMode colorMode );

	/**
	 * Returns the target frame duration.
	 * @return the frame duration
	 */
	public Time getFrameDuration();

	/**
	 * Sets the frame duration.
	 * @param frameDuration the frame duration
	 */
	public void setFrameDuration( Time frameDuration );

}
