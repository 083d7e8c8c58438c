/*
 * Tests ProjectManager on the AppTestSupport project. It covers saving and reopening, refusing
 * files that do not decode, undo and redo of item and layer operations through the shared
 * operation history, and the checks that ProjectEvent factories make on the elements they receive.
 * Each test gets a freshly opened manager whose events are all recorded, and types() turns them
 * into their types and clears the list. A manager holds a project and a shadow that encodes the
 * same way, and the tests check that operations reach both while their elements stay distinct
 * objects.
 */
package ch.welrorel.javie.app.project;

import static ch.welrorel.javie.app.project.ProjectEvent.Type.DIRTY_CHANGE;
import static ch.welrorel.javie.app.project.ProjectEvent.Type.ITEMS_ADD;
import static ch.welrorel.javie.app.project.ProjectEvent.Type.ITEMS_REMOVE;
import static ch.welrorel.javie.app.project.ProjectEvent.Type.LAYERS_ADD;
import static ch.welrorel.javie.app.project.ProjectEvent.Type.LAYERS_REMOVE;
import static ch.welrorel.javie.app.project.ProjectEvent.Type.SHADOW_OPERATION_EXECUTION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.welrorel.javie.api.ColorMode;
import ch.welrorel.javie.api.Size2i;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.AppTestSupport;
import ch.welrorel.javie.app.InjectorHolder;
import ch.welrorel.javie.core.FrameDuration;
import ch.welrorel.javie.core.Folder;
import ch.welrorel.javie.core.Item;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.NullLayer;
import ch.welrorel.javie.core.Project;
import ch.welrorel.javie.core.ProjectDecodeException;
import ch.welrorel.javie.core.services.ProjectElementFactory;
import ch.welrorel.javie.core.services.ProjectEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.junit.Before;
import org.junit.Test;

public class ProjectManagerTest {

	private final IOperationHistory _history = OperationHistoryFactory.getOperationHistory();

	private final List<ProjectEvent> _events = new ArrayList<ProjectEvent>();

	private ProjectManager _pm;

	@Before
	public void setUp() throws Exception {
		_pm = AppTestSupport.openManager();
		_pm.addProjectListener(_events::add);
	}

	/**
	 * Encodes through the injector's ProjectEncoder. Comparing these strings is how the tests
	 * compare a project, a reopened project and a shadow.
	 */
	private String encode(Project p) {
		return InjectorHolder.getInjector().getInstance(ProjectEncoder.class).encodeElement(p);
	}

	private List<ProjectEvent.Type> types() {
		List<ProjectEvent.Type> types = new ArrayList<ProjectEvent.Type>();
		for (ProjectEvent e : _events)
			types.add(e.type);
		_events.clear();
		return types;
	}

	/**
	 * Builds a 320x240 RGBA8 composition at 30 fps lasting 5 s, wrapped in an operation that adds
	 * it as Comp 2 to folder; two tests pass null for folder.
	 */
	private NewLayerCompositionOperation newCompositionIn(Folder folder) {
		LayerComposition comp = InjectorHolder.getInjector().getInstance(ProjectElementFactory.class)
				.newLayerComposition(ColorMode.RGBA8, new Size2i(320, 240), FrameDuration.FPS_30, new Time(5, 1));
		return new NewLayerCompositionOperation(_pm, folder, "Comp 2", comp, "新規コンポジション");
	}

	@Test
	public void savesAndReopensTheProject() throws Exception {
		_pm.postOperation(newCompositionIn(null));
		// Posting an operation makes the manager dirty. Saving clears that flag and keeps the very
		// same File object as the manager's file.
		assertTrue(_pm.isDirty());
		File file = File.createTempFile("javie-test", ".javie");
		file.deleteOnExit();
		_pm.save(file);
		assertFalse(_pm.isDirty());
		assertSame(file, _pm.getFile());

		ProjectManager reopened = AppTestSupport.newManager();
		reopened.open(file);
		// The reopened project encodes like the saved one, and its shadow encodes like it too, yet
		// the shadow holds its own item objects.
		assertEquals(encode(_pm.getProject()), encode(reopened.getProject()));
		assertEquals(encode(reopened.getProject()), encode(reopened.getShadow()));
		assertNotSame(reopened.getProject().getItem("red"), reopened.getShadow().getItem("red"));
	}

	@Test
	public void aFileThatIsNotAProjectLeavesTheProjectAsItWas() throws Exception {
		Project before = _pm.getProject();
		// Four texts must each throw ProjectDecodeException: text that is not JSON, a JSON array,
		// an object with only an empty items list, and the sample project with a parentId changed
		// to none. Afterwards the manager keeps the very same project and has fired no event.
		for (String text : new String[] { "not json", "[1, 2]", "{\"items\": []}",
				AppTestSupport.PROJECT_JSON.replace("\"parentId\": \"footage\"", "\"parentId\": \"none\"") }) {
			try {
				_pm.open(AppTestSupport.writeTempFile(text));
				fail("opened " + text);
			} catch (ProjectDecodeException e) {
				// expected
			}
		}
		assertSame(before, _pm.getProject());
		assertTrue(_events.isEmpty());
	}

