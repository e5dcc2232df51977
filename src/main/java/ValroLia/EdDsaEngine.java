/*
 * Signs and verifies with ECDSA over prime or binary field curves, and signs and verifies Ed25519
 * and Ed448 messages in plain, context and prehash forms. It also derives shared secrets from a
 * scalar multiply and an optional key derivation step. The signer keeps one key object, keyPair,
 * that every path reads; a key is loaded with setKeyPair, or built for the current curveType by
 * copyKeyPair when none is set. sign and verify send prehash keys to signMessage and verifyMessage
 * with an empty context, and send all other keys to signHash and verifyHash. deriveSecret and
 * deriveHashedSecret validate the key, bind the peer key, take the X coordinate from
 * scalarMultiplyX and then run the chosen KDF.
 */
package ValroLia;

import java.security.SecureRandom;

// ED25519, ED448, ECDSA and ECDH.
public class EdDsaEngine extends Signer
{

  /**
   * Shared zero-length array. It is the context for prehash calls made from sign and verify, and
   * it stands in for a null otherInfo in expandDigest.
   */
  private static final byte[] EMPTY_BYTES = new byte[0x0000];
  /**
   * One generator shared by every instance. signHash draws a fresh nonce from it on each pass of
   * its retry loop.
   */
  private static final SecureRandom NONCE_RANDOM = new SecureRandom();
  /**
   * The single key store read by the signing, verification and derivation paths. setKeyPair copies
   * into this object rather than swapping it, while copyKeyPair may replace it with a new key for
   * the current curveType.
   */
  private EcKeyMaterial keyPair = new EcKeyMaterial();
  /**
   * Read only by signHash. A value of 1, together with strictEncoding, reduces the hash modulo n
   * instead of truncating it. Any value gives r followed by s.
   */
  private int mode = 0x0000;
  /**
   * Passed to EcKeyMaterial.validate by setKeyPair and validateKey. Nothing in this class assigns
   * it, so it stays false here.
   */
  private boolean validateKeys = false;
  /**
   * Chooses hash reduction over bit truncation: in signHash only when mode is 1, and in verifyHash
   * only for signatures that splitSignature did not parse.
   */
  private boolean strictEncoding = false;
  private int paddingHint = 0x0000;
  private int counterHint = 0x0000;
  private int fieldSize = 0x0100;
  private int reservedK = 0x0000;
  private int windowSize = 0x0002;
  private int reservedM = 0x0000;
  private boolean useDomain = false;
  private boolean enabled = true;
  private boolean fallbackMode = false;
  private boolean cacheFlag = false;

  /**
   * Fixed prefix hashed first in the Ed25519 context sign and verify paths. It is followed by the
   * context length byte and the context. It differs from the prehash copy below only in its last
   * byte, 0x00 here and 0x01 there.
   */
  private static final byte[] ed25519DomainPrefix =
  {
      0x53, 0x69, 0x67, 0x45,
      0x64, 0x32, 0x35, 0x35,
      0x31, 0x39, 0x20, 0x6E,
      0x6F, 0x20, 0x45, 0x64,
      0x32, 0x35, 0x35, 0x31,
      0x39, 0x20, 0x63, 0x6F,
      0x6C, 0x6C, 0x69, 0x73,
      0x69, 0x6F, 0x6E, 0x73,
      0x00
  };

  /**
   * Prefix for the Ed25519 prehash paths. Its final 0x01 separates these hashes from the context
   * variant, which uses the same bytes ending in 0x00.
   */
  private static final byte[] ed25519DomainPrefixPh =
  {
      0x53, 0x69, 0x67, 0x45,
      0x64, 0x32, 0x35, 0x35,
      0x31, 0x39, 0x20, 0x6E,
      0x6F, 0x20, 0x45, 0x64,
      0x32, 0x35, 0x35, 0x31,
      0x39, 0x20, 0x63, 0x6F,
      0x6C, 0x6C, 0x69, 0x73,
      0x69, 0x6F, 0x6E, 0x73,
      0x01
  };

  /**
   * Prefix absorbed first in the Ed448 plain sign and verify hashes, before the context length and
   * the context.
   */
  private static final byte[] ed448Label =
  {
      0x53, 0x69, 0x67, 0x45,
      0x64, 0x34, 0x34, 0x38,
      0x00
  };

  /**
   * Prefix for the Ed448 prehash paths. It matches ed448Label except for the final byte, 0x01.
   */
  private static final byte[] ed448LabelPh =
  {
      0x53, 0x69, 0x67, 0x45,
      0x64, 0x34, 0x34, 0x38,
      0x01
  };

  private static final byte[] derivePkLabel =
  {
      'd', 'e', 'r', 'i',
      'v', 'e', 'p', 'k'
  };
  private static final byte[] signOnceLabel =
  {
      's', 'i', 'g', 'n',
      'o', 'n', 'c', 'e'
  };

  /**
   * Set the signature encoding mode. Mode 0 returns r and s
   * concatenated as raw bytes.
   */
  @SuppressWarnings("unused")
  public void setMode(int mode)
  {
    this.mode = mode;
  }

  @SuppressWarnings("unused")
  public void setKeyFlag(int curveType)
  {
    // Writes straight into the held key. copyKeyPair reads this value when it has to build a key
    // because none is initialized.
    keyPair.curveType = curveType;
  }

  public EcKeyMaterial getKeyPair()
  {
    return keyPair;
  }

  @SuppressWarnings("unused")
  public EcKeyMaterial copyKeyPair(boolean privateKey) throws CryptoException
  {
    // With no key material loaded, a key for the stored curveType is created and kept as this
    // signer's key, so later sign and verify calls use it too.
    if (!keyPair.isInitialized())
    {
      keyPair = EcKeyMaterial.forCurve(keyPair.curveType);
    }
    // The caller gets a separate object. The flag tells copyFrom whether to bring the private
    // parts along.
    EcKeyMaterial copy = new EcKeyMaterial();
    copy.copyFrom(keyPair, privateKey);
    return copy;
  }

  /**
   * Load keys into signer.
   */
  @SuppressWarnings("unused")
  public void setKeyPair(EcKeyMaterial keyPair) throws CryptoException
  {
    // The incoming key is checked before anything is copied, so a rejected key leaves the current
    // key as it was.
    if (keyPair.validate(validateKeys) == false)
    {
      throw new CryptoException("Specified ECC parameters are invalid.");
    }
    // The true flag copies the private parts as well, which signHash and signMessage need.
    this.keyPair.copyFrom(keyPair, true);
  }

  @Override
  public byte[] sign(byte[] hash) throws CryptoException
  {
    // Prehash keys go straight to the Edwards path with an empty context. The null and key checks
    // below only guard the ECDSA path.
    if (keyPair.isPrehash())
    {
      return signMessage(hash, true, EMPTY_BYTES);
    }
    if (hash == null)
    {
      throw new NullParameterException("rgbHash");
    }
    // ECDSA signing needs both public coordinates and the private scalar. signHash checks the
    // remaining curve parts.
    if (keyPair.publicX == null || keyPair.publicY == null)
    {
      throw new CryptoException("Specified ECC parameters are invalid.");
    }
    if (keyPair.privateKey == null)
    {
      throw new CryptoException("Cannot sign without a private key.");
    }
    return signHash(hash);
  }

