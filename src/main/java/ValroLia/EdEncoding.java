package ValroLia;

import java.math.BigInteger;

/**
 * Ed25519 and Ed448 (RFC 8032) on Edwards curves a*x^2 + y^2 = 1 + d*x^2*y^2 in projective
 * coordinates, and X25519/X448 (RFC 7748). Byte strings and scalars are little-endian; the Ed448
 * scalars are 14 32-bit limbs.
 */
public class EdEncoding
{
  private static final BigInteger ONE = BigInteger.ONE;
  private static final BigInteger P25519 =
      ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
  private static final BigInteger P448 =
      ONE.shiftLeft(448).subtract(ONE.shiftLeft(224)).subtract(ONE);
  /**
   * a = p - 1 is -1. d is -121665/121666, which the constructor reduces mod p.
   */
  private static final Curve ED25519 = new Curve(P25519,
      P25519.subtract(ONE),
      BigInteger.valueOf(-121665)
          .multiply(BigInteger.valueOf(121666).modInverse(P25519)),
      ONE.shiftLeft(252).add(
          new BigInteger("27742317777372353535851937790883648493")),
      32, "46316835694926478169428394003475163141307993866256225615783033603165"
          + "251855960");
  /**
   * Ed448 uses a = 1 and d = -39081, written as p - 39081.
   */
  private static final Curve ED448 = new Curve(P448, ONE,
      P448.subtract(BigInteger.valueOf(39081)),
      ONE.shiftLeft(446).subtract(new BigInteger("138180668098951153520073867"
          + "48515426880336692474882178609894547503885")),
      57, "29881921007848149267601793044393067343754404015408024209592824137233"
          + "1506189835876003536878655418784733982303233503462500531545062832660");

  // One Edwards curve: field prime p, coefficients a and d, group order l, encoded length, base B.
  private static final class Curve
  {
    final BigInteger p, a, d, l;
    final int len;
    final EdPoint base = new EdPoint();

    Curve(BigInteger p, BigInteger a, BigInteger d, BigInteger l, int len,
        String baseY)
    {
      this.p = p;
      this.a = a;
      // d may arrive negative, as for Ed25519; reducing it keeps every product non-negative mod p.
      this.d = d.mod(p);
      this.l = l;
      this.len = len;
      byte[] enc = new byte[len];
      // The base is given by y alone with the sign bit clear, so decode picks the even x.
      putLe(new BigInteger(baseY), enc, 0, len);
      decode(this, base, enc);
    }
  }

  // ---- Ed25519 ----

  /**
   * h[0..31] = (the 64-byte h) mod L.
   */
  public static void reduceHash(byte[] h)
  {
    // Bytes 32..63 of h are left as they were.
    putLe(le(h, 0, 64).mod(ED25519.l), h, 0, 32);
  }

  /**
   * out = [a]B, a being a[0..31].
   */
  public static void scalarBaseMult(EdPoint out, byte[] a)
  {
    mul(ED25519, out, ED25519.base, le(a, 0, 32));
  }

  public static void encodePoint(byte[] out, EdPoint p)
  {
    encode(ED25519, out, p);
  }

  /**
   * out[off..off+31] = (a * b + c) mod L over bytes 0..31 of each.
   */
  public static void computeS(byte[] out, int off, byte[] a, byte[] b,
      byte[] c)
  {
    putLe(le(a, 0, 32).multiply(le(b, 0, 32)).add(le(c, 0, 32))
        .mod(ED25519.l), out, off, 32);
  }

  /**
   * out = -A for the 32-byte encoding A; false if it does not decode.
   */
  public static boolean decodePointNegated(EdPoint out, byte[] in)
  {
    if (!decode(ED25519, out, in))
    {
      return false;
    }
    // On an Edwards curve -(x, y) = (-x, y). The mod maps x = 0 to 0 rather than p.
    out.x = ED25519.p.subtract(out.x).mod(ED25519.p);
    return true;
  }

