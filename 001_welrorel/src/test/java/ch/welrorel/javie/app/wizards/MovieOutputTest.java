package ch.welrorel.javie.app.wizards;

import static org.junit.Assert.assertEquals;

import ch.welrorel.javie.api.AudioMode;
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
import ch.welrorel.javie.core.output.Output.VideoChannels;
import ch.welrorel.javie.core.output.ProgressMonitor;
import ch.welrorel.javie.core.output.PushSourceOutput;
import ch.welrorel.javie.core.output.WindowsDirectShowOutput;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ShaderBuilder;

import com.google.inject.Injector;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scannotation.AnnotationDB;

/**
 * The AVI and QuickTime outputs write a composition through their stand-ins.
 */
public class MovieOutputTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private static Injector _injector;

	@BeforeClass
	public static void buildShaders() throws Exception {
		AppTestSupport.patchJsonic();
		_injector = InjectorHolder.getInjector();
		AnnotationDB db = new AnnotationDB();
		db.scanArchives(ShaderBuilder.class.getProtectionDomain().getCodeSource().getLocation());
		_injector.getInstance(ShaderBuilder.class).buildShaders(db, ShaderBuilder.class.getClassLoader());
	}

	/** 3 frames at 30 fps of an 8x6 solid of colour (51, 102, 255), half transparent. */
	static LayerComposition composition() {
		Time duration = new Time(3, 30);
		LayerComposition comp = _injector.getInstance(ProjectElementFactory.class).newLayerComposition(
				ColorMode.RGBA8, new Size2i(8, 6), FrameDuration.FPS_30, duration);
		SolidColorItemImpl solid = _injector.getInstance(SolidColorItemImpl.class);
		solid.setColor(new Color(0.2, 0.4, 1.0, 0.5));
		solid.setSize(new Size2i(8, 6));
		MediaItemLayerImpl layer = _injector.getInstance(MediaItemLayerImpl.class);
		layer.setItem(solid);
		layer.setOutPoint(duration);
		comp.getLayers().add(layer);
		return comp;
	}

	/** Writes comp and checks the header and the first pixel (B, G, R, A); gives the compressor's name. */
	private String write(PushSourceOutput output, String magic, int[] firstPixel) throws Exception {
		File file = _tmp.newFile();
		output.setFile(file);
		output.setComposition(composition());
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
			int[] header = new int[9];
			for (int i = 0; i < 9; i++) {
				header[i] = in.readInt();
			}
			assertEquals("8 6 3 1 30 2 48000 2 0", String.join(" ", java.util.Arrays.stream(header)
					.mapToObj(String::valueOf).toArray(String[]::new)));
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
		WindowsDirectShowOutput.VideoCompressorDescriptor desc = WindowsDirectShowOutput.listVideoCompressors(composition()).get(0);
		output.setVideoCompressorSettings(new WindowsDirectShowOutput.VideoCompressorSettings(desc));
		output.setVideoChannels(VideoChannels.RGBA_STRAIGHT);
		output.setAudioMode(AudioMode.STEREO_48KHZ_INT16);
		assertEquals(desc.friendlyName, write(output, "DSHW", new int[] { 255, 102, 52, 128 }));
	}

	@Test
	public void movOfPremultipliedChannelsOverAMatteThroughTheQuickTimeStandIn() throws Exception {
		MacOSXQTMovieOutput output = _injector.getInstance(MacOSXQTMovieOutput.class);
		output.setVideoCompressorSettings(MacOSXQTMovieOutput.doVideoCompressorSettings(null, 30, false));
		output.setVideoChannels(VideoChannels.RGBA_PREMULTIPLIED);
		output.setColorMatte(new Color(1, 1, 1));
		output.setAudioMode(AudioMode.STEREO_48KHZ_INT16);
		assertEquals("Animation", write(output, "QTMV", new int[] { 255, 178, 153, 128 }));
	}

}
