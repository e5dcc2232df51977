package ValroLia;

public class Platform
{
	public static final byte[] EMPTY_BYTES = new byte[0];

	/**
	 * A new thread for the runnable, not started yet.
	 */
	public static Thread createThread(Runnable runnable)
	{
		// The caller starts it; no name or other setting is applied here.
		return new Thread(runnable);
	}
}
