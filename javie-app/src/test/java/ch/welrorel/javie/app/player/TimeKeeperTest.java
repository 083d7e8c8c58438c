/*
 * Checks TimeKeeper against a fake millisecond clock, _clock, which is read through the supplier
 * given to the constructor, so each test moves time by adding to the field. The keeper starts
 * paused at 0 and advances only between resume and pause.
 */
package ch.welrorel.javie.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import ch.welrorel.javie.api.Time;

import org.junit.Test;

public class TimeKeeperTest {

	/** The clock, in 1/1000 s. */
	private long _clock = 5000;

	private final TimeKeeper _tk = new TimeKeeper(() -> new Time(_clock, 1000));

	@Test
	public void runsWithTheClockOnlyWhileResumed() {
		_clock += 300;
		// 300 ms passed before any resume, so the time is still 0.
		assertEquals(new Time(0, 1), _tk.getTime());
		_tk.resume(null);
		_clock += 250;
		assertEquals(new Time(250, 1000), _tk.getTime());
		_tk.pause();
		_clock += 1000;
		assertEquals(new Time(250, 1000), _tk.getTime());
		// Resuming from a clock reading 100 ms in the past counts those 100 ms: 250 + 100 = 350.
		_tk.resume(new Time(_clock - 100, 1000));
		assertEquals(new Time(350, 1000), _tk.getTime());
	}

	@Test
	public void everySeekGivesANewBaseAndPlayOnFromIt() {
		Time base = _tk.getTimeAndBase()[1];
		_tk.resume(null);
		_clock += 100;
		_tk.pause();
		assertSame("resume and pause are no seeks", base, _tk.getTimeAndBase()[1]);
		_tk.resume(null);
		Time t = new Time(2, 1);
		_tk.setTime(t);
		_tk.setTime(t);
		Time[] timeAndBase = _tk.getTimeAndBase();
		assertNotSame(base, timeAndBase[1]);
		assertNotSame("the same time set twice is two seeks", t, timeAndBase[1]);
		_clock += 500;
		// Two seeks to 2 s, then 500 ms of clock, give 2 + 0.5 = 2.5 s.
		assertEquals(new Time(2500, 1000), _tk.getTime());
	}
}
