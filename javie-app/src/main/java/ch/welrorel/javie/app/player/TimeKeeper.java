package ch.welrorel.javie.app.player;

import ch.welrorel.javie.api.Time;

import java.util.function.Supplier;

/**
 * The play time of a player, run by a clock (the system time, or the position of an audio line).
 * While resumed the time advances with the clock; while paused it stands. Every seek (setTime)
 * gives a new base object, so a reader comparing bases by identity sees that the time jumped.
 * It starts paused at 0.
 */
public class TimeKeeper {

	private final Supplier<Time> _clock;

	private Time _time = new Time(0, 1);

	private Time _base = new Time(0, 1);

	/** The clock reading at which the time was _time, while resumed. */
	private Time _clockMark;

	private boolean _paused = true;

	TimeKeeper(Supplier<Time> clock) {
		_clock = clock;
	}

	public static TimeKeeper fromSystemTime() {
		return new TimeKeeper(new Supplier<Time>() {
			@Override
			public Time get() {
				return new Time(System.nanoTime() / 1000, 1000000);
			}
		});
	}

	public synchronized boolean isPaused() {
		return _paused;
	}

	public synchronized void pause() {
		if (!_paused) {
			_time = getTime();
			_paused = true;
		}
	}

	/**
	 * Runs the time again from the clock reading clockMark (null: now). Not a seek: the base stays.
	 */
	public synchronized void resume(Time clockMark) {
		if (_paused) {
			_clockMark = (clockMark != null) ? clockMark : _clock.get();
			_paused = false;
		}
	}

	public synchronized void setTime(Time time) {
		_time = time;
		_base = new Time(time.timeValue, time.timeScale);
		if (!_paused)
			_clockMark = _clock.get();
	}

	public synchronized Time getTime() {
		return _paused ? _time : _time.add(_clock.get().subtract(_clockMark));
	}

	/**
	 * The time and the base of the last seek, read together.
	 */
	public synchronized Time[] getTimeAndBase() {
		return new Time[] { getTime(), _base };
	}
}
