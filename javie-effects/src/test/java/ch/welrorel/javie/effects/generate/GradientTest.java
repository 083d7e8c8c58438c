/*
 * Renders the LinearGradient and RadialGradient2 effects over a uniform grey source and checks the
 * colours sampled at chosen points. It also decodes a project whose layer holds an old
 * RadialGradient effect. That effect must come back typed as RadialGradient2, with its old centre
 * colour, edge colour and radius moved into colorA, colorB and radiusB.
 */
package ch.welrorel.javie.effects.generate;

import static ch.welrorel.javie.effects.EffectTester.effect;
import static ch.welrorel.javie.effects.EffectTester.render;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectDescriptor;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.MediaItemLayer;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.services.EffectRegistry;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.effects.EffectTester;
import ch.welrorel.javie.effects.EffectTester.Frame;

import java.util.function.Function;

import org.junit.Test;

public class GradientTest {

	private static final VideoBounds BOUNDS = new VideoBounds(32, 32);

	private static final Color GREY = new Color(0.5, 0.5, 0.5);

	@Test
	public void linearGradientGivesItsColoursAtItsPoints() throws Exception {
		Frame out = render(0, BOUNDS, (x, y) -> GREY, effect("LinearGradient",
				"startPoint", new Vec2d(4, 16), "endPoint", new Vec2d(28, 16),
				"startColor", new Color(1, 0, 0), "endColor", new Color(0, 0, 1)));
		// (4, 10) lies off the line y = 16, but its x equals the start point's, so it must already
		// be the start colour, red.
		assertArrayEquals(new float[] { 1, 0, 0, 1 }, out.rgba(4, 10), 0.05f);
		// (0, 20) lies before the start point, so the colour must stay red there, checked to a
		// tighter 0.01.
		assertArrayEquals(new float[] { 1, 0, 0, 1 }, out.rgba(0, 20), 0.01f);
		// x = 16 gives (16 - 4) / (28 - 4) = 0.5 of the way, so red and blue each come out at 0.5
		// whatever the y.
		assertArrayEquals(new float[] { 0.5f, 0, 0.5f, 1 }, out.rgba(16, 3), 0.05f);
		assertArrayEquals(new float[] { 0, 0, 1, 1 }, out.rgba(28, 16), 0.05f);
	}

	@Test
	public void radialGradientGivesColorAAtTheCentreAndColorBAtRadiusB() throws Exception {
		// Only center and radiusB are set, so the assertions rely on the effect's default colours:
		// white at the centre and black at the radius.
		Frame out = render(0, BOUNDS, (x, y) -> GREY, effect("RadialGradient2",
				"center", new Vec2d(16, 16), "radiusB", 12.0));
		assertArrayEquals(new float[] { 1, 1, 1, 1 }, out.rgba(16, 16), 0.05f);
		// (16, 28) lies 12 below the centre, exactly at radiusB.
		assertArrayEquals(new float[] { 0, 0, 0, 1 }, out.rgba(16, 28), 0.01f);
	}

	@Test
	public void withRadiusAOutsideRadiusBTheHueStillRunsUpFromColorAToColorB() throws Exception {
		// red at radius 12, blue at the centre: the hue goes 0 -> 2/3 inward, green halfway
		Frame out = render(0, BOUNDS, (x, y) -> GREY, effect("RadialGradient2",
				"center", new Vec2d(16, 16), "radiusA", 12.0, "radiusB", 0.0,
				"colorA", new Color(1, 0, 0), "colorB", new Color(0, 0, 1), "colorSpace", ColorSpace.HSL));
		// (10, 16) lies 6 from the centre, halfway between radius 0 and 12, where the hue is about
		// 1/3, so green dominates.
		float[] half = out.rgba(10, 16);
		assertTrue(half[1] > 0.9 && half[0] < 0.5 && half[2] < 0.5);
		assertArrayEquals(new float[] { 0, 0, 1, 1 }, out.rgba(16, 16), 0.1f);
	}

	@Test
	public void anOldRadialGradientIsReadAsRadialGradient2() throws Exception {
		// The JSON describes one red solid layer in composition "c" carrying an old RadialGradient
		// effect with centerColor blue, edgeColor green and radius 40.
		String json = "{\"items\": [{\"CLASS\": \"SolidColorItem\", \"id\": \"red\", \"color\": [1, 0, 0, 1]}],"
				+ " \"compositions\": [{\"CLASS\": \"LayerComposition\", \"id\": \"c\", \"layers\": ["
				+ "{\"CLASS\": \"MediaItemLayer\", \"itemId\": \"red\", \"effects\": [{\"TYPE\": \"ch.welrorel.javie.RadialGradient\","
				+ " \"centerColor\": {\"value\": [0, 0, 1, 1]}, \"edgeColor\": {\"value\": [0, 1, 0, 1]},"
				+ " \"radius\": {\"value\": 40}}]}]}]}";
		Project project = EffectTester.injector().getInstance(ProjectDecoder.class).decodeElement(json, Project.class);
		project.afterDecode();
		// The effect is found through composition "c", its first layer and that layer's first
		// effect.
		Effect effect = ((MediaItemLayer) ((LayerComposition) project.getComposition("c")).getLayers().get(0))
				.getEffects().get(0);
		assertEquals("ch.welrorel.javie.RadialGradient2", effect.getType());
		EffectDescriptor descriptor = EffectTester.injector().getInstance(EffectRegistry.class)
				.getEffectDescriptor(effect.getType());
		// Reads a property through the registry's descriptor for the effect's type, then takes the
		// static value of that AnimatableValue.
		Function<String, Object> value = name -> ((AnimatableValue<?>) descriptor.getPropertyDescriptor(name)
				.get(effect)).getStaticValue();
		assertEquals(new Color(0, 0, 1, 1), value.apply("colorA"));
		assertEquals(new Color(0, 1, 0, 1), value.apply("colorB"));
		// The old integer radius 40 must arrive as the double 40.0 in radiusB, and radiusA must be
		// 0.0.
		assertEquals(40.0, value.apply("radiusB"));
		assertEquals(0.0, value.apply("radiusA"));
	}

}
