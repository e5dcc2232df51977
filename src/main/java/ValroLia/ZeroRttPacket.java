/*
 * A 0-RTT packet at encryption level 2 whose header is a long header of type ZERO_RTT.
 */
package ValroLia;

public class ZeroRttPacket extends Packet
{
	public ZeroRttPacket(long version)
	{
		this.version = version;
	}

	public int getEncryptionLevel()
	{
		return 2;
	}

	public Object getType()
	{
		return "0-RTT";
	}

	void writeHeader(PacketBuffer h, int length)
	{
		writeLongHeader(h, ZERO_RTT, length, null);
	}
}
