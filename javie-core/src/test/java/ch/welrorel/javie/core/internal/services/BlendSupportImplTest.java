/*
 * Checks the blend service against hand-computed numbers. setUp fills two 16x16 float buffers with
 * one colour each. The main test blends them once per mode at opacity 0.8 and compares the result
 * with a row of EXPECTED. The dissolve test checks that the dissolve modes reject the plain blend
 * call, and that dissolve with a seed picks whole pixels the same way each time. The context is
 * activated before any buffer exists and deactivated only after both are disposed.
 */
package ch.welrorel.javie.core.internal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.welrorel.javie.api.BlendMode;
import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.VideoBounds;
import ch.welrorel.javie.api.services.IBlendSupport;
import ch.welrorel.javie.api.services.IVideoRenderSupport;
import ch.welrorel.javie.core.RenderTestInjector;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Injector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BlendSupportImplTest {

	// dst: (0.25, 0.5, 0.75) at alpha 0.8; src: (0.9, 0.3, 0.6) at alpha 0.6; opacity 0.8.
	// The premultiplied results (r, g, b, a) of the compositing formulas of each mode.
	private static final Object[][] EXPECTED = {
		{ "NONE", 0.4320, 0.1440, 0.2880, 0.4800 },
		{ "NORMAL", 0.5360, 0.3520, 0.6000, 0.8960 },
		{ "ADD", 0.6320, 0.5440, 0.8880, 0.8960 },
		{ "DARKEN", 0.2864, 0.3520, 0.6000, 0.8960 },
		{ "MULTIPLY", 0.2768, 0.2944, 0.5424, 0.8960 },
		{ "COLOR_BURN", 0.2544, 0.2368, 0.5936, 0.8960 },
		{ "LINEAR_BURN", 0.2480, 0.2368, 0.5040, 0.8960 },
		{ "DARKER_COLOR", 0.2864, 0.4288, 0.6576, 0.8960 },
		{ "LIGHTEN", 0.5360, 0.4288, 0.6576, 0.8960 },
		{ "SCREEN", 0.5456, 0.4864, 0.7152, 0.8960 },
		{ "COLOR_DODGE", 0.5744, 0.5111, 0.7536, 0.8960 },
		{ "LINEAR_DODGE", 0.5744, 0.5440, 0.7536, 0.8960 },
		{ "LIGHTER_COLOR", 0.5360, 0.3520, 0.6000, 0.8960 },
		{ "OVERLAY", 0.3632, 0.3520, 0.6768, 0.8960 },
		{ "SOFT_LIGHT", 0.3632, 0.3904, 0.6665, 0.8960 },
		{ "HARD_LIGHT", 0.5168, 0.3520, 0.6768, 0.8960 },
		{ "LINEAR_LIGHT", 0.5744, 0.2752, 0.7344, 0.8960 },
		{ "VIVID_LIGHT", 0.5744, 0.3008, 0.7296, 0.8960 },
		{ "PIN_LIGHT", 0.4976, 0.4288, 0.6576, 0.8960 },
		{ "HARD_MIX", 0.5744, 0.2368, 0.7536, 0.8960 },
		{ "DIFFERENCE", 0.4400, 0.3136, 0.4272, 0.8960 },
		{ "EXCLUSION", 0.4592, 0.4288, 0.5424, 0.8960 },
		{ "HUE", 0.4883, 0.3427, 0.5715, 0.8960 },
		{ "SATURATION", 0.2708, 0.4324, 0.6804, 0.8960 },
		{ "COLOR", 0.5130, 0.3290, 0.5770, 0.8960 },
		{ "LUMINOSITY", 0.3094, 0.4518, 0.6806, 0.8960 },
		{ "STENCIL_ALPHA", 0.1360, 0.2720, 0.4080, 0.5440 },
		{ "STENCIL_LUMA", 0.0893, 0.1786, 0.2679, 0.3572 },
		{ "SILHOUETTE_ALPHA", 0.1040, 0.2080, 0.3120, 0.4160 },
		{ "SILHOUETTE_LUMA", 0.1507, 0.3014, 0.4521, 0.6028 },
	};

	private RenderContext _context;
	private IVideoRenderSupport _support;
	private IBlendSupport _blendSupport;
	private IVideoBuffer _dst, _src;

	@Before
	public void setUp() throws Exception {
		Injector injector = RenderTestInjector.get();
		_context = injector.getInstance(RenderContext.class);
		_context.activate();
		// Both tests cast getArray to float[], which relies on this float mode.
		_context.setColorMode(ColorMode.RGBA32_FLOAT);
		_support = injector.getInstance(IVideoRenderSupport.class);
		_blendSupport = injector.getInstance(IBlendSupport.class);
		_dst = _support.createVideoBuffer(new VideoBounds(16, 16));
		// Cleared with a straight colour; the rows of EXPECTED take dst premultiplied, as (0.2,
		// 0.4, 0.6) at alpha 0.8.
		_dst.clear(new Color(0.25, 0.5, 0.75, 0.8));
		_src = _support.createVideoBuffer(new VideoBounds(16, 16));
		_src.clear(new Color(0.9, 0.3, 0.6, 0.6));
	}

	@After
	public void tearDown() {
		_dst.dispose();
		_src.dispose();
		// Buffers are released before the context is deactivated, the reverse of setUp.
		_context.deactivate();
	}

	@Test
	public void everyModeGivesTheValueOfItsFormula() {
		int tested = 0;
		for (Object[] row : EXPECTED) {
			// Worked NORMAL red: the source premultiplied and scaled by the opacity is 0.9 × 0.6 ×
			// 0.8 = 0.432 at alpha 0.48, which is the NONE row. Adding dst red 0.2 × (1 − 0.48) =
			// 0.104 gives 0.536, and alpha is 0.48 + 0.8 × 0.52 = 0.896. STENCIL_ALPHA keeps dst
			// scaled by 1 − 0.8 × (1 − 0.6) = 0.68, so red is 0.136.
			IVideoBuffer result = _blendSupport.blend(_src, _dst, null, BlendMode.valueOf((String) row[0]), 0.8);
			// Only the first pixel is read: both inputs are uniform, so it stands for the whole
			// result.
			float[] p = (float[]) result.getArray();
			// Disposed before the asserts, so a row that fails leaves no buffer of its own behind.
			result.dispose();
			// B, G, R, A
			double[] actual = { p[2], p[1], p[0], p[3] };
			for (int i = 0; i < 4; i++) {
				// Expected values have four decimals, hence the 1e-3 tolerance; the message names
				// the mode and the channel index, 0 to 3 for r, g, b, a.
				assertEquals(row[0] + " [" + i + "]", (Double) row[i + 1], actual[i], 1e-3);
			}
			// A mode added to BlendMode without a row here makes the count check after the loop
			// fail.
			tested++;
		}
		// every mode but the dissolve ones
		assertEquals(BlendMode.values().length - 2, tested);
	}

	@Test
	public void dissolveNeedsASeed() {
		for (BlendMode mode : new BlendMode[] { BlendMode.DISSOLVE, BlendMode.DANCING_DISSOLVE }) {
			try {
				// Without a seed, blend must throw IllegalArgumentException for both dissolve
				// modes; reaching fail means it did not.
				_blendSupport.blend(_src, _dst, null, mode, 1.0);
				fail(mode.name());
			} catch (IllegalArgumentException e) {
			}
		}
		// each pixel is either the destination or the source made opaque, about 60% the source
		IVideoBuffer result = _blendSupport.dissolve(_src, _dst, null, 1.0, 12.5);
		float[] p = (float[]) result.getArray();
		int fromSrc = 0;
		for (int i = 0; i < 16 * 16 * 4; i += 4) {
			// Channel 2 is red in this B, G, R, A layout. A source pixel is opaque with red 0.9,
			// the source colour at alpha 1. A destination pixel keeps alpha 0.8 and premultiplied
			// red 0.25 × 0.8 = 0.2.
			boolean src = Math.abs(p[i + 3] - 1) < 1e-4 && Math.abs(p[i + 2] - 0.9) < 1e-4;
			boolean dst = Math.abs(p[i + 3] - 0.8) < 1e-4 && Math.abs(p[i + 2] - 0.2) < 1e-4;
			assertTrue(i + ": " + p[i + 2] + ", " + p[i + 3], src || dst);
			fromSrc += src ? 1 : 0;
		}
		// 60% of 256 pixels is about 154; the range 100 to 200 leaves room for how the seeded
		// choice falls.
		assertTrue(String.valueOf(fromSrc), fromSrc > 100 && fromSrc < 200);
		IVideoBuffer again = _blendSupport.dissolve(_src, _dst, null, 1.0, 12.5);
		// The same seed and opacity must give the identical pattern again.
		assertTrue(java.util.Arrays.equals(p, (float[]) again.getArray()));
		result.dispose();
		again.dispose();
	}

}
