package ri.core.dbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class CoordinateDbaseUseTest
{
	/** What tryLock(millis) gives on another thread, which then unlocks in finally like the callers. */
	private static Object tryOnOtherThread(long millis) throws Exception
	{
		AtomicReference<Object> result = new AtomicReference<Object>();
		Thread t = new Thread(() -> {
			try
			{
				result.set(CoordinateDbaseUse.tryLock(millis));
			}
			catch (Throwable e)
			{
				result.set(e);
			}
			finally
			{
				try
				{
					CoordinateDbaseUse.unlock();
				}
				catch (Throwable e)
				{
					result.set(e);
				}
			}
		});
		t.start();
		t.join();
		return result.get();
	}

	@Test
	void unlockAfterATimedOutTryLockIsHarmless() throws Exception
	{
		CoordinateDbaseUse.unlock();  // not held: nothing happens
		CoordinateDbaseUse.lock();
		try
		{
			// reentrant, as a model query runs inside the DataTable's locked section
			assertTrue(CoordinateDbaseUse.tryLock(10));
			CoordinateDbaseUse.unlock();
			assertEquals(Boolean.FALSE, tryOnOtherThread(50));
		}
		finally
		{
			CoordinateDbaseUse.unlock();
		}
		assertEquals(Boolean.TRUE, tryOnOtherThread(0));
	}
}