  @Override
  public boolean verify(byte[] hash, byte[] signature) throws CryptoException
  {
    // The prehash branch passes the hash as an already hashed message. ed25519PhVerify and
    // ed448PhVerify then require it to be 64 bytes.
    if (keyPair.isPrehash())
    {
      return verifyMessage(hash, signature, true, EMPTY_BYTES);
    }
    if (hash == null)
    {
      throw new NullParameterException("rgbHash");
    }
    if (signature == null)
    {
      throw new NullParameterException("rgbSignature");
    }
    if (keyPair.publicX == null || keyPair.publicY == null)
    {
      throw new CryptoException("Specified ECC parameters are invalid.");
    }
    // verifyHash answers false for malformed or out-of-range signatures. It throws only for
    // missing curve material, an invalid key or an unsupported field.
    return verifyHash(hash, signature);
  }

  /**
   * Derive secret key using TLS or named cipher mode.
   */
  @SuppressWarnings("unused")
  public byte[] deriveSecret(EcKeyMaterial theirKey, int tlsEnc,
      byte[] tlsLabel, byte[] tlsSeed, byte[] algId) throws CryptoException
  {
    // tlsEnc picks the output. 12 needs a label and a 64-byte seed and yields 48 bytes, 99 returns
    // the raw shared X coordinate, and any other value goes to CryptoUtil.derive.
    return deriveRawSecret(theirKey, tlsEnc, tlsLabel, tlsSeed, algId);
  }

  /**
   * Derive a shared secret and expand it with a digest based KDF.
   */
  @SuppressWarnings("unused")
  public byte[] deriveHashedSecret(EcKeyMaterial theirKey, String digestType,
      byte[] algId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo,
      byte[] suppPrivInfo) throws CryptoException
  {
    // A null or empty name falls back to "SHA256". The output length then equals that digest's
    // size in bytes.
    if (digestType == null || digestType.length() == 0x0000)
    {
      digestType = "SHA256";
    }
    return deriveNamedSecret(theirKey, digestType, algId, partyUInfo,
        partyVInfo, suppPubInfo, suppPrivInfo);
  }

  private void validateKey() throws CryptoException
  {
    // The curve must exist and report itself valid before the key check. Each ECDSA and derivation
    // path calls this before doing any arithmetic.
    if (keyPair.getCurve() == null || keyPair.getCurve().isValid() == false)
    {
      throw new CryptoException("Invalid curve parameters");
    }
    if (keyPair.validate(validateKeys) == false)
    {
      throw new CryptoException("The key is invalid");
    }
  }

  private byte[] signHash(byte[] hash) throws CryptoException
  {
    CurveParams curve = keyPair.getCurve();
    byte[] groupOrder = curve.groupOrder;
    byte[] fieldModulus = curve.fieldModulus;
    byte[] privateKey = keyPair.privateKey;
    byte[] coefficientA = curve.coefficientA;
    byte[] coefficientB = curve.coefficientB;
    byte[] generatorX = curve.generatorX;
    byte[] generatorY = curve.generatorY;
    int windowBits = curve.windowBits;
    int fieldType = curve.fieldType;
    // Each curve part and the private scalar must be present and non-empty. This is checked before
    // validateKey, so missing material gives its own message.
    if (groupOrder == null || groupOrder.length == 0 || fieldModulus == null
        || fieldModulus.length == 0 || privateKey == null
        || privateKey.length == 0 || coefficientA == null
        || coefficientA.length == 0 || coefficientB == null
        || coefficientB.length == 0 || generatorX == null
        || generatorX.length == 0 || generatorY == null
        || generatorY.length == 0)
    {
      throw new CryptoException("Bad key material.");
    }
    validateKey();
    FieldElement n = new FieldElement();
    FieldElement h = new FieldElement();
    FieldElement kx = new FieldElement();
    FieldElement ky = new FieldElement();
    FieldElement r = new FieldElement();
    FieldElement s = new FieldElement();
    FieldElement dR = new FieldElement();
    FieldElement eR = new FieldElement();
    FieldElement a = new FieldElement();
    FieldElement b = new FieldElement();
    FieldElement mod = new FieldElement();
    FieldElement p = new FieldElement();
    FieldElement k = new FieldElement();
    FieldElement rPriv = new FieldElement();
    FieldElement kInv = new FieldElement();
    // p and n are decoded as they are. The generator and coefficients go through decodeMod with p,
    // so they enter the arithmetic already reduced.
    FieldElement.decode(fieldModulus, 0, fieldModulus.length, p);
    FieldElement.decode(groupOrder, 0, groupOrder.length, n);
    CurveParams.decodeMod(generatorX, p, dR);
    CurveParams.decodeMod(generatorY, p, eR);
    CurveParams.decodeMod(coefficientA, p, a);
    CurveParams.decodeMod(coefficientB, p, b);
    // keyLen is the size of the group order n in whole bytes. For example, a 255-bit n gives
    // (255 + 7) >> 3 = 32 bytes.
    int keyLen = (FieldElement.bitLength(n) + 7) >> 3;
    FieldElement.decode(hash, 0, hash.length, h);
    FieldElement.decode(privateKey, 0, privateKey.length, rPriv);
    // The hash is reduced modulo n only when mode is 1 and strict encoding is on. In every other
    // case its extra low bits are shifted away.
    if (mode == 1 && this.strictEncoding)
    {
      // The reduction runs only when h >= n. mod writes into the scratch element, which is then
      // copied back into h.
      if (FieldElement.isAtLeast(h, n))
      {
        FieldElement.mod(h, n, mod);
        FieldElement.copy(h, mod);
      }
    }
    else
    {
      // Truncate the hash to the bit length of n.
      int delta = (hash.length << 3) - FieldElement.bitLength(n);
      // Example: a 64-byte hash is 512 bits, and a 256-bit n gives delta 256, so only the top 256
      // bits remain. A hash no longer than n gives delta <= 0 and is kept whole.
      if (delta > 0)
      {
        FieldElement.shiftRight(h, delta);
      }
    }
    // Each pass draws keyLen random bytes and reduces them modulo n. A zero result becomes 1, so k
    // always lies in [1, n-1]. The loop repeats with a new nonce while r comes out zero.
    do
    {
      byte[] nonce = new byte[keyLen];
      NONCE_RANDOM.nextBytes(nonce);
      FieldElement.decode(nonce, 0, nonce.length, k);
      FieldElement.mod(k, n, mod);
      if (FieldElement.isZero(mod))
      {
        FieldElement.addInt(mod, 0x0001, k);
      }
      else
      {
        FieldElement.copy(k, mod);
      }
      // Only the two fieldType values 24577 and 24578 have arithmetic. Any other value throws on
      // the first pass, before r is set.
      if (fieldType == 24577)
      {
        CurveMath.multiplyPrime(dR, eR, p, a, k, windowBits, kx, ky);
      }
      else if (fieldType == 24578)
      {
        CurveMath.multiplyBinary(dR, eR, a, b, p, k, windowBits, kx, ky);
      }
      else
      {
        throw new CryptoException("Unsupported field");
      }
      // r is the x coordinate of k times the generator, reduced modulo n.
      FieldElement.mod(kx, n, r);
    }
    while (FieldElement.isZero(r));
    // kInv receives the inverse of the nonce k modulo n. s is then computed as
    // (privateKey * r + h) * kInv modulo n.
    FieldElement.modInverse(k, n, mod, kInv);
    // kx and ky are reused as scratch here: ky = d*r, kx = ky + h, ky = kx*kInv, and only the
    // final step reduces modulo n into s.
    FieldElement.multiply(rPriv, r, ky);
    FieldElement.add(ky, h, kx);
    FieldElement.multiply(kx, kInv, ky);
    FieldElement.mod(ky, n, s);
    // Both halves are sized from n. A 256-bit n gives 32 + 32 = 64 bytes, and verifyHash's raw
    // split depends on the halves being equal.
    byte[] rOut = CurveMath.toBytes(r, keyLen);
    byte[] sOut = CurveMath.toBytes(s, keyLen);
    byte[] sig;
    // Both branches lay out r followed by s. Mode 0 builds the array by hand with arraycopy
    // instead of CryptoUtil.concat.
    if (mode != 0)
    {
      sig = CryptoUtil.concat(rOut, sOut);
    }
    else
    {
      sig = new byte[rOut.length + sOut.length];
      System.arraycopy(rOut, 0x0000, sig, 0x0000, rOut.length);
      System.arraycopy(sOut, 0x0000, sig, rOut.length, sOut.length);
    }
    return sig;
  }

