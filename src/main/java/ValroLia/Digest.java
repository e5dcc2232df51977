package ValroLia;

import java.security.MessageDigest;

/**
 * A message digest (a JDK MessageDigest); CryptoUtil.newDigest makes one by name.
 */
public class Digest
{
  private final MessageDigest md;

  Digest(MessageDigest md)
  {
    this.md = md;
  }

  public void reset()
  {
    md.reset();
  }

  public void update(byte[] buf, int off, int len)
  {
    md.update(buf, off, len);
  }

  /**
   * Hashes buf[off..off+len); buf2 and off2 are not read.
   */
  public void absorb(byte[] buf, int off, int len, byte[] buf2, int off2)
  {
    update(buf, off, len);
  }

  /**
   * The hash of buf[off..off+len) in a new array; the state is left reset.
   */
  public byte[] hashRange(byte[] buf, int off, int len)
  {
    update(buf, off, len);
    // MessageDigest.digest resets the state, so the object can be reused at once.
    return doFinal();
  }

  public byte[] hashBytes(byte[] buf)
  {
    return hashRange(buf, 0, buf.length);
  }

  byte[] doFinal()
  {
    return md.digest();
  }

  int outputBits()
  {
    // getDigestLength counts bytes; for example, 64 for SHA-512 gives 512.
    return md.getDigestLength() * 8;
  }
}
