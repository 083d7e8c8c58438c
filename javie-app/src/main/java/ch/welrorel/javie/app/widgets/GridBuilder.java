package ch.welrorel.javie.app.widgets;

import ch.welrorel.javie.core.Util;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Builds the controls of a new composite with a GridLayout, one cell after another. The cell
 * settings (hSpan, hAlign, size, ...) apply to the next control created and then return to the
 * GridData defaults (one cell, aligned left and centred vertically, no grab, no size hint).
 */
public class GridBuilder {

	private final Composite _composite;

	/** The controls other than labels in creation order, moved by tabBefore and tabAfter. */
	private final List<Control> _tabList = Util.newList();

	private int _hSpan, _vSpan, _hAlign, _width, _height;

	private boolean _hGrab, _vGrab;

	private Control _tabBefore, _tabAfter;

	public GridBuilder(Composite parent, int numColumns, boolean makeColumnsEqualWidth) {
		_composite = new Composite(parent, SWT.NONE);
		_composite.setLayout(new GridLayout(numColumns, makeColumnsEqualWidth));
		reset();
	}

	private void reset() {
		_hSpan = _vSpan = 1;
		_hAlign = SWT.BEGINNING;
		_width = _height = SWT.DEFAULT;
		_hGrab = _vGrab = false;
		_tabBefore = _tabAfter = null;
	}

	public Composite getComposite() {
		return _composite;
	}

	public Control[] getTabList() {
		return _tabList.toArray(new Control[_tabList.size()]);
	}

	public GridBuilder hSpan(int hSpan) {
		_hSpan = hSpan;
		return this;
	}

	public GridBuilder span(int hSpan, int vSpan) {
		_hSpan = hSpan;
		_vSpan = vSpan;
		return this;
	}

	/** SWT.LEFT/BEGINNING, CENTER, RIGHT/END or FILL. */
	public GridBuilder hAlign(int hAlign) {
		_hAlign = hAlign;
		return this;
	}

	public GridBuilder hGrab() {
		_hGrab = true;
		return this;
	}

	public GridBuilder vGrab() {
		_vGrab = true;
		return this;
	}

	/** The width and height hints of the cell. */
	public GridBuilder size(int width, int height) {
		_width = width;
		_height = height;
		return this;
	}

	public GridBuilder width(int width) {
		_width = width;
		return this;
	}

	/** The next control comes just before control in the tab order. */
	public GridBuilder tabBefore(Control control) {
		_tabBefore = control;
		return this;
	}

	/** The next control comes just after control in the tab order. */
	public GridBuilder tabAfter(Control control) {
		_tabAfter = control;
		return this;
	}

	private <C extends Control> C add(C control) {
		GridData data = new GridData(_hAlign, SWT.CENTER, _hGrab, _vGrab, _hSpan, _vSpan);
		data.widthHint = _width;
		data.heightHint = _height;
		control.setLayoutData(data);
		if (!(control instanceof Label)) {
			int i = _tabList.size();
			if (_tabBefore != null) {
				i = _tabList.indexOf(_tabBefore);
			} else if (_tabAfter != null) {
				i = _tabList.indexOf(_tabAfter) + 1;
			}
			_tabList.add(i, control);
		}
		reset();
		return control;
	}

	public Label label(int style, String text) {
		Label label = new Label(_composite, style);
		label.setText(text);
		return add(label);
	}

	public Text text(int style, String text) {
		Text t = new Text(_composite, style);
		t.setText(text);
		return add(t);
	}

	public Button button(int style, String text) {
		Button button = new Button(_composite, style);
		button.setText(text);
		return add(button);
	}

	public Composite composite(int style) {
		return add(new Composite(_composite, style));
	}

	/** A group with the title text, or none when text is null. */
	public Group group(int style, String text) {
		Group group = new Group(_composite, style);
		if (text != null) {
			group.setText(text);
		}
		return add(group);
	}

	public Combo combo(int style, String[] items) {
		return combo(style, 0, items, null);
	}

	public Combo combo(int style, String[] items, String text) {
		return combo(style, 0, items, text);
	}

	/**
	 * A combo with the items, showing visibleItemCount of them at once when that is above 0, with
	 * text selected when it is one of the items (else an editable combo shows it).
	 */
	public Combo combo(int style, int visibleItemCount, String[] items, String text) {
		Combo combo = new Combo(_composite, style);
		combo.setItems(items);
		if (visibleItemCount > 0) {
			combo.setVisibleItemCount(visibleItemCount);
		}
		int i = text != null ? combo.indexOf(text) : -1;
		if (i >= 0) {
			combo.select(i);
		} else if (text != null) {
			combo.setText(text);
		}
		return add(combo);
	}

}
