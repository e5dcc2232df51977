/*
 * HANDSHAKE_DONE, frame type 30, which has no fields beyond its type.
 */
package ValroLia;

public class HandshakeDoneFrame extends Frame
{
	public int getType()
	{
		return 30;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(30);
	}
}
