/*
 * Tests the project encoder and decoder. A round trip must give back the same text and the same
 * structure: folder parents, composition links, keyframes, expressions and effect values. Old
 * effect types are converted while reading, and input that is not a valid project is refused.
 * setUp builds a fresh project for each test from the shared injector: two nested folders, a red
 * solid, and a composition holding a camera, a null layer and a solid layer with one effect.
 */
package ch.welrorel.javie.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.core.internal.FolderImpl;
import ch.welrorel.javie.core.internal.MediaItemLayerImpl;
import ch.welrorel.javie.core.internal.SolidColorItemImpl;
import ch.welrorel.javie.core.services.EffectRegistry;
import ch.welrorel.javie.core.services.ProjectDecoder;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ProjectEncoder;

import com.google.inject.Injector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ProjectCodecTest {

	private Injector _injector;

	private ProjectEncoder _encoder;

	private ProjectDecoder _decoder;

	private EffectRegistry _registry;

	private Project _project;

	private SolidColorItem _solid;

	private LayerComposition _comp;

	@Before
	public void setUp() throws Exception {
		_injector = CoreTestInjector.get();
		_encoder = _injector.getInstance(ProjectEncoder.class);
		_decoder = _injector.getInstance(ProjectDecoder.class);
		_registry = _injector.getInstance(EffectRegistry.class);
		ProjectElementFactory factory = _injector.getInstance(ProjectElementFactory.class);

		_project = factory.newProject();
		// Folders and the solid are made with new rather than through the injector. The
		// subfolder's parent is the folder, and the solid's parent is the subfolder.
		FolderImpl folder = new FolderImpl();
		folder.setName("Footage");
		FolderImpl subFolder = new FolderImpl();
		subFolder.setName("Solids");
		subFolder.setParent(folder);
		SolidColorItemImpl solid = new SolidColorItemImpl();
		solid.setName("Red");
		solid.setColor(new Color(1, 0, 0));
		solid.setSize(new Size2i(640, 480));
		solid.setParent(subFolder);
		_solid = solid;
		_comp = factory.newLayerComposition(ColorMode.RGBA8, new Size2i(640, 480), FrameDuration.FPS_30,
				new Time(10, 1));
		CompositionItem compItem = factory.newCompositionItem(_comp);
		compItem.setName("Comp 1");
		// The order matters: the round-trip test reads item index 3 of the copy as the composition
		// item.
		_project.getItems().addAll(Arrays.asList(folder, subFolder, solid, compItem));
		_project.getCompositions().add(_comp);

		CameraLayer camera = factory.newCameraLayer();
		camera.setName("Camera");
		// Linear keyframes move z from -500 at 0 s to 0 at 2 s, so at 1 s the position is (0, 0,
		// -250), as the round-trip test checks.
		camera.getPosition().putKeyframe(new Time(0, 1), new Vec3d(0, 0, -500), Interpolation.LINEAR);
		camera.getPosition().putKeyframe(new Time(2, 1), new Vec3d(0, 0, 0), Interpolation.LINEAR);
		camera.getZoom().setExpression("wiggle(2, 50)");
		NullLayer nullLayer = factory.newNullLayer();
		nullLayer.setThreeD(true);
		nullLayer.getRotationY().reset(45.0);
		nullLayer.setOutPoint(new Time(10, 1));
		// The camera refers to the null layer only by its id, and that id must survive decoding.
		camera.setParentId(nullLayer.getId());
		MediaItemLayerImpl solidLayer = _injector.getInstance(MediaItemLayerImpl.class);
		solidLayer.setItem(solid);
		Effect effect = _registry.newEffect("test.Sample");
		effect.setName("Sample 1");
		// The only keyframe is a HOLD of 3.0 at 1 s, so the value at 5 s is still 3.0.
		amount(effect).putKeyframe(new Time(1, 1), 3.0, Interpolation.HOLD);
		solidLayer.getEffects().add(effect);
		_comp.getLayers().addAll(Arrays.asList(camera, nullLayer, solidLayer));
	}

	/**
	 * Finds the descriptor for the effect's type, then the property descriptor named amount, and
	 * reads that property from the effect. The cast relies on amount of test.Sample being an
	 * AnimatableDouble.
	 */
	private AnimatableDouble amount(Effect effect) {
		return (AnimatableDouble) _registry.getEffectDescriptor(effect.getType()).getPropertyDescriptor("amount")
				.get(effect);
	}

	@Test
	public void aProjectComesBackAsItWasSaved() throws Exception {
		String json = _encoder.encodeElement(_project);
		Project copy = _decoder.decodeElement(json, Project.class);
		copy.afterDecode();
		// Encoding the decoded copy must give exactly the same text, so nothing is lost or
		// reordered by the round trip.
		assertEquals(json, _encoder.encodeElement(copy));

		Item solid = copy.getItem(_solid.getId());
		assertTrue(solid instanceof SolidColorItem);
		assertEquals("Solids", solid.getParent().getName());
		assertEquals("Footage", solid.getParent().getParent().getName());
		LayerComposition comp = (LayerComposition) copy.getComposition(_comp.getId());
		// assertSame: the composition item must point to the very composition object registered in
		// the project, not to a second decoded copy.
		assertSame(comp, ((CompositionItem) copy.getItems().get(3)).getComposition());
		assertEquals(FrameDuration.FPS_30, comp.getFrameDuration());

		CameraLayer camera = (CameraLayer) comp.getLayers().get(0);
		assertEquals(new Vec3d(0, 0, -250), camera.getPosition().value(new Time(1, 1)));
		assertEquals("wiggle(2, 50)", camera.getZoom().getExpression());
		NullLayer nullLayer = (NullLayer) comp.getLayers().get(1);
		assertEquals(nullLayer.getId(), camera.getParentId());
		assertTrue(LayerNature.isThreeD(nullLayer));
		assertEquals(45.0, nullLayer.getRotationY().value(new Time(0, 1)), 0);

		MediaItemLayer solidLayer = (MediaItemLayer) comp.getLayers().get(2);
		assertSame(solid, solidLayer.getItem());
		Effect effect = solidLayer.getEffects().get(0);
		assertTrue(effect instanceof VideoEffect);
		assertEquals("Sample 1", effect.getName());
		assertEquals(3.0, amount(effect).value(new Time(5, 1)), 0);
		// the decoded value took over the range (0..4) of the default it replaced
		amount(effect).reset(9.0);
		assertEquals(4.0, amount(effect).getStaticValue(), 0);
	}

	@Test
	public void anOldEffectTypeIsConvertedWhenRead() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("oldAmount", 1);
		// convertProperties maps test.OldSample to test.Sample and moves oldAmount into amount in
		// the map. A type it does not know comes back unchanged.
		assertEquals("test.Sample", _registry.convertProperties("test.OldSample", map));
		assertEquals(1, map.get("amount"));
		assertEquals("test.Unconverted", _registry.convertProperties("test.Unconverted", map));

		// a file written by hand: what it leaves out keeps its default
		String json = "{\"items\": [{\"CLASS\": \"SolidColorItem\", \"id\": \"red\", \"color\": [1, 0, 0, 1]}],"
				+ " \"compositions\": [{\"CLASS\": \"LayerComposition\", \"id\": \"c\", \"layers\": ["
				+ "{\"CLASS\": \"MediaItemLayer\", \"itemId\": \"red\", \"position\": {\"value\": [320, 240, 0]},"
				+ " \"effects\": [{\"TYPE\": \"test.OldSample\", \"oldAmount\": {\"value\": 3}}]}]}]}";
		// The JSON sets position but leaves out scale, so scale keeps its default of (100, 100,
		// 100). The old effect arrives as test.Sample with amount 3.
		Project project = _decoder.decodeElement(json, Project.class);
		project.afterDecode();
		MediaItemLayer layer = (MediaItemLayer) ((LayerComposition) project.getComposition("c")).getLayers().get(0);
		assertEquals(new Vec3d(320, 240, 0), layer.getPosition().getStaticValue());
		assertEquals(new Vec3d(100, 100, 100), layer.getScale().getStaticValue());
		Effect effect = layer.getEffects().get(0);
		assertEquals("test.Sample", effect.getType());
		assertEquals(3.0, amount(effect).getStaticValue(), 0);
		json = _encoder.encodeElement(project);
		// After conversion, the saved text carries only the new type and the new property name.
		assertTrue(json.contains("\"test.Sample\"") && json.contains("\"amount\"") && !json.contains("oldAmount"));
	}

	@Test
	public void whatIsNotAProjectIsRefused() throws Exception {
		String json = _encoder.encodeElement(_project);
		// Each of the five inputs must make decodeElement throw ProjectDecodeException: text that
		// is not JSON, an array, an object with unknown fields, an effect type not registered, and
		// an unknown class name.
		for (String text : new String[] { "not json", "[1, 2]", "{\"foo\": 1}",
				json.replace("\"test.Sample\"", "\"test.Missing\""),
				json.replace("\"SolidColorItem\"", "\"Folder2\"") }) {
			try {
				_decoder.decodeElement(text, Project.class);
				fail(text);
			} catch (ProjectDecodeException expected) {
			}
		}
		// A dangling itemId still decodes. The failure appears only in afterDecode.
		Project project = _decoder.decodeElement(
				json.replace("\"itemId\": \"" + _solid.getId(), "\"itemId\": \"missing"), Project.class);
		try {
			project.afterDecode();
			fail();
		} catch (ProjectDecodeException expected) {
		}
	}

}
