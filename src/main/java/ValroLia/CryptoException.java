package ValroLia;

/**
 * A signing, verification or key derivation error.
 */
public class CryptoException extends Exception
{
  /**
   * A checked exception, so callers of derive() and newDigest() must catch or declare it.
   */
  public CryptoException(String message)
  {
    super(message);
  }
}
