package ValroLia;

/**
 * STREAM (types 0x08-0x0f). Frames built here always carry the OFF and LEN bits; a parsed frame
 * keeps the bits it came with.
 */
public class StreamFrame extends Frame
{
	public long streamId;
	public long offset;
	public byte[] data;
	public boolean fin;
	private int flags = 0x04 | 0x02;	// OFF, LEN

	public StreamFrame(long streamId, long offset, byte[] data, boolean fin)
	{
		this.streamId = streamId;
		this.offset = offset;
		this.data = data;
		this.fin = fin;
	}

	public int getType()
	{
		return 0x08 | flags | (fin ? 0x01 : 0);
	}

	public boolean hasOffset()
	{
		return (flags & 0x04) != 0;
	}

	public boolean isFin()
	{
		return fin;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(getType());
		b.writeVarInt(streamId);
		if (hasOffset())
			b.writeVarInt(offset);
		if ((flags & 0x02) != 0)
			b.writeVarInt(data.length);

		b.writeBytes(data);
	}

	static StreamFrame parse(PacketBuffer b, int type)
	{
		long id = b.readVarInt();
		long off = (type & 0x04) != 0 ? b.readVarInt() : 0;
		// without the LEN bit the data runs to the end of the packet
		byte[] d = (type & 0x02) != 0 ? readData(b) : b.readBytes(b.remaining());

		StreamFrame f = new StreamFrame(id, off, d, (type & 0x01) != 0);
		f.flags = type & 0x06;
		return f;
	}

	public String toString()
	{
		return "STREAM id=" + streamId + " offset=" + offset + " length=" + data.length + (fin ? " FIN" : "");
	}
}
