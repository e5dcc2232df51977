package ValroLia;

public class ResetStreamFrame extends Frame
{
	public long streamId;
	public long errorCode;
	public long finalSize;

	public ResetStreamFrame(long streamId, long errorCode, long finalSize)
	{
		this.streamId = streamId;
		this.errorCode = errorCode;
		this.finalSize = finalSize;
	}

	public int getType()
	{
		return 4;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(4);
		b.writeVarInt(streamId);
		b.writeVarInt(errorCode);
		b.writeVarInt(finalSize);
	}

	public String toString()
	{
		return "RESET_STREAM id=" + streamId + " error=" + errorCode + " finalSize=" + finalSize;
	}
}
