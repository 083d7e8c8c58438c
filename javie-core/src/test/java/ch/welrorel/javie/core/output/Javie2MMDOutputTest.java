/*
 * Exports a 10-frame composition holding one moving camera through Javie2MMDOutput. It reads the
 * file back field by field in little-endian order: a 50-byte header, three counts, one 61-byte
 * camera record per frame and two closing counts.
 */
package ch.welrorel.javie.core.output;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.Interpolation;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.RenderTestInjector;
import ch.welrorel.javie.core.services.ProjectElementFactory;

import com.google.inject.Injector;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Javie2MMDOutputTest {

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	@Test
	public void animatedCameraIsOneRecordPerFrameAfterTheHeader() throws Exception {
		Injector injector = RenderTestInjector.get();
		Time duration = new Time(10, 30);
		ProjectElementFactory factory = injector.getInstance(ProjectElementFactory.class);
		LayerComposition comp = factory.newLayerComposition(ColorMode.RGBA8, new Size2i(640, 480),
				FrameDuration.FPS_30, duration);
		// looks along z at the middle; moves from z -2000 at frame 0 to -1100 at frame 9
		CameraLayer camera = factory.newCameraLayer();
		camera.setOutPoint(duration);
		camera.getPointOfInterest().reset(new Vec3d(320, 240, 0));
		camera.getZoom().reset(1000d);
		camera.getPosition().putKeyframe(new Time(0, 30), new Vec3d(320, 240, -2000), Interpolation.LINEAR);
		camera.getPosition().putKeyframe(new Time(9, 30), new Vec3d(320, 240, -1100), Interpolation.LINEAR);
		comp.getLayers().add(camera);
		File file = _tmp.newFile("camera.vmd");
		Javie2MMDOutput output = injector.getInstance(Javie2MMDOutput.class);
		output.setComposition(comp);
		output.setFile(file);
		// A monitor that never cancels, so every frame is written.
		output.doOutput(new ProgressMonitor() {
			public void beginTask(int totalWork) {}
			public void currentWork(int currentWork) {}
			public void done() {}
			public boolean isCanceled() { return false; }
		});

		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The 62 is 50 header bytes plus three 4-byte counts. Each record is 4 + 7 × 4 + 24 + 4 +
		// 1 = 61 bytes, and the 8 is the two counts at the end.
		assertEquals(62 + 61 * 10 + 8, b.limit());
		byte[] header = new byte[50];
		b.get(header);
		// Both header fields are read as Shift_JIS, including the bytes after each terminating
		// zero, so the padding is checked as well.
		assertEquals("Vocaloid Motion Data 0002\0JKLM", new String(header, 0, 30, "Shift_JIS"));
		assertEquals("カメラ・照明\0on Data", new String(header, 30, 20, "Shift_JIS"));
		// no bone and no morph frames, 10 camera frames
		assertArrayEquals(new int[] { 0, 0, 10 }, new int[] { b.getInt(), b.getInt(), b.getInt() });
		for (int i = 0; i < 10; i++) {
			// There is one record for each frame 0 to 9, though the position has only two
			// keyframes.
			assertEquals(i, b.getInt());
			// distance, the point looked at (y up), rotations x, y, z
			float[] values = new float[7];
			for (int j = 0; j < 7; j++) values[j] = b.getFloat();
			// The distance stays -1000 while the camera comes from 2000 to 1100 away from its
			// point of interest. The point's z is the camera's z plus 1000: at frame 3 the camera
			// is at -2000 + 3 × 100 = -1700 and the point at -700. y is negated, so 240 becomes
			// -240.
			assertArrayEquals(new float[] { -1000, 320, -240, -1000 + 100 * i, 0, 0, 0 }, values, 1e-3f);
			byte[] interpolation = new byte[24];
			b.get(interpolation);
			// The 24 bytes alternate between the same two values in every record.
			for (int j = 0; j < 24; j++) assertEquals((j % 2 == 0) ? 0x14 : 0x6b, interpolation[j]);
			// viewing angle: 2 atan(240 / 1000) = 27.0 degrees
			assertEquals(27, b.getInt());
			// A single zero byte closes each record, completing its 61 bytes.
			assertEquals(0, b.get());
		}
		// no light, no self shadow frames
		assertArrayEquals(new int[] { 0, 0 }, new int[] { b.getInt(), b.getInt() });
	}

}
