/*
 * Shared harness for effect tests. injector() builds one injector per JVM on first call: it
 * registers the effects, then builds the shaders. effect() makes an effect from a short name and
 * sets its properties. render() activates the render context, resets it, sets float colour and the
 * time, and runs the effects through VideoEffectPipeline with a supplier that fills the input
 * buffer from a colour function. The result is copied into a Frame, which disposes the buffer.
 * bounds() asks the same pipeline only for the resulting bounds.
 */
package ch.welrorel.javie.effects;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.internal.VideoEffectPipeline;
import ch.welrorel.javie.core.internal.services.AudioRenderSupportImpl;
import ch.welrorel.javie.core.internal.services.EffectRegistryImpl;
import ch.welrorel.javie.core.internal.services.GLGlobalImpl;
import ch.welrorel.javie.core.internal.services.ProjectDecoderImpl;
import ch.welrorel.javie.core.internal.services.ProjectElementFactoryImpl;
import ch.welrorel.javie.core.internal.services.ProjectEncoderImpl;
import ch.welrorel.javie.core.internal.services.RenderModule;
import ch.welrorel.javie.core.misc.JsonicBugFix;
import ch.welrorel.javie.core.services.AudioRenderSupport;
import ch.welrorel.javie.core.services.EffectRegistry;
import ch.welrorel.javie.core.services.GLGlobal;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ProjectEncoder;
import ch.welrorel.javie.core.services.RenderContext;
import ch.welrorel.javie.core.services.ShaderBuilder;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Arrays;
import java.util.function.BiFunction;

import org.scannotation.AnnotationDB;

/**
 * Test helper: one injector with the render services, the shaders built and the effects
 * registered (xvfb-run -a). Renders a known
 * input (RGBA32_FLOAT) through effects with VideoEffectPipeline.
 */
public final class EffectTester {

	/**
	 * A rendered frame: rgba(x, y) in layer pixels, transparent outside the bounds.
	 */
	public static class Frame {

		public final VideoBounds bounds;

		public final boolean isInput;

		/**
		 * Four floats per pixel in b, g, r, a order, rows of bounds.width pixels starting at the
		 * bounds' top-left.
		 */
		private final float[] _bgra;

		/**
		 * The Frame keeps its own array and disposes the buffer, so the caller must not use the
		 * buffer after this.
		 */
		Frame(IVideoBuffer buffer, boolean isInput) {
			bounds = buffer.getBounds();
			this.isInput = isInput;
			_bgra = ((float[]) buffer.getArray()).clone();
			buffer.dispose();
		}

		/**
		 * Takes layer coordinates: with bounds at x = -4 and width 40, layer pixel (0, 0) is
		 * column 4, row 4, so i = (4*40 + 4)*4 = 656; anything outside gives four zeros.
		 */
		public float[] rgba(int x, int y) {
			x -= bounds.x;
			y -= bounds.y;
			if (x < 0 || y < 0 || x >= bounds.width || y >= bounds.height) return new float[4];
			int i = (y * bounds.width + x) * 4;
			return new float[] { _bgra[i + 2], _bgra[i + 1], _bgra[i], _bgra[i + 3] };
		}

		/**
		 * Channel 0..3 means r, g, b, a and is mapped to the stored offset 2, 1, 0, 3; an opaque
		 * 64 x 64 frame sums alpha to 4096.
		 */
		public double sum(int channel) {
			double sum = 0;
			for (int i = 0; i < bounds.width * bounds.height; i++) sum += _bgra[i * 4 + new int[] { 2, 1, 0, 3 }[channel]];
			return sum;
		}

	}

	/**
	 * Null until the first injector() call finishes; after that every caller shares it.
	 */
	private static Injector _injector;

