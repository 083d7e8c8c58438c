/*
 * Shows a two-component vector property as "x, y" in a tree row and lets the user change one
 * component at a time, either by dragging or by typing into an inline text box. The component
 * being changed is chosen by the inherited valueIndex. Drag edits start from originalValue, while
 * typed edits pass through getCellEditorValue and setCellEditorValue. While inline editing is
 * active, a Vec2dCellEditor composite takes over painting the row: it draws the component that
 * isn't being edited around the text box. The editor field holds that editor until it is
 * deactivated.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.api.Vec2d;
import ch.welrorel.javie.core.AnimatableValue;
import ch.welrorel.javie.core.AnimatableVec2d;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class AnimatableVec2dElementDelegate extends AnimatableValueElementDelegate<Vec2d> {

	/**
	 * Change in value per unit of horizontal drag distance; the shorter constructors set it to 1.
	 */
	protected final double increment;
	protected final int    displayPrecision;
	protected final int    editorPrecision;
	protected final String unit;
	
	protected Vec2dCellEditor editor;		// インライン編集時だけ非 null

	public AnimatableVec2dElementDelegate(AnimatableValueElement element, String name, AnimatableVec2d avalue) {
		this(element, name, avalue, null);
	}

	public AnimatableVec2dElementDelegate(AnimatableValueElement element, String name, AnimatableVec2d avalue, String unit) {
		// Defaults: increment 1, precision 1 when displayed and precision 4 in the text editor.
		this(element, name, avalue, 1, 1, 4, unit);
	}

	public AnimatableVec2dElementDelegate(AnimatableValueElement element,
			String name,
			AnimatableVec2d avalue,
			double increment,
			int displayPrecision,
			int editorPrecision,
			String unit) { 
		super(element, name, avalue);
		this.increment = increment;
		this.displayPrecision = displayPrecision;
		this.editorPrecision = editorPrecision;
		this.unit = unit;
	}

	@Override
	protected void drawValue(GC gc, int x, int y, int height, boolean focused) {
		if (editor != null) {
			// 編集中は Controler で直接描画している
			return;
		}
        // Each call returns the x just past what it drew, so the components and the separator are
        // laid out left to right.
        x = drawValue(gc, x, y, height, focused, value.x, displayPrecision, unit);
        x = drawSeparator(gc, x, y, height, focused);
        x = drawValue(gc, x, y, height, focused, value.y, displayPrecision, unit);
	}
	
	/**
	 * Paint path used only by the editor composite. The component that isn't being edited is drawn
	 * as usual. The edited one is skipped by the width of the text box, so the unit, if any, lands
	 * just right of the box, 3 px further off Windows. Calling this with no editor throws
	 * IllegalStateException.
	 */
	protected int drawValue(GC gc, int x, int y, int height, int valueIndex, double value) {
        if (editor == null) {
		    throw new IllegalStateException("no editor");
        }
		if (this.valueIndex != valueIndex) {
			return drawValue(gc, x, y, height, false, value, displayPrecision, unit);
		}
		Rectangle bounds = editor.getTextBounds();
    	if (unit != null) {
    		setValueForeground(gc, false);
            return drawString(gc, x + bounds.width + (WIN32 ? 0 : 3), y, height, unit);
    	} else {
    		return x + bounds.width;
    	}
	}
	
	protected int drawSeparator(GC gc, int x, int y, int height, boolean focused) {
        setForeground(gc, focused);
        // The comma starts 2 px after x, and the next value begins 4 px after the comma ends.
        x = drawString(gc, x + 2, y, height, ",");
        return x + 4;
	}
	
	@Override
	protected boolean canDragGestureEdit() {
		return true;
	}

	@Override
	protected Vec2d dragGesture(double dx, double dy) {
        // Only the component at valueIndex changes, and it is measured from originalValue rather
        // than the current value. The other component keeps its current value, and dy is ignored.
        // Example: original x 10, increment 1 and dx 5 give x 15.
        double orig[] = { originalValue.x, originalValue.y };
        double array[] = { value.x, value.y };
    	array[valueIndex] = orig[valueIndex] + increment * dx;
    	return new Vec2d(array[0], array[1]);
	}

	public boolean canEdit(int columnIndex) {
		if (columnIndex == 1) {
			return canInlineEdit;
		}
		return false;
	}

	public CellEditor getCellEditor(int columnIndex) {
		if (columnIndex == 1) {
			// Created lazily and reused until its deactivate clears this field, so the next edit
			// builds a new editor laid out for the valueIndex current at that time.
			if (editor == null) {
				editor = new Vec2dCellEditor(element.viewer.getTree(), SWT.BORDER | SWT.SINGLE);
			}
			return editor;
		}
		return null;
	}

	public Object getCellEditorValue(int columnIndex) {
		if (columnIndex == 1) {
	        double array[] = { value.x, value.y };
			// The text box shows only the targeted component, formatted with editorPrecision.
			return formatValue(array[valueIndex], editorPrecision);
		}
		return null;
	}

	public void setCellEditorValue(int columnIndex, Object value) {
		if (columnIndex == 1) {
	        double array[] = { this.value.x, this.value.y };
			// Text that still matches the formatted current value is ignored, because parsing that
			// rounded text back could replace the stored value with its rounded form.
			if (value.equals(formatValue(array[valueIndex], editorPrecision))) {
				return;
			}
			try {
				array[valueIndex] = Double.valueOf((String)value);
				modifyValue(new Vec2d(array[0], array[1]));
			} catch (NumberFormatException e) {
				// Text that doesn't parse as a double causes a beep and leaves the value
				// unchanged.
				element.viewer.getTree().getDisplay().beep();
			}
		}
	}
	
	protected class Vec2dCellEditor extends TextCellEditor {
		private boolean activated;
		
		protected Vec2dCellEditor(Composite parent, int style) {
			super(parent, style);
		}

		@Override
        protected Control createControl(final Composite parent) {
            // This composite hosts the text box and paints the rest of the row itself;
            // NO_BACKGROUND is added only on Cocoa.
            final Composite composite = new Composite(parent, SWT.NO_FOCUS | (COCOA ? SWT.NO_BACKGROUND : 0));
            composite.setFont(parent.getFont());
            composite.setBackground(parent.getBackground());
            composite.setLayout(new FormLayout());
            super.createControl(composite);
            text.setBackground(text.getDisplay().getSystemColor(SWT.COLOR_WHITE));
            final Rectangle valueBounds = valueArea.get(valueIndex);
            // The text box sits at the edited component's offset from the first value area and is
            // at least 60 px wide. Example: areas at x 100 and x 150, with the second 40 px wide,
            // give left 50 for index 1 (53 on Windows) and right 120.
            final int left = valueBounds.x - valueArea.get(0).x + (WIN32 ? 3 : 0);
            final int right = left + Math.max(60, valueBounds.width + 30);
            FormData formData = new FormData();
            formData.top = new FormAttachment(0, 0);
            formData.bottom = new FormAttachment(100, 0);
            formData.left = new FormAttachment(0, left);
            formData.right = new FormAttachment(0, right);
            text.setLayoutData(formData);
            composite.addMouseListener(new MouseAdapter() {
            	public void mouseDown(MouseEvent e) {
            		// Any click gives focus back to the tree. Only a left click that lands in a
            		// value area goes on: it sets a new valueIndex, repaints the tree
            		// synchronously and reopens the inline editor.
            		parent.forceFocus();
            		if (e.button != 1) {
            			return;
            		}
                    final int n = valueArea.size();
                    for (int i = 0; i < n; ++i) {
                        final Rectangle r = valueArea.get(i);
                        if (r.contains(e.x, e.y)) {
                            valueIndex = (i < valueIndex ? i : i + 1);
                            parent.update();
                            openInlineEditor();
                            return;
                        }
                    }
            	}
            });
            composite.addPaintListener(new PaintListener() {
                public void paintControl(PaintEvent e) {
                    final GC gc = e.gc;
                    // Starts 5 px in on Windows and 2 px elsewhere, at y 0 in the composite's own
                    // coordinates.
                    int x = WIN32 ? 5 : 2;
                    final int height = composite.getBounds().height;
                    x = drawValue(gc, x, 0, height, 0, value.x);
                    x = drawSeparator(gc, x, 0, height, false);
                    x = drawValue(gc, x, 0, height, 1, value.y);
                }
            });
			return composite;
		}
		
		private Rectangle getTextBounds() {
			return text.getBounds();
		}

		@Override
		public void activate() {
			super.activate();
			activated = true;
		}

		@Override
		public void deactivate() {
			super.deactivate();
			// 一度でも activate された後に限って破棄する
			if (activated) {
				// Clearing the field lets the row's normal drawValue paint again, and it makes
				// getCellEditor build a fresh editor next time.
				editor = null;
				dispose();
			}
		}

	}

}
