package ValroLia;

public class RetireConnectionIdFrame extends Frame
{
	public long sequenceNumber;

	public RetireConnectionIdFrame(long sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	public int getType()
	{
		return 25;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(25);
		b.writeVarInt(sequenceNumber);
	}
}
