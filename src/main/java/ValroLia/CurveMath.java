package ValroLia;

import java.math.BigInteger;

/**
 * Affine point arithmetic on short Weierstrass curves: y^2 = x^3 + ax + b over the prime field F_p
 * (the *Prime routines, fieldType 24577) and y^2 + xy = x^3 + ax^2 + b over GF(2^m) with reduction
 * polynomial f (the *Binary routines, fieldType 24578). A point with x of size 0 is the point at
 * infinity. Scalars are multiplied with a fixed window of windowBits bits.
 */
public class CurveMath
{
  private static final BigInteger THREE = BigInteger.valueOf(3);

  /**
   * (outX, outY) = [k](Px, Py) over F_p.
   */
  public static void multiplyPrime(FieldElement px, FieldElement py,
      FieldElement p, FieldElement a, FieldElement k, int windowBits,
      FieldElement outX, FieldElement outY)
  {
    put(multiply(point(px, py), k.value, windowBits, p.value, a.value,
        false), p, outX, outY);
  }

  /**
   * (outX, outY) = [k](Px, Py) over GF(2^m). The affine formulas need only a, so b is not read.
   */
  public static void multiplyBinary(FieldElement px, FieldElement py,
      FieldElement a, FieldElement b, FieldElement f, FieldElement k,
      int windowBits, FieldElement outX, FieldElement outY)
  {
    put(multiply(point(px, py), k.value, windowBits, f.value, a.value, true),
        f, outX, outY);
  }

  /**
   * (outX, outY) = P1 + P2 over F_p. A single addition has no window.
   */
  public static void addPrime(FieldElement p1x, FieldElement p1y,
      FieldElement p2x, FieldElement p2y, FieldElement p, FieldElement a,
      int windowBits, FieldElement outX, FieldElement outY)
  {
    put(add(point(p1x, p1y), point(p2x, p2y), p.value, a.value, false), p,
        outX, outY);
  }

  /**
   * (outX, outY) = P1 + P2 over GF(2^m).
   */
  public static void addBinary(FieldElement p1x, FieldElement p1y,
      FieldElement p2x, FieldElement p2y, FieldElement a, FieldElement f,
      int windowBits, FieldElement outX, FieldElement outY)
  {
    put(add(point(p1x, p1y), point(p2x, p2y), f.value, a.value, true), f,
        outX, outY);
  }