  /**
   * out = [k]A + [S]B (A as decodePointNegated left it, so R' = [S]B - [k]A).
   */
  public static void doubleScalarMult(EdScalar out, byte[] k, EdPoint a,
      byte[] s)
  {
    EdPoint ka = new EdPoint();
    mul(ED25519, ka, a, le(k, 0, 32));
    mul(ED25519, out, ED25519.base, le(s, 0, 32));
    add(ED25519, out, out, ka);
  }

  // ---- X25519 / X448 (RFC 7748) ----

  public static void x25519(byte[] k, byte[] u, byte[] out)
  {
    ladder(k, u, out, 32, 255, 3, P25519, 121665);
  }

  public static void x448(byte[] k, byte[] u, byte[] out)
  {
    ladder(k, u, out, 56, 448, 2, P448, 39081);
  }

  private static void ladder(byte[] k, byte[] u, byte[] out, int len,
      int bits, int low, BigInteger p, long a24)
  {
    BigInteger mask = ONE.shiftLeft(bits).subtract(ONE);
    // Clamping keeps the low `bits` bits, clears the low `low` bits (cofactor 8 or 4) and sets bit
    // bits-1.
    BigInteger s = le(k, 0, len).and(mask).shiftRight(low).shiftLeft(low)
        .setBit(bits - 1);
    // u is masked the same way: this clears bit 255 for X25519 and keeps all 448 bits for X448. It
    // is then reduced mod p.
    BigInteger x1 = le(u, 0, len).and(mask).mod(p), x2 = ONE;
    BigInteger z2 = BigInteger.ZERO, x3 = x1, z3 = ONE, t;
    BigInteger c24 = BigInteger.valueOf(a24);
    // Montgomery ladder: (x2:z2) holds [s']u and (x3:z3) holds [s'+1]u for the scalar prefix s'
    // read so far. Swapping before and after each step lets one formula serve both bit values.
    for (int i = bits - 1; i >= 0; i--)
    {
      boolean bit = s.testBit(i);
      if (bit)
      {
        t = x2; x2 = x3; x3 = t;
        t = z2; z2 = z3; z3 = t;
      }
      BigInteger a = x2.add(z2), aa = a.multiply(a).mod(p);
      BigInteger b = x2.subtract(z2), bb = b.multiply(b).mod(p);
      BigInteger e = aa.subtract(bb);
      BigInteger da = x3.subtract(z3).multiply(a).mod(p);
      BigInteger cb = x3.add(z3).multiply(b).mod(p);
      x3 = da.add(cb).pow(2).mod(p);
      z3 = x1.multiply(da.subtract(cb).pow(2)).mod(p);
      x2 = aa.multiply(bb).mod(p);
      // a24 = (A - 2)/4 for the Montgomery coefficient A: 121665 or 39081.
      z2 = e.multiply(aa.add(c24.multiply(e))).mod(p);
      if (bit)
      {
        t = x2; x2 = x3; x3 = t;
        t = z2; z2 = z3; z3 = t;
      }
    }
    // By Fermat, z2^(p-2) is z2^-1, so this is x2 / z2. z2 = 0 gives output 0.
    putLe(x2.multiply(z2.modPow(p.subtract(BigInteger.TWO), p)).mod(p), out,
        0, len);
  }

  // ---- Ed448 ----

  /**
   * out = in[0..55]; nonzero iff that is below L and in[56], if present, is 0.
   */
  public static int decodeScalar448(int[] out, byte[] in)
  {
    // 56 bytes fill exactly 14 limbs of 32 bits.
    BigInteger v = le(in, 0, 56);
    toLimbs(v, out);
    // A 57-byte input must also have a zero last byte.
    boolean ok = v.compareTo(ED448.l) < 0 && (in.length < 57 || in[56] == 0);
    return ok ? 1 : 0;
  }

  /**
   * out = in[0..len) mod L.
   */
  public static void bytesToLimbs(int[] out, byte[] in, int len)
  {
    toLimbs(le(in, 0, len).mod(ED448.l), out);
  }