  private boolean verifyHash(byte[] hash, byte[] signature)
      throws CryptoException
  {
    CurveParams curve = keyPair.getCurve();
    validateKey();
    SignatureParts sig = new SignatureParts();
    // splitSignature fills sig when it returns true. Otherwise the bytes are treated as raw r and
    // s halves below.
    boolean der = CryptoUtil.splitSignature(signature, sig);
    if (!der)
    {
      // Raw signature: first half is r, second half is s.
      int half = signature.length >> 1;
      // An odd length gives s the extra byte: 65 bytes split into 32 for r and 33 for s. An empty
      // signature gives rest 0 and fails.
      int rest = signature.length - half;
      if (rest <= 0)
      {
        return false;
      }
      sig.r = new byte[half];
      sig.s = new byte[rest];
      System.arraycopy(signature, 0x0000, sig.r, 0x0000, half);
      System.arraycopy(signature, half, sig.s, 0x0000, rest);
    }
    byte[] groupOrder = curve.groupOrder;
    byte[] fieldModulus = curve.fieldModulus;
    byte[] coefficientA = curve.coefficientA;
    byte[] coefficientB = curve.coefficientB;
    byte[] generatorX = curve.generatorX;
    byte[] generatorY = curve.generatorY;
    byte[] pubX = keyPair.publicX;
    byte[] pubY = keyPair.publicY;
    int windowBits = curve.windowBits;
    int fieldType = curve.fieldType;
    if (groupOrder == null || groupOrder.length == 0 || fieldModulus == null
        || fieldModulus.length == 0 || coefficientA == null
        || coefficientA.length == 0 || coefficientB == null
        || coefficientB.length == 0 || generatorX == null
        || generatorX.length == 0 || generatorY == null
        || generatorY.length == 0 || pubX == null || pubX.length == 0
        || pubY == null || pubY.length == 0)
    {
      throw new CryptoException("Bad key material.");
    }
    FieldElement u1 = new FieldElement();
    FieldElement u2 = new FieldElement();
    FieldElement h = new FieldElement();
    FieldElement r = new FieldElement();
    FieldElement s = new FieldElement();
    FieldElement dR = new FieldElement();
    FieldElement eR = new FieldElement();
    FieldElement a = new FieldElement();
    FieldElement b = new FieldElement();
    FieldElement xQ = new FieldElement();
    FieldElement yQ = new FieldElement();
    FieldElement p = new FieldElement();
    FieldElement q = new FieldElement();
    FieldElement w1 = new FieldElement();
    FieldElement p1x = new FieldElement();
    FieldElement p1y = new FieldElement();
    FieldElement p2x = new FieldElement();
    FieldElement p2y = new FieldElement();
    FieldElement tmp = new FieldElement();
    FieldElement.decode(fieldModulus, 0, fieldModulus.length, p);
    FieldElement.decode(groupOrder, 0, groupOrder.length, q);
    CurveParams.decodeMod(generatorX, p, dR);
    CurveParams.decodeMod(generatorY, p, eR);
    CurveParams.decodeMod(coefficientA, p, a);
    CurveParams.decodeMod(coefficientB, p, b);
    // Unlike signHash, this length comes from the field modulus p and not from the group order.
    int keyLen = (FieldElement.bitLength(p) + 7) >> 3;
    // Public coordinates longer than the field modulus's byte length are rejected as false rather
    // than truncated.
    if (pubX.length > keyLen || pubY.length > keyLen)
    {
      return false;
    }
    CurveParams.decodeMod(pubX, p, xQ);
    CurveParams.decodeMod(pubY, p, yQ);
    FieldElement.decode(hash, 0, hash.length, h);
    FieldElement.decode(sig.r, 0, sig.r.length, r);
    FieldElement.decode(sig.s, 0, sig.s.length, s);
    // The hash is reduced modulo q only for raw signatures with strictEncoding on; mode is not
    // consulted here. DER input, or strictEncoding off, truncates to q's bit length just as
    // signHash does.
    if (!der && this.strictEncoding)
    {
      if (FieldElement.isAtLeast(h, q))
      {
        FieldElement.mod(h, q, tmp);
        FieldElement.copy(h, tmp);
      }
    }
    else
    {
      int delta = (hash.length << 3) - FieldElement.bitLength(q);
      if (delta > 0)
      {
        FieldElement.shiftRight(h, delta);
      }
    }
    // r and s must both lie in [1, q-1]. Anything else is rejected before any point arithmetic.
    boolean invalid = FieldElement.isAtLeast(r, q)
        || FieldElement.isAtLeast(s, q) || FieldElement.isZero(r)
        || FieldElement.isZero(s);
    if (invalid)
    {
      return false;
    }
    // w1 = s^-1 mod q, u1 = h*w1 mod q and u2 = r*w1 mod q. The point u1*G + u2*Q is formed next.
    FieldElement.modInverse(s, q, tmp, w1);
    FieldElement.multiply(w1, h, tmp);
    FieldElement.mod(tmp, q, u1);
    FieldElement.multiply(w1, r, tmp);
    FieldElement.mod(tmp, q, u2);
    if (fieldType == 24577)
    {
      CurveMath.multiplyPrime(dR, eR, p, a, u1, windowBits, p1x, p1y);
      CurveMath.multiplyPrime(xQ, yQ, p, a, u2, windowBits, p2x, p2y);
      // The combined point is written back into dR and eR. From here, dR holds the x-coordinate
      // compared against r, not the generator.
      CurveMath.addPrime(p1x, p1y, p2x, p2y, p, a, windowBits, dR, eR);
    }
    else if (fieldType == 24578)
    {
      CurveMath.multiplyBinary(dR, eR, a, b, p, u1, windowBits, p1x, p1y);
      CurveMath.multiplyBinary(xQ, yQ, a, b, p, u2, windowBits, p2x, p2y);
      CurveMath.addBinary(p1x, p1y, p2x, p2y, a, p, windowBits, dR, eR);
    }
    else
    {
      throw new CryptoException("Unsupported field");
    }
    // An empty x element from the point addition is rejected and never compared with r.
    if (dR.size == 0)
    {
      return false;
    }
    // The signature holds only when the combined point's x, reduced modulo q, equals r.
    FieldElement.mod(dR, q, tmp);
    return FieldElement.isEqual(tmp, r);
  }

