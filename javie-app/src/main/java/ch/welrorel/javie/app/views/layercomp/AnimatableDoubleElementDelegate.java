/*
 * Shows an animatable double with one decimal and the optional unit, puts four decimals in the
 * text editor and parses the edited text with Double.valueOf, so text that is not a number beeps.
 * A horizontal drag moves the value by dx from its value at drag start, and vertical motion is
 * ignored.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.core.AnimatableDouble;

import org.eclipse.swt.graphics.GC;

/**
 * A number, shown with 1 decimal and edited with 4; dragging changes it by 1 a pixel.
 */
public class AnimatableDoubleElementDelegate extends AnimatableValueElementDelegate<Double> {

	protected final String unit;

	public AnimatableDoubleElementDelegate(AnimatableValueElement element, String name, AnimatableDouble avalue, String unit) {
		super(element, name, avalue);
		this.unit = unit;
	}

	@Override
	protected void drawValue(GC gc, int x, int y, int height, boolean focused) {
		drawValue(gc, x, y, height, focused, value, 1, unit);
	}

	@Override
	protected boolean canDragGestureEdit() {
		return true;
	}

	@Override
	protected Double dragGesture(double dx, double dy) {
		// dx is measured from the press point, so a drag of 15 pixels right that starts on 2.0
		// gives 17.0, whatever the moves in between.
		return originalValue + dx;
	}

	@Override
	protected String toText(Double value) {
		return formatValue(value, 4);
	}

	@Override
	protected Double parse(String text) {
		return Double.valueOf(text);
	}

}
