package ch.welrorel.javie.core;

import ch.welrorel.javie.api.Time;
import ch.welrorel.javie.core.expression.ExpressionEngine;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A property value that may change over time: a static value, keyframes sorted by time (when there
 * are any, they decide the value and the static value is not used), and an expression.
 * <p>
 * The "configuration" is the range (min and max, null for none) that values are clamped into. It
 * is not saved in project files: an effect's setter takes it over from the value the effect
 * descriptor initialised (copyConfigurationFrom).
 */
public abstract class AnimatableValue<V> {

	private V _staticValue;

	private final TreeMap<Time, Keyframe<V>> _keyframes = new TreeMap<Time, Keyframe<V>>();

	private String _expression;

	private V _minValue;

	private V _maxValue;

	protected AnimatableValue(V staticValue, Collection<Keyframe<V>> keyframes, String expression) {
		_staticValue = staticValue;
		if (keyframes != null) {
			for (Keyframe<V> kf : keyframes) {
				_keyframes.put(kf.time, kf);
			}
		}
		_expression = expression;
	}

	/**
	 * Sets the range and clamps the static value and the keyframes' values into it.
	 */
	protected void setRange(V minValue, V maxValue) {
		_minValue = minValue;
		_maxValue = maxValue;
		_staticValue = clamp(_staticValue);
		for (Map.Entry<Time, Keyframe<V>> e : _keyframes.entrySet()) {
			Keyframe<V> kf = e.getValue();
			e.setValue(new Keyframe<V>(kf.time, clamp(kf.value), kf.interpolation));
		}
	}

	private V clamp(V value) {
		return (value == null) ? null : clamp(value, _minValue, _maxValue);
	}

	/**
	 * Clamps value into min..max, either of which may be null (no bound). Only ranged values
	 * override this.
	 */
	protected V clamp(V value, V min, V max) {
		return value;
	}

	/**
	 * The value at ratio (0..1) of the way from v1 to v2. Values that cannot be interpolated keep
	 * v1, so LINEAR keyframes of such values behave like HOLD.
	 */
	protected V interpolate(V v1, V v2, double ratio) {
		return v1;
	}

	/**
	 * Takes over the configuration (the range) of src and clamps this value into it.
	 */
	public void copyConfigurationFrom(AnimatableValue<V> src) {
		setRange(src._minValue, src._maxValue);
	}

	public V getStaticValue() {
		return _staticValue;
	}

	public String getExpression() {
		return _expression;
	}

	public void setExpression(String expression) {
		_expression = expression;
	}

	/**
	 * The value at time. This is the one place where the expression is evaluated (by
	 * ExpressionEngine, when a composition holding this value was prepared on this thread); the
	 * result is clamped into the range.
	 */
	public V value(Time time) {
		return (_expression == null) ? valueAtTime(time) : clamp(ExpressionEngine.evaluate(this, time));
	}

	/**
	 * The value at time from the keyframes, or the static value when there are none, without the
	 * expression. Before the first keyframe it is the first keyframe's value, after the last the
	 * last's.
	 */
	public V valueAtTime(Time time) {
		if (_keyframes.isEmpty()) {
			return _staticValue;
		}
		Map.Entry<Time, Keyframe<V>> e1 = _keyframes.floorEntry(time);
		if (e1 == null) {
			return _keyframes.firstEntry().getValue().value;
		}
		Keyframe<V> k1 = e1.getValue();
		Map.Entry<Time, Keyframe<V>> e2 = _keyframes.higherEntry(time);
		if (e2 == null || k1.interpolation == Interpolation.HOLD) {
			return k1.value;
		}
		Keyframe<V> k2 = e2.getValue();
		double ratio = time.subtract(k1.time).toSecond() / k2.time.subtract(k1.time).toSecond();
		return interpolate(k1.value, k2.value, ratio);
	}

	public boolean hasKeyframe() {
		return !_keyframes.isEmpty();
	}

	public Keyframe<V> getKeyframe(Time time) {
		return _keyframes.get(time);
	}

	/**
	 * The keyframes in time order (unmodifiable).
	 */
	public Collection<Keyframe<V>> getKeyframes() {
		return Collections.unmodifiableCollection(_keyframes.values());
	}

	/**
	 * Puts a keyframe at time, replacing the one there, and returns the replaced one or null.
	 */
	public Keyframe<V> putKeyframe(Time time, V value, Interpolation interpolation) {
		return _keyframes.put(time, new Keyframe<V>(time, clamp(value), interpolation));
	}

	/**
	 * Removes the keyframe at time and returns it, or null when there is none.
	 */
	public Keyframe<V> removeKeyframe(Time time) {
		return _keyframes.remove(time);
	}

	/**
	 * Removes every keyframe and sets the static value. The expression stays.
	 */
	public void reset(V value) {
		_keyframes.clear();
		_staticValue = clamp(value);
	}

}
