/*
 * Keeps render state for each thread behind one shared object: a ThreadLocal gives every thread
 * its own State. activate and deactivate are counted, so nested pairs on one thread share one GL
 * context and framebuffer, made on the first activate and released on the matching last
 * deactivate. reset returns the render settings to their defaults but keeps the GL objects and the
 * count. getGL, and everything that draws through it, needs the thread to be active.
 */
package ch.welrorel.javie.core.internal.services;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.Camera;
import ch.welrorel.javie.core.Composition;
import ch.welrorel.javie.core.expression.ExpressionEngine;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.glu.GLU;

import org.mozilla.javascript.Scriptable;

/**
 * One object for all threads, its state kept per thread. While a thread is active its GL context
 * is current with a framebuffer object bound, whose color attachment 0 the video buffers and
 * IVideoRenderSupport.useFramebuffer attach textures to; draw and read buffer are that
 * attachment.
 */
@Singleton
public class RenderContextImpl implements RenderContext {

	/**
	 * The starting time of every fresh State: zero at a time scale of 1.
	 */
	private static final Time TIME0 = new Time(0, 1);

	private static class State {
		GLContext glContext;
		GLU glu;
		int framebuffer;
		/**
		 * Nesting depth of activate calls on this thread; 0 means there is no context and
		 * glContext is null.
		 */
		int activations;

		Resolution resolution = Resolution.FULL;
		ColorMode colorMode = ColorMode.RGBA8;
		/**
		 * Stays null until setVideoFrameDuration is called, because State gives it no default.
		 */
		Time frameDuration;
		Time time = TIME0;
		AudioMode audioMode = AudioMode.STEREO_48KHZ_INT16;
		int audioAnimationRate;
		int audioFrameCount;
		Camera camera;
	}

	/**
	 * Any call on a thread, even a getter, lazily creates a State with defaults; deactivate
	 * removes it again.
	 */
	private final ThreadLocal<State> _state = new ThreadLocal<State>() {
		@Override
		protected State initialValue() {
			return new State();
		}
	};

	// a provider: creating the context (for a model that is never rendered) needs no GL
	@Inject
	private Provider<GLGlobal> _glGlobal;

	public void activate() {
		State s = _state.get();
		// The post-increment lets only the first call through: a second call sees 1, raises the
		// count to 2 and returns.
		if (s.activations++ > 0) {
			return;
		}
		GLContext ctx = _glGlobal.get().createContext();
		if (ctx.makeCurrent() == GLContext.CONTEXT_NOT_CURRENT) {
			// On failure the count returns to 0 and the context is destroyed, so a later activate
			// starts over.
			s.activations = 0;
			_glGlobal.get().destroyContext(ctx);
			throw new GLException("cannot make a GL context current");
		}
		GL2 gl = ctx.getGL().getGL2();
		int[] fb = new int[1];
		// The framebuffer is bound for as long as the thread is active; color attachment 0 starts
		// empty.
		gl.glGenFramebuffers(1, fb, 0);
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, fb[0]);
		gl.glDrawBuffer(GL.GL_COLOR_ATTACHMENT0);
		gl.glReadBuffer(GL.GL_COLOR_ATTACHMENT0);
		s.glContext = ctx;
		s.glu = GLU.createGLU(gl);
		s.framebuffer = fb[0];
	}

	public void deactivate() {
		State s = _state.get();
		// A deactivate with the count at 0 does nothing; an inner deactivate only lowers the
		// count.
		if (s.activations == 0 || --s.activations > 0) {
			return;
		}
		try {
			GL gl = s.glContext.getGL();
			gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
			gl.glDeleteFramebuffers(1, new int[] { s.framebuffer }, 0);
			s.glContext.release();
		} finally {
			_glGlobal.get().destroyContext(s.glContext);
			_state.remove();
		}
	}

	/**
	 * Gives the thread a new State with default settings that keeps the context, GLU, framebuffer
	 * and activation count.
	 */
	public void reset() {
		State s = _state.get();
		State n = new State();
		n.glContext = s.glContext;
		n.glu = s.glu;
		n.framebuffer = s.framebuffer;
		n.activations = s.activations;
		_state.set(n);
	}

	/**
	 * Throws NullPointerException when the thread is not active, because glContext is null then.
	 */
	public GL getGL() {
		return _state.get().glContext.getGL();
	}

	public GLU getGLU() {
		return _state.get().glu;
	}

	public Resolution getVideoResolution() {
		return _state.get().resolution;
	}

	public void setVideoResolution(Resolution resolution) {
		_state.get().resolution = resolution;
	}

	public ColorMode getColorMode() {
		return _state.get().colorMode;
	}

	public void setColorMode(ColorMode colorMode) {
		_state.get().colorMode = colorMode;
	}

	public Time getVideoFrameDuration() {
		return _state.get().frameDuration;
	}

	public void setVideoFrameDuration(Time frameDuration) {
		_state.get().frameDuration = frameDuration;
	}

	public Time getTime() {
		return _state.get().time;
	}

	public void setTime(Time time) {
		_state.get().time = time;
	}

	public AudioMode getAudioMode() {
		return _state.get().audioMode;
	}

	public void setAudioMode(AudioMode audioMode) {
		_state.get().audioMode = audioMode;
	}

	public void setAudioAnimationRate(int rate) {
		_state.get().audioAnimationRate = rate;
	}

	public int getAudioFrameCount() {
		return _state.get().audioFrameCount;
	}

	public void setAudioFrameCount(int frameCount) {
		_state.get().audioFrameCount = frameCount;
	}

	public Camera getCamera() {
		return _state.get().camera;
	}

	public void setCamera(Camera camera) {
		_state.get().camera = camera;
	}

	public Scriptable createInitialExpressionScope(Composition comp) {
		return ExpressionEngine.createInitialScope();
	}

}
