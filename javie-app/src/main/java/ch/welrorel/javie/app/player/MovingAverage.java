package ch.welrorel.javie.app.player;

/**
 * The average of the last size values added. The sampled average changes only each time size
 * more values have been added (so a shown value does not flicker); it is infinite until then.
 */
public class MovingAverage {

	private final double[] _values;

	private int _count;

	private double _sampled = Double.POSITIVE_INFINITY;

	public MovingAverage(int size) {
		_values = new double[size];
	}

	public synchronized void add(double value) {
		_values[_count++ % _values.length] = value;
		if (_count % _values.length == 0)
			_sampled = getAverage();
	}

	public synchronized void reset() {
		_count = 0;
		_sampled = Double.POSITIVE_INFINITY;
	}

	/**
	 * 0 when no value was added.
	 */
	public synchronized double getAverage() {
		int n = Math.min(_count, _values.length);
		double sum = 0;
		for (int i = 0; i < n; i++)
			sum += _values[i];
		return (n > 0) ? sum / n : 0;
	}

	public synchronized double getSampledAverage() {
		return _sampled;
	}
}