  private byte[] deriveRawSecret(EcKeyMaterial theirKey, int tlsEnc,
      byte[] tlsLabel, byte[] tlsSeed, byte[] algId) throws CryptoException
  {
    // Mode 12 requires a non-empty label and a seed of exactly 64 bytes (0x40). Other modes accept
    // null label and seed here.
    if (tlsEnc == 12)
    {
      if (tlsLabel == null || tlsSeed == null)
      {
        throw new CryptoException("TLSSeed and TLSLabel must be set.");
      }
      if (tlsSeed.length == 0x0000 || tlsLabel.length == 0x0000)
      {
        throw new CryptoException("TLSSeed and TLSLabel must be set.");
      }
      if (tlsSeed.length != 0x0040)
      {
        throw new CryptoException("TLSSeed must be 64 bytes long.");
      }
      if (tlsLabel == null || tlsLabel.length <= 0x0000)
      {
        throw new CryptoException("TLSLabel must be specified.");
      }
    }
    validateKey();
    // The peer key is bound before the multiply. The false flag keeps scalarMultiplyXY from
    // applying the cofactor multiple to our private scalar.
    keyPair.bindPeer(theirKey);
    byte[] secret =
        scalarMultiplyX(keyPair.encodePrivate(), theirKey, false);
    if (tlsEnc == 12)
    {
      // The label is placed before the seed, and Kdf.derive produces 48 bytes (0x30).
      return kdfWithPrefix(secret, tlsLabel, tlsSeed, 0x0030);
    }
    if (tlsEnc == 99)
    {
      return secret;
    }
    return CryptoUtil.derive(tlsEnc, tlsLabel, secret, tlsSeed, algId);
  }

  private byte[] deriveNamedSecret(EcKeyMaterial theirKey, String digestType,
      byte[] algId, byte[] partyUInfo, byte[] partyVInfo, byte[] suppPubInfo,
      byte[] suppPrivInfo) throws CryptoException
  {
    // The key check and peer binding happen before the argument checks, so binding takes place
    // even when a required argument is missing.
    validateKey();
    keyPair.bindPeer(theirKey);
    if (algId == null || algId.length <= 0x0000)
    {
      throw new CryptoException("AlgorithmID must be specified.");
    }
    if (partyUInfo == null || partyUInfo.length <= 0x0000)
    {
      throw new CryptoException("PartyUInfo must be specified.");
    }
    if (partyVInfo == null || partyVInfo.length <= 0x0000)
    {
      throw new CryptoException("PartyVInfo  must be specified.");
    }
    byte[] secret =
        scalarMultiplyX(keyPair.encodePrivate(), theirKey, false);
    byte[] otherInfo = EcKeyMaterial.buildInfo(algId, partyUInfo, partyVInfo,
        suppPubInfo, suppPrivInfo);
    Digest digest = CryptoUtil.newDigest(digestType);
    // The output is exactly one digest length, for example 32 bytes for "SHA256", so expandDigest
    // runs a single round.
    int keyLen = CryptoUtil.digestBits(digest) / 8;
    return expandDigest(secret, digest, keyLen, otherInfo);
  }

  private static byte[] expandDigest(byte[] z, Digest digest, int length,
      byte[] otherInfo) throws CryptoException
  {
    // rounds is length / hashLen rounded down, with at least one. Each round hashes counter, then
    // z, then otherInfo, and places its block at offset (i - 1) * hashLen.
    int hashLen = CryptoUtil.digestBits(digest) / 8;
    int rounds = length / hashLen;
    if (rounds < 0x0001)
    {
      rounds = 0x0001;
    }
    byte[] result = new byte[length];
    if (otherInfo == null)
    {
      otherInfo = EMPTY_BYTES;
    }
    for (int i = 0x0001; i <= rounds; i++)
    {
      // The counter starts at 1 and is written in 4 bytes, so the first block hashes the counter
      // for 1.
      byte[] counter = ByteUtil.intToBytes(i, 0x0004);
      // Reset before each round, so a block never includes input from the previous round.
      digest.reset();
      digest.absorb(counter, 0x0000, counter.length, counter, 0x0000);
      digest.absorb(z, 0x0000, z.length, z, 0x0000);
      digest.update(otherInfo, 0x0000, otherInfo.length);
      byte[] block = CryptoUtil.finish(digest);
      System.arraycopy(block, 0x0000, result, (i - 0x0001) * hashLen,
          hashLen);
    }
    return result;
  }

  private static byte[] kdfWithPrefix(byte[] z, byte[] label,
      byte[] context, int length) throws CryptoException
  {
    // With a null or empty label the context alone is used. Otherwise the label comes first: a
    // 13-byte label and a 64-byte seed give 77 bytes.
    byte[] combined = context;
    if (label != null && label.length > 0x0000)
    {
      combined = new byte[context.length + label.length];
      System.arraycopy(label, 0x0000, combined, 0x0000, label.length);
      System.arraycopy(context, 0x0000, combined, label.length,
          context.length);
    }
    return Kdf.derive(z, combined, length);
  }

  /**
   * Scalar multiply curve coordinate X only.
   */
  public static byte[] scalarMultiplyX(byte[] scalar, EcKeyMaterial key,
      boolean publicKey) throws CryptoException
  {
    // X25519 keys give a 32-byte result and X448 keys a 56-byte result. Every other curve takes
    // the coordinate path and keeps only its X part.
    if (key.isX25519())
    {
      byte[] output = new byte[0x0020];
      EdEncoding.x25519(scalar, key.publicKey, output);
      return output;
    }
    if (key.isX448())
    {
      byte[] output = new byte[0x0038];
      EdEncoding.x448(scalar, key.publicKey, output);
      return output;
    }
    return scalarMultiplyXY(scalar, key, publicKey)[0x0000];
  }

  /**
   * Scalar multiply curve coordinates X and Y.
   */
  public static byte[][] scalarMultiplyXY(byte[] scalar, EcKeyMaterial key,
      boolean publicKey) throws CryptoException
  {
    CurveParams curve = key.getCurve();
    byte[] pubX = key.publicX;
    byte[] pubY = key.publicY;
    byte[] groupOrder = curve.groupOrder;
    byte[] fieldModulus = curve.fieldModulus;
    byte[] coefficientA = curve.coefficientA;
    byte[] coefficientB = curve.coefficientB;
    int windowBits = curve.windowBits;
    int fieldType = curve.fieldType;
    FieldElement qx = new FieldElement();
    FieldElement qy = new FieldElement();
    FieldElement a = new FieldElement();
    FieldElement b = new FieldElement();
    FieldElement n = new FieldElement();
    FieldElement p = new FieldElement();
    FieldElement k = new FieldElement();
    FieldElement rx = new FieldElement();
    FieldElement ry = new FieldElement();
    // Here the coordinates and curve values are decoded as given, with no decodeMod reduction
    // modulo p as in signHash.
    FieldElement.decode(pubX, 0, pubX.length, qx);
    FieldElement.decode(pubY, 0, pubY.length, qy);
    FieldElement.decode(groupOrder, 0, groupOrder.length, n);
    FieldElement.decode(scalar, 0, scalar.length, k);
    FieldElement.decode(fieldModulus, 0, fieldModulus.length, p);
    FieldElement.decode(coefficientA, 0, coefficientA.length, a);
    FieldElement.decode(coefficientB, 0, coefficientB.length, b);
    // When publicKey is set and the curve's cofactor is above 1, k is replaced by a multiple of
    // itself. Adding the original value cofactor - 2 times gives (cofactor - 1) * k. For example,
    // cofactor = 4 makes k three times its original value.
    if (publicKey && curve.cofactor > 0x0001)
    {
      FieldElement tmp = new FieldElement();
      FieldElement.copy(tmp, k);
      for (int i = 0x0002; i < curve.cofactor; i++)
      {
        FieldElement.add(k, tmp, k);
      }
    }
    if (fieldType == 24577)
    {
      CurveMath.multiplyPrime(qx, qy, p, a, k, windowBits, rx, ry);
    }
    else if (fieldType == 24578)
    {
      CurveMath.multiplyBinary(qx, qy, a, b, p, k, windowBits, rx, ry);
    }
    else
    {
      throw new CryptoException("Unsupported field");
    }
    // x is first encoded at 4 bytes per element limb and then cut to the curve's byte length by
    // keeping the trailing bytes. For example 9 limbs give 36 bytes, and a 256-bit curve keeps the
    // last 32.
    byte[] x = CurveMath.toBytes(rx, rx.size << 2);
    int keyLen = (curve.bitLength() + 7) >>> 3;
    byte[][] res = new byte[0x0002][];
    if (x.length > keyLen)
    {
      res[0x0000] = new byte[keyLen];
      System.arraycopy(x, x.length - keyLen, res[0x0000], 0x0000, keyLen);
    }
    else
    {
      res[0x0000] = x;
    }
    // y is encoded straight to keyLen, so both entries have the curve's byte length unless x came
    // out shorter.
    res[0x0001] = CurveMath.toBytes(ry, keyLen);
    return res;
  }

