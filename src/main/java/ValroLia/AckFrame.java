/*
 * Holds ACK ranges as {largest, smallest} pairs and converts them to and from wire form. encode
 * writes the largest number, the delay, the count of extra ranges and the first range's length,
 * then a gap and a length for each further range. parse rebuilds the absolute pairs from those
 * values.
 */
package ValroLia;

import java.util.Arrays;

/**
 * ACK (type 2, or 3 with ECN counts). ranges holds pairs {largest, smallest} in descending order;
 * ackDelay is the encoded value (microseconds shifted by the ack delay exponent).
 */
public class AckFrame extends Frame
{
	public long[] ranges;
	public long ackDelay;
	long[] ecnCounts = null;

	public AckFrame(long[] ranges, long ackDelay)
	{
		this.ranges = ranges;
		this.ackDelay = ackDelay;
	}

	public int getType()
	{
		return ecnCounts == null ? 2 : 3;
	}

	public long getLargest()
	{
		return ranges[0];
	}

	public boolean acknowledges(long pn)
	{
		// For example, ranges {10,8,5,3} acknowledge 9 and 4 but not 6.
		for (int i = 0; i < ranges.length; i += 2)
			if (pn <= ranges[i] && pn >= ranges[i + 1])
				return true;

		return false;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(getType());
		b.writeVarInt(ranges[0]);
		b.writeVarInt(ackDelay);
		b.writeVarInt(ranges.length / 2 - 1);
		b.writeVarInt(ranges[0] - ranges[1]);
		for (int i = 2; i < ranges.length; i += 2)
		{
			// With a previous smallest of 8 and a next largest of 5, the gap is 8-5-2=1, meaning
			// that 7 and 6 are unacknowledged.
			b.writeVarInt(ranges[i - 1] - ranges[i] - 2);	// gap
			b.writeVarInt(ranges[i] - ranges[i + 1]);
		}

		for (int i = 0; ecnCounts != null && i < ecnCounts.length; i++)
			b.writeVarInt(ecnCounts[i]);
	}

	static AckFrame parse(PacketBuffer b, int type)
	{
		long largest = b.readVarInt();
		long delay = b.readVarInt();
		long count = b.readVarInt();
		// Each range takes at least two bytes, so a larger count cannot be satisfied, and
		// rejecting it also bounds the array allocation below.
		if (count > b.remaining())
			throw new QuicException(1999, "Invalid ACK range count: " + count);

		long[] r = new long[2 * (int)count + 2];
		r[0] = largest;
		r[1] = largest - b.readVarInt();
		for (int i = 2; i < r.length; i += 2)
		{
			r[i] = r[i - 1] - b.readVarInt() - 2;
			r[i + 1] = r[i] - b.readVarInt();
		}

		// The values decrease, so checking only the last smallest catches any range that runs
		// below zero.
		if (r[r.length - 1] < 0)
			throw new QuicException(1999, "Invalid ACK range");

		AckFrame f = new AckFrame(r, delay);
		if (type == 3)
			f.ecnCounts = new long[] { b.readVarInt(), b.readVarInt(), b.readVarInt() };

		return f;
	}

	public String toString()
	{
		return "ACK " + Arrays.toString(ranges) + " delay=" + ackDelay;
	}
}
