/*
 * An animatable 3D vector, the type of a layer's anchor point, position and scale, with an
 * optional range and keyframes blended per coordinate.
 */
package ch.welrorel.javie.core;

import ch.welrorel.javie.api.IAnimatableVec3d;
import ch.welrorel.javie.api.Vec3d;

import java.util.Collection;

public class AnimatableVec3d extends AnimatableValue<Vec3d> implements IAnimatableVec3d {

	public AnimatableVec3d(Vec3d staticValue, Collection<Keyframe<Vec3d>> keyframes, String expression) {
		super(staticValue, keyframes, expression);
	}

	/**
	 * Without a range, the value is never clamped.
	 */
	public AnimatableVec3d(Vec3d value) {
		super(value, null, null);
	}

	public AnimatableVec3d(Vec3d value, Vec3d min, Vec3d max) {
		super(value, null, null);
		setRange(min, max);
	}

	@Override
	protected Vec3d clamp(Vec3d value, Vec3d min, Vec3d max) {
		if (min != null) {
			value = Vec3d.max(min, value);
		}
		if (max != null) {
			value = Vec3d.min(max, value);
		}
		return value;
	}

	@Override
	protected Vec3d interpolate(Vec3d v1, Vec3d v2, double ratio) {
		// Each of x, y and z moves separately: from (0, 0, 0) to (4, 8, 12) at ratio 0.5 gives (2,
		// 4, 6).
		return new Vec3d(v1.x + (v2.x - v1.x) * ratio, v1.y + (v2.y - v1.y) * ratio,
				v1.z + (v2.z - v1.z) * ratio);
	}

}
