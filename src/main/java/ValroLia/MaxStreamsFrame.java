/*
 * Carries the stream count limit as one variable-length integer; getType derives the wire type
 * from bidi, so encode and Frame.parse agree on 18 versus 19.
 */
package ValroLia;

/**
 * MAX_STREAMS: type 18 for bidirectional streams, 19 for unidirectional ones.
 */
public class MaxStreamsFrame extends Frame
{
	public boolean bidi;
	public long maxStreams;

	public MaxStreamsFrame(boolean bidi, long maxStreams)
	{
		this.bidi = bidi;
		this.maxStreams = maxStreams;
	}

	public int getType()
	{
		return bidi ? 18 : 19;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(getType());
		b.writeVarInt(maxStreams);
	}

	public String toString()
	{
		return "MAX_STREAMS " + (bidi ? "bidi " : "uni ") + maxStreams;
	}
}
