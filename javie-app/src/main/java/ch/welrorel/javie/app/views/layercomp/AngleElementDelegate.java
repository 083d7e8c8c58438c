/*
 * Shows an animatable angle as whole turns plus the remaining degrees, with the unit after it;
 * text editing and dragging come unchanged from the double delegate.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.core.AnimatableDouble;

import org.eclipse.swt.graphics.GC;

/**
 * An angle in degrees, shown as turns and the rest ("1x +10.0°" for 370) and edited in degrees.
 */
public class AngleElementDelegate extends AnimatableDoubleElementDelegate {

	public AngleElementDelegate(AnimatableValueElement element, String name, AnimatableDouble avalue, String unit) {
		super(element, name, avalue, unit);
	}

	@Override
	protected void drawValue(GC gc, int x, int y, int height, boolean focused) {
		x = drawValue(gc, x, y, height, focused, formatAngle(value));
		if (unit != null)
			drawString(gc, x, y, height, unit);
	}

	protected String formatAngle(double degrees) {
		// The cast truncates toward zero, so -370 gives -1 turns and a rest of -10.0, shown as
		// "-1x -10.0", while 370 gives "1x +10.0".
		long turns = (long) (degrees / 360);
		double rest = degrees - turns * 360.0;
		return turns + "x " + (rest < 0 ? "" : "+") + formatValue(rest, 1);
	}

}
