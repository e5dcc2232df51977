package ValroLia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Crypto helpers: byte concatenation, DER signature parsing, digests, a plain KDF and a
 * constant-time compare.
 */
public class CryptoUtil
{
  private static final String[] KDF_DIGESTS =
      { "SHA1", "SHA256", "SHA384", "SHA512" };

  /**
   * a followed by b; null counts as empty.
   */
  public static byte[] concat(byte[] a, byte[] b)
  {
    // null counts as empty, so concat(null, null) is a new empty array.
    a = a == null ? new byte[0] : a;
    b = b == null ? new byte[0] : b;
    byte[] out = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, out, a.length, b.length);
    return out;
  }

  /**
   * Parses a DER SEQUENCE { INTEGER r, INTEGER s } into out; false for anything else.
   */
  public static boolean splitSignature(byte[] sig, SignatureParts out)
  {
    if (sig == null)
    {
      return false;
    }
    int[] at = { 0 };
    byte[] seq = readTlv(sig, at, 0x30);
    // Bytes after the outer SEQUENCE make the whole signature invalid.
    if (seq == null || at[0] != sig.length)
    {
      return false;
    }
    at[0] = 0;
    byte[] r = readTlv(seq, at, 0x02);
    // s is read only when r was found; the SEQUENCE must then end exactly after s.
    byte[] s = r == null ? null : readTlv(seq, at, 0x02);
    if (s == null || at[0] != seq.length)
    {
      return false;
    }
    out.r = r;
    out.s = s;
    return true;
  }

  // The content of the non-empty TLV with this tag at b[at[0]]; null if there is none.
  private static byte[] readTlv(byte[] b, int[] at, int tag)
  {
    int i = at[0];
    // b[i] is a signed byte; the tags 0x30 and 0x02 are positive, so the comparison holds.
    if (i + 2 > b.length || b[i] != tag)
    {
      return null;
    }
    int len = b[i + 1] & 0xff;
    i += 2;
    // Long form allows one or two length octets, for up to 65535 bytes. Example: 0x81 0x90 gives
    // 144.
    if (len >= 0x80)
    {
      int n = len - 0x80;
      if (n < 1 || n > 2 || i + n > b.length)
      {
        return null;
      }
      for (len = 0; n > 0; n--)
      {
        len = (len << 8) | (b[i++] & 0xff);
      }
    }
    // An empty content, or a length running past the array, is rejected.
    if (len == 0 || len > b.length - i)
    {
      return null;
    }
    // Moves the cursor past this TLV for the next read.
    at[0] = i + len;
    return Arrays.copyOfRange(b, i, i + len);
  }

  /**
   * A plain KDF: kdfId 1 to 4 selects SHA-1, SHA-256, SHA-384 or SHA-512, and the result is
   * H(label || secret || seed || algId), a null input counting as empty.
   */
  public static byte[] derive(int kdfId, byte[] label, byte[] secret,
      byte[] seed, byte[] algId) throws CryptoException
  {
    if (kdfId < 1 || kdfId > KDF_DIGESTS.length)
    {
      throw new CryptoException("Unsupported KDF " + kdfId);
    }
    // kdfId 1 selects "SHA1", which newDigest turns into "SHA-1".
    Digest digest = newDigest(KDF_DIGESTS[kdfId - 1]);
    // The order is label, secret, seed, algId; a different order gives a different key.
    return digest.hashBytes(concat(concat(label, secret), concat(seed, algId)));
  }

  /**
   * A digest by name: "SHA256", "SHA512", "SHA1" (a hyphen after "SHA" may be left out), or any
   * JDK MessageDigest name.
   */
  public static Digest newDigest(String name) throws CryptoException
  {
    String jca = name;
    // Names that already contain a hyphen pass through unchanged; "sha256" becomes "SHA-256".
    if (name.toUpperCase().startsWith("SHA") && name.indexOf('-') < 0)
    {
      jca = "SHA-" + name.substring(3);
    }
    try
    {
      return new Digest(MessageDigest.getInstance(jca));
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new CryptoException("Unsupported digest " + name);
    }
  }

  public static int digestBits(Digest d)
  {
    return d.outputBits();
  }

  /**
   * The digest's output (for a Shake, its set length); the state is left reset.
   */
  public static byte[] finish(Digest d)
  {
    return d.doFinal();
  }

  /**
   * Compares in time that depends only on the length; false for null or a length mismatch.
   */
  public static boolean bytesEqual(byte[] a, byte[] b)
  {
    if (a == null || b == null || a.length != b.length)
    {
      return false;
    }
    int diff = 0;
    for (int i = 0; i < a.length; i++)
    {
      // There is no early exit, so the time depends only on the length.
      diff |= a[i] ^ b[i];
    }
    return diff == 0;
  }
}