	/**
	 * Synchronized so concurrent first calls build only one injector.
	 */
	public static synchronized Injector injector() throws Exception {
		if (_injector == null) {
			// Called once, before the injector is created.
			JsonicBugFix.patch();
			Injector injector = Guice.createInjector(new RenderModule(), b -> {
				b.bind(GLGlobal.class).to(GLGlobalImpl.class);
				b.bind(AudioRenderSupport.class).to(AudioRenderSupportImpl.class);
				b.bind(EffectRegistry.class).to(EffectRegistryImpl.class);
				b.bind(ProjectEncoder.class).to(ProjectEncoderImpl.class);
				b.bind(ProjectDecoder.class).to(ProjectDecoderImpl.class);
				b.bind(ProjectElementFactory.class).to(ProjectElementFactoryImpl.class);
			});
			AnnotationDB db = new AnnotationDB();
			db.scanArchives(ShaderBuilder.class.getProtectionDomain().getCodeSource().getLocation(),
					VideoEffectUtil.class.getProtectionDomain().getCodeSource().getLocation());
			// effects first: registering rewrites the classes, which the shaders' build loads
			injector.getInstance(EffectRegistry.class).searchClasses(db, EffectTester.class.getClassLoader());
			injector.getInstance(ShaderBuilder.class).buildShaders(db, EffectTester.class.getClassLoader());
			// Assigned only after both steps succeed, so if either throws, _injector stays null
			// and the next call starts over.
			_injector = injector;
		}
		return _injector;
	}

	/**
	 * A new effect of type ("ch.welrorel.javie." + name) with the named properties set.
	 */
	@SuppressWarnings("unchecked")
	public static Effect effect(String name, Object... properties) throws Exception {
		// properties are name/value pairs: element i is a property name and i+1 its value, so an
		// odd count throws on the last name.
		EffectRegistry registry = injector().getInstance(EffectRegistry.class);
		// effect("Glow") asks for type "ch.welrorel.javie.Glow".
		Effect effect = registry.newEffect("ch.welrorel.javie." + name);
		for (int i = 0; i < properties.length; i += 2) {
			((AnimatableValue<Object>) registry.getEffectDescriptor(effect.getType())
					.getPropertyDescriptor((String) properties[i]).get(effect)).reset(properties[i + 1]);
		}
		return effect;
	}

	/**
	 * input (colour of each layer pixel, null transparent) of bounds through effects at time.
	 */
	public static Frame render(double time, VideoBounds bounds, BiFunction<Integer, Integer, Color> input,
			Effect... effects) throws Exception {
		RenderContext context = injector().getInstance(RenderContext.class);
		IVideoRenderSupport support = injector().getInstance(IVideoRenderSupport.class);
		// Activation is undone in the finally block even when rendering throws.
		context.activate();
		try {
			context.reset();
			context.setColorMode(ColorMode.RGBA32_FLOAT);
			// time is in seconds and becomes whole milliseconds over 1000: 0.5 gives Time(500,
			// 1000), 0.0004 rounds to 0.
			context.setTime(new Time(Math.round(time * 1000), 1000));
			// Holds the buffer the supplier creates, so that afterwards the result can be compared
			// by identity with the untouched input.
			IVideoBuffer[] source = new IVideoBuffer[1];
			IVideoBuffer result = injector().getInstance(VideoEffectPipeline.class).doVideoEffects(
					Arrays.asList(effects), () -> bounds, () -> {
						// Filled premultiplied: Color(1, 0, 0) with alpha 0.5 stores b 0, g 0, r
						// 0.5, a 0.5; a null colour leaves the pixel at zero, transparent.
						float[] bgra = new float[bounds.width * bounds.height * 4];
						for (int y = 0; y < bounds.height; y++) {
							for (int x = 0; x < bounds.width; x++) {
								// The colour function receives layer coordinates, offset by the
								// bounds' origin.
								Color c = input.apply(bounds.x + x, bounds.y + y);
								if (c == null) continue;
								int i = (y * bounds.width + x) * 4;
								bgra[i] = (float) (c.b * c.a);
								bgra[i + 1] = (float) (c.g * c.a);
								bgra[i + 2] = (float) (c.r * c.a);
								bgra[i + 3] = (float) c.a;
							}
						}
						source[0] = support.createVideoBuffer(bounds);
						source[0].copyToTexture(bgra, ColorMode.RGBA32_FLOAT);
						return source[0];
					});
			// isInput is true only when the pipeline returned the very buffer the supplier made.
			return new Frame(result, result == source[0]);
		} finally {
			context.deactivate();
		}
	}

	/**
	 * Computes the bounds the effects would produce for input, without rendering or activating the
	 * context.
	 */
	public static VideoBounds bounds(VideoBounds input, Effect... effects) throws Exception {
		return injector().getInstance(VideoEffectPipeline.class).getVideoBounds(Arrays.asList(effects), () -> input);
	}

	private EffectTester() {}

}
