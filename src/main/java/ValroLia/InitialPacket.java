/*
 * An Initial packet at encryption level 0, whose long header carries the token with a length
 * prefix; the default empty token writes a zero length.
 */
package ValroLia;

public class InitialPacket extends Packet
{
	private byte[] token = Platform.EMPTY_BYTES;

	public InitialPacket(long version)
	{
		this.version = version;
	}

	public void setToken(byte[] token)
	{
		this.token = token;
	}

	public int getEncryptionLevel()
	{
		return 0;
	}

	public Object getType()
	{
		return "Initial";
	}

	void writeHeader(PacketBuffer h, int length)
	{
		writeLongHeader(h, INITIAL, length, token);
	}
}
