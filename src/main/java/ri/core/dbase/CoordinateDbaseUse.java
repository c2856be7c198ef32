package ri.core.dbase;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide lock that serializes database work (the DatabaseApp action thread,
 * the DataTable views and the save actions).
 */
public final class CoordinateDbaseUse
{
	// reentrant: a model query may run while the DataTable thread already holds the lock
	private static final ReentrantLock _lock = new ReentrantLock();

	private CoordinateDbaseUse()
	{
	}

	public static void lock()
	{
		_lock.lock();
	}

	/**
	 * Waits up to millis for the lock.
	 * 
	 * @return true if the lock was acquired
	 */
	public static boolean tryLock(long millis) throws InterruptedException
	{
		return _lock.tryLock(millis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Releases the lock; does nothing when the current thread does not hold it
	 * (callers unlock in finally after a timed out or interrupted tryLock).
	 */
	public static void unlock()
	{
		if (_lock.isHeldByCurrentThread())
		{
			_lock.unlock();
		}
	}
}