  /**
   * Sign Ed25519 or Ed448 message.
   */
  public byte[] signMessage(byte[] message, boolean prehash, byte[] context)
      throws CryptoException
  {
    // Secret and public keys must both be present and of equal length. The per-curve signers then
    // demand 32 bytes for Ed25519 and 57 for Ed448.
    if (keyPair.secretKey == null || keyPair.publicKey == null
        || keyPair.secretKey.length != keyPair.publicKey.length)
    {
      throw new CryptoException("Bad key material.");
    }
    byte[] sig;
    if (keyPair.isEd25519())
    {
      // The 64-byte result holds the encoded R point in bytes 0-31 and S in bytes 32-63.
      sig = new byte[0x0040];
      // The prehash variant is passed prehashed = true, so message must already be 64 bytes. A
      // non-empty context picks the context variant, and a null or empty one picks plain Ed25519.
      if (prehash)
      {
        ed25519PhSign(message, 0, message.length, true, context,
            keyPair.publicKey, keyPair.secretKey, sig);
        return sig;
      }
      if (context != null && context.length != 0x0000)
      {
        ed25519CtxSign(message, 0, message.length, context,
            keyPair.publicKey, keyPair.secretKey, sig);
        return sig;
      }
      ed25519Sign(message, 0, message.length, keyPair.publicKey,
          keyPair.secretKey, sig);
      return sig;
    }
    if (keyPair.isEd448())
    {
      // The Ed448 result is 114 bytes: 57 for R, then S, with the final byte zero. context goes to
      // ed448Sign unchanged, which needs it non-null and at most 255 bytes.
      sig = new byte[0x0072];
      if (prehash)
      {
        ed448PhSign(message, 0, message.length, true, context,
            keyPair.publicKey, keyPair.secretKey, sig);
      }
      else
      {
        ed448Sign(message, 0, message.length, context, keyPair.publicKey,
            keyPair.secretKey, sig);
      }
      return sig;
    }
    throw new CryptoException("Bad key material.");
  }

  public boolean verifyMessage(byte[] message, byte[] signature,
      boolean prehash, byte[] context) throws CryptoException
  {
    // The public key length must match the key's declared length. A wrong signature length gives
    // false here rather than the exception the lower verifiers would throw.
    if (keyPair.publicKey == null || keyPair.publicKey.length != keyPair
        .getKeyLength())
    {
      return false;
    }
    if (keyPair.isEd25519())
    {
      if (signature.length != 0x0040)
      {
        return false;
      }
      if (prehash)
      {
        return ed25519PhVerify(message, 0, message.length, true, context,
            keyPair.publicKey, signature);
      }
      if (context != null && context.length != 0x0000)
      {
        return ed25519CtxVerify(message, 0, message.length, context,
            keyPair.publicKey, signature);
      }
      return ed25519Verify(message, 0, message.length, keyPair.publicKey,
          signature);
    }
    if (keyPair.isEd448())
    {
      if (signature.length != 0x0072)
      {
        return false;
      }
      if (prehash)
      {
        return ed448PhVerify(message, 0, message.length, true, context,
            keyPair.publicKey, signature);
      }
      return ed448Verify(message, 0, message.length, context,
          keyPair.publicKey, signature);
    }
    return false;
  }

  private static void ed25519Sign(byte[] message, int offset, int length,
      byte[] publicKey, byte[] secretKey, byte[] signature)
      throws CryptoException
  {
    // Ed25519 keys must be 32 bytes and the output buffer at least 64. The SHA-512 of the secret
    // gives 64 bytes: bytes 0-31 become the scalar and bytes 32-63 the nonce prefix.
    if (secretKey.length != 0x0020 || publicKey.length != 0x0020)
    {
      throw new CryptoException("Bad key parameter length");
    }
    if (signature.length < 0x0040)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    EdPoint R = new EdPoint();
    Digest digest = CryptoUtil.newDigest("SHA512");
    byte[] d = digest.hashRange(secretKey, 0x0000, secretKey.length);
    // Clamp the secret scalar.
    d[0x0000] &= 0xf8;
    // Clears the top two bits of byte 31 and sets bit 6. For example 0xFF becomes 0x7F.
    d[0x001f] = (byte) (d[31] & 63 | 64);
    // Each hash on this digest starts with a reset, so the key hash does not leak into the nonce
    // hash, nor the nonce hash into the challenge hash.
    digest.reset();
    // Nonce r = SHA-512(prefix || message), reduced in place. R = r*B is written into signature
    // bytes 0-31 before the challenge hash reads them.
    digest.absorb(d, 0x0020, 0x0020, d, 0x0020);
    digest.update(message, offset, length);
    byte[] r = CryptoUtil.finish(digest);
    EdEncoding.reduceHash(r);
    EdEncoding.scalarBaseMult(R, r);
    EdEncoding.encodePoint(signature, R);
    digest.reset();
    // The challenge h hashes R, the public key and the message. computeS then combines h, d and r
    // into bytes 32-63.
    digest.absorb(signature, 0x0000, 0x0020, signature, 0x0000);
    digest.absorb(publicKey, 0x0000, 0x0020, publicKey, 0x0000);
    digest.update(message, offset, length);
    byte[] h = CryptoUtil.finish(digest);
    EdEncoding.reduceHash(h);
    EdEncoding.computeS(signature, 0x0020, h, d, r);
  }

  private static void ed25519CtxSign(byte[] message, int offset, int length,
      byte[] context, byte[] publicKey, byte[] secretKey, byte[] signature)
      throws CryptoException
  {
    if (secretKey.length != 0x0020 || publicKey.length != 0x0020)
    {
      throw new CryptoException("Bad key parameter length");
    }
    // The context must be 1 to 255 bytes, because its length goes into one encoded length value.
    // Prefix, length and context come before both the nonce and the challenge input.
    if (context.length == 0x0000 || context.length > 0x00ff)
    {
      throw new CryptoException("Bad context parameter length");
    }
    if (signature.length < 0x0040)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    EdPoint R = new EdPoint();
    Digest digest = CryptoUtil.newDigest("SHA512");
    byte[] d = digest.hashBytes(secretKey);
    d[0x0000] &= 0xf8;
    d[0x001f] = (byte) (d[31] & 63 | 64);
    digest.reset();
    digest.absorb(ed25519DomainPrefix, 0x0000, ed25519DomainPrefix.length,
        null, 0x0000);
    byte[] ctxLen = ByteUtil.encodeLength(context.length);
    digest.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    digest.absorb(context, 0x0000, context.length, context, 0x0000);
    digest.absorb(d, 0x0020, 0x0020, d, 0x0020);
    digest.update(message, offset, length);
    byte[] r = CryptoUtil.finish(digest);
    EdEncoding.reduceHash(r);
    EdEncoding.scalarBaseMult(R, r);
    EdEncoding.encodePoint(signature, R);
    digest.reset();
    digest.absorb(ed25519DomainPrefix, 0x0000, ed25519DomainPrefix.length,
        null, 0x0000);
    digest.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    digest.absorb(context, 0x0000, context.length, context, 0x0000);
    digest.absorb(signature, 0x0000, 0x0020, signature, 0x0000);
    digest.absorb(publicKey, 0x0000, 0x0020, publicKey, 0x0000);
    digest.update(message, offset, length);
    byte[] h = CryptoUtil.finish(digest);
    EdEncoding.reduceHash(h);
    EdEncoding.computeS(signature, 0x0020, h, d, r);
  }

