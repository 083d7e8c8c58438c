/*
 * Exercises the layer and effect operations through the shared Eclipse operation history. Each
 * test posts operations to the manager, compares the ProjectEvent types they fire, checks both the
 * project and its shadow copy, and undoes or redoes in the manager's undo context. setUp registers
 * the effects, opens the AppTestSupport project with a BoxBlur and a GaussianBlur added to the
 * layer that uses item red, and then starts recording event types. events() hands over the
 * recorded types and clears the list, so each assertion sees only what happened since the last
 * call. Composition comp1 holds Camera, Rig and Red, which the helpers reach as indexes 0, 1 and
 * 2.
 */
package ch.welrorel.javie.app.project;

import static ch.welrorel.javie.app.project.ProjectEvent.Type.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.app.AppTestSupport;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.EffectableLayer;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.junit.Before;
import org.junit.Test;

public class LayerOperationsTest {

	/**
	 * The default history that OperationHistoryFactory returns; undo and redo reach only the
	 * operations in _pm's undo context.
	 */
	private final IOperationHistory _history = OperationHistoryFactory.getOperationHistory();

	private final List<ProjectEvent.Type> _events = new ArrayList<ProjectEvent.Type>();

	private ProjectManager _pm;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.registerEffects();
		_pm = AppTestSupport.newManager();
		// Inserts an effects array right after the red item reference, so that layer starts with
		// BoxBlur and then GaussianBlur.
		_pm.open(AppTestSupport.writeTempFile(AppTestSupport.PROJECT_JSON.replace("\"itemId\": \"red\",",
				"\"itemId\": \"red\", \"effects\": [{\"TYPE\": \"ch.welrorel.javie.BoxBlur\"}, {\"TYPE\": \"ch.welrorel.javie.GaussianBlur\"}],")));
		// Listening starts after open, so _events holds only what the tests do.
		_pm.addProjectListener(e -> _events.add(e.type));
	}

	private List<ProjectEvent.Type> events() {
		List<ProjectEvent.Type> events = new ArrayList<ProjectEvent.Type>(_events);
		_events.clear();
		return events;
	}

	private LayerComposition comp(Project p) {
		return (LayerComposition) p.getComposition("comp1");
	}

	private CameraLayer camera(Project p) {
		return (CameraLayer) comp(p).getLayers().get(0);
	}

	/**
	 * Writes each layer as its name, in point and out point in seconds, for example Red0.0-10.0,
	 * joined by spaces.
	 */
	private String layers(Project p) {
		StringBuilder sb = new StringBuilder();
		for (Layer l : comp(p).getLayers())
			sb.append(l.getName()).append(l.getInPoint().toSecond()).append('-').append(l.getOutPoint().toSecond()).append(' ');
		return sb.toString().trim();
	}

	private void undo() throws Exception {
		_history.undo(_pm.getUndoContext(), null, null);
	}

	private void redo() throws Exception {
		_history.redo(_pm.getUndoContext(), null, null);
	}

	@Test
	public void valueChangesOfOneGestureAreOneUndoableChange() throws Exception {
		Layer camera = camera(_pm.getProject());
		// Both changes carry the gesture key "drag", so they merge into one undoable change. Only
		// the first makes the project dirty, so only it fires DIRTY_CHANGE.
		_pm.postOperation(new ModifyLayerAnimatableValueOperation<Object>(_pm, camera, null, "position", new Vec3d(1, 2, 3), "drag", "位置"));
		_pm.postOperation(new ModifyLayerAnimatableValueOperation<Object>(_pm, camera, null, "position", new Vec3d(4, 5, 6), "drag", "位置"));
		assertEquals(Arrays.asList(LAYER_PROPERTY_CHANGE, DIRTY_CHANGE, SHADOW_OPERATION_EXECUTION,
				LAYER_PROPERTY_CHANGE, SHADOW_OPERATION_EXECUTION), events());
		assertEquals(new Vec3d(4, 5, 6), camera(_pm.getShadow()).getPosition().getStaticValue());
		// The undo label is the last argument, 位置, followed by の変更.
		assertEquals("位置の変更", _history.getUndoOperation(_pm.getUndoContext()).getLabel());

		undo();
		// One undo goes back past both drags to the starting position (0, 0, -1000), in the
		// project and the shadow alike, and leaves nothing more to undo.
		assertEquals(new Vec3d(0, 0, -1000), camera(_pm.getProject()).getPosition().getStaticValue());
		assertEquals(new Vec3d(0, 0, -1000), camera(_pm.getShadow()).getPosition().getStaticValue());
		assertFalse(_history.canUndo(_pm.getUndoContext()));
		redo();
		assertEquals(new Vec3d(4, 5, 6), camera(_pm.getShadow()).getPosition().getStaticValue());

		// another gesture is another change
		_pm.postOperation(new ModifyLayerAnimatableValueOperation<Object>(_pm, camera, null, "position", new Vec3d(7, 8, 9), null, "位置"));
		// A null gesture key starts a new change, so this undo returns only to (4, 5, 6).
		undo();
		assertEquals(new Vec3d(4, 5, 6), camera(_pm.getProject()).getPosition().getStaticValue());
	}

	@Test
	public void keyframesAnimateTheValueAndAreClearedAndRestored() throws Exception {
		Layer camera = camera(_pm.getProject());
		_pm.postOperation(new ModifyLayerKeyframeOperation<Object>(_pm, camera, null, "zoom", new Time(0, 1), 100.0, null, "ズーム"));
		_pm.postOperation(new ModifyLayerKeyframeOperation<Object>(_pm, camera, null, "zoom", new Time(2, 1), 300.0, null, "ズーム"));
		assertEquals(Arrays.asList(KEYFRAMES_CHANGE, DIRTY_CHANGE, SHADOW_OPERATION_EXECUTION, KEYFRAMES_CHANGE,
				SHADOW_OPERATION_EXECUTION), events());
		// Keyframes of 100 at 0 s and 300 at 2 s give 200 at 1 s, halfway between them.
		assertEquals(200.0, camera(_pm.getShadow()).getZoom().valueAtTime(new Time(1, 1)), 1e-9);

		_pm.postOperation(new ClearLayerKeyframesOperation<Object>(_pm, camera, null, "zoom"));
		// With the keyframes cleared, the zoom reads its static value, 1000.
		assertEquals(1000.0, camera(_pm.getShadow()).getZoom().valueAtTime(new Time(1, 1)), 1e-9);
		undo();
		assertEquals(2, camera(_pm.getShadow()).getZoom().getKeyframes().size());
		// The first undo restored both keyframes. This second undo removes only the 2 s keyframe,
		// leaving 100 at 0 s as the only one, so 1 s reads 100.
		undo();
		assertEquals(100.0, camera(_pm.getProject()).getZoom().valueAtTime(new Time(1, 1)), 1e-9);
		assertNull(camera(_pm.getShadow()).getZoom().getKeyframe(new Time(2, 1)));
	}

	@Test
	public void expressionsAreSetAndRemoved() throws Exception {
		Layer camera = camera(_pm.getProject());
		// Setting an expression fires LAYER_EXPRESSION_CHANGE. Setting null removes the
		// expression, and undo brings the text back.
		_pm.postOperation(new ModifyLayerExpressionOperation(_pm, camera, null, "rotationZ", "time * 10"));
		assertEquals(Arrays.asList(LAYER_EXPRESSION_CHANGE, DIRTY_CHANGE, SHADOW_OPERATION_EXECUTION), events());
		assertEquals("time * 10", camera(_pm.getShadow()).getRotationZ().getExpression());
		_pm.postOperation(new ModifyLayerExpressionOperation(_pm, camera, null, "rotationZ", null));
		assertNull(camera(_pm.getShadow()).getRotationZ().getExpression());
		undo();
		assertEquals("time * 10", camera(_pm.getProject()).getRotationZ().getExpression());
	}

	@Test
	public void layersAreRemovedAndDuplicatedWithNewIds() throws Exception {
		LayerComposition comp = comp(_pm.getProject());
		Layer rig = comp.getLayers().get(1);
		// Removing Rig fires LAYERS_REMOVE. Undo puts the same instance back at index 1 with
		// LAYERS_ADD, and neither the undo nor the next duplicate fires DIRTY_CHANGE again.
		_pm.postOperation(LayersOrEffectsOperation.remove(_pm, comp, Collections.singleton(rig)));
		assertEquals(Arrays.asList(LAYERS_REMOVE, DIRTY_CHANGE, SHADOW_OPERATION_EXECUTION), events());
		assertEquals("Camera0.0-10.0 Red0.0-10.0", layers(_pm.getShadow()));
		undo();
		assertEquals(Arrays.asList(LAYERS_ADD, SHADOW_OPERATION_EXECUTION), events());
		assertSame(rig, comp.getLayers().get(1));
		assertEquals("Camera0.0-10.0 Rig0.0-10.0 Red0.0-10.0", layers(_pm.getShadow()));

		// Each copy goes right after its original: Camera Camera Rig Rig Red.
		_pm.postOperation(LayersOrEffectsOperation.duplicate(_pm, comp, Arrays.asList(comp.getLayers().get(0), rig)));
		assertEquals(Arrays.asList(LAYERS_ADD, SHADOW_OPERATION_EXECUTION), events());
		assertEquals("Camera0.0-10.0 Camera0.0-10.0 Rig0.0-10.0 Rig0.0-10.0 Red0.0-10.0", layers(_pm.getShadow()));
		// Index 3 is Rig's copy. It has a new id, and the shadow's copy carries that same id, so
		// the two stay matched.
		Layer copy = comp.getLayers().get(3);
		assertNotEquals(rig.getId(), copy.getId());
		assertEquals(copy.getId(), comp(_pm.getShadow()).getLayers().get(3).getId());
		undo();
		assertEquals("Camera0.0-10.0 Rig0.0-10.0 Red0.0-10.0", layers(_pm.getShadow()));
		redo();
		// Redo puts back the copy made first, not a fresh duplicate.
		assertSame(copy, comp.getLayers().get(3));
	}

	@Test
	public void layersAreSplitOnlyInsideThem() throws Exception {
		LayerComposition comp = comp(_pm.getProject());
		Layer red = comp.getLayers().get(2);
		red.setInPoint(new Time(1, 1));
		// With Red spanning 1 s to 10 s, only times strictly inside it can split it. The in point,
		// the out point and 0 s are refused, while 1.001 s and 9.999 s are accepted.
		assertFalse(LayersOrEffectsOperation.canSplit(red, new Time(1, 1)));
		assertFalse(LayersOrEffectsOperation.canSplit(red, new Time(10, 1)));
		assertFalse(LayersOrEffectsOperation.canSplit(red, new Time(0, 1)));
		assertTrue(LayersOrEffectsOperation.canSplit(red, new Time(1001, 1000)));
		assertTrue(LayersOrEffectsOperation.canSplit(red, new Time(9999, 1000)));

		red.setInPoint(new Time(0, 1));
		// Splitting at 4 s shortens Red to 0-4 (LAYER_TIMES_CHANGE) and adds a second Red for 4-10
		// (LAYERS_ADD) that carries both effects. Undo reverses these two steps in the opposite
		// order.
		_pm.postOperation(LayersOrEffectsOperation.split(_pm, comp, Collections.singleton(red), new Time(4, 1)));
		assertEquals(Arrays.asList(LAYER_TIMES_CHANGE, LAYERS_ADD, DIRTY_CHANGE, SHADOW_OPERATION_EXECUTION), events());
		assertEquals("Camera0.0-10.0 Rig0.0-10.0 Red0.0-4.0 Red4.0-10.0", layers(_pm.getShadow()));
		assertEquals(2, ((EffectableLayer) comp(_pm.getShadow()).getLayers().get(3)).getEffects().size());
		undo();
		assertEquals(Arrays.asList(LAYERS_REMOVE, LAYER_TIMES_CHANGE, SHADOW_OPERATION_EXECUTION), events());
		assertEquals("Camera0.0-10.0 Rig0.0-10.0 Red0.0-10.0", layers(_pm.getProject()));
		assertEquals("Camera0.0-10.0 Rig0.0-10.0 Red0.0-10.0", layers(_pm.getShadow()));
	}

	/**
	 * Lists the effect types of layer 2 with the shared package prefix removed, for example
	 * BoxBlur GaussianBlur.
	 */
	private String effects(Project p) {
		StringBuilder sb = new StringBuilder();
		for (Effect e : ((EffectableLayer) comp(p).getLayers().get(2)).getEffects())
			sb.append(e.getType().replace("ch.welrorel.javie.", "")).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void effectsAreRemovedAndDuplicated() throws Exception {
		List<Effect> effects = ((EffectableLayer) comp(_pm.getProject()).getLayers().get(2)).getEffects();
		Effect box = effects.get(0);
		// As with layers, each duplicated effect goes right after its original.
		_pm.postOperation(LayersOrEffectsOperation.duplicate(_pm, comp(_pm.getProject()), effects));
		assertEquals(Arrays.asList(EFFECTS_ADD, DIRTY_CHANGE, SHADOW_OPERATION_EXECUTION), events());
		assertEquals("BoxBlur BoxBlur GaussianBlur GaussianBlur", effects(_pm.getShadow()));
		undo();
		assertEquals("BoxBlur GaussianBlur", effects(_pm.getShadow()));
		// Drops the events of the undo, so the next assertion sees only those of the removal.
		events();

		_pm.postOperation(LayersOrEffectsOperation.remove(_pm, comp(_pm.getProject()), Collections.singleton(box)));
		assertEquals(Arrays.asList(EFFECTS_REMOVE, SHADOW_OPERATION_EXECUTION), events());
		assertEquals("GaussianBlur", effects(_pm.getShadow()));
		undo();
		// The same Effect object is back at the front of the list fetched before the removal, so
		// that list is the layer's live list.
		assertSame(box, effects.get(0));
		assertEquals("BoxBlur GaussianBlur", effects(_pm.getShadow()));
	}

}
