/*
 * Parses a Version Negotiation payload into its list of supported versions, each read as a 4-byte
 * value.
 */
package ValroLia;

public class VersionNegotiationPacket extends Packet
{
	private long[] supportedVersions;

	public VersionNegotiationPacket(byte[] versions)
	{
		PacketBuffer b = new PacketBuffer(versions);
		// Integer division drops trailing bytes: 10 bytes give 2 versions.
		supportedVersions = new long[versions.length / 4];
		for (int i = 0; i < supportedVersions.length; i++)
			supportedVersions[i] = b.readLong(4);
	}

	public long[] getSupportedVersions()
	{
		return supportedVersions;
	}

	public int getEncryptionLevel()
	{
		return 0;
	}

	public Object getType()
	{
		return "Version Negotiation";
	}
}
