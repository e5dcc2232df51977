/*
 * Creates and checks elliptic-curve key material for one curve type at a time. forCurve uses
 * curveType to choose which fields to fill. Ed25519 and Ed448 derive publicKey from a random
 * secretKey seed by hashing, clamping and a base-point multiplication. X25519 and X448 run the
 * ladder on a random privateKey. The curves with Weierstrass parameters draw a scalar below the
 * group order and multiply the generator. getKeyLength and getCurve are the switches the other
 * methods use to tell these families apart.
 */
package ValroLia;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The key material of one curve type. Weierstrass curves: the public point (publicX, publicY) and
 * the private scalar privateKey, big-endian. Ed25519/Ed448: publicKey and the secretKey seed
 * (RFC 8032). X25519/X448: publicKey (the u-coordinate) and the privateKey scalar (RFC 7748).
 */
public class EcKeyMaterial
{
  /**
   * Type codes stored in curveType; isEd25519, isEd448, getKeyLength and getCurve map them onto
   * the three key families.
   */
  public static final int CURVE_P256 = 1;
  public static final int CURVE_P384 = 2;
  public static final int CURVE_P521 = 3;
  // NIST B-233 (sect233r1), over GF(2^233).
  public static final int CURVE_B233 = 4;
  public static final int CURVE_ED25519 = 5;
  public static final int CURVE_ED25519PH = 6;
  public static final int CURVE_ED448 = 7;
  public static final int CURVE_ED448PH = 8;
  public static final int CURVE_X25519 = 9;
  public static final int CURVE_X448 = 10;

