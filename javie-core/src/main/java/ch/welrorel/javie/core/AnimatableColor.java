/*
 * An animatable color whose keyframes blend channel by channel; it sets no range, so its values
 * are never clamped.
 */
package ch.welrorel.javie.core;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.IAnimatableColor;

import java.util.Collection;

public class AnimatableColor extends AnimatableValue<Color> implements IAnimatableColor {

	public AnimatableColor(Color staticValue, Collection<Keyframe<Color>> keyframes, String expression) {
		super(staticValue, keyframes, expression);
	}

	public AnimatableColor(Color value) {
		super(value, null, null);
	}

	/**
	 * Interpolates the raw channels.
	 */
	@Override
	protected Color interpolate(Color v1, Color v2, double ratio) {
		// Each raw channel moves linearly by ratio: red going from 0.2 to 0.6 at ratio 0.5 gives
		// 0.4, and alpha blends the same way.
		return new Color(v1.rawRed + (v2.rawRed - v1.rawRed) * ratio,
				v1.rawGreen + (v2.rawGreen - v1.rawGreen) * ratio,
				v1.rawBlue + (v2.rawBlue - v1.rawBlue) * ratio,
				v1.rawAlpha + (v2.rawAlpha - v1.rawAlpha) * ratio);
	}

}
