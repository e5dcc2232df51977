/*
 * MAX_STREAM_DATA, type 17: a stream ID and that stream's new limit, each a variable-length
 * integer, in the order Frame.parse reads them.
 */
package ValroLia;

public class MaxStreamDataFrame extends Frame
{
	public long streamId;
	public long maxData;

	public MaxStreamDataFrame(long streamId, long maxData)
	{
		this.streamId = streamId;
		this.maxData = maxData;
	}

	public int getType()
	{
		return 17;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(17);
		b.writeVarInt(streamId);
		b.writeVarInt(maxData);
	}

	public String toString()
	{
		return "MAX_STREAM_DATA id=" + streamId + " " + maxData;
	}
}
