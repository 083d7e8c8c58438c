/*
 * Shows an animatable enum's current constant and edits it with a read-only combo box listing
 * every constant of the enum type in declaration order. The combo works by index:
 * getCellEditorValue turns the value into its position in _constants, and setCellEditorValue turns
 * the chosen position back into a constant and posts a change only when it differs.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.core.AnimatableEnum;
import ch.welrorel.javie.core.AnimatableValue;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;

/**
 * One of the constants of an enum, chosen from a list.
 */
public class AnimatableEnumElementDelegate<E> extends AnimatableValueElementDelegate<E> {

	private final Object[] _constants;

	private ComboBoxCellEditor _editor;

	@SuppressWarnings("unchecked")
	public AnimatableEnumElementDelegate(AnimatableValueElement element, String name, AnimatableEnum<?> avalue) {
		super(element, name, (AnimatableValue<E>) avalue);
		// Fetched once, so the combo's indices always match this array's order.
		_constants = avalue.getEnumType().getEnumConstants();
	}

	@Override
	protected void drawValue(GC gc, int x, int y, int height, boolean focused) {
		drawValue(gc, x, y, height, focused, String.valueOf(value));
	}

	@Override
	public CellEditor getCellEditor(int columnIndex) {
		// Created on the first edit and reused for later edits of this row.
		if (_editor == null) {
			String[] items = new String[_constants.length];
			for (int i = 0; i < items.length; ++i)
				items[i] = _constants[i].toString();
			_editor = new ComboBoxCellEditor(element.viewer.getTree(), items, SWT.READ_ONLY);
		}
		return _editor;
	}

	@Override
	public Object getCellEditorValue(int columnIndex) {
		// Gives -1 when the value is not among the constants, for example when it is null.
		return java.util.Arrays.asList(_constants).indexOf(value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setCellEditorValue(int columnIndex, Object index) {
		int i = (Integer) index;
		// A negative index means no choice and is ignored; constants are compared by identity,
		// which suffices for enum constants.
		if (i >= 0 && _constants[i] != value)
			modifyValue((E) _constants[i]);
	}

}