  private static void ed25519PhSign(byte[] message, int offset, int length,
      Boolean prehashed, byte[] context, byte[] publicKey, byte[] secretKey,
      byte[] signature) throws CryptoException
  {
    if (secretKey.length != 0x0020 || publicKey.length != 0x0020)
    {
      throw new CryptoException("Bad key parameter length");
    }
    // Unlike the context variant, the prehash variant accepts an empty context. Up to 255 bytes
    // are allowed.
    if (context.length > 0x00ff)
    {
      throw new CryptoException("Bad context parameter length");
    }
    if (signature.length < 0x0040)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    EdPoint R = new EdPoint();
    Digest digest = CryptoUtil.newDigest("SHA512");
    byte[] hashBuffer;
    // When prehashed, the input must be exactly 64 bytes, the size of a SHA-512 output, and is
    // copied. Otherwise SHA-512 of the message is computed here and the digest reset for the key
    // hash.
    if (prehashed)
    {
      if (length != 0x0040)
      {
        throw new CryptoException("Bad message hash length");
      }
      hashBuffer = new byte[length];
      System.arraycopy(message, offset, hashBuffer, 0x0000, length);
    }
    else
    {
      hashBuffer = digest.hashRange(message, offset, length);
      digest.reset();
    }
    byte[] d = digest.hashRange(secretKey, 0x0000, secretKey.length);
    d[0x0000] &= 0xf8;
    d[0x001f] = (byte) (d[31] & 63 | 64);
    digest.reset();
    digest.absorb(ed25519DomainPrefixPh, 0x0000,
        ed25519DomainPrefixPh.length, null, 0x0000);
    byte[] ctxLen = ByteUtil.encodeLength(context.length);
    digest.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    digest.absorb(context, 0x0000, context.length, context, 0x0000);
    digest.absorb(d, 0x0020, 0x0020, d, 0x0020);
    digest.update(hashBuffer, 0x0000, hashBuffer.length);
    byte[] r = CryptoUtil.finish(digest);
    EdEncoding.reduceHash(r);
    EdEncoding.scalarBaseMult(R, r);
    EdEncoding.encodePoint(signature, R);
    digest.reset();
    digest.absorb(ed25519DomainPrefixPh, 0x0000,
        ed25519DomainPrefixPh.length, null, 0x0000);
    digest.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    digest.absorb(context, 0x0000, context.length, context, 0x0000);
    digest.absorb(signature, 0x0000, 0x0020, signature, 0x0000);
    digest.absorb(publicKey, 0x0000, 0x0020, publicKey, 0x0000);
    digest.update(hashBuffer, 0x0000, hashBuffer.length);
    byte[] h = CryptoUtil.finish(digest);
    EdEncoding.reduceHash(h);
    EdEncoding.computeS(signature, 0x0020, h, d, r);
  }

  private static Boolean ed25519Verify(byte[] message, int offset,
      int length, byte[] publicKey, byte[] signature)
      throws CryptoException
  {
    if (publicKey.length != 0x0020)
    {
      throw new CryptoException("Bad public key parameter length");
    }
    if (signature.length != 0x0040)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    EdPoint A = new EdPoint();
    EdScalar S = new EdScalar();
    Digest digest = CryptoUtil.newDigest("SHA512");
    // The top three bits of the last S byte must be clear, meaning S < 2^253. Anything larger is
    // refused before any point decoding.
    if ((signature[0x003f] & 0xe0) != 0x0000)
    {
      return false;
    }
    // A public key that does not decode gives false rather than an exception.
    if (!EdEncoding.decodePointNegated(A, publicKey))
    {
      return false;
    }
    byte[] rawS = new byte[0x0020];
    System.arraycopy(signature, 0x0020, rawS, 0x0000, 0x0020);
    digest.absorb(signature, 0x0000, 0x0020, signature, 0x0000);
    digest.absorb(publicKey, 0x0000, 0x0020, publicKey, 0x0000);
    digest.update(message, offset, length);
    byte[] h = CryptoUtil.finish(digest);
    EdEncoding.reduceHash(h);
    // The point from doubleScalarMult over h, A and S is encoded and compared byte by byte with R
    // in signature bytes 0-31. A match accepts the signature.
    EdEncoding.doubleScalarMult(S, h, A, rawS);
    byte[] check = new byte[0x0020];
    EdEncoding.encodePoint(check, S);
    for (int i = 0x0000; i < 0x0020; i++)
    {
      if (check[i] != signature[i])
      {
        return false;
      }
    }
    return true;
  }

  private static Boolean ed25519CtxVerify(byte[] message, int offset,
      int length, byte[] context, byte[] publicKey, byte[] signature)
      throws CryptoException
  {
    if (publicKey.length != 0x0020)
    {
      throw new CryptoException("Bad public key parameter length");
    }
    if (signature.length != 0x0040)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    if (context.length == 0x0000 || context.length > 0x00ff)
    {
      throw new CryptoException("Bad context parameter length");
    }
    EdPoint A = new EdPoint();
    EdScalar S = new EdScalar();
    Digest digest = CryptoUtil.newDigest("SHA512");
    // Same S bound as the plain verifier. The hash inputs differ only by the domain prefix, the
    // context length and the context in front.
    if ((signature[0x003f] & 0xe0) != 0x0000)
    {
      return false;
    }
    if (!EdEncoding.decodePointNegated(A, publicKey))
    {
      return false;
    }
    byte[] rawS = new byte[0x0020];
    System.arraycopy(signature, 0x0020, rawS, 0x0000, 0x0020);
    byte[] ctxLen = ByteUtil.encodeLength(context.length);
    digest.absorb(ed25519DomainPrefix, 0x0000, ed25519DomainPrefix.length,
        null, 0x0000);
    digest.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    digest.absorb(context, 0x0000, context.length, context, 0x0000);
    digest.absorb(signature, 0x0000, 0x0020, signature, 0x0000);
    digest.absorb(publicKey, 0x0000, 0x0020, publicKey, 0x0000);
    digest.update(message, offset, length);
    byte[] h = CryptoUtil.finish(digest);
    EdEncoding.reduceHash(h);
    EdEncoding.doubleScalarMult(S, h, A, rawS);
    byte[] check = new byte[0x0020];
    EdEncoding.encodePoint(check, S);
    for (int i = 0x0000; i < 0x0020; i++)
    {
      if (check[i] != signature[i])
      {
        return false;
      }
    }
    return true;
  }

