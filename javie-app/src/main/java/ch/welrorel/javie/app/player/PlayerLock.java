package ch.welrorel.javie.app.player;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Guards the shadow projects: players read them (render) under the read lock, project operations
 * change them under the write lock.
 */
public final class PlayerLock {

	private static final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

	public static Lock readLock() {
		return _lock.readLock();
	}

	public static Lock writeLock() {
		return _lock.writeLock();
	}

	private PlayerLock() {}
}
