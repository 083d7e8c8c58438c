package ch.welrorel.javie.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueTypesTest {

	@Test
	public void colorClampsAndKeepsRawChannels() {
		Color c = new Color(1.5, 0.5, -0.2);
		assertEquals(1.0, c.r, 0);
		assertEquals(0.5, c.g, 0);
		assertEquals(0.0, c.b, 0);
		assertEquals(1.0, c.a, 0);
		assertEquals(1.5, c.rawRed, 0);
		assertEquals(-0.2, c.rawBlue, 0);
	}

	@Test
	public void vectorsClampComponentWise() {
		Vec2d min = new Vec2d(0, 10);
		Vec2d max = Vec2d.max(min, new Vec2d(5, Double.POSITIVE_INFINITY));
		assertEquals(new Vec2d(5, 10), Vec2d.max(min, Vec2d.min(max, new Vec2d(20, -3))));
		assertEquals(new Vec3d(1, 2, 0), Vec3d.max(Vec3d.ZERO, new Vec3d(1, 2, -3)));
	}

	@Test
	public void resolutionsScale() {
		assertEquals(5.0, Resolution.HALF.scale(10), 0);
		assertEquals(new Vec2d(25, 50), Resolution.QUARTER.scale(new Vec2d(100, 200)));
		assertEquals(Resolution.ONETHIRD, new Resolution(1.0 / 3.0));
		assertTrue(new VideoBounds(3, 4, 0, 5).isEmpty());
	}

}
