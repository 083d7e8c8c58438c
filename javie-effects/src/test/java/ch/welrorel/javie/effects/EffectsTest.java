/*
 * Renders small known inputs through a single effect with EffectTester and checks the pixels its
 * properties decide. Inputs are lambdas from layer coordinates to a colour, with null meaning
 * transparent. Each test reads back the float frame with rgba or sums a channel.
 */
package ch.welrorel.javie.effects;

import static ch.welrorel.javie.effects.EffectTester.effect;
import static ch.welrorel.javie.effects.EffectTester.render;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.effects.EffectTester.Frame;
import ch.welrorel.javie.effects.stylize.Glow;

import java.util.function.BiFunction;

import org.junit.Test;

/**
 * One render of each effect but the blurs and the gradients, checking pixels its properties
 * decide.
 */
public class EffectsTest {

	private static final VideoBounds BOUNDS = new VideoBounds(32, 32);

	private static final Color GREY = new Color(0.5, 0.5, 0.5);

	private static final Color WHITE = new Color(1, 1, 1);

	@Test
	public void glowBrightensAroundABrightSpot() throws Exception {
		// A 3 x 3 white spot covering x and y 15..17 on a transparent layer.
		BiFunction<Integer, Integer, Color> spot = (x, y) -> (Math.abs(x - 16) < 2 && Math.abs(y - 16) < 2) ? WHITE : null;
		Frame out = render(0, BOUNDS, spot, effect("Glow"));
		// the glow is added to the spot and around it (float colour: above 1)
		assertTrue(out.rgba(16, 16)[0] > 1.01);
		// (13, 16) lies two pixels left of the spot and (16, 20) three below it, so only the glow
		// can light them.
		assertTrue(out.rgba(13, 16)[0] > 0.05 && out.rgba(16, 20)[0] > 0.02);
		// The corner stays transparent, so the glow does not reach it.
		assertEquals(0, out.rgba(0, 0)[3], 0.01);
		// composited behind, the spot keeps its own colour over the glow
		out = render(0, BOUNDS, spot, effect("Glow", "composite", Glow.GlowComposite.BEHIND));
		// Behind, the spot's own red stays at 1 instead of rising above it.
		assertEquals(1, out.rgba(16, 16)[0], 0.01);
		assertTrue(out.rgba(13, 16)[0] > 0.05);
	}

	@Test
	public void borderDrawsItsColourAtTheEdgeOfTheLayersContent() throws Exception {
		// A grey square covering x and y 8..23, transparent elsewhere.
		Frame out = render(0, BOUNDS, (x, y) -> (x >= 8 && x < 24 && y >= 8 && y < 24) ? GREY : null,
				effect("Border", "color", new Color(0, 1, 0)));
		// (24, 16) is the first pixel right of the square, where the border is drawn in green.
		assertArrayEquals(new float[] { 0, 1, 0, 1 }, out.rgba(24, 16), 0.05f);
		assertArrayEquals(new float[] { 0.5f, 0.5f, 0.5f, 1 }, out.rgba(12, 16), 0.01f);
		// (16, 2) lies six pixels above the square and stays empty.
		assertEquals(0, out.rgba(16, 2)[3], 0.01);
	}

	@Test
	public void radialWipeClearsTheWipedAngle() throws Exception {
		// a quarter, clockwise from 12 o'clock (layer y grows downward)
		Frame out = render(0, BOUNDS, (x, y) -> GREY, effect("RadialWipe",
				"transitionCompletion", 25.0, "wipeCenter", new Vec2d(16, 16)));
		// Around the centre (16, 16), (24, 8) lies in the upper-right quarter, the one wiped; the
		// other three quarters stay opaque.
		assertEquals(0, out.rgba(24, 8)[3], 0.01);
		for (int[] p : new int[][] { { 8, 8 }, { 8, 24 }, { 24, 24 } })
			assertEquals(1, out.rgba(p[0], p[1])[3], 0.01);
	}

	@Test
	public void fractalNoiseFillsTheLayerWithValuesItsSeedChanges() throws Exception {
		// The input is fully transparent, so any colour or alpha comes from the noise.
		Frame a = render(0, BOUNDS, (x, y) -> null, effect("FractalNoise"));
		Frame b = render(0, BOUNDS, (x, y) -> null, effect("FractalNoise", "randomSeed", 7));
		assertEquals(1, a.rgba(3, 30)[3], 0);
		// With a delta, assertNotEquals needs the values more than 0.01 apart: the noise varies
		// across the layer.
		assertNotEquals(a.rgba(3, 3)[0], a.rgba(28, 28)[0], 0.01);
		// Seed 7 must change the same pixel by more than 0.05.
		assertNotEquals(a.rgba(3, 3)[0], b.rgba(3, 3)[0], 0.05);
	}

	@Test
	public void hslKeyKeysOutTheChosenHue() throws Exception {
		// The left half is green and the right half red; keying green should clear only the left.
		Frame out = render(0, BOUNDS, (x, y) -> x < 16 ? new Color(0, 1, 0) : new Color(1, 0, 0),
				effect("HSLKey", "keyColor", new Color(0, 1, 0)));
		assertEquals(0, out.rgba(4, 4)[3], 0.01);
		assertArrayEquals(new float[] { 1, 0, 0, 1 }, out.rgba(20, 4), 0.01f);
	}

	@Test
	public void shatterMovesThePiecesAwayFromTheImpactOverTime() throws Exception {
		VideoBounds bounds = new VideoBounds(64, 64);
		Object[] properties = { "force1Position", new Vec2d(32, 32),
				"cameraPositionXY", new Vec2d(32, 32), "cameraPositionZ", -100.0 };
		// The same properties are rendered at 0 s and at 1 s.
		Frame before = render(0, bounds, (x, y) -> WHITE, effect("Shatter", properties));
		Frame after = render(1, bounds, (x, y) -> WHITE, effect("Shatter", properties));
		// At 0 s, all 4096 pixels are opaque, within 1.
		assertEquals(64 * 64, before.sum(3), 1);
		assertEquals(0, after.rgba(32, 32)[3], 0);
		// At 1 s the impact point is empty and fewer than 2048 pixels' worth of alpha remains.
		assertTrue(after.sum(3) < 64 * 64 / 2);
	}

}
