/*
 * Draws an animatable colour as a 24-pixel swatch followed by its hex code and edits it through
 * the system colour dialog rather than as text. toRGB scales the 0 to 1 components to 0 to 255 for
 * both the drawing and the dialog's start value; the dialog's result is scaled back to 0 to 1 and
 * keeps the old alpha.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.core.AnimatableColor;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;

/**
 * A colour: a swatch and its hex code; a click opens the colour dialog (the alpha stays).
 */
public class AnimatableColorElementDelegate extends AnimatableValueElementDelegate<Color> {

	public AnimatableColorElementDelegate(AnimatableValueElement element, String name, AnimatableColor avalue) {
		super(element, name, avalue);
		canInlineEdit = false;
	}

	@Override
	protected void drawValue(GC gc, int x, int y, int height, boolean focused) {
		RGB rgb = toRGB(value);
		org.eclipse.swt.graphics.Color c = new org.eclipse.swt.graphics.Color(gc.getDevice(), rgb);
		gc.setBackground(c);
		gc.fillRectangle(x, y + height / 4, 24, height / 2);
		// The SWT colour is disposed right after the fill, since each paint creates a new one.
		c.dispose();
		drawValue(gc, x + 28, y, height, focused, String.format("#%02X%02X%02X", rgb.red, rgb.green, rgb.blue));
	}

	private static RGB toRGB(Color c) {
		// Math.round turns 0.5 * 255 = 127.5 into 128, so a component of 0.5 shows as hex 80.
		return new RGB((int) Math.round(c.r * 255), (int) Math.round(c.g * 255), (int) Math.round(c.b * 255));
	}

	@Override
	protected void openInlineEditor() {
		ColorDialog dialog = new ColorDialog(element.viewer.getTree().getShell());
		dialog.setRGB(toRGB(value));
		// open blocks until the dialog closes and returns null on cancel, which leaves the value
		// unchanged.
		RGB rgb = dialog.open();
		if (rgb != null)
			modifyValue(new Color(rgb.red / 255.0, rgb.green / 255.0, rgb.blue / 255.0, value.a));
	}

}
