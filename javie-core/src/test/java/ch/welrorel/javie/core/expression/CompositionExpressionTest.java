/*
 * Tests expressions on layer and effect properties. During a render the expressions are evaluated
 * at each frame's time, random values stay repeatable for the same time, and a layer whose
 * expression fails still renders. Effect properties can read another layer by name and receive
 * property values as text. The render test needs the GL shaders of RenderTestInjector; the effect
 * test needs only the core injector and prepares the composition itself.
 */
package ch.welrorel.javie.core.expression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableString;
import ch.welrorel.javie.core.CoreTestInjector;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.NullLayer;
import ch.welrorel.javie.core.RenderTestInjector;
import ch.welrorel.javie.core.internal.MediaItemLayerImpl;
import ch.welrorel.javie.core.internal.SolidColorItemImpl;
import ch.welrorel.javie.core.services.EffectRegistry;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Injector;

import java.util.Arrays;

import org.junit.Test;

public class CompositionExpressionTest {

	/**
	 * Frame numbers are counted at 30 fps, so t(15) is 0.5 s and t(90) is 3 s.
	 */
	private static Time t(long frame) {
		return Time.fromFrameNumber(frame, FrameDuration.FPS_30);
	}

	/**
	 * A square solid of the given color and side, visible until 10 s.
	 */
	private static MediaItemLayerImpl solid(Injector injector, Color color, int size) {
		SolidColorItemImpl item = injector.getInstance(SolidColorItemImpl.class);
		item.setColor(color);
		item.setSize(new Size2i(size, size));
		MediaItemLayerImpl layer = injector.getInstance(MediaItemLayerImpl.class);
		layer.setItem(item);
		layer.setOutPoint(new Time(10, 1));
		return layer;
	}

	@Test
	public void renderedFramesFollowTheExpressionsOfTheirTime() throws Exception {
		Injector injector = RenderTestInjector.get();
		RenderContext context = injector.getInstance(RenderContext.class);
		ProjectElementFactory factory = injector.getInstance(ProjectElementFactory.class);
		LayerComposition comp = factory.newLayerComposition(ColorMode.RGBA8, new Size2i(64, 64),
				FrameDuration.FPS_30, new Time(10, 1));
		MediaItemLayerImpl red = solid(injector, new Color(1, 0, 0), 64);
		red.getAnchorPoint().reset(new Vec3d(32, 32, 0));
		red.getPosition().reset(new Vec3d(32, 32, 0));
		// The expression refers to a name nothing defines, so evaluating it fails. The test
		// expects the red layer to render anyway.
		red.getRotationZ().setExpression("undefinedName * 2");
		MediaItemLayerImpl blue = solid(injector, new Color(0, 0, 1), 8);
		blue.getAnchorPoint().reset(new Vec3d(4, 4, 0));
		blue.getPosition().reset(new Vec3d(32, 32, 0));
		// wiggle(2, 10) moves the position at most 10 from (32, 32) on each axis, which the loop
		// checks.
		blue.getPosition().setExpression("wiggle(2, 10)");
		// The second argument true makes the seed independent of time, so every frame gets the
		// same opacity between 10 and 20.
		blue.getOpacity().setExpression("seedRandom(5, true); random(10, 20)");
		comp.getLayers().addAll(Arrays.asList(red, blue));
		MediaInput input = factory.newCompositionItem(comp).getMediaInput();

		// The context is activated before rendering and always deactivated in finally.
		context.activate();
		try {
			context.reset();
			byte[][] frames = new byte[3][];
			double opacity = 0;
			// Frame 10 is rendered twice. Both renders must be equal, while frame 20 must differ
			// because the wiggle moves the blue square.
			long[] frameNumbers = { 10, 20, 10 };
			for (int i = 0; i < 3; i++) {
				IVideoBuffer vb = input.getVideoFrame(t(frameNumbers[i]));
				frames[i] = ((byte[]) vb.getArray()).clone();
				vb.dispose();
				// the values as the render took them (the composition is prepared on this thread)
				Vec3d p = blue.getPosition().value(t(frameNumbers[i]));
				assertTrue(p + "", Math.abs(p.x - 32) <= 10 && Math.abs(p.y - 32) <= 10);
				// Byte offset of the pixel under the blue square's position, at 4 bytes a pixel.
				// Byte 0 is the blue channel, and over opaque red it equals the blue opacity times
				// 255.
				int at = ((int) p.y * 64 + (int) p.x) * 4;
				double blueShare = (frames[i][at] & 0xff) / 255.0;
				assertEquals(blue.getOpacity().value(t(frameNumbers[i])) / 100, blueShare, 0.01);
				// The share of the first frame is kept, and every later frame must match it.
				opacity = (i == 0) ? blueShare : opacity;
				assertEquals(opacity, blueShare, 0.01);
				// the red layer renders without its failing expression: the corners stay red
				assertEquals(255, frames[i][2] & 0xff);
				assertEquals(255, frames[i][frames[i].length - 2] & 0xff);
			}
			assertTrue(opacity >= 0.1 && opacity <= 0.2);
			assertFalse(Arrays.equals(frames[0], frames[1]));
			assertArrayEquals(frames[0], frames[2]);
		} finally {
			context.deactivate();
		}
	}

	@Test
	public void effectPropertiesSeeOtherLayersAndTheWrappersAsText() throws Exception {
		Injector injector = CoreTestInjector.get();
		ProjectElementFactory factory = injector.getInstance(ProjectElementFactory.class);
		EffectRegistry registry = injector.getInstance(EffectRegistry.class);
		LayerComposition comp = factory.newLayerComposition(ColorMode.RGBA8, new Size2i(640, 480),
				FrameDuration.FPS_30, new Time(10, 1));
		NullLayer nullLayer = factory.newNullLayer();
		nullLayer.setName("Null");
		// At frame 15 the opacity is 100 / 50 + 0.5 = 2.5, which the amount then reads through
		// thisComp.
		nullLayer.getOpacity().setExpression("value / 50 + time");
		MediaItemLayerImpl layer = injector.getInstance(MediaItemLayerImpl.class);
		Effect effect = registry.newEffect("test.Sample");
		layer.getEffects().add(effect);
		comp.getLayers().addAll(Arrays.asList(nullLayer, layer));
		AnimatableDouble amount = (AnimatableDouble) property(registry, effect, "amount");
		amount.setExpression("thisComp.layer('Null').opacity");
		AnimatableString text = (AnimatableString) property(registry, effect, "text");
		// Joins the text forms of the other effect properties; the expected string shows how
		// vectors, colors and booleans are written.
		text.setExpression("[offset, center, color, flag, text].join(' ')");

		// without a prepared composition the values keep their static values
		assertEquals(1.5, amount.value(t(15)), 0);

		comp.prepareExpression(ExpressionEngine.createInitialScope());
		assertEquals(2.5, amount.value(t(15)), 1e-9);
		// clamped into the range of the property (0..4)
		assertEquals(4.0, amount.value(t(90)), 0);
		assertEquals("1.0,2.0,0.0 3.0,3.0 0.5,0.5,0.5,0.25 true text", text.value(t(0)));
	}

	/**
	 * The same descriptor lookup as in ProjectCodecTest, without a cast, because amount and text
	 * have different types.
	 */
	private static Object property(EffectRegistry registry, Effect effect, String name) {
		return registry.getEffectDescriptor(effect.getType()).getPropertyDescriptor(name).get(effect);
	}

}
