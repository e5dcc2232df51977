package ValroLia;

import java.math.BigInteger;

/**
 * Domain parameters of a curve: the generator G, the coefficients a and b, the field modulus (the
 * prime p for fieldType 24577: y^2 = x^3 + ax + b, or the reduction polynomial f for fieldType
 * 24578: y^2 + xy = x^3 + ax^2 + b over GF(2^m)) and the group order n. The X25519/X448 curves
 * carry p and n only.
 */
public class CurveParams
{
  public byte[] groupOrder;
  public byte[] fieldModulus;
  public byte[] coefficientA;
  public byte[] coefficientB;
  public byte[] generatorX;
  public byte[] generatorY;
  // Window width of the scalar multiplication; results do not depend on it.
  public int windowBits = 4;
  public int fieldType;
  public int cofactor;

  CurveParams(int fieldType, String p, String a, String b, String gx,
      String gy, String n, int cofactor)
  {
    this.fieldType = fieldType;
    fieldModulus = bytes(p);
    coefficientA = bytes(a);
    coefficientB = bytes(b);
    generatorX = bytes(gx);
    generatorY = bytes(gy);
    groupOrder = bytes(n);
    this.cofactor = cofactor;
  }

  private static byte[] bytes(String hex)
  {
    if (hex == null)
    {
      return null;
    }
    FieldElement v = new FieldElement();
    v.set(new BigInteger(hex, 16));
    // The length is the value's own byte count, so toByteArray's sign byte is dropped. A zero
    // value gives an empty array, which isValid treats as missing.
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
    if (empty(fieldModulus) || empty(groupOrder))
    {
      return false;
    }
    // Other field types carry no generator (the X25519/X448 parameters use 0), so they need only p
    // and n.
    if (fieldType != 24577 && fieldType != 24578)
    {
      return true;
    }
    return !empty(coefficientA) && !empty(coefficientB) && !empty(generatorX)
        && !empty(generatorY) && onCurve(generatorX, generatorY);
  }

  boolean onCurve(byte[] xb, byte[] yb)
  {
    // All inputs are read as unsigned big-endian.
    BigInteger p = new BigInteger(1, fieldModulus), a = new BigInteger(1, coefficientA);
    BigInteger b = new BigInteger(1, coefficientB), x = new BigInteger(1, xb);
    BigInteger y = new BigInteger(1, yb);
    if (fieldType == 24577)
    {
      // y^2 - x^3 - ax - b reduced mod p. BigInteger.mod is never negative, so only 0 means the
      // point lies on the curve.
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
    int bits = new BigInteger(1, fieldModulus).bitLength();
    // The reduction polynomial has degree m and so m + 1 bits; B233's 234-bit f gives 233.
    return fieldType == 24578 ? bits - 1 : bits;
  }

  /**
   * out = big-endian src mod fieldMod, in the plain representation.
   */
  public static void decodeMod(byte[] src, FieldElement fieldMod,
      FieldElement out)
  {
    // src is read unsigned, so a leading byte of 0x80 or above stays positive.
    out.set(new BigInteger(1, src).mod(fieldMod.value));
  }
}
