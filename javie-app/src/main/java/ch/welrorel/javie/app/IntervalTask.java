package ch.welrorel.javie.app;

import org.eclipse.swt.widgets.Display;

/**
 * Runs run() on the display's thread when scheduled (from any thread), at most once per interval:
 * schedules that come while a run is pending are merged into it.
 */
public abstract class IntervalTask implements Runnable {

	private final Display _display;

	private final int _interval;

	private boolean _scheduled;

	private long _lastRun;

	public IntervalTask(Display display, int intervalMillis) {
		_display = display;
		_interval = intervalMillis;
	}

	public void schedule() {
		synchronized (this) {
			if (_scheduled || _display.isDisposed())
				return;
			_scheduled = true;
		}
		_display.asyncExec(new Runnable() {
			@Override
			public void run() {
				long wait = _lastRun + _interval - System.currentTimeMillis();
				if (wait > 0)
					_display.timerExec((int) wait, new Runnable() {
						@Override
						public void run() {
							fire();
						}
					});
				else
					fire();
			}
		});
	}

	private void fire() {
		_lastRun = System.currentTimeMillis();
		synchronized (this) {
			_scheduled = false;
		}
		run();
	}
}
