package ch.welrorel.javie.core.internal;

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
import ch.welrorel.javie.api.services.IVideoEffectContext;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.VideoEffect;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Inject;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.glu.GLU;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs a layer's video through its effects, in list order, on the calling thread's render
 * context. Each effect reads its place in the run through its Context: doPreviousEffect renders
 * the source and the effects before it (an effect returning null passes its input on), and
 * getPreviousBounds gives their bounds (an effect whose getVideoBounds is null keeps them).
 */
public class VideoEffectPipeline {

	/**
	 * The effects being run on each thread, with the run each is in.
	 */
	private static final ThreadLocal<Map<Effect, Run>> RUNS = new ThreadLocal<Map<Effect, Run>>() {
		@Override
		protected Map<Effect, Run> initialValue() {
			return new IdentityHashMap<Effect, Run>();
		}
	};

	private final RenderContext _context;

	private final IVideoRenderSupport _support;

	@Inject
	public VideoEffectPipeline(RenderContext context, IVideoRenderSupport support) {
		_context = context;
		_support = support;
	}

	/**
	 * The bounds of the source after effects.
	 */
	public VideoBounds getVideoBounds(List<Effect> effects, Supplier<VideoBounds> sourceBounds) {
		return new Run(effects, sourceBounds, null).call(new Function<Run, VideoBounds>() {
			@Override
			public VideoBounds apply(Run r) {
				return r.previousBounds(r._effects.size());
			}
		});
	}

	/**
	 * The source (a new buffer from source) through effects; the caller owns the result.
	 */
	public IVideoBuffer doVideoEffects(List<Effect> effects, Supplier<VideoBounds> sourceBounds,
			Supplier<IVideoBuffer> source) {
		return new Run(effects, sourceBounds, source).call(new Function<Run, IVideoBuffer>() {
			@Override
			public IVideoBuffer apply(Run r) {
				return r.previous(r._effects.size());
			}
		});
	}

	private class Run {

		private final List<VideoEffect> _effects = new ArrayList<>();

		private final Supplier<VideoBounds> _sourceBounds;

		private final Supplier<IVideoBuffer> _source;

		private Run(List<Effect> effects, Supplier<VideoBounds> sourceBounds, Supplier<IVideoBuffer> source) {
			for (Effect e : effects) {
				if (e instanceof VideoEffect) {
					_effects.add((VideoEffect) e);
				}
			}
			_sourceBounds = sourceBounds;
			_source = source;
		}

		private <T> T call(Function<Run, T> body) {
			Map<Effect, Run> runs = RUNS.get();
			Map<Effect, Run> saved = new IdentityHashMap<>();
			for (Effect e : _effects) {
				Run old = runs.put(e, this);
				if (old != null) saved.put(e, old);
			}
			try {
				return body.apply(this);
			} finally {
				for (Effect e : _effects) {
					runs.remove(e);
				}
				runs.putAll(saved);
			}
		}

		/**
		 * The result of the source and the first n effects.
		 */
		private IVideoBuffer previous(int n) {
			for (int i = n - 1; i >= 0; i--) {
				IVideoBuffer buffer = _effects.get(i).doVideoEffect();
				if (buffer != null) return buffer;
			}
			return _source.get();
		}

		private VideoBounds previousBounds(int n) {
			for (int i = n - 1; i >= 0; i--) {
				VideoBounds bounds = _effects.get(i).getVideoBounds();
				if (bounds != null) return bounds;
			}
			return _sourceBounds.get();
		}

		private int indexOf(Effect effect) {
			return _effects.indexOf(effect);
		}

		private VideoEffectPipeline pipeline() {
			return VideoEffectPipeline.this;
		}

	}

	/**
	 * The IVideoEffectContext of one effect (bound for its interior by AbstractEffect): valid
	 * while the effect is run by a pipeline on the calling thread.
	 */
	public static class Context implements IVideoEffectContext {

		private final Effect _effect;

		public Context(Effect effect) {
			_effect = effect;
		}

		private Run run() {
			return RUNS.get().get(_effect);
		}

		private RenderContext rc() {
			return run().pipeline()._context;
		}

		public GL getGL() {
			return rc().getGL();
		}

		public GLU getGLU() {
			return rc().getGLU();
		}

		public Time getTime() {
			return rc().getTime();
		}

		public String getEffectName() {
			return _effect.getName();
		}

		public Resolution getVideoResolution() {
			return rc().getVideoResolution();
		}

		public RenderResolution getRenderResolution() {
			return new RenderResolution(getVideoResolution().scale);
		}

		public ColorMode getColorMode() {
			return rc().getColorMode();
		}

		public Quality getQuality() {
			return Quality.NORMAL;
		}

		public ICamera getCamera() {
			return rc().getCamera();
		}

		public IVideoBuffer createVideoBuffer(VideoBounds bounds) {
			return run().pipeline()._support.createVideoBuffer(bounds);
		}

		public IVideoBuffer doPreviousEffect() {
			Run run = run();
			return run.previous(run.indexOf(_effect));
		}

		public VideoBounds getPreviousBounds() {
			Run run = run();
			return run.previousBounds(run.indexOf(_effect));
		}

		@SuppressWarnings("unchecked")
		private <V> V valueOf(Object avalue) {
			return ((AnimatableValue<V>) avalue).value(getTime());
		}

		public Boolean value(IAnimatableBoolean avalue) {
			return valueOf(avalue);
		}

		public Color value(IAnimatableColor avalue) {
			return valueOf(avalue);
		}

		public Double value(IAnimatableDouble avalue) {
			return valueOf(avalue);
		}

		public Integer value(IAnimatableInteger avalue) {
			return valueOf(avalue);
		}

		public Vec2d value(IAnimatableVec2d avalue) {
			return valueOf(avalue);
		}

		public <E extends Enum<E>> E value(IAnimatableEnum<E> avalue) {
			return valueOf(avalue);
		}

	}

}
