/*
 * Checks that a layer composition holding one WAV file layer, saved and read back as a project,
 * yields audio that is silence, then the file's samples, then silence again. The test builds the
 * project with the shared core injector, encodes it to text and decodes it into a copy, and calls
 * afterDecode on the copy. It then reads four audio chunks from the media input of the copied
 * composition item and compares each chunk with an expected buffer.
 */
package ch.welrorel.javie.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.internal.JavaSoundSourceTest;
import ch.welrorel.javie.core.internal.MediaFileItemImpl;
import ch.welrorel.javie.core.internal.MediaItemLayerImpl;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ProjectEncoder;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Injector;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompositionAudioTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * A WAV file item on a layer from 0.1 s to 0.3 s of a composition, saved and read back as a
	 * project: the audio of the composition item is silence, the file's samples, silence.
	 */
	@Test
	public void compositionPlaysTheWaveOfItsLayer() throws Exception {
		Injector injector = CoreTestInjector.get();
		ProjectElementFactory factory = injector.getInstance(ProjectElementFactory.class);
		// 9600 * 2 shorts are 9600 interleaved stereo frames, which writeWave stores at 48 kHz, so
		// the file lasts 0.2 s.
		short[] samples = JavaSoundSourceTest.randomSamples(9600 * 2);

		Project project = factory.newProject();
		MediaFileItemImpl item = injector.getInstance(MediaFileItemImpl.class);
		item.setName("a.wav");
		item.setFile(JavaSoundSourceTest.writeWave(_folder.newFile("a.wav"), samples));
		LayerComposition comp = factory.newLayerComposition(ColorMode.RGBA8, new Size2i(64, 64),
				FrameDuration.FPS_30, new Time(1, 1));
		MediaItemLayerImpl layer = injector.getInstance(MediaItemLayerImpl.class);
		layer.setItem(item);
		// A start time of 0.1 s puts media frame 0 at 0.1 s of the composition. In and out points
		// of 0.1 s and 0.3 s then show the whole 0.2 s of the file.
		layer.setStartTime(new Time(1, 10));
		layer.setInPoint(new Time(1, 10));
		layer.setOutPoint(new Time(3, 10));
		comp.getLayers().add(layer);
		CompositionItem compItem = factory.newCompositionItem(comp);
		project.getItems().addAll(Arrays.asList(item, compItem));
		project.getCompositions().add(comp);

		Project copy = injector.getInstance(ProjectDecoder.class).decodeElement(
				injector.getInstance(ProjectEncoder.class).encodeElement(project), Project.class);
		// afterDecode runs before any item is looked up in the copy, as in the other round-trip
		// tests.
		copy.afterDecode();
		// 9600 frames at 48000 Hz give 9600 / 48000 = 0.2 s, so the file survived the round trip.
		assertEquals(new Time(9600, 48000), ((MediaItem) copy.getItem(item.getId())).getMediaInput().getDuration());
		MediaInput input = ((MediaItem) copy.getItem(compItem.getId())).getMediaInput();
		assertTrue(input.isAudioAvailable());
		assertEquals(new Time(1, 1), input.getDuration());

		RenderContext context = injector.getInstance(RenderContext.class);
		context.setAudioMode(AudioMode.STEREO_48KHZ_INT16);
		// 4800 frames at 48 kHz make one chunk of 0.1 s, which is 9600 shorts in stereo.
		context.setAudioFrameCount(4800);
		// Four chunks cover 0.4 s. The samples sit at shorts 9600..28800 (0.1 s to 0.3 s), and the
		// first and last chunks stay zero.
		short[] expected = new short[4 * 9600];
		System.arraycopy(samples, 0, expected, 9600, samples.length);
		// Chunk i starts at i / 10 s, so it must equal shorts i * 9600 up to (i + 1) * 9600 of the
		// expected buffer.
		for (int i = 0; i < 4; i++) {
			assertArrayEquals("chunk " + i, Arrays.copyOfRange(expected, i * 9600, (i + 1) * 9600),
					(short[]) input.getAudioChunk(new Time(i, 10)).getData());
		}
	}

}
