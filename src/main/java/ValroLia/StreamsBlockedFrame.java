package ValroLia;

/**
 * STREAMS_BLOCKED: type 22 for bidirectional streams, 23 for unidirectional ones.
 */
public class StreamsBlockedFrame extends Frame
{
	public boolean bidi;
	public long limit;

	public StreamsBlockedFrame(boolean bidi, long limit)
	{
		this.bidi = bidi;
		this.limit = limit;
	}

	public int getType()
	{
		return bidi ? 22 : 23;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(getType());
		b.writeVarInt(limit);
	}
}
