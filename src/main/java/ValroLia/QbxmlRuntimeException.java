package ValroLia;

/**
 * Carries a failure out of a method that may only throw QbxmlException; the failure is its cause.
 */
public class QbxmlRuntimeException extends RuntimeException
{
	public QbxmlRuntimeException(Exception cause)
	{
		// getCause returns the wrapped failure; the message is the cause's toString.
		super(cause);
	}
}
