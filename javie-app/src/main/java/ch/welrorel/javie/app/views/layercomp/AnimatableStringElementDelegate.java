/*
 * Shows an animatable string on one line and edits it as plain text, so any input is accepted and
 * never beeps.
 */
package ch.welrorel.javie.app.views.layercomp;

import ch.welrorel.javie.core.AnimatableString;

import org.eclipse.swt.graphics.GC;

/**
 * A text, edited as it is.
 */
public class AnimatableStringElementDelegate extends AnimatableValueElementDelegate<String> {

	public AnimatableStringElementDelegate(AnimatableValueElement element, String name, AnimatableString avalue) {
		super(element, name, avalue);
	}

	@Override
	protected void drawValue(GC gc, int x, int y, int height, boolean focused) {
		// Newlines become spaces so that multi-line text stays on its row, and null draws as
		// empty.
		drawValue(gc, x, y, height, focused, (value != null) ? value.replace('\n', ' ') : "");
	}

	@Override
	protected String parse(String text) {
		// The text comes back unchanged, but the base trims it before calling, so leading and
		// trailing spaces are dropped.
		return text;
	}

}
