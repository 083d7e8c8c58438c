/*
 * Records the expression at construction and sets either the new or the old one on execute, redo
 * and undo, firing an expression change on the project pass. A null relation goes to the
 * superclass and tryMerge is not overridden, so every edit stays its own undo step.
 */
package ch.welrorel.javie.app.project;

import ch.welrorel.javie.core.Effect;
import ch.welrorel.javie.core.Layer;
import ch.welrorel.javie.core.Project;

/**
 * Sets (or with null removes) the expression of a layer's (or its effect's) animatable property.
 */
public class ModifyLayerExpressionOperation extends LayerPropertyOperation<Object> {

	private final String _oldExpr;

	private final String _newExpr;

	public ModifyLayerExpressionOperation(ProjectManager pm, Layer layer, Effect effect, String property, String newExpr) {
		super(pm, layer, effect, property, null, "エクスプレッションの変更");
		_oldExpr = value(layer).getExpression();
		_newExpr = newExpr;
	}

	@Override
	protected void executeOrRedo(ProjectManager pm, Project project) {
		set(pm, project, _newExpr);
	}

	@Override
	protected void undo(ProjectManager pm, Project project) {
		set(pm, project, _oldExpr);
	}

	private void set(ProjectManager pm, Project project, String expr) {
		Layer layer = layer(project);
		value(layer).setExpression(expr);
		fireExpressionChange(pm, layer);
	}

}
