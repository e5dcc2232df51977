/*
 * Expands a secret into any number of bytes with HMAC-SHA256, in 32-byte blocks.
 */
package ValroLia;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TLS 1.2 PRF (RFC 5246, section 5).
 */
public class Kdf
{
  /**
   * P_SHA256(secret, labelSeed) cut to length bytes; labelSeed is label followed by seed.
   */
  public static byte[] derive(byte[] secret, byte[] labelSeed, int length)
      throws CryptoException
  {
    try
    {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret, "HmacSHA256"));
      byte[] out = new byte[length];
      byte[] a = labelSeed;
      // A(0) is labelSeed and A(i) = HMAC(A(i-1)); each block is HMAC of A(i) followed by
      // labelSeed, which works because doFinal resets the Mac for the next update. For length 48,
      // two blocks are made and the second is cut to 16 bytes.
      for (int done = 0; done < length;)
      {
        a = mac.doFinal(a);
        mac.update(a);
        byte[] block = mac.doFinal(labelSeed);
        int n = Math.min(block.length, length - done);
        System.arraycopy(block, 0, out, done, n);
        done += n;
      }
      return out;
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      throw new CryptoException("TLS PRF failed: " + e.getMessage());
    }
  }
}