  private static Boolean ed25519PhVerify(byte[] message, int offset,
      int length, Boolean prehashed, byte[] context, byte[] publicKey,
      byte[] signature) throws CryptoException
  {
    if (publicKey.length != 0x0020)
    {
      throw new CryptoException("Bad public key parameter length");
    }
    if (signature.length != 0x0040)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    // As in ed25519PhSign, an empty context is allowed here, while the context verifier requires 1
    // to 255 bytes.
    if (context.length > 0x00ff)
    {
      throw new CryptoException("Bad context parameter length");
    }
    EdPoint A = new EdPoint();
    EdScalar S = new EdScalar();
    if ((signature[0x003f] & 0xe0) != 0x0000)
    {
      return false;
    }
    if (!EdEncoding.decodePointNegated(A, publicKey))
    {
      return false;
    }
    Digest digest = CryptoUtil.newDigest("SHA512");
    byte[] hashBuffer;
    // Must mirror ed25519PhSign: a 64-byte prehash is taken as is, otherwise SHA-512 of the
    // message, so signer and verifier hash the same bytes.
    if (prehashed)
    {
      if (length != 0x0040)
      {
        throw new CryptoException("Bad message hash length");
      }
      hashBuffer = new byte[length];
      System.arraycopy(message, offset, hashBuffer, 0x0000, length);
    }
    else
    {
      hashBuffer = digest.hashRange(message, offset, length);
      digest.reset();
    }
    byte[] rawS = new byte[0x0020];
    System.arraycopy(signature, 0x0020, rawS, 0x0000, 0x0020);
    byte[] ctxLen = ByteUtil.encodeLength(context.length);
    digest.absorb(ed25519DomainPrefixPh, 0x0000,
        ed25519DomainPrefixPh.length, null, 0x0000);
    digest.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    digest.absorb(context, 0x0000, context.length, context, 0x0000);
    digest.absorb(signature, 0x0000, 0x0020, signature, 0x0000);
    digest.absorb(publicKey, 0x0000, 0x0020, publicKey, 0x0000);
    digest.update(hashBuffer, 0x0000, hashBuffer.length);
    byte[] h = CryptoUtil.finish(digest);
    EdEncoding.reduceHash(h);
    EdEncoding.doubleScalarMult(S, h, A, rawS);
    byte[] check = new byte[0x0020];
    EdEncoding.encodePoint(check, S);
    for (int i = 0x0000; i < 0x0020; i++)
    {
      if (check[i] != signature[i])
      {
        return false;
      }
    }
    return true;
  }

  private static void ed448Sign(byte[] message, int offset, int length,
      byte[] context, byte[] publicKey, byte[] secretKey, byte[] signature)
      throws CryptoException
  {
    // Ed448 keys are 57 bytes (0x39) and the signature exactly 114 (0x72). SHAKE is set to 912
    // bits, which is 114 bytes, so d holds a 57-byte scalar part and a 57-byte nonce prefix.
    if (secretKey.length != 0x0039 || publicKey.length != 0x0039)
    {
      throw new CryptoException("Bad key parameter length");
    }
    if (context.length > 0x00ff)
    {
      throw new CryptoException("Bad context parameter length");
    }
    if (signature.length != 0x0072)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    Ed448Point R = new Ed448Point();
    Shake shake = new Shake();
    shake.setBitLength(0x0390);
    byte[] d = shake.hashRange(secretKey, 0x0000, 0x0039);
    // Clamp the secret scalar.
    d[0x0000] = (byte) (d[0] & 252);
    d[0x0037] = (byte) (d[55] | 128);
    int[] a = new int[0x000e];
    EdEncoding.decodeScalar448(a, d);
    // setBitLength is applied again after each reset so that each SHAKE output stays 114 bytes.
    shake.reset();
    shake.setBitLength(0x0390);
    shake.absorb(ed448Label, 0x0000, ed448Label.length, null, 0x0000);
    byte[] ctxLen = ByteUtil.encodeLength(context.length);
    shake.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    shake.absorb(context, 0x0000, context.length, context, 0x0000);
    // Only the second 57 bytes of d, the nonce prefix, go into the nonce hash.
    shake.absorb(d, 0x0039, 0x0039, d, 0x0039);
    shake.update(message, offset, length);
    byte[] r = CryptoUtil.finish(shake);
    int[] rLimbs = new int[0x000e];
    EdEncoding.bytesToLimbs(rLimbs, r, r.length);
    EdEncoding.scalarBaseMult448(R, rLimbs);
    // R is encoded into signature bytes 0-56, which the challenge hash below absorbs.
    EdEncoding.encodePoint448(signature, R);
    shake.reset();
    shake.setBitLength(0x0390);
    shake.absorb(ed448Label, 0x0000, ed448Label.length, null, 0x0000);
    shake.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    shake.absorb(context, 0x0000, context.length, context, 0x0000);
    shake.absorb(signature, 0x0000, 0x0039, signature, 0x0000);
    shake.absorb(publicKey, 0x0000, 0x0039, publicKey, 0x0000);
    shake.update(message, offset, length);
    byte[] h = CryptoUtil.finish(shake);
    int[] hLimbs = new int[0x000e];
    EdEncoding.bytesToLimbs(hLimbs, h, h.length);
    // combineLimbs writes its result over rLimbs. It is then encoded as 56 bytes at offset 57, and
    // byte 113 is set to zero, which the verifiers require.
    EdEncoding.combineLimbs(rLimbs, 0x000e, hLimbs, 0x000e, a, 0x000e,
        -0x01);
    byte[] s = new byte[0x0038];
    EdEncoding.encodeLimbs(s, rLimbs, 0x0038);
    System.arraycopy(s, 0x0000, signature, 0x0039, 0x0038);
    signature[0x0071] = 0x0000;
  }

  private static void ed448PhSign(byte[] message, int offset, int length,
      Boolean prehashed, byte[] context, byte[] publicKey, byte[] secretKey,
      byte[] signature) throws CryptoException
  {
    if (secretKey.length != 0x0039 || publicKey.length != 0x0039)
    {
      throw new CryptoException("Bad key parameter length");
    }
    if (context.length > 0x00ff)
    {
      throw new CryptoException("Bad context parameter length");
    }
    if (signature.length != 0x0072)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    Ed448Point R = new Ed448Point();
    Shake shake = new Shake();
    byte[] hashBuffer;
    if (prehashed)
    {
      if (length != 0x0040)
      {
        throw new CryptoException("Bad message hash length");
      }
      hashBuffer = new byte[length];
      System.arraycopy(message, offset, hashBuffer, 0x0000, length);
    }
    else
    {
      // Without a prehash, the message is hashed here to 512 bits, which is 64 bytes, the same
      // length a prehashed input must have. The reset below then sets 912 bits for key expansion.
      shake.setBitLength(0x0200);
      hashBuffer = shake.hashRange(message, offset, length);
    }
    shake.reset();
    shake.setBitLength(0x0390);
    byte[] d = shake.hashRange(secretKey, 0x0000, 0x0039);
    d[0x0000] = (byte) (d[0] & 252);
    d[0x0037] = (byte) (d[55] | 128);
    int[] a = new int[0x000e];
    EdEncoding.decodeScalar448(a, d);
    shake.reset();
    shake.setBitLength(0x0390);
    // ed448LabelPh replaces ed448Label in both the nonce and the challenge hash, so these
    // signatures differ from plain Ed448 over the same bytes.
    shake.absorb(ed448LabelPh, 0x0000, ed448LabelPh.length, null, 0x0000);
    byte[] ctxLen = ByteUtil.encodeLength(context.length);
    shake.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    shake.absorb(context, 0x0000, context.length, context, 0x0000);
    shake.absorb(d, 0x0039, 0x0039, d, 0x0039);
    shake.update(hashBuffer, 0x0000, hashBuffer.length);
    byte[] r = CryptoUtil.finish(shake);
    int[] rLimbs = new int[0x000e];
    EdEncoding.bytesToLimbs(rLimbs, r, r.length);
    EdEncoding.scalarBaseMult448(R, rLimbs);
    EdEncoding.encodePoint448(signature, R);
    shake.reset();
    shake.setBitLength(0x0390);
    shake.absorb(ed448LabelPh, 0x0000, ed448LabelPh.length, null, 0x0000);
    shake.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    shake.absorb(context, 0x0000, context.length, context, 0x0000);
    shake.absorb(signature, 0x0000, 0x0039, signature, 0x0000);
    shake.absorb(publicKey, 0x0000, 0x0039, publicKey, 0x0000);
    shake.update(hashBuffer, 0x0000, hashBuffer.length);
    byte[] h = CryptoUtil.finish(shake);
    int[] hLimbs = new int[0x000e];
    EdEncoding.bytesToLimbs(hLimbs, h, h.length);
    EdEncoding.combineLimbs(rLimbs, 0x000e, hLimbs, 0x000e, a, 0x000e,
        -0x01);
    byte[] s = new byte[0x0038];
    EdEncoding.encodeLimbs(s, rLimbs, 0x0038);
    System.arraycopy(s, 0x0000, signature, 0x0039, 0x0038);
    signature[0x0071] = 0x0000;
  }

