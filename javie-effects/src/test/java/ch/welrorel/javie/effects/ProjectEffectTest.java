/*
 * Builds a project in code with a red 32 x 24 solid layer in a 64 x 48 RGBA8 composition, carrying
 * a RadialWipe and a non-fast GaussianBlur. It encodes the project, decodes it, and renders frame
 * 0 of the decoded composition. Because only the decoded copy is rendered, the alpha checks fail
 * if the effects or their property values are lost in encoding.
 */
package ch.welrorel.javie.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.IVideoBuffer;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.CompositionItem;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.internal.MediaItemLayerImpl;
import ch.welrorel.javie.core.internal.SolidColorItemImpl;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ProjectEncoder;
import ch.welrorel.javie.core.services.RenderContext;

import com.google.inject.Injector;

import java.util.Arrays;

import org.junit.Test;

public class ProjectEffectTest {

	@Test
	public void aSavedLayersEffectsChangeItsCompositionsFrame() throws Exception {
		Injector injector = EffectTester.injector();
		ProjectElementFactory factory = injector.getInstance(ProjectElementFactory.class);
		Project project = factory.newProject();
		SolidColorItemImpl solid = injector.getInstance(SolidColorItemImpl.class);
		solid.setColor(new Color(1, 0, 0));
		solid.setSize(new Size2i(32, 24));
		LayerComposition comp = factory.newLayerComposition(ColorMode.RGBA8, new Size2i(64, 48),
				FrameDuration.FPS_30, new Time(10, 1));
		MediaItemLayerImpl layer = injector.getInstance(MediaItemLayerImpl.class);
		layer.setItem(solid);
		layer.setOutPoint(new Time(10, 1));
		// the solid at x 16..48, y 12..36; a quarter wiped clockwise from 12 o'clock, then blurred
		layer.getAnchorPoint().reset(new Vec3d(16, 12, 0));
		layer.getPosition().reset(new Vec3d(32, 24, 0));
		layer.getEffects().addAll(Arrays.asList(
				EffectTester.effect("RadialWipe", "transitionCompletion", 25.0, "wipeCenter", new Vec2d(16, 12)),
				EffectTester.effect("GaussianBlur", "blurriness", 3.0, "fast", false)));
		comp.getLayers().add(layer);
		CompositionItem compItem = factory.newCompositionItem(comp);
		project.getItems().addAll(Arrays.asList(solid, compItem));
		project.getCompositions().add(comp);

		String file = injector.getInstance(ProjectEncoder.class).encodeElement(project);
		Project opened = injector.getInstance(ProjectDecoder.class).decodeElement(file, Project.class);
		// Called on the decoded project before anything in it is used.
		opened.afterDecode();

		RenderContext context = injector.getInstance(RenderContext.class);
		context.activate();
		try {
			context.reset();
			// The composition item is looked up in the decoded project by the original's id.
			IVideoBuffer vb = ((CompositionItem) opened.getItem(compItem.getId())).getMediaInput()
					.getVideoFrame(new Time(0, 1));
			// An RGBA8 composition gives bytes, four per pixel with alpha at offset 3.
			byte[] p = (byte[]) vb.getArray();
			vb.dispose();
			// (20, 30) is layer pixel (4, 18): in the lower-left, unwiped quarter and more than
			// three pixels inside the solid, so still fully opaque.
			assertEquals(255, alpha(p, 20, 30));
			// (44, 15) is layer pixel (28, 3), in the upper-right quarter the wipe clears.
			assertEquals(0, alpha(p, 44, 15));
			// the blur reaches past the solid's left edge
			int a = alpha(p, 15, 30);
			// (15, 30) is one pixel left of the solid, so only the blur can give it partial alpha.
			assertTrue(a > 20 && a < 200);
		} finally {
			context.deactivate();
		}
	}

	/**
	 * Row-major in a 64-pixel-wide frame: (15, 30) reads byte (1920 + 15)*4 + 3 = 7743; & 0xff
	 * turns the signed byte into 0..255.
	 */
	private static int alpha(byte[] bgra, int x, int y) {
		return bgra[(y * 64 + x) * 4 + 3] & 0xff;
	}

}
