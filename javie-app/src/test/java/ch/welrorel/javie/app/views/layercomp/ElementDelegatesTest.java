/*
 * Exercises the rows a LayerElement builds for a layer of the test project: their names and
 * delegates, cell edits that reach the project and its shadow, the keyframe and expression
 * columns, effect property rows with the events they fire, and the delegates' number formatting
 * and parsing. setUp opens a fresh ProjectManager and wraps the first layer of comp1, a camera, in
 * a LayerElement whose time supplier reads _time. Edits run as operations in the manager's undo
 * context, so undo() reverts them one at a time.
 */
package ch.welrorel.javie.app.views.layercomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.api.Vec3d;
import ch.welrorel.javie.app.AppTestSupport;
import ch.welrorel.javie.app.PropertyUtil;
import ch.welrorel.javie.app.project.ProjectEvent;
import ch.welrorel.javie.app.project.ProjectListener;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.core.AnimatableInteger;
import ch.welrorel.javie.core.AnimatableVec2d;
import ch.welrorel.javie.core.CameraLayer;
import ch.welrorel.javie.core.EffectableLayer;
import ch.welrorel.javie.core.AnimatableDouble;
import ch.welrorel.javie.core.LayerComposition;
import ch.welrorel.javie.core.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ElementDelegatesTest {

	/**
	 * The process-wide history; undo() passes the manager's own context so only this project's
	 * operations are undone.
	 */
	private final IOperationHistory _history = OperationHistoryFactory.getOperationHistory();

	private final List<Object> _modified = new ArrayList<Object>();

	private Shell _shell;

	private ProjectManager _pm;

	/**
	 * Read by the supplier lambda on each call, so reassigning it moves the rows' current time
	 * without rebuilding them.
	 */
	private Time _time = new Time(0, 1);

	private LayerElement _camera;

	@Before
	public void setUp() throws Exception {
		_pm = AppTestSupport.openManager();
		_shell = new Shell();
		_camera = new LayerElement(new TreeViewer(_shell), _pm, () -> _time,
				((LayerComposition) _pm.getProject().getComposition("comp1")).getLayers().get(0));
	}

	@After
	public void tearDown() {
		_shell.dispose();
	}

	/**
	 * By the order the first test checks, row(0, 1) is the position and row(0, 3) the X rotation.
	 */
	private AnimatableValueElement row(int group, int index) {
		return (AnimatableValueElement) _camera.getChildren()[group].getChildren()[index];
	}

	/**
	 * Finds the same camera in either the project or its shadow; edits are mostly checked in the
	 * shadow.
	 */
	private CameraLayer camera(Project p) {
		return (CameraLayer) ((LayerComposition) p.getComposition("comp1")).getLayers().get(0);
	}

	private void undo() throws Exception {
		_history.undo(_pm.getUndoContext(), null, null);
	}

	@Test
	public void cameraRowsShowAndEditTheirValues() throws Exception {
		List<String> names = new ArrayList<String>();
		for (Element group : _camera.getChildren())
			for (Element row : group.getChildren())
				names.add(row.getColumnText(0));
		assertEquals(Arrays.asList("目標点", "位置", "方向", "X 回転", "Y 回転", "Z 回転", "ズーム", "ニアクリップ", "ファクリップ"), names);
		assertTrue(row(0, 3).getDelegate() instanceof AngleElementDelegate);
		assertTrue(row(1, 0).getDelegate() instanceof AnimatableDoubleElementDelegate);

		AnimatableValueElement position = row(0, 1);
		// Column 1 edits the vector component chosen by valueIndex, initially x, shown with four
		// decimals.
		assertEquals("0.0000", position.getCellEditorValue(1));
		position.setCellEditorValue(1, "12.5");
		assertEquals(new Vec3d(12.5, 0, -1000), camera(_pm.getShadow()).getPosition().getStaticValue());
		// Index 2 points the same cell at z.
		position.getDelegate().valueIndex = 2;
		assertEquals("-1000.0000", position.getCellEditorValue(1));
		// Re-entering the unchanged z and entering text that is not a number record nothing: one
		// undo restores the original and leaves nothing to undo.
		position.setCellEditorValue(1, "-1000.0000");
		position.setCellEditorValue(1, "x");
		assertEquals(new Vec3d(12.5, 0, -1000), camera(_pm.getProject()).getPosition().getStaticValue());
		undo();
		assertEquals(new Vec3d(0, 0, -1000), camera(_pm.getShadow()).getPosition().getStaticValue());
		assertFalse(_history.canUndo(_pm.getUndoContext()));
	}

	@Test
	public void keyframeAndExpressionColumnsSwitchThem() throws Exception {
		AnimatableValueElement zoom = row(1, 0);
		// Column 2 shows ○ with no keyframes, ◆ with one at the current time, ◇ with keyframes
		// only elsewhere; clicking at time 0 adds one there.
		assertEquals("○", zoom.getColumnText(2));
		zoom.columnClicked(2);
		assertEquals("◆", zoom.getColumnText(2));
		_time = new Time(2, 1);
		assertEquals("◇", zoom.getColumnText(2));
		// Editing at time 2 adds a keyframe there, so time 1 reads 2000, between the two
		// keyframes.
		zoom.setCellEditorValue(1, "3000");
		assertEquals("◆", zoom.getColumnText(2));
		assertEquals(2000.0, camera(_pm.getShadow()).getZoom().valueAtTime(new Time(1, 1)), 1e-9);

		// off: the value at the current time stays
		zoom.columnClicked(2);
		assertFalse(camera(_pm.getShadow()).getZoom().hasKeyframe());
		// 3000 is the value at time 2, where _time still is.
		assertEquals(3000.0, camera(_pm.getShadow()).getZoom().getStaticValue(), 1e-9);
		undo();
		assertEquals(2000.0, camera(_pm.getShadow()).getZoom().valueAtTime(new Time(1, 1)), 1e-9);

		// Column 3 switches the expression on; the new child row starts with the property's name
		// as its expression.
		zoom.columnClicked(3);
		assertEquals("オン", zoom.getColumnText(3));
		Element expression = zoom.getChildren()[0];
		assertEquals("zoom", expression.getColumnText(1));
		expression.setCellEditorValue(1, "zoom * 2");
		assertEquals("zoom * 2", camera(_pm.getShadow()).getZoom().getExpression());
		// A blank expression is stored as null and the child row goes away.
		expression.setCellEditorValue(1, " ");
		assertNull(camera(_pm.getShadow()).getZoom().getExpression());
		assertFalse(zoom.hasChildren());
	}

	@Test
	public void effectRowsEditTheirEffectsProperties() throws Exception {
		// Registers the effect types so the TYPE names in the rewritten JSON resolve.
		AppTestSupport.registerEffects();
		// Gives the layer with itemId red a BoxBlur and a GaussianBlur; it is layer 2 of comp1
		// once reopened.
		_pm.open(AppTestSupport.writeTempFile(AppTestSupport.PROJECT_JSON.replace("\"itemId\": \"red\",",
				"\"itemId\": \"red\", \"effects\": [{\"TYPE\": \"ch.welrorel.javie.BoxBlur\"}, {\"TYPE\": \"ch.welrorel.javie.GaussianBlur\"}],")));
		final List<ProjectEvent.Type> events = new ArrayList<ProjectEvent.Type>();
		// Added after open, so only the two edits below are recorded.
		_pm.addProjectListener(new ProjectListener() {
			public void handleProjectEvent(ProjectEvent event) {
				events.add(event.type);
			}
		});
		LayerElement red = new LayerElement(new TreeViewer(_shell), _pm, () -> _time,
				((LayerComposition) _pm.getProject().getComposition("comp1")).getLayers().get(2));
		Element gaussian = red.getChildren()[1];
		List<String> names = new ArrayList<String>();
		for (Element row : gaussian.getChildren())
			names.add(row.getColumnText(0));
		assertEquals(Arrays.asList("Blurriness", "Blur Dimensions", "Repeat Edge Pixels", "Fast"), names);

		AnimatableValueElement blurriness = (AnimatableValueElement) gaussian.getChildren()[0];
		blurriness.setCellEditorValue(1, "5");
		blurriness.columnClicked(3);
		// DIRTY_CHANGE comes once, after the first edit; each edit ends with a shadow execution.
		assertEquals(Arrays.asList(ProjectEvent.Type.EFFECT_PROPERTY_CHANGE, ProjectEvent.Type.DIRTY_CHANGE,
				ProjectEvent.Type.SHADOW_OPERATION_EXECUTION, ProjectEvent.Type.EFFECT_EXPRESSION_CHANGE,
				ProjectEvent.Type.SHADOW_OPERATION_EXECUTION), events);
		// Effect 1, the GaussianBlur, in the shadow; its expression starts as its property name,
		// as zoom's did.
		AnimatableDouble shadow = (AnimatableDouble) PropertyUtil.getProperty(
				((EffectableLayer) ((LayerComposition) _pm.getShadow().getComposition("comp1")).getLayers().get(2)).getEffects().get(1), "blurriness");
		assertEquals("blurriness", shadow.getExpression());
		assertEquals(5.0, shadow.getStaticValue(), 1e-9);
		// The first undo reverts the expression switch, the second the value edit, back to 0.
		undo();
		undo();
		assertNull(shadow.getExpression());
		assertEquals(0.0, shadow.getStaticValue(), 1e-9);
	}

	@Test
	public void delegatesFormatAndParseNumbers() throws Exception {
		AngleElementDelegate angle = (AngleElementDelegate) row(0, 3).getDelegate();
		// Whole turns precede x and the signed remainder follows: 370 gives 1x +10.0, -370 gives
		// -1x -10.0.
		assertEquals("1x +10.0", angle.formatAngle(370));
		assertEquals("-1x -10.0", angle.formatAngle(-370));
		// The second argument sets the decimals; -0.25 comes out as -0.3.
		assertEquals("-0.3", angle.formatValue(-0.25, 1));

		// modifyValue is overridden to record each new value in _modified instead of changing a
		// property.
		AnimatableVec2dElementDelegate vec = new AnimatableVec2dElementDelegate(row(0, 1), "v", new AnimatableVec2d(new Vec2d(1, 2), null, (String) null)) {
			protected void modifyValue(Vec2d value) {
				_modified.add(value);
			}
		};
		vec.valueIndex = 1;
		assertEquals("2.0000", vec.getCellEditorValue(1));
		// Re-entering the current y calls no modifyValue, since (1, 2) never appears in the final
		// list.
		vec.setCellEditorValue(1, "2.0000");
		vec.setCellEditorValue(1, "5,5");
		vec.setCellEditorValue(1, " 5 ");
		// The drag starts from the current value; its return value is added to _modified directly.
		vec.originalValue = vec.value;
		_modified.add(vec.dragGesture(3, 10));

		AnimatableIntegerElementDelegate integer = new AnimatableIntegerElementDelegate(row(0, 1), "i", new AnimatableInteger(3, null, (String) null), null) {
			protected void modifyValue(Integer value) {
				_modified.add(value);
			}
		};
		// 1.5 is rejected as an integer: 7 is the only Integer in the list.
		integer.setCellEditorValue(1, "1.5");
		integer.setCellEditorValue(1, "7");
		assertEquals(Arrays.asList(new Vec2d(1, 5), new Vec2d(1, 5), 7), _modified);
	}

}
