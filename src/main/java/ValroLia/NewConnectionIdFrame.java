/*
 * NEW_CONNECTION_ID, type 24, laid out in the order Frame.parse reads it.
 */
package ValroLia;

public class NewConnectionIdFrame extends Frame
{
	public long sequenceNumber;
	public long retirePriorTo;
	public byte[] connectionId;
	public byte[] resetToken;

	public NewConnectionIdFrame(long sequenceNumber, long retirePriorTo, byte[] connectionId, byte[] resetToken)
	{
		this.sequenceNumber = sequenceNumber;
		this.retirePriorTo = retirePriorTo;
		this.connectionId = connectionId;
		this.resetToken = resetToken;
	}

	public int getType()
	{
		return 24;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(24);
		b.writeVarInt(sequenceNumber);
		b.writeVarInt(retirePriorTo);
		// A single length byte precedes the ID; the reset token has no length field, as
		// Frame.parse reads exactly 16 bytes for it.
		b.writeByte(connectionId.length);
		b.writeBytes(connectionId);
		b.writeBytes(resetToken);
	}
}
