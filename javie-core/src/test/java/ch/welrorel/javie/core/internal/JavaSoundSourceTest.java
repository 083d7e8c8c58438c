/*
 * Tests JavaSoundSource on a generated 16-bit stereo WAVE file of 4800 frames at 48 kHz, read in
 * chunks of 1000 frames. It covers chunks before zero, past the end and partly outside the file,
 * jumps between requests, a refused file extension, and MP3 input that is decoded into a temporary
 * WAVE file next to it. randomSamples and writeWave are public so that CompositionAudioTest can
 * build its own file.
 */
package ch.welrorel.javie.core.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.AudioMode;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.CoreTestInjector;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaSoundSourceTest {

	/** 4800 random stereo frames at 48 kHz. */
	private static final short[] SAMPLES = randomSamples(4800 * 2);

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private Injector _injector;

	private JavaSoundSource _source;

	/**
	 * The fixed seed 1 makes every call with the same n return the same samples.
	 */
	public static short[] randomSamples(int n) {
		short[] s = new short[n];
		Random r = new Random(1);
		for (int i = 0; i < n; i++) {
			s[i] = (short) r.nextInt();
		}
		return s;
	}

	/** A 16-bit stereo WAVE file of the samples at 48 kHz. */
	public static File writeWave(File file, short[] samples) throws Exception {
		// Little-endian bytes match the format below: signed, with bigEndian false.
		ByteBuffer bb = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bb.asShortBuffer().put(samples);
		AudioFormat format = new AudioFormat(48000, 16, 2, true, false);
		// The frame count is samples.length / 2, since each frame holds two channels.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bb.array()), format, samples.length / 2),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	@Before
	public void setUp() throws Exception {
		_injector = CoreTestInjector.get();
		RenderContext context = _injector.getInstance(RenderContext.class);
		context.setAudioMode(AudioMode.STEREO_48KHZ_INT16);
		// 1000 frames a chunk, so each chunk holds 2000 shorts.
		context.setAudioFrameCount(1000);
		_source = _injector.getInstance(JavaSoundSource.class);
		assertTrue(_source.initialize(writeWave(_folder.newFile("a.wav"), SAMPLES)));
	}

	/** The samples of the chunk at frame from (48 kHz). */
	private short[] chunk(long from) {
		return (short[]) _source.getAudioChunk(new Time(from, 48000), null).getData();
	}

	/**
	 * Puts silentFrames * 2 zeros first, then samples from frame from, and stops at the end of
	 * SAMPLES. For expected(4300, 0) it copies min(2000, 9600 - 8600) = 1000 shorts and leaves the
	 * other 1000 zero.
	 */
	private static short[] expected(int from, int silentFrames) {
		short[] s = new short[2000];
		System.arraycopy(SAMPLES, from * 2, s, silentFrames * 2, Math.min(2000 - silentFrames * 2, SAMPLES.length - from * 2));
		return s;
	}

	@Test
	public void chunkStartingBeforeZeroStartsWithSilence() {
		assertEquals(new Time(4800, 48000), _source.getDuration(null));
		// A chunk at -300 holds 300 silent frames, then frames 0..699.
		assertArrayEquals(expected(0, 300), chunk(-300));
		// the next chunk continues the same stream
		assertArrayEquals(expected(700, 0), chunk(700));
	}

	@Test
	public void chunksOutsideTheMediaAreSilent() {
		assertArrayEquals(new short[2000], chunk(-1000));
		// A chunk at 4800 starts exactly at the end of the media, so all of it is silent.
		assertArrayEquals(new short[2000], chunk(4800));
		// partly past the end: the rest is silent
		assertArrayEquals(expected(4300, 0), chunk(4300));
	}

	@Test
	public void nonContiguousRequestReopensTheStream() {
		// Reading 0, then jumping forward to 2500 and back to 100, must still give the right
		// samples each time.
		assertArrayEquals(expected(0, 0), chunk(0));
		assertArrayEquals(expected(2500, 0), chunk(2500));
		assertArrayEquals(expected(100, 0), chunk(100));
	}

	@Test
	public void unknownExtensionIsRefused() throws Exception {
		File file = _folder.newFile("a.xyz");
		// The copy has the same content under another extension, so only the extension causes the
		// refusal.
		Files.copy(new File(_folder.getRoot(), "a.wav").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		assertFalse(_injector.getInstance(JavaSoundSource.class).initialize(file));
	}

	@Test
	public void mp3IsDecodedIntoTemporaryWave() throws Exception {
		// tone.mp3: 0.25 s of a 440 Hz sine, made with sox and lame (16 kHz, 32 kbit/s)
		File mp3 = new File(_folder.newFolder("mp3"), "tone.mp3");
		try (InputStream in = getClass().getResourceAsStream("tone.mp3")) {
			Files.copy(in, mp3.toPath());
		}
		JavaSoundSource source = _injector.getInstance(JavaSoundSource.class);
		assertTrue(source.initialize(mp3));
		// After initialize the folder holds the MP3 and one temporary file. Sorted, tone.mp3 comes
		// first because '.' sorts before '_'.
		String[] names = mp3.getParentFile().list();
		Arrays.sort(names);
		assertEquals(2, names.length);
		assertTrue(names[1], names[1].startsWith("tone_tmp") && names[1].endsWith(".wav"));
		assertEquals(0.25, source.getDuration(null).toSecond(), 0.1);
		// The chunk at 0.1 s falls inside the 0.25 s tone. A peak above 8000 shows the decoded
		// audio is not silent.
		short[] data = (short[]) source.getAudioChunk(new Time(1, 10), null).getData();
		int max = 0;
		for (short s : data) {
			max = Math.max(max, Math.abs(s));
		}
		assertTrue("max " + max, max > 8000);
	}

}
