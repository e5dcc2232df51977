package ValroLia;

import java.math.BigInteger;

/**
 * An unsigned integer of any size. size is the number of 32-bit limbs in use, 0 for zero; the
 * coordinates CurveMath returns keep the limb width of their field, and size 0 for the point at
 * infinity.
 */
public class FieldElement
{
  BigInteger value = BigInteger.ZERO;
  public int size;

  void set(BigInteger v)
  {
    value = v;
    // Rounds the bit count up to whole 32-bit limbs: 33 bits give 2 limbs, and zero gives 0.
    size = (v.bitLength() + 31) >>> 5;
  }

  /**
   * out = the big-endian unsigned src[off..off+len).
   */
  public static void decode(byte[] src, int off, int len, FieldElement out)
  {
    out.set(new BigInteger(1, src, off, len));
  }

  public static int bitLength(FieldElement a)
  {
    return a.value.bitLength();
  }

  public static boolean isAtLeast(FieldElement a, FieldElement b)
  {
    return a.value.compareTo(b.value) >= 0;
  }

  public static boolean isZero(FieldElement a)
  {
    return a.value.signum() == 0;
  }

  public static boolean isEqual(FieldElement a, FieldElement b)
  {
    return a.value.equals(b.value);
  }

  public static void mod(FieldElement a, FieldElement m, FieldElement out)
  {
    // BigInteger.mod needs a positive m and always yields a value in [0, m).
    out.set(a.value.mod(m.value));
  }

  /**
   * dst = src.
   */
  public static void copy(FieldElement dst, FieldElement src)
  {
    // Shares the immutable BigInteger, so a later set() on src leaves dst unchanged.
    dst.value = src.value;
    dst.size = src.size;
  }

  public static void shiftRight(FieldElement a, int bits)
  {
    // Shifting a non-negative value only drops low bits, and size shrinks to match.
    a.set(a.value.shiftRight(bits));
  }

  public static void addInt(FieldElement a, int v, FieldElement out)
  {
    out.set(a.value.add(BigInteger.valueOf(v)));
  }

  /**
   * out = a^-1 mod m. scratch is a work register; this version does not need it.
   */
  public static void modInverse(FieldElement a, FieldElement m,
      FieldElement scratch, FieldElement out)
  {
    // Throws ArithmeticException when a has no inverse mod m or m is not positive.
    out.set(a.value.modInverse(m.value));
  }

  /**
   * out = a * b, unreduced.
   */
  public static void multiply(FieldElement a, FieldElement b,
      FieldElement out)
  {
    out.set(a.value.multiply(b.value));
  }

  /**
   * out = a + b, unreduced; out may be a.
   */
  public static void add(FieldElement a, FieldElement b, FieldElement out)
  {
    out.set(a.value.add(b.value));
  }
}
