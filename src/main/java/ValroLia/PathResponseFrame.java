/*
 * A type 27 frame: encode writes the type varint, then the stored data bytes as given.
 */
package ValroLia;

public class PathResponseFrame extends Frame
{
	public byte[] data;	// 8 bytes

	public PathResponseFrame(byte[] data)
	{
		this.data = data;
	}

	public int getType()
	{
		return 27;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(27);
		b.writeBytes(data);
	}
}
