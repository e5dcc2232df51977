package ValroLia;

/**
 * The r and s of an ECDSA signature, big-endian.
 */
public class SignatureParts
{
  public byte[] r;
  public byte[] s;
}