  /**
   * v big-endian in exactly len bytes (left-padded with zeros).
   */
  public static byte[] toBytes(FieldElement v, int len)
  {
    // toByteArray is two's complement and may add a leading zero sign byte; copying only the last
    // n bytes drops it. Example: 0x80 gives {0x00, 0x80}, so len 1 yields {0x80} and len 3 yields
    // {0x00, 0x00, 0x80}. Bytes above len are dropped.
    byte[] b = v.value.toByteArray();
    byte[] out = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, out, len - n, n);
    return out;
  }

  private static BigInteger[] point(FieldElement x, FieldElement y)
  {
    // Only x's size marks infinity; y is not read then.
    return x.size == 0 ? null : new BigInteger[] { x.value, y.value };
  }

  // The coordinates keep the limb width of the field modulus m.
  private static void put(BigInteger[] pt, FieldElement m, FieldElement outX,
      FieldElement outY)
  {
    // The point at infinity is written out as (0, 0).
    if (pt == null)
    {
      outX.set(BigInteger.ZERO);
      outY.set(BigInteger.ZERO);
      return;
    }
    outX.set(pt[0]);
    outY.set(pt[1]);
    outX.size = m.size;
    outY.size = m.size;
  }

  private static BigInteger[] multiply(BigInteger[] base, BigInteger k,
      int windowBits, BigInteger m, BigInteger a, boolean binary)
  {
    // The window is clamped to 1..8 bits, so the table holds at most 256 entries.
    int w = Math.max(1, Math.min(windowBits, 8));
    BigInteger[][] table = new BigInteger[1 << w][];
    // table[i] = [i]base. table[0] stays null, the point at infinity.
    for (int i = 1; i < table.length; i++)
    {
      table[i] = add(table[i - 1], base, m, a, binary);
    }
    BigInteger[] r = null;
    // pos starts at k's bit length rounded up to a multiple of w, less w. Example: a 10-bit k with
    // w = 4 gives windows at 8, 4 and 0. For k = 0 the loop never runs and the result is infinity.
    for (int pos = (k.bitLength() + w - 1) / w * w - w; pos >= 0; pos -= w)
    {
      for (int i = 0; i < w; i++)
      {
        // w doublings shift the accumulated scalar left by one window before the next digit is
        // added.
        r = add(r, r, m, a, binary);
      }
      r = add(r, table[k.shiftRight(pos).intValue() & ((1 << w) - 1)], m, a,
          binary);
    }
    return r;
  }

  // P + Q; null is the point at infinity.
  private static BigInteger[] add(BigInteger[] p, BigInteger[] q,
      BigInteger m, BigInteger a, boolean binary)
  {
    if (p == null)
    {
      return q;
    }
    if (q == null)
    {
      return p;
    }
    BigInteger x1 = p[0], y1 = p[1], x2 = q[0], y2 = q[1], l, x3;
    if (binary)
    {
      if (x1.equals(x2))
      {
        // Q = -P = (x, x + y); this also covers doubling a point with x = 0.
        if (y2.equals(x1.xor(y1)))
        {
          return null;
        }
        // Doubling: l = x + y/x.
        l = x1.xor(gmul(y1, ginv(x1, m), m));
        x3 = gmul(l, l, m).xor(l).xor(a);
        return new BigInteger[] { x3,
            gmul(x1, x1, m).xor(gmul(l.xor(BigInteger.ONE), x3, m)) };
      }
      l = gmul(y1.xor(y2), ginv(x1.xor(x2), m), m);
      x3 = gmul(l, l, m).xor(l).xor(x1).xor(x2).xor(a);
      return new BigInteger[] { x3, gmul(l, x1.xor(x3), m).xor(x3).xor(y1) };
    }
    // Equal x over F_p means Q = P or Q = -P; the sum of the y's tells which.
    if (x1.equals(x2))
    {
      if (y1.add(y2).mod(m).signum() == 0)
      {
        return null;
      }
      // Doubling: l = (3x^2 + a) / 2y. y1 is nonzero here, since y1 = y2 and their sum is nonzero
      // mod m.
      l = x1.multiply(x1).multiply(THREE).add(a)
          .multiply(y1.shiftLeft(1).modInverse(m)).mod(m);
    }
    else
    {
      l = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(m)).mod(m);
    }
    x3 = l.multiply(l).subtract(x1).subtract(x2).mod(m);
    return new BigInteger[] { x3, l.multiply(x1.subtract(x3)).subtract(y1)
        .mod(m) };
  }

  /**
   * a * b in GF(2^m) = GF(2)[x]/(f).
   */
  static BigInteger gmul(BigInteger a, BigInteger b, BigInteger f)
  {
    BigInteger r = BigInteger.ZERO;
    // Carry-less shift-and-xor product, reduced by f once at the end.
    for (int i = b.bitLength() - 1; i >= 0; i--)
    {
      r = r.shiftLeft(1);
      if (b.testBit(i))
      {
        r = r.xor(a);
      }
    }
    return gmod(r, f);
  }

  private static BigInteger gmod(BigInteger r, BigInteger f)
  {
    int df = f.bitLength();
    while (r.bitLength() >= df)
    {
      // Each step cancels the top bit of r with f shifted to line up, so the degree falls below
      // deg f.
      r = r.xor(f.shiftLeft(r.bitLength() - df));
    }
    return r;
  }

  // a^-1 in GF(2^m) by the extended Euclidean algorithm over GF(2)[x]; a must not be 0.
  private static BigInteger ginv(BigInteger a, BigInteger f)
  {
    BigInteger u = gmod(a, f), v = f, g1 = BigInteger.ONE, g2 = BigInteger.ZERO;
    // Invariant: g1 * a = u and g2 * a = v modulo f. The loop ends when u is 1, leaving g1 = a^-1.
    while (u.bitLength() > 1)
    {
      int j = u.bitLength() - v.bitLength();
      if (j < 0)
      {
        BigInteger t = u;
        u = v;
        v = t;
        t = g1;
        g1 = g2;
        g2 = t;
        j = -j;
      }
      u = u.xor(v.shiftLeft(j));
      g1 = g1.xor(g2.shiftLeft(j));
    }
    return gmod(g1, f);
  }
}
