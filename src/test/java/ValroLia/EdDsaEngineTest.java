/*
 * Each test builds fresh engines through engine() and signs or derives with them. It checks the
 * bytes against an independent implementation loaded with the same key material, and tampered
 * inputs made by flip must then be rejected. le turns little-endian key encodings into numbers for
 * the JDK's Edwards and XDH key specs. spec, ecPublic and ecPrivate rebuild prime-curve keys from
 * raw coordinates. The error tests pin down the exception type and, where checked, its exact
 * message.
 */
package ValroLia;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.interfaces.ECPublicKey;
import java.security.spec.*;
import java.util.Arrays;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.junit.jupiter.api.Test;

/**
 * Signing, verification and key derivation through EdDsaEngine, checked against the JDK and Bouncy
 * Castle.
 */
class EdDsaEngineTest
{
  static final byte[] MSG = "a message to sign".getBytes(StandardCharsets.UTF_8);

  /**
   * The curve type has to be set before copyKeyPair(true), which makes the key pair for that type.
   */
  static EdDsaEngine engine(int curveType) throws Exception
  {
    EdDsaEngine e = new EdDsaEngine();
    e.setKeyFlag(curveType);
    e.copyKeyPair(true);
    return e;
  }

  static byte[] hash(String alg, byte[]... parts) throws Exception
  {
    MessageDigest md = MessageDigest.getInstance(alg);
    for (byte[] p : parts)
    {
      md.update(p);
    }
    return md.digest();
  }

  /**
   * Reverses the bytes and reads them as unsigned, so {0x01, 0x02} becomes 0x0201 = 513.
   */
  static BigInteger le(byte[] b)
  {
    byte[] r = b.clone();
    for (int i = 0; i < r.length / 2; i++)
    {
      byte t = r[i];
      r[i] = r[r.length - 1 - i];
      r[r.length - 1 - i] = t;
    }
    return new BigInteger(1, r);
  }

  /**
   * Changes only the lowest bit of byte i, in a copy, giving an input one bit away from a valid
   * one.
   */
  static byte[] flip(byte[] b, int i)
  {
    byte[] c = b.clone();
    c[i] ^= 1;
    return c;
  }

  // Plain, with a context, and prehash, each against the JDK with the same key.
  static void edDsa(int type, int phType, String alg, byte[] ph) throws Exception
  {
    EdDsaEngine e = engine(type);
    EcKeyMaterial k = e.getKeyPair();
    NamedParameterSpec np = new NamedParameterSpec(alg);
    PrivateKey priv = KeyFactory.getInstance(alg)
        .generatePrivate(new EdECPrivateKeySpec(np, k.secretKey));
    // The encoded public key is y in little-endian with x's parity in the top bit. For Ed25519's
    // 32 bytes top is 255, so that bit becomes the xOdd flag and is cleared from y.
    BigInteger y = le(k.publicKey);
    int top = k.publicKey.length * 8 - 1;
    PublicKey pub = KeyFactory.getInstance(alg).generatePublic(
        new EdECPublicKeySpec(np, new EdECPoint(y.testBit(top), y.clearBit(top))));
    // One Signature object serves every case, so setParameter comes before each initSign.
    Signature jdk = Signature.getInstance(alg);
    for (String ctx : new String[] { "", "context" })
    {
      byte[] c = ctx.getBytes(StandardCharsets.UTF_8);
      byte[] sig = e.signMessage(MSG, false, c);
      // The JDK reads an empty context as Ed25519ctx; plain Ed25519 takes none.
      jdk.setParameter(c.length == 0 ? new EdDSAParameterSpec(false)
          : new EdDSAParameterSpec(false, c));
      jdk.initSign(priv);
      jdk.update(MSG);
      // Both schemes are deterministic, so the same key and message must give identical bytes, not
      // merely a signature that verifies.
      assertArrayEquals(jdk.sign(), sig, alg + " ctx=" + ctx);
      jdk.initVerify(pub);
      jdk.update(MSG);
      assertTrue(jdk.verify(sig));
      assertTrue(e.verifyMessage(MSG, sig, false, c));
      assertFalse(e.verifyMessage(flip(MSG, 0), sig, false, c));
      // Byte 40 falls in S of a 64-byte Ed25519 signature and in R of a 114-byte Ed448 one.
      assertFalse(e.verifyMessage(MSG, flip(sig, 40), false, c));
    }
    EcKeyMaterial phKey = new EcKeyMaterial();
    // The copy keeps the key while its curve type switches to the prehash variant, so p signs ph
    // rather than the message.
    phKey.copyFrom(k, true);
    phKey.curveType = phType;
    EdDsaEngine p = new EdDsaEngine();
    p.setKeyPair(phKey);
    byte[] sig = p.sign(ph);
    // The JDK prehashes MSG itself, so equal signatures also show that ph is the prehash the JDK
    // computes.
    jdk.setParameter(new EdDSAParameterSpec(true));
    jdk.initSign(priv);
    jdk.update(MSG);
    assertArrayEquals(jdk.sign(), sig, alg + "ph");
    assertTrue(p.verify(ph, sig));
    assertFalse(p.verify(flip(ph, 3), sig));
  }

