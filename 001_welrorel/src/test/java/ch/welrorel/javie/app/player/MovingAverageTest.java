package ch.welrorel.javie.app.player;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MovingAverageTest {

	@Test
	public void averagesTheLastValuesAndSamplesOncePerWindow() {
		MovingAverage avg = new MovingAverage(3);
		assertEquals(0, avg.getAverage(), 0);
		assertEquals(Double.POSITIVE_INFINITY, avg.getSampledAverage(), 0);
		avg.add(1);
		avg.add(2);
		assertEquals(1.5, avg.getAverage(), 1e-9);
		avg.add(6);
		assertEquals(3, avg.getSampledAverage(), 1e-9);
		avg.add(10);
		assertEquals("1 dropped", 6, avg.getAverage(), 1e-9);
		assertEquals("sampled at the window's end only", 3, avg.getSampledAverage(), 1e-9);
		avg.reset();
		assertEquals(0, avg.getAverage(), 0);
		assertEquals(Double.POSITIVE_INFINITY, avg.getSampledAverage(), 0);
	}
}
