package ValroLia;

import java.math.BigInteger;

/**
 * Domain parameters of a curve. The field names do not follow their roles: curveD/curveE hold the
 * generator G, baseX/baseY the coefficients a and b, order the field prime p (fieldType 24577:
 * y^2 = x^3 + ax + b) or the reduction polynomial f (fieldType 24578: y^2 + xy = x^3 + ax^2 + b
 * over GF(2^m)), and modulus the group order n. The X25519/X448 curves carry p and n only.
 */
public class CurveParams
{
  public byte[] modulus;
  public byte[] order;
  public byte[] baseX;
  public byte[] baseY;
  public byte[] curveD;
  public byte[] curveE;
  // Window width of the scalar multiplication; results do not depend on it.
  public int windowBits = 4;
  public int fieldType;
  // The cofactor h.
  public int squarings;

  CurveParams(int fieldType, String p, String a, String b, String gx,
      String gy, String n, int cofactor)
  {
    this.fieldType = fieldType;
    order = bytes(p);
    baseX = bytes(a);
    baseY = bytes(b);
    curveD = bytes(gx);
    curveE = bytes(gy);
    modulus = bytes(n);
    squarings = cofactor;
  }

  private static byte[] bytes(String hex)
  {
    if (hex == null)
    {
      return null;
    }
    FieldElement v = new FieldElement();
    v.set(new BigInteger(hex, 16));
    return CurveMath.toBytes(v, (v.value.bitLength() + 7) >> 3);
  }

  private static boolean empty(byte[] b)
  {
    return b == null || b.length == 0;
  }

  /**
   * The parameters are complete and, for a Weierstrass curve, G lies on the curve.
   */
  public boolean isValid()
  {
    if (empty(order) || empty(modulus))
    {
      return false;
    }
    if (fieldType != 24577 && fieldType != 24578)
    {
      return true;
    }
    return !empty(baseX) && !empty(baseY) && !empty(curveD) && !empty(curveE)
        && onCurve(curveD, curveE);
  }

  boolean onCurve(byte[] xb, byte[] yb)
  {
    BigInteger p = new BigInteger(1, order), a = new BigInteger(1, baseX);
    BigInteger b = new BigInteger(1, baseY), x = new BigInteger(1, xb);
    BigInteger y = new BigInteger(1, yb);
    if (fieldType == 24577)
    {
      return y.multiply(y).subtract(x.pow(3)).subtract(a.multiply(x))
          .subtract(b).mod(p).signum() == 0;
    }
    // y(y + x) = x^2(x + a) + b
    return CurveMath.gmul(y, y.xor(x), p)
        .equals(CurveMath.gmul(CurveMath.gmul(x, x, p), x.xor(a), p).xor(b));
  }

  /**
   * Bit size of a coordinate: bits of p, or m for GF(2^m).
   */
  public int bitLength()
  {
    int bits = new BigInteger(1, order).bitLength();
    return fieldType == 24578 ? bits - 1 : bits;
  }

  /**
   * out = big-endian src mod fieldMod, in the plain representation.
   */
  public static void mulParam(byte[] src, FieldElement fieldMod,
      FieldElement out)
  {
    out.set(new BigInteger(1, src).mod(fieldMod.value));
  }
}
