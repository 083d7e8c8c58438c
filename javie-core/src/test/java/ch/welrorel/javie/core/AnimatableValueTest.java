/*
 * Checks animatable values through their public calls: a static value until keyframes are added,
 * then LINEAR keyframes interpolating toward the next keyframe and HOLD keyframes keeping their
 * value until it. It also checks each value type's own interpolation, and the clamping of ranged
 * values.
 */
package ch.welrorel.javie.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ch.welrorel.javie.api.Color;
import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.api.Vec3d;

import org.junit.Test;

public class AnimatableValueTest {

	/**
	 * A time of whole seconds, with a scale of 1.
	 */
	private static Time t(long seconds) {
		return new Time(seconds, 1);
	}

	@Test
	public void keyframesDecideTheValueByTheirInterpolation() {
		AnimatableDouble v = new AnimatableDouble(5.0);
		assertEquals(5.0, v.value(t(3)), 0);

		v.putKeyframe(t(10), 0.0, Interpolation.LINEAR);
		v.putKeyframe(t(20), 100.0, Interpolation.HOLD);
		v.putKeyframe(t(30), 50.0, Interpolation.LINEAR);
		assertEquals(0.0, v.value(t(0)), 0);
		assertEquals(0.0, v.value(t(10)), 0);
		// 25/2 is 12.5 s, a quarter of the way from 0 at 10 s to 100 at 20 s, so 25.
		assertEquals(25.0, v.value(new Time(25, 2)), 1e-9);
		// The HOLD keyframe at 20 s keeps 100 until the keyframe at 30 s.
		assertEquals(100.0, v.value(t(29)), 0);
		assertEquals(50.0, v.value(t(30)), 0);
		assertEquals(50.0, v.value(t(40)), 0);

		// a time of another scale finds the same keyframe
		assertEquals(100.0, v.removeKeyframe(new Time(60, 3)).value, 0);
		// With the 20 s keyframe gone, 20 s lies halfway between 0 at 10 s and 50 at 30 s.
		assertEquals(25.0, v.value(t(20)), 1e-9);

		v.reset(7.0);
		assertFalse(v.hasKeyframe());
		assertEquals(7.0, v.value(t(20)), 0);
	}

	@Test
	public void eachValueTypeInterpolatesItsOwnWay() {
		AnimatableVec3d vec = new AnimatableVec3d(Vec3d.ZERO);
		vec.putKeyframe(t(0), new Vec3d(0, 10, -10), Interpolation.LINEAR);
		vec.putKeyframe(t(4), new Vec3d(4, 30, 10), Interpolation.LINEAR);
		// At 1 s, a quarter of each step: 0 + 1, 10 + 5, -10 + 5.
		assertEquals(new Vec3d(1, 15, -5), vec.value(t(1)));

		AnimatableColor color = new AnimatableColor(Color.BLACK);
		color.putKeyframe(t(0), new Color(0, 0, 0, 1), Interpolation.LINEAR);
		color.putKeyframe(t(2), new Color(2, 1, 0, 1), Interpolation.LINEAR);
		// The red value 2 is not clamped to 1, so the midpoint is 1.
		assertEquals(1.0, color.value(t(1)).rawRed, 1e-9);

		AnimatableInteger integer = new AnimatableInteger(0, 0, 10);
		integer.putKeyframe(t(0), 0, Interpolation.LINEAR);
		integer.putKeyframe(t(4), 3, Interpolation.LINEAR);
		// 3 * 3 / 4 is 2.25, which becomes 2.
		assertEquals(2, (int) integer.value(t(3)));

		// values that cannot be interpolated hold even on LINEAR keyframes
		AnimatableString string = new AnimatableString("a");
		string.putKeyframe(t(0), "x", Interpolation.LINEAR);
		string.putKeyframe(t(2), "y", Interpolation.LINEAR);
		assertEquals("x", string.value(t(1)));
		assertNull(string.getKeyframe(t(1)));
	}

	@Test
	public void rangedValuesClampAndTakeOverTheirRange() {
		AnimatableDouble ranged = new AnimatableDouble(50.0, 0.0, 10.0);
		// The static value 50 is clamped to the maximum 10.
		assertEquals(10.0, ranged.getStaticValue(), 0);
		ranged.putKeyframe(t(1), -3.0, Interpolation.HOLD);
		assertEquals(0.0, ranged.getKeyframe(t(1)).value, 0);

		// a decoded value has no range until it takes over the one of the value it replaces
		AnimatableDouble decoded = new AnimatableDouble(50.0);
		decoded.putKeyframe(t(1), 20.0, Interpolation.HOLD);
		decoded.copyConfigurationFrom(ranged);
		assertEquals(10.0, decoded.getStaticValue(), 0);
		assertEquals(10.0, decoded.value(t(1)), 0);
		decoded.reset(-1.0);
		// The value -1 is clamped to the minimum 0 taken over from ranged.
		assertEquals(0.0, decoded.getStaticValue(), 0);
	}

}
