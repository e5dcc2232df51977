/*
 * Unchecked exception with a numeric code; the static helpers give any exception's code (-1 if not
 * a QuicException) and message, or toString when it has none.
 */
package ValroLia;

/**
 * Error of the QUIC connection, carrying a numeric error code.
 */
public class QuicException extends RuntimeException
{
	private int code;

	public QuicException(int code, String message)
	{
		super(message);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public static int getErrorCode(Exception e)
	{
		if (e instanceof QuicException)
			return ((QuicException)e).getCode();

		return -1;
	}

	public static String getErrorMessage(Exception e)
	{
		if (e.getMessage() != null)
			return e.getMessage();

		return e.toString();
	}
}
