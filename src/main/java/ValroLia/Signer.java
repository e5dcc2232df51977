package ValroLia;

/**
 * A signer: signs a hash and verifies a signature over it.
 */
public abstract class Signer
{
  public abstract byte[] sign(byte[] hash) throws CryptoException;

  public abstract boolean verify(byte[] hash, byte[] signature)
      throws CryptoException;
}