  private static Boolean ed448PhVerify(byte[] message, int offset,
      int length, Boolean prehashed, byte[] context, byte[] publicKey,
      byte[] signature) throws CryptoException
  {
    if (publicKey.length != 0x0039)
    {
      throw new CryptoException("Bad public key parameter length");
    }
    if (signature.length != 0x0072)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    if (context.length > 0x00ff)
    {
      throw new CryptoException("Bad context parameter length");
    }
    Ed448Field X = new Ed448Field();
    Ed448Field Y = new Ed448Field();
    Ed448Field Z = new Ed448Field();
    Ed448Scalar T = new Ed448Scalar();
    Ed448Point A = new Ed448Point();
    Ed448Point R = new Ed448Point();
    // The final byte must be zero, matching what the signers write there.
    if (signature[0x0071] != 0x0000)
    {
      return false;
    }
    if (!EdEncoding.decodePoint448(A, publicKey))
    {
      return false;
    }
    if (!EdEncoding.decodePoint448(R, signature))
    {
      return false;
    }
    byte[] rawS = new byte[0x0039];
    int[] sLimbs = new int[0x000e];
    System.arraycopy(signature, 0x0039, rawS, 0x0000, 0x0039);
    // S is decoded from bytes 57-113, and a zero result from decodeScalar448 rejects the
    // signature.
    if (EdEncoding.decodeScalar448(sLimbs, rawS) == 0)
    {
      return false;
    }
    Shake shake = new Shake();
    byte[] hashBuffer;
    // Must mirror ed448PhSign: 64 bytes taken as is, or a 512-bit SHAKE of the message, so both
    // sides hash the same input.
    if (prehashed)
    {
      if (length != 0x0040)
      {
        throw new CryptoException("Bad message hash length");
      }
      hashBuffer = new byte[length];
      System.arraycopy(message, offset, hashBuffer, 0x0000, length);
    }
    else
    {
      shake.setBitLength(0x0200);
      hashBuffer = shake.hashRange(message, offset, length);
    }
    shake.reset();
    shake.setBitLength(0x0390);
    shake.absorb(ed448LabelPh, 0x0000, ed448LabelPh.length, null, 0x0000);
    byte[] ctxLen = ByteUtil.encodeLength(context.length);
    shake.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    shake.absorb(context, 0x0000, context.length, context, 0x0000);
    shake.absorb(signature, 0x0000, 0x0039, signature, 0x0000);
    shake.absorb(publicKey, 0x0000, 0x0039, publicKey, 0x0000);
    shake.update(hashBuffer, 0x0000, hashBuffer.length);
    byte[] h = CryptoUtil.finish(shake);
    int[] hLimbs = new int[0x000e];
    int[] scratch = new int[0x000e];
    EdEncoding.bytesToLimbs(hLimbs, h, h.length);
    EdEncoding.decodeScalar448(scratch, signature);
    // Z receives the base multiple by S. X is set to A times h plus R. Both are made affine and
    // compared, and equality accepts.
    EdEncoding.scalarBaseMult448(Z, sLimbs, 0x01c0);
    EdEncoding.copyPoint448(X, A);
    EdEncoding.scalarMult448(X, hLimbs);
    EdEncoding.copyPoint448(Y, R);
    EdEncoding.copyPoint448(T, Y);
    EdEncoding.addPoint448(X, T);
    EdEncoding.toAffine448(Z);
    EdEncoding.toAffine448(X);
    if (!EdEncoding.pointEquals448(X, Z))
    {
      return false;
    }
    return true;
  }

  private static Boolean ed448Verify(byte[] message, int offset,
      int length, byte[] context, byte[] publicKey, byte[] signature)
      throws CryptoException
  {
    if (publicKey.length != 0x0039)
    {
      throw new CryptoException("Bad public key parameter length");
    }
    if (signature.length != 0x0072)
    {
      throw new CryptoException("Bad signature parameter length");
    }
    if (context.length > 0x00ff)
    {
      throw new CryptoException("Bad context parameter length");
    }
    Ed448Field X = new Ed448Field();
    Ed448Field Y = new Ed448Field();
    Ed448Field Z = new Ed448Field();
    Ed448Scalar T = new Ed448Scalar();
    Ed448Point A = new Ed448Point();
    Ed448Point R = new Ed448Point();
    if (signature[0x0071] != 0x0000)
    {
      return false;
    }
    if (!EdEncoding.decodePoint448(A, publicKey))
    {
      return false;
    }
    if (!EdEncoding.decodePoint448(R, signature))
    {
      return false;
    }
    byte[] rawS = new byte[0x0039];
    int[] sLimbs = new int[0x000e];
    System.arraycopy(signature, 0x0039, rawS, 0x0000, 0x0039);
    // Same S decoding rule as the prehash verifier. The challenge below uses ed448Label and hashes
    // the message directly instead of a 64-byte digest.
    if (EdEncoding.decodeScalar448(sLimbs, rawS) == 0)
    {
      return false;
    }
    Shake shake = new Shake();
    shake.setBitLength(0x0390);
    shake.absorb(ed448Label, 0x0000, ed448Label.length, null, 0x0000);
    byte[] ctxLen = ByteUtil.encodeLength(context.length);
    shake.absorb(ctxLen, 0x0000, ctxLen.length, ctxLen, 0x0000);
    shake.absorb(context, 0x0000, context.length, context, 0x0000);
    shake.absorb(signature, 0x0000, 0x0039, signature, 0x0000);
    shake.absorb(publicKey, 0x0000, 0x0039, publicKey, 0x0000);
    shake.update(message, offset, length);
    byte[] h = CryptoUtil.finish(shake);
    int[] hLimbs = new int[0x000e];
    EdEncoding.bytesToLimbs(hLimbs, h, h.length);
    int[] scratch = new int[0x000e];
    EdEncoding.decodeScalar448(scratch, signature);
    // Same check as ed448PhVerify: S times the base is compared with h times A plus R after both
    // are made affine.
    EdEncoding.scalarBaseMult448(Z, sLimbs, 0x01c0);
    EdEncoding.copyPoint448(X, A);
    EdEncoding.scalarMult448(X, hLimbs);
    EdEncoding.copyPoint448(Y, R);
    EdEncoding.copyPoint448(T, Y);
    EdEncoding.addPoint448(X, T);
    EdEncoding.toAffine448(Z);
    EdEncoding.toAffine448(X);
    if (!EdEncoding.pointEquals448(X, Z))
    {
      return false;
    }
    return true;
  }

}
