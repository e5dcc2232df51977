/*
 * A Handshake packet at encryption level 1, sent with a long header that has no token field.
 */
package ValroLia;

public class HandshakePacket extends Packet
{
	public HandshakePacket(long version)
	{
		this.version = version;
	}

	public int getEncryptionLevel()
	{
		return 1;
	}

	public Object getType()
	{
		return "Handshake";
	}

	void writeHeader(PacketBuffer h, int length)
	{
		writeLongHeader(h, HANDSHAKE, length, null);
	}
}
