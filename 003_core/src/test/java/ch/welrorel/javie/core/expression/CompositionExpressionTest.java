package ch.welrorel.javie.core.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.AnimatableString;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.CoreTestInjector;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.NullLayer;
import ch.welrorel.javie.core.internal.MediaItemLayerImpl;
import ch.welrorel.javie.core.services.EffectRegistry;
import ch.welrorel.javie.core.services.ProjectElementFactory;

import com.google.inject.Injector;

import java.util.Arrays;

import org.junit.Test;

public class CompositionExpressionTest {

	private static Time t(long frame) {
		return Time.fromFrameNumber(frame, FrameDuration.FPS_30);
	}

	@Test
	public void aPreparedCompositionEvaluatesItsExpressionsPerFrame() throws Exception {
		Injector injector = CoreTestInjector.get();
		ProjectElementFactory factory = injector.getInstance(ProjectElementFactory.class);
		EffectRegistry registry = injector.getInstance(EffectRegistry.class);
		LayerComposition comp = factory.newLayerComposition(ColorMode.RGBA8, new Size2i(640, 480),
				FrameDuration.FPS_30, new Time(10, 1));
		CameraLayer camera = factory.newCameraLayer();
		camera.getPosition().setExpression("wiggle(2, 50)");
		camera.getZoom().setExpression("wiggle(2, 50)");
		NullLayer nullLayer = factory.newNullLayer();
		nullLayer.setName("Null");
		nullLayer.getOpacity().setExpression("seedRandom(5, true); random(10, 20)");
		nullLayer.getRotationZ().setExpression("undefinedName * 2");
		nullLayer.getRotationX().setExpression("1 +");
		MediaItemLayerImpl solid = injector.getInstance(MediaItemLayerImpl.class);
		Effect effect = registry.newEffect("test.Sample");
		solid.getEffects().add(effect);
		comp.getLayers().addAll(Arrays.asList(camera, nullLayer, solid));
		AnimatableDouble amount = (AnimatableDouble) property(registry, effect, "amount");
		amount.setExpression("thisComp.layer('Null').opacity / 5");
		AnimatableString text = (AnimatableString) property(registry, effect, "text");
		text.setExpression("[offset, center, color, flag, text].join(' ')");

		// without a prepared composition the values keep their static values
		assertEquals(new Vec3d(0, 0, -1000), camera.getPosition().value(t(1)));

		comp.prepareExpression(ExpressionEngine.createInitialScope());
		Vec3d p1 = camera.getPosition().value(t(10));
		assertNotEquals(p1, camera.getPosition().value(t(20)));
		assertNotEquals(1000.0, camera.getZoom().value(t(10)), 1e-9);
		assertTrue(Math.abs(p1.z + 1000) <= 50);
		double opacity = nullLayer.getOpacity().value(t(0));
		assertTrue(opacity >= 10 && opacity <= 20);
		assertEquals(0.0, nullLayer.getRotationZ().value(t(1)), 0);
		assertEquals(0.0, nullLayer.getRotationX().value(t(1)), 0);
		assertEquals(opacity / 5, amount.value(t(2)), 1e-9);
		assertEquals("1.0,2.0,0.0 3.0,3.0 0.5,0.5,0.5,0.25 true text", text.value(t(0)));

		// the next frame prepares again: the same time gives the same values
		comp.prepareExpression(ExpressionEngine.createInitialScope());
		assertEquals(p1, camera.getPosition().value(t(10)));
		assertEquals(opacity, nullLayer.getOpacity().value(t(250)), 0);
	}

	private static Object property(EffectRegistry registry, Effect effect, String name) {
		return registry.getEffectDescriptor(effect.getType()).getPropertyDescriptor(name).get(effect);
	}

}
