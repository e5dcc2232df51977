package ValroLia;

import org.bouncycastle.crypto.digests.SHAKEDigest;

/**
 * SHAKE256 (Bouncy Castle) with an output length of setBitLength bits.
 */
public class Shake extends Digest
{
  private final SHAKEDigest xof = new SHAKEDigest(256);
  private int bits = 512;

  public Shake()
  {
    super(null);
  }

  public void setBitLength(int bits)
  {
    this.bits = bits;
  }

  @Override
  public void reset()
  {
    xof.reset();
  }

  @Override
  public void update(byte[] buf, int off, int len)
  {
    xof.update(buf, off, len);
  }

  @Override
  byte[] doFinal()
  {
    byte[] out = new byte[bits / 8];
    xof.doFinal(out, 0, out.length);
    return out;
  }

  @Override
  int outputBits()
  {
    return bits;
  }
}