  /**
   * Built from hex once and shared by every key of the type; fieldType 24577 marks a prime-field
   * curve for CurveParams, and the last argument is the cofactor.
   */
  private static final CurveParams P256 = new CurveParams(24577,
      "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff",
      "ffffffff00000001000000000000000000000000fffffffffffffffffffffffc",
      "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b",
      "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296",
      "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5",
      "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 1);
  private static final CurveParams P384 = new CurveParams(24577,
      "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff"
          + "0000000000000000ffffffff",
      "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff"
          + "0000000000000000fffffffc",
      "b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac65639"
          + "8d8a2ed19d2a85c8edd3ec2aef",
      "aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f2"
          + "5dbf55296c3a545e3872760ab7",
      "3617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1"
          + "ce1d7e819d7a431d7c90ea0e5f",
      "ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0d"
          + "b248b0a77aecec196accc52973", 1);
  private static final CurveParams P521 = new CurveParams(24577,
      "1" + "f".repeat(130), "1" + "f".repeat(129) + "c",
      "51953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef109e15619"
          + "3951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00",
      "c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d3dbaa14b"
          + "5e77efe75928fe1dc127a2ffa8de3348b3c1856a429bf97e7e31c2e5bd66",
      "11839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e662c97e"
          + "e72995ef42640c550b9013fad0761353c7086a272c24088be94769fd16650",
      "1" + "f".repeat(65) + "a51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47"
          + "aebb6fb71e91386409", 1);
  // f = x^233 + x^74 + 1, a = 1.
  private static final CurveParams B233 = new CurveParams(24578,
      "20000000000000000000000000000000000000004000000000000000001", "1",
      "66647ede6c332c7f8c0923bb58213b333b20e9ce4281fe115f7d8f90ad",
      "fac9dfcbac8313bb2139f1bb755fef65bc391f8b36f8f8eb7371fd558b",
      "1006a08a41903350678e58528bebf8a0beff867a7ca36716f7e01f81052",
      "1000000000000000000000000000013e974e72f8a6922031d2603cfe0d7", 2);
  /**
   * The Montgomery curves get fieldType 0 and only a modulus and a group order, so
   * CurveParams.isValid accepts them without coefficients or a generator.
   */
  private static final CurveParams C25519 = new CurveParams(0,
      "7fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffed", null,
      null, null, null,
      "1000000000000000000000000000000014def9dea2f79cd65812631a5cf5d3ed", 8);
  private static final CurveParams C448 = new CurveParams(0,
      "fffffffffffffffffffffffffffffffffffffffffffffffffffffffe" + "f".repeat(56),
      null, null, null, null, "3" + "f".repeat(55) + "7cca23e9c44edb49aed636"
          + "90216cc2728dc58f552378c292ab5844f3", 4);
  private static final SecureRandom RANDOM = new SecureRandom();

  public int curveType;
  public byte[] publicX;
  public byte[] publicY;
  public byte[] privateKey;
  public byte[] secretKey;
  public byte[] publicKey;

  /**
   * Fresh key material of a curve type.
   */
  public static EcKeyMaterial forCurve(int curveType) throws CryptoException
  {
    EcKeyMaterial key = new EcKeyMaterial();
    key.curveType = curveType;
    // Zero for the Weierstrass types; the Edwards and Montgomery branches below size their seeds
    // and encodings from it.
    int len = key.getKeyLength();
    if (key.isEd25519())
    {
      key.secretKey = random(len);
      // 64-byte SHA-512 digest of the seed; scalarBaseMult reads only its first 32 bytes as a
      // little-endian scalar.
      byte[] h = CryptoUtil.newDigest("SHA512").hashBytes(key.secretKey);
      // RFC 8032 clamping: clearing the low three bits makes the scalar a multiple of 8, and byte
      // 31 keeps its low six bits with bit 6 set, making bit 254 the top bit.
      h[0] &= 0xf8;
      h[31] = (byte) (h[31] & 63 | 64);
      EdPoint a = new EdPoint();
      EdEncoding.scalarBaseMult(a, h);
      key.publicKey = new byte[len];
      EdEncoding.encodePoint(key.publicKey, a);
    }
    else if (key.isEd448())
    {
      key.secretKey = random(len);
      Shake shake = new Shake();
      // 912 bits is 114 bytes of SHAKE output; only bytes 0..55 become the scalar.
      shake.setBitLength(912);
      byte[] h = shake.hashRange(key.secretKey, 0, len);
      // Clears the two low bits and sets the top bit of byte 55, the highest byte that
      // decodeScalar448 turns into limbs.
      h[0] &= 0xfc;
      h[55] |= 0x80;
      int[] s = new int[14];
      // Repacks the 56 clamped bytes into 14 little-endian 32-bit limbs for scalarBaseMult448.
      EdEncoding.decodeScalar448(s, h);
      Ed448Point a = new Ed448Point();
      EdEncoding.scalarBaseMult448(a, s);
      key.publicKey = new byte[len];
      EdEncoding.encodePoint448(key.publicKey, a);
    }
    else if (key.isX25519() || key.isX448())
    {
      // There is no clamping here because the ladder masks the scalar, clears its low bits and
      // sets its top bit itself.
      key.privateKey = random(len);
      byte[] base = new byte[len];
      // The base u-coordinate is little-endian, so setting byte 0 alone gives u = 9 for X25519 and
      // u = 5 for X448.
      base[0] = (byte) (key.isX25519() ? 9 : 5);
      key.publicKey = new byte[len];
      if (key.isX25519())
      {
        EdEncoding.x25519(key.privateKey, base, key.publicKey);
      }
      else
      {
        EdEncoding.x448(key.privateKey, base, key.publicKey);
      }
    }
    else if (key.getCurve() != null)
    {
      CurveParams curve = key.getCurve();
      BigInteger n = new BigInteger(1, curve.groupOrder), d;
      // Rejection sampling: each draw has as many bits as n and is retried while it is 0 or at
      // least n, so d ends up uniform in 1..n-1.
      do
      {
        d = new BigInteger(n.bitLength(), RANDOM);
      }
      while (d.signum() == 0 || d.compareTo(n) >= 0);
      FieldElement dEl = new FieldElement();
      dEl.set(d);
      // Left-padded to the byte length of n, so a small d still has a fixed width.
      key.privateKey = CurveMath.toBytes(dEl, curve.groupOrder.length);
      // Throwaway key whose public point is the generator, so the multiplication below yields
      // [d]G.
      EcKeyMaterial g = new EcKeyMaterial();
      g.curveType = curveType;
      g.publicX = curve.generatorX;
      g.publicY = curve.generatorY;
      byte[][] q = EdDsaEngine.scalarMultiplyXY(key.privateKey, g, false);
      key.publicX = q[0];
      key.publicY = q[1];
    }
    else
    {
      // Reached only for codes outside 1..10, since every code in that range is caught by one of
      // the branches above.
      throw new CryptoException("Unsupported curve type " + curveType);
    }
    return key;
  }

  private static byte[] random(int len)
  {
    byte[] b = new byte[len];
    RANDOM.nextBytes(b);
    return b;
  }

  public boolean isInitialized()
  {
    // Only the public parts count, so a key holding just privateKey or secretKey reports false.
    return publicKey != null || publicX != null;
  }

  /**
   * Takes src's curve type and public parts, and its private parts if includePrivate.
   */
  public void copyFrom(EcKeyMaterial src, boolean includePrivate)
  {
    curveType = src.curveType;
    publicX = ByteUtil.copy(src.publicX);
    publicY = ByteUtil.copy(src.publicY);
    publicKey = ByteUtil.copy(src.publicKey);
    // Without includePrivate both private fields become null, so encodePrivate on the copy throws.
    privateKey = includePrivate ? ByteUtil.copy(src.privateKey) : null;
    secretKey = includePrivate ? ByteUtil.copy(src.secretKey) : null;
  }

  /**
   * The parts of the curve type are present with their lengths; fullCheck also requires a
   * Weierstrass public point to lie on the curve.
   */
  public boolean validate(boolean fullCheck)
  {
    int len = getKeyLength();
    if (len > 0)
    {
      // X25519/X448 keep their scalar in privateKey and Ed keys keep their seed in secretKey; a
      // missing private part is allowed, but a wrong length is not.
      byte[] priv = isX25519() || isX448() ? privateKey : secretKey;
      return publicKey != null && publicKey.length == len
          && (priv == null || priv.length == len);
    }
    CurveParams curve = getCurve();
    // Reached for the Weierstrass types and for unknown codes, where curve is null; an empty
    // privateKey fails, but any other length passes.
    if (curve == null || publicX == null || publicY == null
        || (privateKey != null && privateKey.length == 0))
    {
      return false;
    }
    return !fullCheck || curve.onCurve(publicX, publicY);
  }

  public boolean isPrehash()
  {
    return curveType == CURVE_ED25519PH || curveType == CURVE_ED448PH;
  }

  /**
   * The domain parameters of a Weierstrass, X25519 or X448 key; null for EdDSA keys.
   */
  public CurveParams getCurve()
  {
    switch (curveType)
    {
      case CURVE_P256:
        return P256;
      case CURVE_P384:
        return P384;
      case CURVE_P521:
        return P521;
      case CURVE_B233:
        return B233;
      case CURVE_X25519:
        return C25519;
      case CURVE_X448:
        return C448;
      default:
        return null;
    }
  }

  /**
   * A peer key for a derivation must be a public key of the same curve type.
   */
  public void bindPeer(EcKeyMaterial peer) throws CryptoException
  {
    if (peer == null || peer.curveType != curveType || !peer.isInitialized())
    {
      throw new CryptoException("The peer key does not match this curve.");
    }
  }

  public byte[] encodePrivate() throws CryptoException
  {
    if (privateKey == null)
    {
      throw new CryptoException("A private key is required.");
    }
    // Returns the stored array itself, so a caller that writes into it changes this key.
    return privateKey;
  }

  /**
   * SP 800-56A OtherInfo: algId || partyU || partyV || suppPub || suppPriv (null parts left out).
   */
  public static byte[] buildInfo(byte[] algId, byte[] partyU, byte[] partyV,
      byte[] suppPub, byte[] suppPriv)
  {
    return CryptoUtil.concat(CryptoUtil.concat(algId, partyU),
        CryptoUtil.concat(partyV, CryptoUtil.concat(suppPub, suppPriv)));
  }

  public boolean isX25519()
  {
    return curveType == CURVE_X25519;
  }

  public boolean isX448()
  {
    return curveType == CURVE_X448;
  }

  public boolean isEd25519()
  {
    return curveType == CURVE_ED25519 || curveType == CURVE_ED25519PH;
  }

  public boolean isEd448()
  {
    return curveType == CURVE_ED448 || curveType == CURVE_ED448PH;
  }

  /**
   * The length of publicKey: 32 (Ed25519, X25519), 57 (Ed448) or 56 (X448); 0 for the
   * Weierstrass curves, which keep publicX and publicY.
   */
  public int getKeyLength()
  {
    if (isEd25519() || isX25519())
    {
      return 32;
    }
    // Zero marks the keys that use publicX/publicY; validate branches on it.
    return isEd448() ? 57 : isX448() ? 56 : 0;
  }
}
