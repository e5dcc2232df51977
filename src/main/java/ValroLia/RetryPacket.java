package ValroLia;

public class RetryPacket extends Packet
{
	private byte[] token;
	private byte[] integrityTag;
	byte[] pseudoPacket;	// the packet without its tag

	public RetryPacket(long version, byte[] token, byte[] integrityTag)
	{
		this.version = version;
		this.token = token;
		this.integrityTag = integrityTag;
	}

	public byte[] getToken()
	{
		return token;
	}

	public byte[] getIntegrityTag()
	{
		return integrityTag;
	}

	public byte[] getPseudoPacket()
	{
		return pseudoPacket;
	}

	public int getEncryptionLevel()
	{
		return 0;
	}

	public Object getType()
	{
		return "Retry";
	}
}
