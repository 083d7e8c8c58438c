package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.core.AnimatableValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Draws and edits the value (column 1) of an AnimatableValueElement: a press on a drawn value
 * (a component of a vector: valueIndex) opens the inline editor when released, or changes the
 * value as the mouse is dragged (one undoable change per drag). This base edits the value as
 * text (toText, parse).
 */
public abstract class AnimatableValueElementDelegate<V> {

	protected static final boolean WIN32 = SWT.getPlatform().equals("win32");

	protected static final boolean COCOA = SWT.getPlatform().equals("cocoa");

	protected final AnimatableValueElement element;

	protected final String name;

	protected final AnimatableValue<V> avalue;

	/**
	 * The value at the view's current time (without the expression).
	 */
	protected V value;

	/**
	 * The value when the drag began.
	 */
	protected V originalValue;

	/**
	 * The component edited or dragged: its index in valueArea as the row drew it.
	 */
	protected int valueIndex;

	protected boolean canInlineEdit = true;

	/**
	 * Where the values were drawn by the last paint, in drawing order.
	 */
	protected final List<Rectangle> valueArea = new ArrayList<Rectangle>();

	private GC _lastGC;

	private String _dragRelation;

	private TextCellEditor _textEditor;

	public AnimatableValueElementDelegate(AnimatableValueElement element, String name, AnimatableValue<V> avalue) {
		this.element = element;
		this.name = name;
		this.avalue = avalue;
		update();
	}

	void update() {
		value = avalue.valueAtTime(element.getCurrentTime());
	}

	void paintValue(Event event) {
		update();
		boolean focused = (event.detail & SWT.SELECTED) != 0 && element.viewer.getTree().isFocusControl();
		drawValue(event.gc, event.x + (WIN32 ? 5 : 2), event.y, event.height, focused);
	}

	protected abstract void drawValue(GC gc, int x, int y, int height, boolean focused);

	/**
	 * Draws value with precision decimals, then unit (null: none); returns the x after them.
	 */
	protected int drawValue(GC gc, int x, int y, int height, boolean focused, double value, int precision, String unit) {
		x = drawValue(gc, x, y, height, focused, formatValue(value, precision));
		return (unit != null) ? drawString(gc, x, y, height, unit) : x;
	}

	/**
	 * Draws text as a value (an entry of valueArea) and returns the x after it.
	 */
	protected int drawValue(GC gc, int x, int y, int height, boolean focused, String text) {
		if (gc != _lastGC) {
			// a new paint
			_lastGC = gc;
			valueArea.clear();
		}
		setValueForeground(gc, focused);
		int x2 = drawString(gc, x, y, height, text);
		valueArea.add(new Rectangle(x, y, x2 - x, height));
		return x2;
	}

	/**
	 * Draws str centred in height and returns the x after it.
	 */
	protected int drawString(GC gc, int x, int y, int height, String str) {
		Point extent = gc.textExtent(str);
		gc.drawString(str, x, y + (height - extent.y) / 2, true);
		return x + extent.x;
	}

	protected void setForeground(GC gc, boolean focused) {
		gc.setForeground(gc.getDevice().getSystemColor(focused ? SWT.COLOR_LIST_SELECTION_TEXT : SWT.COLOR_LIST_FOREGROUND));
	}

	/**
	 * Values are blue, red while an expression is set.
	 */
	protected void setValueForeground(GC gc, boolean focused) {
		gc.setForeground(gc.getDevice().getSystemColor(focused ? SWT.COLOR_LIST_SELECTION_TEXT
				: (avalue.getExpression() != null) ? SWT.COLOR_DARK_RED : SWT.COLOR_DARK_BLUE));
	}

	/**
	 * value with exactly precision decimals (half up), a point as decimal separator.
	 */
	protected String formatValue(double value, int precision) {
		return String.format(Locale.ROOT, "%." + precision + "f", value);
	}

	/**
	 * Changes the value at the view's current time (through an undoable operation).
	 */
	protected void modifyValue(V newValue) {
		element.modifyValue(newValue, _dragRelation);
	}

	protected void openInlineEditor() {
		TreeViewer viewer = element.viewer;
		// The editor of another value (or component) may be open still: GTK ends an edit on a
		// focus change only later, and repaints later. End it, and find where the row draws its
		// values without it.
		if (viewer.isCellEditorActive())
			viewer.applyEditorValue();
		Widget item = viewer.testFindItem(element);
		if (item instanceof TreeItem) {
			Rectangle bounds = ((TreeItem) item).getBounds(1);
			GC gc = new GC(viewer.getTree());
			update();
			drawValue(gc, bounds.x + (WIN32 ? 5 : 2), bounds.y, bounds.height, false);
			gc.dispose();
		}
		viewer.editElement(element, 1);
	}

	protected boolean canDragGestureEdit() {
		return false;
	}

	/**
	 * The value dragged by dx, dy pixels from originalValue.
	 */
	protected V dragGesture(double dx, double dy) {
		return value;
	}

	/**
	 * Button 1 pressed at x, y: on a value, follows the mouse until the release.
	 */
	boolean mouseDown(final int x, final int y) {
		int index = -1;
		for (int i = 0; i < valueArea.size(); ++i) {
			if (valueArea.get(i).contains(x, y))
				index = i;
		}
		if (index < 0)
			return false;
		valueIndex = index;
		final Tree tree = element.viewer.getTree();
		Listener listener = new Listener() {
			public void handleEvent(Event e) {
				if (e.type == SWT.MouseMove) {
					if (_dragRelation == null && Math.abs(e.x - x) > 2 && canDragGestureEdit()) {
						_dragRelation = UUID.randomUUID().toString();
						originalValue = value;
					}
					if (_dragRelation != null) {
						update();
						modifyValue(dragGesture(e.x - x, y - e.y));
					}
					return;
				}
				tree.removeListener(SWT.MouseMove, this);
				tree.removeListener(SWT.MouseUp, this);
				if (_dragRelation != null)
					_dragRelation = null;
				else
					openInlineEditor();
			}
		};
		tree.addListener(SWT.MouseMove, listener);
		tree.addListener(SWT.MouseUp, listener);
		return true;
	}

	/* editing as text */

	protected String toText(V value) {
		return String.valueOf(value);
	}

	/**
	 * The value of text; NumberFormatException when it is none.
	 */
	protected V parse(String text) {
		throw new NumberFormatException();
	}

	public boolean canEdit(int columnIndex) {
		return columnIndex == 1 && canInlineEdit;
	}

	public CellEditor getCellEditor(int columnIndex) {
		if (_textEditor == null)
			_textEditor = new TextCellEditor(element.viewer.getTree(), SWT.SINGLE);
		return _textEditor;
	}

	public Object getCellEditorValue(int columnIndex) {
		return toText(value);
	}

	/**
	 * The text of the editor: unchanged text changes nothing, text that is not a value beeps.
	 */
	public void setCellEditorValue(int columnIndex, Object text) {
		if (text.equals(toText(value)))
			return;
		try {
			modifyValue(parse(((String) text).trim()));
		} catch (NumberFormatException e) {
			element.viewer.getTree().getDisplay().beep();
		}
	}

}
