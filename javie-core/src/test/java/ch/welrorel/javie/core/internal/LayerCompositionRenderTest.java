/*
 * Render tests that need the GL shaders of RenderTestInjector. Each test runs with the render
 * context activated and reset in setUp and deactivated in tearDown. They check a scaled,
 * half-transparent solid over another at full and half resolution, premultiplied image sequence
 * frames and the placeholder for a missing file, and the camera matrices of a camera moved by its
 * parent.
 */
package ch.welrorel.javie.core.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Resolution;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.Camera;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.MediaInput;
import ch.welrorel.javie.core.MediaInputPlaceholder;
import ch.welrorel.javie.core.NullLayer;
import ch.welrorel.javie.core.RenderTestInjector;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Injector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LayerCompositionRenderTest {

	private static final Time DURATION = new Time(10, 1);

	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	private Injector _injector;
	private RenderContext _context;
	private ProjectElementFactory _factory;

	@Before
	public void setUp() throws Exception {
		_injector = RenderTestInjector.get();
		_context = _injector.getInstance(RenderContext.class);
		_context.activate();
		_context.reset();
		_factory = _injector.getInstance(ProjectElementFactory.class);
	}

	@After
	public void tearDown() {
		_context.deactivate();
	}

	/**
	 * Sets the out point to DURATION so the layer is visible for the whole composition.
	 */
	private <L extends Layer> L shown(L layer) {
		layer.setOutPoint(DURATION);
		return layer;
	}

	private MediaItemLayerImpl solidLayer(Color color, int width, int height) {
		SolidColorItemImpl solid = _injector.getInstance(SolidColorItemImpl.class);
		solid.setColor(color);
		solid.setSize(new Size2i(width, height));
		MediaItemLayerImpl layer = shown(_injector.getInstance(MediaItemLayerImpl.class));
		layer.setItem(solid);
		return layer;
	}

	/**
	 * Pixels are stored as B, G, R, A bytes; they are reordered into r, g, b, a and each channel
	 * is compared within 2.
	 */
	private static void assertPixel(byte[] bgra, int width, int x, int y, int r, int g, int b, int a) {
		int i = (y * width + x) * 4;
		int[] actual = { bgra[i + 2] & 0xff, bgra[i + 1] & 0xff, bgra[i] & 0xff, bgra[i + 3] & 0xff };
		for (int c = 0; c < 4; c++) {
			assertEquals("(" + x + ", " + y + ")[" + c + "]", new int[] { r, g, b, a }[c], actual[c], 2);
		}
	}

	@Test
	public void topLayerOverBottomWithItsTransformAndOpacity() {
		LayerComposition comp = _factory.newLayerComposition(ColorMode.RGBA8, new Size2i(64, 48),
				FrameDuration.FPS_30, DURATION);
		comp.getLayers().add(solidLayer(new Color(1, 0, 0), 64, 48));
		// 32x24 around its middle, at the middle of the composition, half as high: x 16..48, y 18..30
		MediaItemLayerImpl top = solidLayer(new Color(0, 0, 1), 32, 24);
		// The anchor (16, 12) is the middle of the 32x24 solid, placed at the composition's middle
		// (32, 24). Scale y 50 makes it 32x12, covering x 16..48 and y 18..30.
		top.getAnchorPoint().reset(new Vec3d(16, 12, 0));
		top.getPosition().reset(new Vec3d(32, 24, 0));
		top.getScale().reset(new Vec3d(100, 50, 100));
		top.getOpacity().reset(50d);
		comp.getLayers().add(top);
		MediaInput input = _factory.newCompositionItem(comp).getMediaInput();

		IVideoBuffer vb = input.getVideoFrame(new Time(1, 1));
		assertEquals(ColorMode.RGBA8, vb.getColorMode());
		byte[] p = (byte[]) vb.getArray();
		// Half-transparent blue over red gives about 128, 0, 128.
		assertPixel(p, 64, 20, 20, 128, 0, 128, 255);
		assertPixel(p, 64, 46, 29, 128, 0, 128, 255);
		// y 16 lies above 18 and x 10 lies left of 16, so both pixels show only the red layer.
		assertPixel(p, 64, 20, 16, 255, 0, 0, 255);
		assertPixel(p, 64, 10, 20, 255, 0, 0, 255);
		vb.dispose();

		// At half resolution the frame is 32 wide, and pixel (10, 10) samples the full-size point
		// (20, 20).
		_context.setVideoResolution(Resolution.HALF);
		vb = input.getVideoFrame(new Time(1, 1));
		assertEquals(32, vb.getBounds().width);
		p = (byte[]) vb.getArray();
		assertPixel(p, 32, 10, 10, 128, 0, 128, 255);
		// (10, 7) corresponds to (20, 14), which lies above the blue area.
		assertPixel(p, 32, 10, 7, 255, 0, 0, 255);
		vb.dispose();
	}

	@Test
	public void imageSequenceFramesPremultipliedAndAPlaceholderForMissingFiles() throws Exception {
		File dir = _tmp.newFolder();
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < 2; i++) {
			BufferedImage image = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
			// The first image's pixel has alpha 0x80 over orange, so premultiplied it reads 128,
			// 64, 0 with alpha 128. The second is opaque blue.
			image.setRGB(1, 1, (i == 0) ? 0x80ff8000 : 0xff0000ff);
			files.add(new File(dir, i + ".png"));
			ImageIO.write(image, "png", files.get(i));
		}
		ImageSequenceItemImpl item = _injector.getInstance(ImageSequenceItemImpl.class);
		item.setFrameDuration(FrameDuration.FPS_30);
		item.setFiles(files);
		MediaInput input = item.getMediaInput();
		// Two files at 30 fps last 2/30 s.
		assertEquals(new Time(2, 30), input.getDuration());
		IVideoBuffer vb = input.getVideoFrame(new Time(0, 1));
		assertPixel((byte[]) vb.getArray(), 4, 1, 1, 128, 64, 0, 128);
		vb.dispose();
		// past the end: the last file
		vb = input.getVideoFrame(new Time(1, 1));
		assertPixel((byte[]) vb.getArray(), 4, 1, 1, 0, 0, 255, 255);
		vb.dispose();

		ImageSequenceItemImpl missing = _injector.getInstance(ImageSequenceItemImpl.class);
		missing.setFiles(Arrays.asList(new File(dir, "none.png")));
		// A sequence whose file does not exist yields a placeholder input instead of failing.
		assertTrue(missing.getMediaInput() instanceof MediaInputPlaceholder);
	}

	@Test
	public void cameraOfAPositionAndPointOfInterestThroughItsParent() {
		LayerComposition comp = _factory.newLayerComposition(ColorMode.RGBA8, new Size2i(640, 480),
				FrameDuration.FPS_30, DURATION);
		// The null layer at x 100 moves its camera child, so the camera sits at (420, 240, -2000)
		// and looks at (420, 240, 0). The camera is listed before its parent.
		NullLayer parent = shown(_factory.newNullLayer());
		parent.setThreeD(true);
		parent.getPosition().reset(new Vec3d(100, 0, 0));
		CameraLayer camera = shown(_factory.newCameraLayer());
		camera.setParentId(parent.getId());
		camera.getPosition().reset(new Vec3d(320, 240, -2000));
		camera.getPointOfInterest().reset(new Vec3d(320, 240, 0));
		camera.getZoom().reset(1000d);
		comp.getLayers().add(camera);
		comp.getLayers().add(parent);

		// Rendering a frame at 1 s sets the camera of the context, which is read right after.
		_context.setTime(new Time(1, 1));
		comp.renderVideoFrame().dispose();
		Camera c = _context.getCamera();
		double[] mv = c.getModelView3D(), prj = c.getProjection3D();
		int[] viewport = { 0, 0, 640, 480 };
		// world point -> window point: the point of interest in the middle, at twice the zoom
		// distance things at half size, y down
		double[][] cases = { { 420, 240, 0, 320, 240 }, { 520, 240, 0, 370, 240 }, { 420, 340, 0, 320, 290 },
				{ 420, 240, -1000, 320, 240 }, { 520, 240, -1000, 420, 240 } };
		for (double[] k : cases) {
			double[] win = new double[3];
			// gluProject maps the world point through the camera's model-view and projection
			// matrices into the 640x480 viewport.
			_context.getGLU().gluProject(k[0], k[1], k[2], mv, 0, prj, 0, viewport, 0, win, 0);
			assertArrayEquals(new double[] { k[3], k[4] }, new double[] { win[0], win[1] }, 1e-6);
		}
	}

}
