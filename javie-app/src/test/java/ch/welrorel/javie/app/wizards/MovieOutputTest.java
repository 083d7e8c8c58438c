/*
 * Renders a small composition to a file through the AVI and QuickTime outputs after configuring
 * each on its wizard page, then reads back the file's header and first pixel. buildShaders runs
 * once before any test, setting the shared injector that composition() and the outputs come from
 * and building the shaders. write drives the page through PageDriver and presses Finish before
 * giving the output its composition and running it.
 */
package ch.welrorel.javie.app.wizards;

import static org.junit.Assert.assertEquals;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.AppTestSupport;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.internal.MediaItemLayerImpl;
import ch.welrorel.javie.core.internal.SolidColorItemImpl;
import ch.welrorel.javie.core.output.MacOSXQTMovieOutput;
import ch.welrorel.javie.core.output.ProgressMonitor;
import ch.welrorel.javie.core.output.PushSourceOutput;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ShaderBuilder;

import com.google.inject.Injector;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scannotation.AnnotationDB;

/**
 * The AVI and QuickTime outputs, set up on their wizards' pages, write a composition through
 * their stand-ins.
 */
public class MovieOutputTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private static Injector _injector;

	@BeforeClass
	public static void buildShaders() throws Exception {
		AppTestSupport.patchJsonic();
		Display.getDefault(); // the wizards' images need it
		_injector = InjectorHolder.getInjector();
		// Scans the archive holding ShaderBuilder for annotations, which buildShaders reads with
		// ShaderBuilder's class loader.
		AnnotationDB db = new AnnotationDB();
		db.scanArchives(ShaderBuilder.class.getProtectionDomain().getCodeSource().getLocation());
		_injector.getInstance(ShaderBuilder.class).buildShaders(db, ShaderBuilder.class.getClassLoader());
	}

	/** 3 frames at 30 fps of an 8x6 solid of colour (51, 102, 255), half transparent. */
	static LayerComposition composition() {
		// Three frames of 1/30 s, which the header reports as 3 frames with a duration of 1 over
		// 30.
		Time duration = new Time(3, 30);
		LayerComposition comp = _injector.getInstance(ProjectElementFactory.class).newLayerComposition(
				ColorMode.RGBA8, new Size2i(8, 6), FrameDuration.FPS_30, duration);
		SolidColorItemImpl solid = _injector.getInstance(SolidColorItemImpl.class);
		// Components times 255 give 51, 102 and 255, and alpha 0.5 about 128.
		solid.setColor(new Color(0.2, 0.4, 1.0, 0.5));
		solid.setSize(new Size2i(8, 6));
		MediaItemLayerImpl layer = _injector.getInstance(MediaItemLayerImpl.class);
		layer.setItem(solid);
		// The out point at the duration keeps the layer in all three frames.
		layer.setOutPoint(duration);
		comp.getLayers().add(layer);
		return comp;
	}

	/**
	 * Chooses the file, video and audio, the channels and 48kHz 16bit on the wizard's page, then
	 * Finish; writes comp through the output and checks the header and the first pixel (B, G, R,
	 * A); gives the compressor's name.
	 */
	private String write(Wizard wizard, PushSourceOutput output, String channels, String magic, int[] firstPixel)
			throws Exception {
		// A fresh empty file in the temporary folder, which the output then writes.
		File file = _tmp.newFile();
		PageDriver driver = new PageDriver(wizard);
		driver.setFile(file);
		driver.check("ビデオ出力", true);
		driver.check("オーディオ出力", true);
		driver.check("バッチ登録", false);
		// Combos are found by their first item: the channel combo's is RGB, and for the audio
		// combo the first item is also the one chosen.
		driver.select("RGB", channels);
		driver.select("48kHz, 16bit", "48kHz, 16bit");
		driver.finish();
		output.setComposition(composition());
		// Ignores progress and never cancels, so doOutput runs to the end.
		output.doOutput(new ProgressMonitor() {
			public void beginTask(int totalWork) {}
			public void currentWork(int currentWork) {}
			public void done() {}
			public boolean isCanceled() { return false; }
		});
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			byte[] m = new byte[4];
			in.readFully(m);
			assertEquals(magic, new String(m, "US-ASCII"));
			// width, height, frames, frame duration, channels, rate, sample size, audio frames (none: the
			// composition has no audio)
			StringBuilder header = new StringBuilder();
			// DataInputStream reads each of the nine ints big-endian.
			for (int i = 0; i < 9; i++) {
				header.append(i > 0 ? " " : "").append(in.readInt());
			}
			assertEquals("8 6 3 1 30 2 48000 2 0", header.toString());
			// The compressor name, a length-prefixed modified UTF-8 string, then a V byte before
			// the pixels.
			String compressor = in.readUTF();
			assertEquals('V', in.read());
			assertEquals(firstPixel[0] + " " + firstPixel[1] + " " + firstPixel[2] + " " + firstPixel[3],
					in.read() + " " + in.read() + " " + in.read() + " " + in.read());
			return compressor;
		}
	}

	@Test
	public void aviOfStraightChannelsThroughTheDirectShowStandIn() throws Exception {
		WindowsDirectShowOutput output = _injector.getInstance(WindowsDirectShowOutput.class);
		output.setFile(new File("Comp 1.avi"));
		AVIOutputWizard wizard = new AVIOutputWizard(composition(), output);
		String compressor = write(wizard, output, "RGB + アルファ（ストレート）", "DSHW", new int[] { 255, 102, 52, 128 });
		// The name written is the friendlyName of the compressor the page holds.
		assertEquals(((AVIOutputSettingsWizardPage) wizard.getPages()[0]).getVideoCompressorSettings().friendlyName, compressor);
	}

	@Test
	public void movOfPremultipliedChannelsThroughTheQuickTimeStandIn() throws Exception {
		MacOSXQTMovieOutput output = _injector.getInstance(MacOSXQTMovieOutput.class);
		output.setFile(new File("Comp 1.mov"));
		// Premultiplied, each colour is scaled by alpha 0.5: 255 and 102 become 128 and 51, and 51
		// becomes 26.
		assertEquals("Animation", write(new QTMovieOutputWizard(composition(), output), output,
				"RGB + アルファ（乗算済み）", "QTMV", new int[] { 128, 51, 26, 128 }));
	}

}
