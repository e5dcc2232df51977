package ValroLia;

import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers shared by the signer and the QUIC connection.
 */
public class ByteUtil
{
  /**
   * The value as len big-endian bytes (its low-order bytes when len is below 4).
   */
  public static byte[] intToBytes(int value, int len)
  {
    byte[] out = new byte[len];
    // At most 4 bytes are written from the end; when len is above 4, the leading bytes stay zero.
    // Example: (0x0102, 3) gives 00 01 02.
    for (int i = len - 1, v = value; i >= 0 && (len - 1 - i) < 4; i--, v >>>= 8)
    {
      out[i] = (byte) v;
    }
    return out;
  }

  /**
   * A length of at most 255 as one octet.
   */
  public static byte[] encodeLength(int len)
  {
    // Only the low 8 bits are kept, so 256 would encode as 0.
    return new byte[] { (byte) len };
  }

  public static byte[] copy(byte[] data)
  {
    return data == null ? null : data.clone();
  }

  /**
   * UTF-8 text of the bytes; "" for null.
   */
  public static String bytesToString(byte[] data)
  {
    return data == null ? "" : new String(data, StandardCharsets.UTF_8);
  }
}