	@Test
	public void operationsAreUndoneAndRedoneThroughTheHistoryOnProjectAndShadow() throws Exception {
		Folder solids = (Folder) _pm.getProject().getItem("solids");
		NewLayerCompositionOperation op = newCompositionIn(solids);
		_pm.postOperation(op);
		// The first event, ITEMS_ADD, names the new item and gives solids, the folder it went
		// into, as its related item.
		Item item = ProjectEvent.getItems(_events.get(0)).iterator().next();
		assertEquals(Collections.singleton(solids), ProjectEvent.getRelatedItems(_events.get(0)));
		assertEquals(Arrays.asList(ITEMS_ADD, DIRTY_CHANGE, SHADOW_OPERATION_EXECUTION), types());
		// The new item is second among the children of solids, after red.
		assertEquals(Arrays.asList(item), _pm.listChildren(solids).subList(1, 2));
		// The shadow holds its own copy of the item, and that copy's parent is the shadow's
		// solids, not the project's.
		Item shadowItem = _pm.getShadow().getItem(item.getId());
		assertNotSame(item, shadowItem);
		assertSame(_pm.getShadow().getItem("solids"), shadowItem.getParent());

		_history.undo(_pm.getUndoContext(), null, null);
		assertEquals(Arrays.asList(ITEMS_REMOVE, SHADOW_OPERATION_EXECUTION), types());
		assertNull(_pm.getProject().getItem(item.getId()));
		assertNull(_pm.getShadow().getItem(item.getId()));
		// With the new composition undone, the shadow is back to comp1 alone.
		assertEquals(1, _pm.getShadow().getCompositions().size());

		_history.redo(_pm.getUndoContext(), null, null);
		assertEquals(Arrays.asList(ITEMS_ADD, SHADOW_OPERATION_EXECUTION), types());
		// Redo adds the same item object to the project again, not a new one.
		assertSame(item, _pm.getProject().getItem(item.getId()));
		assertEquals(2, _pm.getShadow().getCompositions().size());
	}

	@Test
	public void aCollectionAddsLayersAndUndoesThemInReverseOrder() throws Exception {
		LayerComposition comp = (LayerComposition) _pm.getProject().getComposition("comp1");
		ProjectOperationCollection op = new ProjectOperationCollection(_pm, "ヌル");
		for (final String name : new String[] { "A", "B" }) {
			op.add(new AbstractNewLayerOperation<NullLayer>(_pm, comp, name) {
				protected NullLayer createNewLayer(ProjectManager pm, LayerComposition c, ProjectElementFactory f) {
					NullLayer layer = f.newNullLayer();
					layer.setName(name);
					return layer;
				}
			});
		}
		// The two layer operations run as one posted operation, firing two LAYERS_ADD but one
		// DIRTY_CHANGE and one SHADOW_OPERATION_EXECUTION. New layers go to the end of the list.
		_pm.postOperation(op);
		assertEquals(Arrays.asList(LAYERS_ADD, LAYERS_ADD, DIRTY_CHANGE, SHADOW_OPERATION_EXECUTION), types());
		assertEquals("[Camera, Rig, Red, A, B]", names(comp));
		assertEquals("[Camera, Rig, Red, A, B]", names((LayerComposition) _pm.getShadow().getComposition("comp1")));

		_history.undo(_pm.getUndoContext(), null, null);
		// Undo runs in reverse, so the first LAYERS_REMOVE is for B.
		assertEquals("B", ProjectEvent.getLayers(_events.get(0)).iterator().next().getName());
		assertEquals(Arrays.asList(LAYERS_REMOVE, LAYERS_REMOVE, SHADOW_OPERATION_EXECUTION), types());
		assertEquals("[Camera, Rig, Red]", names((LayerComposition) _pm.getShadow().getComposition("comp1")));
	}

	private static String names(LayerComposition comp) {
		List<String> names = new ArrayList<String>();
		for (Layer l : comp.getLayers())
			names.add(l.getName());
		return names.toString();
	}

	/**
	 * Passes only when r throws IllegalArgumentException. If r returns normally, fail ends the
	 * test; any other exception propagates out of the test.
	 */
	private static void assertRefused(Runnable r) {
		try {
			r.run();
			fail("not refused");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void eventsRefuseElementsOfAnotherProject() throws Exception {
		ProjectManager other = AppTestSupport.openManager();
		Item otherRed = other.getProject().getItem("red");
		LayerComposition comp = (LayerComposition) _pm.getProject().getComposition("comp1");
		Layer camera = comp.getLayers().get(0);
		// Each factory refuses an element that is not in the given manager's project: the other
		// manager's red, the shadow's red, the other project's comp1, and this camera when passed
		// with the other manager.
		assertRefused(() -> ProjectEvent.createItemUpdateEvent(_pm, otherRed));
		assertRefused(() -> ProjectEvent.createItemNameChangeEvent(_pm, _pm.getShadow().getItem("red")));
		assertRefused(() -> ProjectEvent.createItemsAddEvent(_pm, null, Collections.singleton(otherRed)));
		assertRefused(() -> ProjectEvent.createCompositionSettingsChangeEvent(_pm, other.getProject().getComposition("comp1")));
		assertRefused(() -> ProjectEvent.createLayerPropertyChangeEvent(other, camera, "position"));

		// a layer of this project, but not of the composition named
		_pm.postOperation(newCompositionIn(null));
		LayerComposition comp2 = (LayerComposition) _pm.getProject().getCompositions().get(1);
		// comp2 is the composition just added; camera belongs to comp1, so a layers-add event for
		// comp2 is refused.
		assertRefused(() -> ProjectEvent.createLayersAddEvent(_pm, comp2, Collections.singleton(camera)));

		// removed items are not in the project any more
		ProjectEvent.createItemsRemoveEvent(_pm, Collections.singleton(otherRed), null);
		// The event's property decides the answer: position is animatable and name is not.
		assertTrue(ProjectEvent.propertyIsAnimatable(ProjectEvent.createLayerPropertyChangeEvent(_pm, camera, "position")));
		assertFalse(ProjectEvent.propertyIsAnimatable(ProjectEvent.createLayerPropertyChangeEvent(_pm, camera, "name")));
	}
}
