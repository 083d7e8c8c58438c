package ch.welrorel.javie.api.services;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IAnimatableBoolean;
import ch.welrorel.javie.api.IAnimatableColor;
import ch.welrorel.javie.api.IAnimatableDouble;
import ch.welrorel.javie.api.IAnimatableEnum;
import ch.welrorel.javie.api.IAnimatableInteger;
import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.ICamera;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Quality;
import ch.welrorel.javie.api.RenderResolution;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.VideoBounds;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.glu.GLU;

/**
 * What a video effect sees while it renders one frame: its place in the layer's effect chain,
 * the render settings, and the values of its properties at the current time.
 */
public interface IVideoEffectContext {

	public GL getGL();

	public GLU getGLU();

	/**
	 * The current time.
	 */
	public Time getTime();

	public String getEffectName();

	/**
	 * The resolution the composition is rendered at.
	 */
	public Resolution getVideoResolution();

	/**
	 * The resolution this effect renders at.
	 */
	public RenderResolution getRenderResolution();

	public ColorMode getColorMode();

	public Quality getQuality();

	/**
	 * The composition camera at the current time.
	 */
	public ICamera getCamera();

	/**
	 * A new buffer of bounds in the current color mode; the caller owns it.
	 */
	public IVideoBuffer createVideoBuffer(VideoBounds bounds);

	/**
	 * Renders the layer up to the previous effect and returns the result, which the caller owns.
	 */
	public IVideoBuffer doPreviousEffect();

	/**
	 * The bounds doPreviousEffect would give, without rendering.
	 */
	public VideoBounds getPreviousBounds();

	public Boolean value(IAnimatableBoolean avalue);

	public Color value(IAnimatableColor avalue);

	public Double value(IAnimatableDouble avalue);

	public Integer value(IAnimatableInteger avalue);

	public Vec2d value(IAnimatableVec2d avalue);

	public <E extends Enum<E>> E value(IAnimatableEnum<E> avalue);

}
