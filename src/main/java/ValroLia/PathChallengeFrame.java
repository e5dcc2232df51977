/*
 * Encodes a type 26 frame as its type varint followed by the data bytes as given.
 */
package ValroLia;

public class PathChallengeFrame extends Frame
{
	public byte[] data;	// 8 bytes

	public PathChallengeFrame(byte[] data)
	{
		this.data = data;
	}

	public int getType()
	{
		return 26;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(26);
		b.writeBytes(data);
	}
}