  /**
   * out = [k]B.
   */
  public static void scalarBaseMult448(Ed448Point out, int[] k)
  {
    mul(ED448, out, ED448.base, limbs(k, k.length));
  }

  public static void encodePoint448(byte[] out, Ed448Point p)
  {
    encode(ED448, out, p);
  }

  /**
   * r = (r + k * s) mod L over the first rLen, kLen, sLen limbs; flag is not used here.
   */
  public static void combineLimbs(int[] r, int rLen, int[] k, int kLen,
      int[] s, int sLen, int flag)
  {
    toLimbs(limbs(r, rLen).add(limbs(k, kLen).multiply(limbs(s, sLen)))
        .mod(ED448.l), r);
  }

  public static void encodeLimbs(byte[] out, int[] limbs, int nBytes)
  {
    putLe(limbs(limbs, limbs.length), out, 0, nBytes);
  }

  /**
   * out = the point encoded in in[0..56]; false if it does not decode.
   */
  public static boolean decodePoint448(Ed448Point out, byte[] in)
  {
    return decode(ED448, out, in);
  }

  /**
   * out = [s]B over the low bits of s.
   */
  public static void scalarBaseMult448(Ed448Field out, int[] s, int bits)
  {
    // Only the low `bits` bits of s are used.
    BigInteger k = limbs(s, s.length).and(ONE.shiftLeft(bits).subtract(ONE));
    mul(ED448, out, ED448.base, k);
  }

  public static void copyPoint448(EdPoint out, EdPoint p)
  {
    out.set(p);
  }

  /**
   * p = [k]p.
   */
  public static void scalarMult448(Ed448Field p, int[] k)
  {
    mul(ED448, p, p, limbs(k, k.length));
  }

  /**
   * p = p + t.
   */
  public static void addPoint448(Ed448Field p, Ed448Scalar t)
  {
    add(ED448, p, p, t);
  }

  /**
   * Brings p to affine form (z = 1).
   */
  public static void toAffine448(Ed448Field p)
  {
    BigInteger zi = p.z.modInverse(ED448.p);
    p.x = p.x.multiply(zi).mod(ED448.p);
    p.y = p.y.multiply(zi).mod(ED448.p);
    p.z = ONE;
  }

  public static boolean pointEquals448(Ed448Field a, Ed448Field b)
  {
    BigInteger p = ED448.p;
    // Projective equality by cross-multiplying: X1*Z2 = X2*Z1 and likewise for Y, with no
    // inversion.
    return a.x.multiply(b.z).subtract(b.x.multiply(a.z)).mod(p).signum() == 0
        && a.y.multiply(b.z).subtract(b.y.multiply(a.z)).mod(p).signum() == 0;
  }

  // ---- Edwards arithmetic ----

  // out = p + q (complete projective addition; out may be p or q).
  private static void add(Curve c, EdPoint out, EdPoint p, EdPoint q)
  {
    BigInteger m = c.p;
    BigInteger a = p.z.multiply(q.z).mod(m), b = a.multiply(a).mod(m);
    BigInteger cc = p.x.multiply(q.x).mod(m), d = p.y.multiply(q.y).mod(m);
    BigInteger e = c.d.multiply(cc).mod(m).multiply(d).mod(m);
    BigInteger f = b.subtract(e), g = b.add(e);
    BigInteger h = p.x.add(p.y).multiply(q.x.add(q.y)).subtract(cc)
        .subtract(d);
    // out is written only after every input is read, which is what lets out alias p or q.
    out.x = a.multiply(f).mod(m).multiply(h).mod(m);
    out.y = a.multiply(g).mod(m).multiply(d.subtract(c.a.multiply(cc)))
        .mod(m);
    out.z = f.multiply(g).mod(m);
  }

  // out = [k]p.
  private static void mul(Curve c, EdPoint out, EdPoint p, BigInteger k)
  {
    // base is a separate point, so out may be p, as scalarMult448 passes it.
    EdPoint base = new EdPoint(), r = new EdPoint();
    base.set(p);
    // Left-to-right double-and-add over k's bits.
    for (int i = k.bitLength() - 1; i >= 0; i--)
    {
      add(c, r, r, r);
      if (k.testBit(i))
      {
        add(c, r, r, base);
      }
    }
    out.set(r);
  }

