package ch.welrorel.javie.core.services;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.Camera;
import ch.welrorel.javie.core.Composition;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.glu.GLU;

import org.mozilla.javascript.Scriptable;

/**
 * The render state of the calling thread. One object serves every thread: activate() gives the
 * calling thread a GL context of its own (shared with GLGlobal's) and every other method acts on
 * the calling thread's state.
 */
public interface RenderContext {

	/**
	 * Makes the thread's GL context current, creating it on the first call. Calls nest: each needs
	 * its deactivate().
	 */
	public void activate();

	/**
	 * Releases and destroys the thread's GL context after the last nested deactivate().
	 */
	public void deactivate();

	/**
	 * Sets the state for a new frame: full resolution, RGBA8, time 0 and no camera.
	 */
	public void reset();

	public GL getGL();

	public GLU getGLU();

	public Resolution getVideoResolution();

	public void setVideoResolution(Resolution resolution);

	public ColorMode getColorMode();

	public void setColorMode(ColorMode colorMode);

	public Time getVideoFrameDuration();

	public void setVideoFrameDuration(Time frameDuration);

	/**
	 * The time of the composition being rendered.
	 */
	public Time getTime();

	public void setTime(Time time);

	public AudioMode getAudioMode();

	public void setAudioMode(AudioMode audioMode);

	public void setAudioAnimationRate(int rate);

	public int getAudioFrameCount();

	public void setAudioFrameCount(int frameCount);

	/**
	 * The camera of the last layer composition frame rendered on this thread.
	 */
	public Camera getCamera();

	public void setCamera(Camera camera);

	/**
	 * The top scope in which the expressions of comp are prepared.
	 */
	public Scriptable createInitialExpressionScope(Composition comp);

}
