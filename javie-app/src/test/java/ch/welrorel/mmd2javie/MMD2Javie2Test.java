package ch.welrorel.mmd2javie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.NullLayer;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.services.ProjectElementFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.junit.Test;

public class MMD2Javie2Test {

	private static final String HEADER = "Vocaloid Motion Data 0002";

	private static final IRunnableContext CONTEXT = (fork, cancelable, runnable) -> runnable.run(new NullProgressMonitor());

	private static final byte[] LINEAR = { 20, 107, 20, 107 };

	private static final byte[] EASE = { 80, 47, 0, 127 };

	/** One camera record: frame, length, x, y, z, rx, ry, rz, viewing angle; x follows xCurve, the rest LINEAR. */
	private static void record(ByteBuffer b, int frame, float[] values, int angle, byte[] xCurve) {
		b.putInt(frame);
		for (float v : values)
			b.putFloat(v);
		b.put(xCurve);
		for (int i = 1; i < 6; i++)
			b.put(LINEAR);
		b.putInt(angle).put((byte) 0);
	}

	private static final float[] KEY0 = { -45, 1, 10, -2, 0.1f, 0.2f, 0.3f };
	private static final float[] KEY10 = { -30, 5, 12, 4, 0.5f, -0.4f, 0 };

	/** A VMD file of header, model name, motions empty bone records, no morphs, cameraCount and the first length bytes of two camera records. */
	private static File vmd(String header, int motions, int cameraCount, int length) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(62 + motions * 111 + 122).order(ByteOrder.LITTLE_ENDIAN);
		b.put(Arrays.copyOf(header.getBytes(StandardCharsets.US_ASCII), 30)).put(new byte[20]);
		b.putInt(motions).put(new byte[motions * 111]).putInt(0).putInt(cameraCount);
		// written out of order: readFile sorts them
		record(b, 10, KEY10, 45, EASE);
		record(b, 0, KEY0, 30, LINEAR);
		File file = File.createTempFile("mmd2javie", ".vmd");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.copyOf(b.array(), 62 + motions * 111 + length));
		return file;
	}

	private static double bezier(double p1, double p2, double s) {
		return 3 * (1 - s) * (1 - s) * s * p1 + 3 * (1 - s) * s * s * p2 + s * s * s;
	}

	/** The y of the curve through (0,0), (x1,y1), (x2,y2), (1,1) where its x is t, by bisection. */
	private static double ease(double t) {
		double lo = 0, hi = 1;
		for (int i = 0; i < 60; i++) {
			double s = (lo + hi) / 2;
			if (bezier(80 / 127.0, 47 / 127.0, s) < t) lo = s; else hi = s;
		}
		return bezier(0, 1, lo);
	}

	private static double mix(float a, float b, double t) {
		return a + (b - a) * t;
	}

	private static <V> V at(AnimatableValue<V> value, int frame) {
		return value.valueAtTime(Time.fromFrameNumber(frame, FrameDuration.FPS_30));
	}

	private static void assertVec(double x, double y, double z, Vec3d v) {
		assertEquals(x, v.x, 1e-6);
		assertEquals(y, v.y, 1e-6);
		assertEquals(z, v.z, 1e-6);
	}

	@Test
	public void importsTheCameraAsACameraUnderTwoNulls() throws Exception {
		MMD2Javie2 m2j2 = new MMD2Javie2();
		assertTrue(m2j2.readFile(vmd(HEADER, 0, 2, 122), CONTEXT));
		assertEquals(11, m2j2.getFrameCount());
		// bone records past the stream's buffer are skipped as well
		MMD2Javie2 withMotions = new MMD2Javie2();
		assertTrue(withMotions.readFile(vmd(HEADER, 100, 2, 122), CONTEXT));
		assertEquals(11, withMotions.getFrameCount());

		ProjectElementFactory factory = InjectorHolder.getInjector().getInstance(ProjectElementFactory.class);
		Project project = factory.newProject();
		Vec3d offset = new Vec3d(320, 240, 5);
		m2j2.createCamera(FrameDuration.FPS_30, 2, offset, new Size2i(640, 480), project, factory, new NullProgressMonitor());

		LayerComposition comp = (LayerComposition) project.getCompositions().get(0);
		assertEquals(new Time(11, 30), comp.getDuration());
		CameraLayer camera = (CameraLayer) comp.getLayers().get(0);
		NullLayer xz = (NullLayer) comp.getLayers().get(1);
		NullLayer y = (NullLayer) comp.getLayers().get(2);
		assertEquals(xz.getId(), camera.getParentId());
		assertEquals(y.getId(), xz.getParentId());

		// at the keys: position scaled and offset, Y flipped, angles in degrees, zoom from the viewing angle
		float[][] keys = { KEY0, KEY10 };
		int[] angles = { 30, 45 };
		for (int k = 0; k < 2; k++) {
			float[] v = keys[k];
			int f = k * 10;
			assertVec(v[1] * 2 + 320, -v[2] * 2 + 240, v[3] * 2 + 5, at(y.getPosition(), f));
			assertEquals(Math.toDegrees(v[4]), at(xz.getRotationX(), f), 1e-6);
			assertEquals(Math.toDegrees(-v[5]), at(y.getRotationY(), f), 1e-6);
			assertEquals(Math.toDegrees(v[6]), at(xz.getRotationZ(), f), 1e-6);
			assertVec(0, 0, v[0] * 2, at(camera.getPosition(), f));
			assertEquals(480 / (2 * Math.tan(Math.toRadians(angles[k]) / 2)), at(camera.getZoom(), f), 1e-6);
		}

		// between the keys: x along the key's curve, the linear channels straight
		double t = 0.4;
		assertVec(mix(KEY0[1], KEY10[1], ease(t)) * 2 + 320, -mix(KEY0[2], KEY10[2], t) * 2 + 240,
				mix(KEY0[3], KEY10[3], t) * 2 + 5, at(y.getPosition(), 4));
		assertEquals(Math.toDegrees(-mix(KEY0[5], KEY10[5], t)), at(y.getRotationY(), 4), 1e-6);
		assertVec(0, 0, mix(KEY0[0], KEY10[0], t) * 2, at(camera.getPosition(), 4));
	}

	@Test
	public void filesWithoutCameraRecordsGiveNoData() throws Exception {
		MMD2Javie2 m2j2 = new MMD2Javie2();
		// the header of the older format
		assertFalse(m2j2.readFile(vmd("Vocaloid Motion Data file", 0, 2, 122), CONTEXT));
		assertFalse(m2j2.readFile(vmd(HEADER, 0, 0, 0), CONTEXT));
		// two records announced, one and a half written
		assertFalse(m2j2.readFile(vmd(HEADER, 0, 2, 91), CONTEXT));
		assertEquals(0, m2j2.getFrameCount());
	}
}
