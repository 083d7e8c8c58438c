/*
 * An animatable 2D vector with an optional range, set only by the three-argument constructor, and
 * keyframes blended coordinate by coordinate.
 */
package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAnimatableVec2d;
import ch.welrorel.javie.api.Vec2d;

import java.util.Collection;

public class AnimatableVec2d extends AnimatableValue<Vec2d> implements IAnimatableVec2d {

	public AnimatableVec2d(Vec2d staticValue, Collection<Keyframe<Vec2d>> keyframes, String expression) {
		super(staticValue, keyframes, expression);
	}

	public AnimatableVec2d(Vec2d value, Vec2d min, Vec2d max) {
		super(value, null, null);
		setRange(min, max);
	}

	@Override
	protected Vec2d clamp(Vec2d value, Vec2d min, Vec2d max) {
		// The lower bound is applied before the upper one, and either may be null to leave that
		// side open.
		if (min != null) {
			value = Vec2d.max(min, value);
		}
		if (max != null) {
			value = Vec2d.min(max, value);
		}
		return value;
	}

	@Override
	protected Vec2d interpolate(Vec2d v1, Vec2d v2, double ratio) {
		// x and y move separately: from (0, 0) to (10, 20) at ratio 0.25 gives (2.5, 5).
		return new Vec2d(v1.x + (v2.x - v1.x) * ratio, v1.y + (v2.y - v1.y) * ratio);
	}

}
