package ValroLia;

public class CryptoUtil2
{
	/**
	 * Compares in time that depends only on the length; false for null or a length mismatch.
	 */
	public static boolean bytesEqual(byte[] a, byte[] b)
	{
		if (a == null || b == null || a.length != b.length)
			return false;

		int diff = 0;
		for (int i = 0; i < a.length; i++)
			diff |= a[i] ^ b[i];

		return diff == 0;
	}
}