  // y little-endian in len bytes, with the low bit of x in the top bit.
  private static void encode(Curve c, byte[] out, EdPoint pt)
  {
    BigInteger zi = pt.z.modInverse(c.p);
    BigInteger x = pt.x.multiply(zi).mod(c.p);
    putLe(pt.y.multiply(zi).mod(c.p), out, 0, c.len);
    if (x.testBit(0))
    {
      // For Ed448 the last byte is otherwise 0, since y < 2^448 fits in 56 bytes.
      out[c.len - 1] |= 0x80;
    }
  }

  // RFC 8032 5.1.3 / 5.2.3: x^2 = (y^2 - 1) / (d*y^2 - a).
  private static boolean decode(Curve c, EdPoint out, byte[] in)
  {
    int top = 8 * c.len - 1;
    BigInteger y = le(in, 0, c.len);
    // The top bit of the last byte carries the parity of x.
    boolean sign = y.testBit(top);
    y = y.clearBit(top);
    if (y.compareTo(c.p) >= 0)
    {
      return false;
    }
    BigInteger y2 = y.multiply(y).mod(c.p);
    BigInteger u = y2.subtract(ONE).multiply(
        c.d.multiply(y2).subtract(c.a).modInverse(c.p)).mod(c.p);
    BigInteger x;
    // For p = 3 mod 4 (Ed448), the root is u^((p+1)/4). Otherwise p = 5 mod 8 (Ed25519), and
    // u^((p+3)/8) is a root of u or of -u. In the second case, multiplying by 2^((p-1)/4), a
    // square root of -1, fixes it.
    if (c.p.testBit(1))
    {
      x = u.modPow(c.p.add(ONE).shiftRight(2), c.p);
    }
    else
    {
      x = u.modPow(c.p.add(BigInteger.valueOf(3)).shiftRight(3), c.p);
      if (!x.multiply(x).mod(c.p).equals(u))
      {
        x = x.multiply(BigInteger.TWO.modPow(c.p.subtract(ONE).shiftRight(2),
            c.p)).mod(c.p);
      }
    }
    // No root means no point. x = 0 with the sign bit set is non-canonical and is rejected.
    if (!x.multiply(x).mod(c.p).equals(u) || (x.signum() == 0 && sign))
    {
      return false;
    }
    if (x.testBit(0) != sign)
    {
      x = c.p.subtract(x);
    }
    out.x = x;
    out.y = y;
    out.z = ONE;
    return true;
  }

  private static BigInteger le(byte[] b, int off, int len)
  {
    byte[] be = new byte[len];
    for (int i = 0; i < len; i++)
    {
      // Reversing turns little-endian into BigInteger's big-endian, read unsigned.
      be[len - 1 - i] = b[off + i];
    }
    return new BigInteger(1, be);
  }

  private static void putLe(BigInteger v, byte[] out, int off, int len)
  {
    for (int i = 0; i < len; i++)
    {
      // Only the low 8*len bits are written; higher bits are dropped.
      out[off + i] = (byte) v.shiftRight(8 * i).intValue();
    }
  }

  private static BigInteger limbs(int[] v, int n)
  {
    BigInteger r = BigInteger.ZERO;
    for (int i = n - 1; i >= 0; i--)
    {
      // The mask reads each limb as unsigned; limb 0 is the least significant.
      r = r.shiftLeft(32).or(BigInteger.valueOf(v[i] & 0xffffffffL));
    }
    return r;
  }

  private static void toLimbs(BigInteger v, int[] out)
  {
    for (int i = 0; i < out.length; i++)
    {
      // intValue keeps the low 32 bits; bits beyond out.length limbs are dropped.
      out[i] = v.shiftRight(32 * i).intValue();
    }
  }
}
