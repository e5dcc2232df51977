package ValroLia;

/**
 * 1-RTT packet with a short header.
 */
public class AppPacket extends Packet
{
	public void setConnectionId(byte[] dcid)
	{
		destinationConnectionId = dcid;
	}

	public int getEncryptionLevel()
	{
		return 2;
	}

	public Object getType()
	{
		return "1-RTT";
	}

	/**
	 * A short header has no length field, so length is not used here.
	 */
	void writeHeader(PacketBuffer h, int length)
	{
		h.writeByte(0x40 | 0x03);	// fixed bit, 4-byte packet number
		h.writeBytes(destinationConnectionId);
	}
}
