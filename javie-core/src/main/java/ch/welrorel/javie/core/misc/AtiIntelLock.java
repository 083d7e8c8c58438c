package ch.welrorel.javie.core.misc;

import ch.welrorel.javie.core.services.GLGlobal;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Serialises rendering and display through GLGlobal's global lock on AMD/ATI and Intel drivers,
 * whose shared contexts are not safe to use from several threads at once. Elsewhere lock and
 * unlock do nothing.
 */
public class AtiIntelLock {

	private final ReentrantLock _lock;

	private AtiIntelLock(ReentrantLock lock) {
		_lock = lock;
	}

	public static AtiIntelLock get(GLGlobal glGlobal) {
		return new AtiIntelLock((glGlobal.isAmdAti() || glGlobal.isIntel()) ? glGlobal.getGlobalLock() : null);
	}

	public void lock() {
		if (_lock != null) _lock.lock();
	}

	public void unlock() {
		if (_lock != null) _lock.unlock();
	}

}
