/*
 * A frame with no body: encode writes only its type, 1.
 */
package ValroLia;

public class PingFrame extends Frame
{
	public int getType()
	{
		return 1;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(1);
	}
}
