/*
 * Reads check against the limit and return copies; writes grow the array and push the limit up to
 * the furthest byte written. A buffer meant for writing must be reset first, since its limit
 * starts at the array's length.
 */
package ValroLia;

import java.util.Arrays;

/**
 * A byte array with a cursor: read view over a datagram (limit = the array's length), or a write
 * buffer that grows as needed (reset() empties it). Integers are big-endian; variable-length
 * integers follow RFC 9000 section 16.
 */
public class PacketBuffer
{
	private byte[] data;
	private int position = 0;
	private int limit;

	public PacketBuffer(byte[] data)
	{
		this.data = data;
		limit = data.length;
	}

	public int remaining()
	{
		return limit - position;
	}

	public void reset()
	{
		position = 0;
		limit = 0;
	}

	public byte[] toArray()
	{
		return Arrays.copyOf(data, limit);
	}

	public byte[] getBuffer()
	{
		return data;
	}

	public int getLength()
	{
		return limit;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int p)
	{
		position = p;
	}

	private void need(int n)
	{
		// A negative n also fails, so a negative length from a corrupt field throws instead of
		// reading.
		if (n < 0 || position + n > limit)
			throw new QuicException(1999, "Truncated packet data");
	}

	public int readByte()
	{
		need(1);
		return data[position++] & 0xff;
	}

	public byte[] readBytes(int n)
	{
		need(n);
		position += n;
		return Arrays.copyOfRange(data, position - n, position);
	}

	public long readLong(int nBytes)
	{
		need(nBytes);
		long v = 0;
		for (int i = 0; i < nBytes; i++)
			v = (v << 8) | (data[position++] & 0xff);

		return v;
	}

	public long readVarInt()
	{
		need(1);
		// The top two bits of the first byte, 0 to 3, select 1, 2, 4 or 8 bytes, and the mask
		// below strips them: 0x40 0x25 reads 0x4025 and yields 37.
		int len = 1 << ((data[position] & 0xff) >> 6);
		long v = readLong(len);
		return v & ((1L << (8 * len - 2)) - 1);
	}

	public static int varIntLength(long v)
	{
		if (v < 0x40)
			return 1;
		if (v < 0x4000)
			return 2;
		if (v < 0x40000000)
			return 4;

		return 8;
	}

	private void ensure(int n)
	{
		// Doubles the array, or takes exactly what is needed when doubling falls short, as it does
		// for an empty array.
		if (position + n > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, position + n));
	}

	public void writeByte(int b)
	{
		ensure(1);
		data[position++] = (byte)b;
		limit = Math.max(limit, position);
	}

	public void writeBytes(byte[] b)
	{
		writeBytes(b, 0, b.length);
	}

	public void writeBytes(byte[] b, int off, int len)
	{
		ensure(len);
		System.arraycopy(b, off, data, position, len);
		position += len;
		limit = Math.max(limit, position);
	}

	public void writeLong(long v, int nBytes)
	{
		for (int i = nBytes - 1; i >= 0; i--)
			writeByte((int)(v >>> (8 * i)));
	}

	public void writeVarInt(long v)
	{
		int len = varIntLength(v);
		// The length's log2 goes in the top two bits: 100 needs two bytes, so the prefix is 1 <<
		// 14 and the bytes written are 0x40 0x64.
		long prefix = (long)(Integer.numberOfTrailingZeros(len)) << (8 * len - 2);
		writeLong(v | prefix, len);
	}
}
