package ValroLia;

import java.util.Hashtable;

public class Utils
{
	public static Object getValue(Hashtable table, Object key)
	{
		return table.get(key);
	}

	public static void putValue(Hashtable table, Object key, Object value)
	{
		table.put(key, value);
	}

	/**
	 * Waits on the monitor (which the caller holds) for up to ms milliseconds, releasing it meanwhile.
	 */
	public static void waitOn(Object monitor, int ms)
	{
		// The monitor lock is reentrant, so this works whether or not the caller already holds it.
		synchronized (monitor)
		{
			try
			{
				// A 0 timeout waits until notified. An interrupt only ends the wait early.
				monitor.wait(ms);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
