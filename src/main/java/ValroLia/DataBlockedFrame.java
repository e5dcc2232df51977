/*
 * Frame holding one limit, encoded as the type varint 20 followed by the limit as a varint.
 */
package ValroLia;

public class DataBlockedFrame extends Frame
{
	public long limit;

	public DataBlockedFrame(long limit)
	{
		this.limit = limit;
	}

	public int getType()
	{
		return 20;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(20);
		b.writeVarInt(limit);
	}
}
