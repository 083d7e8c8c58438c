package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.app.project.ProjectManager;
import ch.welrorel.javie.app.project.ProjectOperation;
import ch.welrorel.javie.app.project.ProjectOperationCollection;
import ch.welrorel.javie.core.AnimatableValue;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;

/**
 * The row of an animatable value: its name, its value at the view's current time (drawn and
 * edited by its delegate), in column 2 its keyframes (○ none; ◆ one at the current time, ◇ not
 * there; a click adds the first one at the current time, or removes them all and keeps the value)
 * and in column 3 its expression (a click sets the default one or removes it). With an
 * expression, a child row shows it for editing.
 */
public abstract class AnimatableValueElement extends Element {

	private AnimatableValueElementDelegate<?> _delegate;

	private Element[] _expressionRow;

	public AnimatableValueElement(Element parent) {
		super(parent);
	}

	protected abstract AnimatableValueElementDelegate<?> createDelegate();

	protected abstract ProjectOperation createModifyValueOperation(ProjectManager pm, Object newValue, String relation);

	protected abstract ProjectOperation createModifyExpressionOperation(ProjectManager pm, String newExpr);

	protected abstract ProjectOperation createModifyKeyframeOperation(ProjectManager pm, Time time, Object newValue, String relation);

	protected abstract ProjectOperation createClearKeyframesOperation(ProjectManager pm);

	protected abstract String getDefaultExpression();

	AnimatableValueElementDelegate<?> getDelegate() {
		if (_delegate == null)
			_delegate = createDelegate();
		return _delegate;
	}

	private AnimatableValue<?> avalue() {
		return getDelegate().avalue;
	}

	@Override
	public String getColumnText(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return getDelegate().name;
		case 2:
			return !avalue().hasKeyframe() ? "○" : (avalue().getKeyframe(getCurrentTime()) != null) ? "◆" : "◇";
		case 3:
			return (avalue().getExpression() != null) ? "オン" : "オフ";
		}
		return null;
	}

	@Override
	public boolean hasChildren() {
		return avalue().getExpression() != null;
	}

	@Override
	public Element[] getChildren() {
		if (!hasChildren())
			return super.getChildren();
		if (_expressionRow == null)
			_expressionRow = new Element[] { new ExpressionElement() };
		return _expressionRow;
	}

	@Override
	public void paintValue(Event event) {
		getDelegate().paintValue(event);
	}

	@Override
	public boolean mouseDown(int x, int y) {
		return getDelegate().mouseDown(x, y);
	}

	@Override
	public void columnClicked(int columnIndex) {
		ProjectManager pm = getProjectManager();
		AnimatableValue<?> avalue = avalue();
		if (columnIndex == 3) {
			pm.postOperation(createModifyExpressionOperation(pm,
					(avalue.getExpression() == null) ? getDefaultExpression() : null));
			viewer.refresh(this);
			if (hasChildren()) {
				viewer.setExpandedState(this, true);
				viewer.editElement(getChildren()[0], 1);
			}
		} else if (!avalue.hasKeyframe()) {
			Time time = getCurrentTime();
			pm.postOperation(createModifyKeyframeOperation(pm, time, avalue.valueAtTime(time), null));
		} else {
			ProjectOperationCollection op = new ProjectOperationCollection(pm, "キーフレームの消去");
			op.add(createClearKeyframesOperation(pm));
			op.add(createModifyValueOperation(pm, avalue.valueAtTime(getCurrentTime()), null));
			pm.postOperation(op);
		}
	}

	/**
	 * The value at the current time becomes newValue: a keyframe there when it has keyframes.
	 * Changes with the same relation (not null) are one change.
	 */
	void modifyValue(Object newValue, String relation) {
		ProjectManager pm = getProjectManager();
		pm.postOperation(avalue().hasKeyframe() ? createModifyKeyframeOperation(pm, getCurrentTime(), newValue, relation)
				: createModifyValueOperation(pm, newValue, relation));
	}

	@Override
	public boolean canEdit(int columnIndex) {
		return getDelegate().canEdit(columnIndex);
	}

	@Override
	public CellEditor getCellEditor(int columnIndex) {
		return getDelegate().getCellEditor(columnIndex);
	}

	@Override
	public Object getCellEditorValue(int columnIndex) {
		getDelegate().update();
		return getDelegate().getCellEditorValue(columnIndex);
	}

	@Override
	public void setCellEditorValue(int columnIndex, Object value) {
		getDelegate().update();
		getDelegate().setCellEditorValue(columnIndex, value);
	}

	/**
	 * The row of the expression, edited as text (empty text removes it).
	 */
	private class ExpressionElement extends Element {

		private TextCellEditor _editor;

		ExpressionElement() {
			super(AnimatableValueElement.this);
		}

		@Override
		public String getColumnText(int columnIndex) {
			return (columnIndex == 0) ? "エクスプレッション" : (columnIndex == 1) ? avalue().getExpression() : null;
		}

		@Override
		public boolean mouseDown(int x, int y) {
			viewer.editElement(this, 1);
			return true;
		}

		@Override
		public boolean canEdit(int columnIndex) {
			return columnIndex == 1;
		}

		@Override
		public CellEditor getCellEditor(int columnIndex) {
			if (_editor == null)
				_editor = new TextCellEditor(viewer.getTree(), SWT.SINGLE);
			return _editor;
		}

		@Override
		public Object getCellEditorValue(int columnIndex) {
			String expr = avalue().getExpression();
			return (expr != null) ? expr : "";
		}

		@Override
		public void setCellEditorValue(int columnIndex, Object value) {
			String expr = ((String) value).trim();
			if (!expr.equals(getCellEditorValue(columnIndex))) {
				ProjectManager pm = getProjectManager();
				pm.postOperation(createModifyExpressionOperation(pm, expr.isEmpty() ? null : expr));
			}
		}
	}

}
