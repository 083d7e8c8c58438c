/*
 * Renders a small solid through JavaImageSequenceOutput and reads back the files it writes. There
 * is one file per frame, named after the given file with a space and the frame number, padded to
 * the digits of the last frame. The format follows the colour depth and the name, and writing
 * stops once the progress monitor reports a cancel. Each test builds its composition with output
 * and writes into a fresh temporary folder.
 */
package ch.welrorel.javie.core.output;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.RenderTestInjector;
import ch.welrorel.javie.core.internal.MediaItemLayerImpl;
import ch.welrorel.javie.core.internal.SolidColorItemImpl;
import ch.welrorel.javie.core.services.ProjectElementFactory;

import com.google.inject.Injector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaImageSequenceOutputTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private Injector _injector;

	private File _dir;

	@Before
	public void setUp() throws Exception {
		_injector = RenderTestInjector.get();
		_dir = _tmp.newFolder();
	}

	/** A composition of a solid of colour (51, 102, 255), 8x6, numFrames frames at 30 fps. */
	private JavaImageSequenceOutput output(ColorMode colorMode, int numFrames, String fileName) {
		// Time(numFrames, 30) is numFrames frames at 30 per second; the layer's out point at the
		// same time keeps the solid on every frame.
		Time duration = new Time(numFrames, 30);
		LayerComposition comp = _injector.getInstance(ProjectElementFactory.class).newLayerComposition(
				colorMode, new Size2i(8, 6), FrameDuration.FPS_30, duration);
		SolidColorItemImpl solid = _injector.getInstance(SolidColorItemImpl.class);
		// 0.2, 0.4 and 1.0 of 255 are 51, 102 and 255, which is 0x3366ff in 8-bit files.
		solid.setColor(new Color(0.2, 0.4, 1.0));
		solid.setSize(new Size2i(8, 6));
		MediaItemLayerImpl layer = _injector.getInstance(MediaItemLayerImpl.class);
		layer.setItem(solid);
		layer.setOutPoint(duration);
		comp.getLayers().add(layer);
		JavaImageSequenceOutput output = _injector.getInstance(JavaImageSequenceOutput.class);
		output.setComposition(comp);
		output.setFile(new File(_dir, fileName));
		return output;
	}

	private static class Monitor implements ProgressMonitor {
		final List<Integer> work = new ArrayList<Integer>();
		final int cancelAt;
		boolean done;
		Monitor(int cancelAt) { this.cancelAt = cancelAt; }
		/**
		 * The total is stored negated to tell it from the frame counts that follow.
		 */
		public void beginTask(int totalWork) { work.add(-totalWork); }
		public void currentWork(int currentWork) { work.add(currentWork); }
		public void done() { done = true; }
		/**
		 * Cancels once the list has more than cancelAt entries; with 4 that is after beginTask and
		 * four currentWork calls.
		 */
		public boolean isCanceled() { return work.size() > cancelAt; }
	}

	private void assertColor(File file, int rgb) throws Exception {
		BufferedImage image = ImageIO.read(file);
		assertEquals(8, image.getWidth());
		assertEquals(6, image.getHeight());
		// Masking with 0xffffff drops the alpha byte of getRGB; hex strings make a mismatch
		// readable.
		assertEquals(Integer.toHexString(rgb), Integer.toHexString(image.getRGB(3, 2) & 0xffffff));
	}

	@Test
	public void tenFramesOfASolidAreTenPngFiles() throws Exception {
		Monitor monitor = new Monitor(Integer.MAX_VALUE);
		output(ColorMode.RGBA8, 10, "solid.png").doOutput(monitor);

		// The total 10 comes first, then one call per frame from 1 to 10.
		assertEquals(Arrays.asList(-10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), monitor.work);
		assertEquals(10, _dir.list().length);
		for (int i = 0; i < 10; i++) {
			// The last frame is 9, one digit, so the names are unpadded.
			assertColor(new File(_dir, "solid " + i + ".png"), 0x3366ff);
		}
	}

	@Test
	public void namesPaddedToTheLastFrameNumberPercentKeptOtherNamesBmpAndCancelStops() throws Exception {
		// 11 frames: the last is 10, two digits; cancelled after the fourth frame
		Monitor monitor = new Monitor(4);
		output(ColorMode.RGBA8, 11, "a%d.jpg").doOutput(monitor);

		// Four frames were written before the cancel was seen, and done is still called.
		assertEquals(Arrays.asList(-11, 1, 2, 3, 4), monitor.work);
		assertEquals(true, monitor.done);
		String[] names = _dir.list();
		Arrays.sort(names);
		// The %d stays literal, the .jpg name gives .bmp files, and the numbers are padded to two
		// digits.
		assertArrayEquals(new String[] { "a%d 00.bmp", "a%d 01.bmp", "a%d 02.bmp", "a%d 03.bmp" }, names);
		assertColor(new File(_dir, "a%d 03.bmp"), 0x3366ff);
	}

	@Test
	public void sixteenBitsArePngWhateverTheName() throws Exception {
		output(ColorMode.RGBA16, 1, "deep.bmp").doOutput(new Monitor(Integer.MAX_VALUE));

		// The .bmp in the name is replaced by .png for 16-bit output.
		BufferedImage image = ImageIO.read(new File(_dir, "deep 0.png"));
		assertEquals(16, image.getSampleModel().getSampleSize(0));
		int[] pixel = image.getRaster().getPixel(3, 2, (int[]) null);
		// 0.2 and 0.4 of 65535 are 13107 and 26214; blue and alpha are full.
		assertArrayEquals(new int[] { 13107, 26214, 65535, 65535 }, pixel);
	}

}
