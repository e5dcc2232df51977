/*
 * encode writes no type varint first; the zero bytes alone form the frame, counted by getLength.
 */
package ValroLia;

/**
 * n PADDING bytes (none when n <= 0).
 */
public class PaddingFrame extends Frame
{
	private int size;

	public PaddingFrame(int n)
	{
		size = Math.max(n, 0);
	}

	public int getType()
	{
		return 0;
	}

	public int getLength()
	{
		return size;
	}

	public void encode(PacketBuffer b)
	{
		b.writeBytes(new byte[size]);
	}
}
