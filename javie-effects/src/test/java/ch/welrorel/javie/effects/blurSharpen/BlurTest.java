/*
 * Tests the BoxBlur and GaussianBlur effects through EffectTester. Each test runs both blurs in
 * turn: one renders a half-white frame and checks the softened edge and the preserved colour sums,
 * one compares rendered bounds with the bounds the effect predicts, and one checks that a zero
 * blur passes the input on.
 */
package ch.welrorel.javie.effects.blurSharpen;

import static ch.welrorel.javie.effects.EffectTester.bounds;
import static ch.welrorel.javie.effects.EffectTester.effect;
import static ch.welrorel.javie.effects.EffectTester.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IBlurSupport.BlurDimensions;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.effects.EffectTester.Frame;

import org.junit.Test;

public class BlurTest {

	private static final String[] BLURS = { "BoxBlur", "GaussianBlur" };

	private static final Color WHITE = new Color(1, 1, 1);

	@Test
	public void aBlurSpreadsAnEdgeAndKeepsTheSumOfColour() throws Exception {
		for (String blur : BLURS) {
			// the left half white: the edge at x = 8 softens, no colour is lost
			Frame out = render(0, new VideoBounds(16, 16), (x, y) -> x < 8 ? WHITE : null,
					effect(blur, "blurriness", 4.0, "fast", false));
			// Column 7 was white and column 8 empty, so the first must fall below 0.95 and the
			// second rise above 0.05 for the edge to have spread both ways.
			assertTrue(blur, out.rgba(7, 8)[0] < 0.95 && out.rgba(8, 8)[0] > 0.05);
			// Sampling x = 10 and x = -2 checks that the fourth channel reaches past the old edge
			// and past the frame's left side.
			assertTrue(blur, out.rgba(10, 8)[3] > 0 && out.rgba(-2, 8)[3] > 0);
			// 8 white columns by 16 rows give 128 pixels of value 1, so the sums of channels 0 and
			// 3 must stay at 128 within 0.5.
			assertEquals(blur, 128, out.sum(0), 0.5);
			assertEquals(blur, 128, out.sum(3), 0.5);
		}
	}

	@Test
	public void getVideoBoundsAreTheBoundsOfTheResult() throws Exception {
		VideoBounds input = new VideoBounds(-3, 5, 41, 23);
		// Each row holds name/value pairs for effect(); properties[1] is the blurriness, which
		// labels a failing assertion.
		Object[][] cases = {
			{ "blurriness", 3.0, "fast", false },
			{ "blurriness", 2.5, "fast", false, "blurDimensions", BlurDimensions.HORIZONTAL },
			{ "blurriness", 60.0 },  // down-sampled whatever fast says
			{ "blurriness", 30.0, "blurDimensions", BlurDimensions.VERTICAL },
			{ "blurriness", 60.0, "repeatEdgePixels", true },
			{ "blurriness", 3.0, "fast", false, "repeatEdgePixels", true } };
		for (String blur : BLURS) {
			for (Object[] properties : cases) {
				Effect effect = effect(blur, properties);
				Frame out = render(0, input, (x, y) -> WHITE, effect);
				assertEquals(blur + " " + properties[1], bounds(input, effect), out.bounds);
				// This applies only to rows whose last pair is repeatEdgePixels.
				if (properties.length > 2 && properties[properties.length - 2].equals("repeatEdgePixels")) {
					// repeated edges keep the bounds and the white
					assertEquals(input, out.bounds);
					// The pixel at (-3, 5), the input's first two bound values, must keep a fourth
					// channel of 1.
					assertEquals(1, out.rgba(-3, 5)[3], 0.01);
				}
			}
		}
	}

	@Test
	public void zeroBlurrinessPassesTheInputOn() throws Exception {
		for (String blur : BLURS) {
			Frame out = render(0, new VideoBounds(8, 8), (x, y) -> WHITE, effect(blur, "blurriness", 0.0));
			assertTrue(out.isInput);
		}
	}

}
