package ValroLia;

public class StopSendingFrame extends Frame
{
	public long streamId;
	public long errorCode;

	public StopSendingFrame(long streamId, long errorCode)
	{
		this.streamId = streamId;
		this.errorCode = errorCode;
	}

	public int getType()
	{
		return 5;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(5);
		b.writeVarInt(streamId);
		b.writeVarInt(errorCode);
	}

	public String toString()
	{
		return "STOP_SENDING id=" + streamId + " error=" + errorCode;
	}
}
