/*
 * Shows an animatable integer with an optional unit and edits it as text parsed by
 * Integer.valueOf, so decimals or numbers out of int range beep.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.core.AnimatableInteger;

import org.eclipse.swt.graphics.GC;

/**
 * A whole number; dragging changes it by 1 a pixel.
 */
public class AnimatableIntegerElementDelegate extends AnimatableValueElementDelegate<Integer> {

	protected final String unit;

	public AnimatableIntegerElementDelegate(AnimatableValueElement element, String name, AnimatableInteger avalue, String unit) {
		super(element, name, avalue);
		this.unit = unit;
	}

	@Override
	protected void drawValue(GC gc, int x, int y, int height, boolean focused) {
		x = drawValue(gc, x, y, height, focused, toText(value));
		if (unit != null)
			drawString(gc, x, y, height, unit);
	}

	@Override
	protected boolean canDragGestureEdit() {
		return true;
	}

	@Override
	protected Integer dragGesture(double dx, double dy) {
		// dx is rounded to whole pixels and added to the value at drag start, so a drag of 4.6
		// pixels right that starts on 10 gives 15.
		return originalValue + (int) Math.round(dx);
	}

	@Override
	protected Integer parse(String text) {
		return Integer.valueOf(text);
	}

}
