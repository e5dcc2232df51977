package ValroLia;

public class StreamDataBlockedFrame extends Frame
{
	public long streamId;
	public long limit;

	public StreamDataBlockedFrame(long streamId, long limit)
	{
		this.streamId = streamId;
		this.limit = limit;
	}

	public int getType()
	{
		return 21;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(21);
		b.writeVarInt(streamId);
		b.writeVarInt(limit);
	}
}
