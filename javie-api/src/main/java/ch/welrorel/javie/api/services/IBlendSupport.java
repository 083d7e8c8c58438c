package ch.welrorel.javie.api.services;

import ch.welrorel.javie.api.BlendMode;
import ch.welrorel.javie.api.IShaderProgram;
import ch.welrorel.javie.api.IVideoBuffer;

/**
 * Blends a source over a destination with a BlendMode, through one shader program per mode.
 * src and dstIn are left to the caller. The result is drawn into dstOut, or into a new buffer of
 * dstIn's bounds when dstOut is null, and returned.
 */
public interface IBlendSupport {

	/**
	 * Switches to the programs declared in programsClass: one @ShaderSource field named after each
	 * BlendMode constant except DANCING_DISSOLVE. Earlier replacements are dropped.
	 */
	public void setProgramsClass(Class<?> programsClass);

	/**
	 * Uses program for blendMode; null goes back to the program of the current programs class.
	 */
	public void replace(BlendMode blendMode, IShaderProgram program);

	/**
	 * Blends with opacity 0..1. The dissolve modes take their seed from the context's effect name
	 * (and for DANCING_DISSOLVE also its time).
	 */
	public IVideoBuffer blend(IVideoBuffer src, IVideoBuffer dstIn, IVideoBuffer dstOut,
			BlendMode blendMode, double opacity, IVideoEffectContext context);

	/**
	 * Blends with opacity 0..1; DISSOLVE and DANCING_DISSOLVE are refused
	 * (IllegalArgumentException): use dissolve.
	 */
	public IVideoBuffer blend(IVideoBuffer src, IVideoBuffer dstIn, IVideoBuffer dstOut,
			BlendMode blendMode, double opacity);

	public IVideoBuffer dissolve(IVideoBuffer src, IVideoBuffer dstIn, IVideoBuffer dstOut,
			double opacity, double seed);

}
