/*
 * MAX_DATA, type 16: the connection-wide limit, written as a variable-length integer after the
 * type.
 */
package ValroLia;

public class MaxDataFrame extends Frame
{
	public long maxData;

	public MaxDataFrame(long maxData)
	{
		this.maxData = maxData;
	}

	public int getType()
	{
		return 16;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(16);
		b.writeVarInt(maxData);
	}

	public String toString()
	{
		return "MAX_DATA " + maxData;
	}
}
