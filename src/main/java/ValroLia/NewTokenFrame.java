/*
 * NEW_TOKEN, type 7: the token as a variable-length length followed by its bytes.
 */
package ValroLia;

public class NewTokenFrame extends Frame
{
	public byte[] token;

	public NewTokenFrame(byte[] token)
	{
		this.token = token;
	}

	public int getType()
	{
		return 7;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(7);
		writeData(b, token);
	}
}
