package ValroLia;

import java.math.BigInteger;

/**
 * A point of an Edwards curve in projective coordinates (x/z, y/z); new points are the neutral
 * element. EdEncoding does the arithmetic.
 */
public class EdPoint
{
  BigInteger x = BigInteger.ZERO;
  BigInteger y = BigInteger.ONE;
  BigInteger z = BigInteger.ONE;

  /**
   * Copies the coordinates by reference; BigInteger is immutable, so sharing them is enough.
   */
  void set(EdPoint p)
  {
    x = p.x;
    y = p.y;
    z = p.z;
  }
}