  @Test
  void ed25519SignAndVerify() throws Exception
  {
    edDsa(EcKeyMaterial.CURVE_ED25519, EcKeyMaterial.CURVE_ED25519PH,
        "Ed25519", hash("SHA-512", MSG));
  }

  @Test
  void ed448SignAndVerify() throws Exception
  {
    // Ed448ph prehashes with SHAKE256 cut to 64 bytes, where Ed25519ph uses SHA-512.
    SHAKEDigest shake = new SHAKEDigest(256);
    shake.update(MSG, 0, MSG.length);
    byte[] ph = new byte[64];
    shake.doFinal(ph, 0, 64);
    edDsa(EcKeyMaterial.CURVE_ED448, EcKeyMaterial.CURVE_ED448PH, "Ed448", ph);
  }

  static ECParameterSpec spec(String name) throws Exception
  {
    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
    ap.init(new ECGenParameterSpec(name));
    return ap.getParameterSpec(ECParameterSpec.class);
  }

  static PublicKey ecPublic(EcKeyMaterial k, String name) throws Exception
  {
    ECPoint w = new ECPoint(new BigInteger(1, k.publicX), new BigInteger(1, k.publicY));
    return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec(name)));
  }

  static PrivateKey ecPrivate(EcKeyMaterial k, String name) throws Exception
  {
    return KeyFactory.getInstance("EC").generatePrivate(
        new ECPrivateKeySpec(new BigInteger(1, k.privateKey), spec(name)));
  }

  @Test
  void ecdsaPrimeCurves() throws Exception
  {
    // Each row gives the engine's curve code, the JDK curve name and a digest whose size matches
    // the curve.
    Object[][] curves = { { EcKeyMaterial.CURVE_P256, "secp256r1", "SHA-256" },
        { EcKeyMaterial.CURVE_P384, "secp384r1", "SHA-384" },
        { EcKeyMaterial.CURVE_P521, "secp521r1", "SHA-512" } };
    for (Object[] c : curves)
    {
      EdDsaEngine e = engine((Integer) c[0]);
      EcKeyMaterial k = e.getKeyPair();
      byte[] h = hash((String) c[2], MSG);
      byte[] sig = e.sign(h);
      // The P1363 format takes r and s as fixed-width halves, so a pass shows that sign emits that
      // layout.
      Signature jdk = Signature.getInstance("NONEwithECDSAinP1363Format");
      jdk.initVerify(ecPublic(k, (String) c[1]));
      jdk.update(h);
      assertTrue(jdk.verify(sig), (String) c[1]);
      assertTrue(e.verify(h, sig));
      assertFalse(e.verify(h, flip(sig, 5)));
      // A DER-encoded signature from the JDK must verify too, so verify takes both layouts.
      jdk = Signature.getInstance("NONEwithECDSA");
      jdk.initSign(ecPrivate(k, (String) c[1]));
      jdk.update(h);
      byte[] der = jdk.sign();
      assertTrue(e.verify(h, der), (String) c[1] + " DER");
      assertFalse(e.verify(flip(h, 0), der));
    }
  }

  @Test
  void ecdsaBinaryCurve() throws Exception
  {
    ECNamedCurveParameterSpec s = ECNamedCurveTable.getParameterSpec("sect233r1");
    // Domain parameters for the binary curve come from Bouncy Castle's named-curve table.
    ECDomainParameters dp = new ECDomainParameters(s.getCurve(), s.getG(), s.getN());
    EdDsaEngine e = engine(EcKeyMaterial.CURVE_B233);
    EcKeyMaterial k = e.getKeyPair();
    byte[] h = hash("SHA-256", MSG);
    byte[] sig = e.sign(h);
    // The group order of sect233r1 has 233 bits, so r and s each take ceil(233/8) = 30 bytes.
    assertEquals(60, sig.length);
    ECDSASigner bc = new ECDSASigner();
    bc.init(false, new ECPublicKeyParameters(s.getCurve().createPoint(
        new BigInteger(1, k.publicX), new BigInteger(1, k.publicY)), dp));
    assertTrue(bc.verifySignature(h, new BigInteger(1, Arrays.copyOf(sig, 30)),
        new BigInteger(1, Arrays.copyOfRange(sig, 30, 60))));
    bc.init(true, new ECPrivateKeyParameters(new BigInteger(1, k.privateKey), dp));
    BigInteger[] rs = bc.generateSignature(h);
    byte[] raw = new byte[60];
    // toByteArray may add a leading zero or give fewer than 30 bytes. The last n bytes are
    // right-aligned in slot i, so a 31-byte array loses its zero and a 29-byte one lands at offset
    // 30*i + 1.
    for (int i = 0; i < 2; i++)
    {
      byte[] v = rs[i].toByteArray();
      int n = Math.min(v.length, 30);
      System.arraycopy(v, v.length - n, raw, 30 * i + 30 - n, n);
    }
    assertTrue(e.verify(h, raw));
    assertFalse(e.verify(h, flip(raw, 59)));
  }

  /**
   * TLS 1.2 P_SHA256 expansion: A(i) = HMAC(A(i-1)) starting from labelSeed, and each output block
   * is HMAC(A(i) || labelSeed).
   */
  static byte[] prf(byte[] secret, byte[] labelSeed, int len) throws Exception
  {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(secret, "HmacSHA256"));
    byte[] out = new byte[0], a = labelSeed;
    while (out.length < len)
    {
      // doFinal resets the Mac, so the update after it begins the next block with A(i) before
      // labelSeed is added.
      a = mac.doFinal(a);
      mac.update(a);
      byte[] b = mac.doFinal(labelSeed);
      out = CryptoUtil.concat(out, b);
    }
    // For len 48, two 32-byte blocks are made and the 64 bytes are cut to 48.
    return Arrays.copyOf(out, len);
  }

  @Test
  void ecdhSecrets() throws Exception
  {
    byte[] label = "master secret".getBytes(StandardCharsets.UTF_8);
    byte[] seed = new byte[64];
    Arrays.fill(seed, (byte) 7);
    byte[] alg = { 1, 2 }, u = { 3 }, v = { 4, 5 };
    for (int type : new int[] { EcKeyMaterial.CURVE_P256, EcKeyMaterial.CURVE_P384,
        EcKeyMaterial.CURVE_X25519, EcKeyMaterial.CURVE_X448 })
    {
      EdDsaEngine a = engine(type), b = engine(type);
      EcKeyMaterial aPub = a.copyKeyPair(false), bPub = b.copyKeyPair(false);
      // Type 99 yields the raw shared secret, which both sides must agree on and which must equal
      // the JDK's own agreement.
      byte[] raw = a.deriveSecret(bPub, 99, null, null, null);
      assertArrayEquals(raw, b.deriveSecret(aPub, 99, null, null, null));
      EcKeyMaterial k = a.getKeyPair();
      KeyAgreement ka;
      if (type == EcKeyMaterial.CURVE_P256 || type == EcKeyMaterial.CURVE_P384)
      {
        String name = type == EcKeyMaterial.CURVE_P256 ? "secp256r1" : "secp384r1";
        ka = KeyAgreement.getInstance("ECDH");
        ka.init(ecPrivate(k, name));
        ka.doPhase(ecPublic(bPub, name), true);
      }
      else
      {
        NamedParameterSpec np = type == EcKeyMaterial.CURVE_X25519
            ? NamedParameterSpec.X25519 : NamedParameterSpec.X448;
        KeyFactory kf = KeyFactory.getInstance("XDH");
        ka = KeyAgreement.getInstance("XDH");
        ka.init(kf.generatePrivate(new XECPrivateKeySpec(np, k.privateKey)));
        // XDH public key specs take the u coordinate as a number, hence the little-endian
        // conversion.
        ka.doPhase(kf.generatePublic(new XECPublicKeySpec(np, le(bPub.publicKey))), true);
      }
      assertArrayEquals(ka.generateSecret(), raw, "curve type " + type);
      // Type 12 must match the 48-byte PRF output over label followed by seed.
      assertArrayEquals(prf(raw, CryptoUtil.concat(label, seed), 48),
          a.deriveSecret(bPub, 12, label, seed, null));
      // Type 2 must match one SHA-256 over label, raw secret, seed and algorithm id, in that
      // order.
      assertArrayEquals(hash("SHA-256", label, raw, seed, alg),
          a.deriveSecret(bPub, 2, label, seed, alg));
      // deriveHashedSecret hashes a 4-byte counter of 1, then the raw secret, the algorithm id and
      // both party infos. A null hash name gives SHA-256, and the seed passed after v is appended
      // last.
      byte[] one = { 0, 0, 0, 1 };
      assertArrayEquals(hash("SHA-256", one, raw, alg, u, v),
          a.deriveHashedSecret(bPub, null, alg, u, v, null, null));
      assertArrayEquals(hash("SHA-512", one, raw, alg, u, v, seed),
          a.deriveHashedSecret(bPub, "SHA512", alg, u, v, seed, null));
    }
  }

  @Test
  void keyMaterial() throws Exception
  {
    // copyKeyPair makes keys for the type set; setKeyPair validates and loads.
    EdDsaEngine e = new EdDsaEngine();
    e.setKeyFlag(EcKeyMaterial.CURVE_P256);
    EcKeyMaterial pub = e.copyKeyPair(false);
    // A public-only copy carries no private key, and a second copy returns the same public point,
    // not a new pair.
    assertNull(pub.privateKey);
    assertArrayEquals(pub.publicX, e.copyKeyPair(true).publicX);
    EdDsaEngine v = new EdDsaEngine();
    v.setKeyPair(pub);
    // An engine loaded with only the public key still verifies the signer's output.
    assertTrue(v.verify(new byte[32], e.sign(new byte[32])));
    EcKeyMaterial bad = new EcKeyMaterial();
    bad.copyFrom(pub, false);
    bad.publicY = null;
    // A key missing publicY is rejected, and the check after it shows the earlier key stays
    // loaded.
    CryptoException x = assertThrows(CryptoException.class, () -> v.setKeyPair(bad));
    assertEquals("Specified ECC parameters are invalid.", x.getMessage());
    assertArrayEquals(pub.publicX, v.getKeyPair().publicX);
    // scalarMultiplyXY against a JDK key pair, for every window width.
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair jdk = g.generateKeyPair();
    // getS().toByteArray() may start with a zero sign byte, which the multiply must accept.
    byte[] d = ((java.security.interfaces.ECPrivateKey) jdk.getPrivate()).getS().toByteArray();
    ECPoint w = ((ECPublicKey) jdk.getPublic()).getW();
    EcKeyMaterial base = new EcKeyMaterial();
    base.curveType = EcKeyMaterial.CURVE_P256;
    // With the generator as base, d times it must equal the JDK public point W.
    base.publicX = base.getCurve().generatorX;
    base.publicY = base.getCurve().generatorY;
    for (int bits = 1; bits <= 6; bits++)
    {
      base.getCurve().windowBits = bits;
      byte[][] q = EdDsaEngine.scalarMultiplyXY(d, base, false);
      assertEquals(w.getAffineX(), new BigInteger(1, q[0]), "window " + bits);
      assertEquals(w.getAffineY(), new BigInteger(1, q[1]));
      assertArrayEquals(q[0], EdDsaEngine.scalarMultiplyX(d, base, false));
    }
    // The loop leaves the width at 6, so it is set back to 4 here.
    base.getCurve().windowBits = 4;
  }

  @Test
  void edDsaErrors() throws Exception
  {
    EdDsaEngine e = engine(EcKeyMaterial.CURVE_ED25519);
    EdDsaEngine e448 = engine(EcKeyMaterial.CURVE_ED448);
    byte[] sig = e.signMessage(MSG, false, null);
    // An Ed25519 signature one byte short of 64 is rejected, as is a 64-byte one handed to Ed448,
    // which expects 114.
    assertFalse(e.verifyMessage(MSG, Arrays.copyOf(sig, 63), false, null));
    assertFalse(e448.verifyMessage(MSG, sig, false, new byte[0]));
    byte[] sig448 = e448.signMessage(MSG, false, new byte[0]);
    // The last byte of an Ed448 signature must be zero, so setting it makes the signature invalid.
    sig448[113] = 1;
    assertFalse(e448.verifyMessage(MSG, sig448, false, new byte[0]));
    byte[] s = sig.clone();
    // Bit 5 of byte 63 is bit 253 of S, which puts S above the group order (about 2^252), so it
    // must be rejected.
    s[63] |= 0x20;
    assertFalse(e.verifyMessage(MSG, s, false, null));
    byte[] longCtx = new byte[256];
    for (EdDsaEngine x : new EdDsaEngine[] { e, e448 })
    {
      assertEquals("Bad context parameter length", assertThrows(CryptoException.class,
          () -> x.signMessage(MSG, false, longCtx)).getMessage());
      // With the prehash flag set, a 32-byte input is not the hash length either curve takes.
      assertEquals("Bad message hash length", assertThrows(CryptoException.class,
          () -> x.signMessage(new byte[32], true, new byte[0])).getMessage());
    }
    assertThrows(CryptoException.class,
        () -> engine(EcKeyMaterial.CURVE_P256).signMessage(MSG, false, null));
  }

  @Test
  void ecdsaErrors() throws Exception
  {
    EdDsaEngine e = engine(EcKeyMaterial.CURVE_P256);
    byte[] h = new byte[32];
    // Null inputs raise NullParameterException rather than returning false.
    assertThrows(NullParameterException.class, () -> e.sign(null));
    assertThrows(NullParameterException.class, () -> e.verify(h, null));
    byte[] sig = e.sign(h);
    byte[] n = e.getKeyPair().getCurve().groupOrder;
    // r is zeroed and s is replaced by the group order n, both outside 1 to n-1.
    byte[] zeroR = sig.clone();
    Arrays.fill(zeroR, 0, 32, (byte) 0);
    byte[] bigS = CryptoUtil.concat(Arrays.copyOf(sig, 32), n);
    assertFalse(e.verify(h, zeroR));
    assertFalse(e.verify(h, bigS));
    // Empty and 63-byte inputs are neither a DER sequence nor a 64-byte r||s.
    assertFalse(e.verify(h, new byte[0]));
    assertFalse(e.verify(h, Arrays.copyOf(sig, 63)));
    // A broken DER sequence is taken as raw r||s and fails.
    assertFalse(e.verify(h, new byte[] { 0x30, 6, 2, 1, 1, 2, 2, 1 }));
    SignatureParts p = new SignatureParts();
    // A long-form length byte with nothing after it cannot be split.
    assertFalse(CryptoUtil.splitSignature(new byte[] { 0x30, (byte) 0x81 }, p));
    assertTrue(CryptoUtil.splitSignature(new byte[] { 0x30, 6, 2, 1, 5, 2, 1, 7 }, p));
    assertArrayEquals(new byte[] { 7 }, p.s);
  }

  @Test
  void deriveErrors() throws Exception
  {
    EdDsaEngine a = engine(EcKeyMaterial.CURVE_X25519);
    EcKeyMaterial peer = engine(EcKeyMaterial.CURVE_X25519).copyKeyPair(false);
    byte[] l = { 1 }, seed = new byte[64], one = { 1 };
    // A null or empty label and a seed one byte short each have their own message.
    Object[][] tls = { { null, seed, "TLSSeed and TLSLabel must be set." },
        { new byte[0], seed, "TLSSeed and TLSLabel must be set." },
        { l, new byte[63], "TLSSeed must be 64 bytes long." } };
    for (Object[] t : tls)
    {
      assertEquals(t[2], assertThrows(CryptoException.class,
          () -> a.deriveSecret(peer, 12, (byte[]) t[0], (byte[]) t[1], null)).getMessage());
    }
    // Messages are compared character for character, including the spacing in the PartyVInfo one.
    Object[][] kdf = { { null, one, one, "AlgorithmID must be specified." },
        { one, new byte[0], one, "PartyUInfo must be specified." },
        { one, one, null, "PartyVInfo  must be specified." } };
    for (Object[] t : kdf)
    {
      assertEquals(t[3], assertThrows(CryptoException.class, () -> a.deriveHashedSecret(
          peer, "", (byte[]) t[0], (byte[]) t[1], (byte[]) t[2], null, null)).getMessage());
    }
    // Type 0 is rejected, and so is a peer key on another curve.
    assertThrows(CryptoException.class, () -> a.deriveSecret(peer, 0, l, seed, null));
    assertThrows(CryptoException.class, () -> a.deriveSecret(
        engine(EcKeyMaterial.CURVE_X448).copyKeyPair(false), 99, null, null, null));
  }
}
