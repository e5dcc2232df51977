package ValroLia;

/**
 * A required parameter was null.
 */
public class NullParameterException extends CryptoException
{
  public NullParameterException(String paramName)
  {
    // A null paramName appears in the message as "null".
    super("Parameter " + paramName + " must not be null.");
  }
}
