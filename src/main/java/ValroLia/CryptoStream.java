package ValroLia;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reassembles data that arrives at offsets, possibly out of order or twice, into the in-order
 * bytes: CRYPTO data of one level, and the receive side of a stream.
 */
public class CryptoStream
{
	private long readOffset = 0;
	private TreeMap<Long, byte[]> segments = new TreeMap<Long, byte[]>();

	public CryptoStream()
	{
	}

	/**
	 * Returns -1 for data already held, 1 for data held beyond a gap, 0 when read() has new bytes.
	 */
	public int add(long offset, byte[] data)
	{
		byte[] held = segments.get(offset);
		// Duplicates are data that ends at or before readOffset, or a segment at the same offset
		// that is at least as long.
		if (offset + data.length <= readOffset || (held != null && held.length >= data.length))
			return -1;

		// A longer segment at the same offset replaces the shorter one.
		segments.put(offset, data);
		// Data that overlaps the bytes already read counts as new, since it may extend past them.
		return offset <= readOffset ? 0 : 1;
	}

	/**
	 * All bytes that are in order now, past those read before.
	 */
	public byte[] read()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (segments.isEmpty() == false && segments.firstKey() <= readOffset)
		{
			Map.Entry<Long, byte[]> e = segments.pollFirstEntry();
			long end = e.getKey() + e.getValue().length;
			// Segments lying wholly before readOffset are dropped without output.
			if (end > readOffset)
			{
				// Skips the part that was read already. Example: a segment at offset 100 of 50
				// bytes, with readOffset 120, writes 30 bytes from index 20.
				out.write(e.getValue(), (int)(readOffset - e.getKey()), (int)(end - readOffset));
				readOffset = end;
			}
		}

		return out.toByteArray();
	}

	/**
	 * Bytes read so far.
	 */
	public long getTotalLength()
	{
		return readOffset;
	}

	public void reset()
	{
		readOffset = 0;
		segments.clear();
	}
}
