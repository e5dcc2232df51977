/*
 * Carries handshake bytes at an offset; encode writes type 6, then the offset, then the data
 * through writeData.
 */
package ValroLia;

public class CryptoFrame extends Frame
{
	public long offset;
	public byte[] data;

	public CryptoFrame(long offset, byte[] data)
	{
		this.offset = offset;
		this.data = data;
	}

	public int getType()
	{
		return 6;
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(6);
		b.writeVarInt(offset);
		writeData(b, data);
	}

	public String toString()
	{
		return "CRYPTO offset=" + offset + " length=" + data.length;
	}
}
