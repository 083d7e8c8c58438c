/*
 * Shows an animatable boolean as an on or off label; canInlineEdit is off so no text editor opens,
 * and the click that would open one flips the value instead.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.core.AnimatableBoolean;

import org.eclipse.swt.graphics.GC;

/**
 * On or off; a click switches it.
 */
public class AnimatableBooleanElementDelegate extends AnimatableValueElementDelegate<Boolean> {

	public AnimatableBooleanElementDelegate(AnimatableValueElement element, String name, AnimatableBoolean avalue) {
		super(element, name, avalue);
		canInlineEdit = false;
	}

	@Override
	protected void drawValue(GC gc, int x, int y, int height, boolean focused) {
		drawValue(gc, x, y, height, focused, value ? "オン" : "オフ");
	}

	@Override
	protected void openInlineEditor() {
		// Each click posts one undoable change to the opposite value at the current time.
		modifyValue(!value);
	}

}
