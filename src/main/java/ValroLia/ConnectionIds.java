package ValroLia;

import java.security.SecureRandom;

/**
 * The connection ids of one connection: ours (source), the peer's (destination) and the first,
 * random destination id the client chose (original).
 */
public class ConnectionIds
{
	static final int LENGTH = 8;

	private static final SecureRandom random = new SecureRandom();

	private byte[] sourceId = randomId();
	private byte[] destinationId = randomId();
	/**
	 * This shares the first destination id array; setDestinationId() replaces the reference, so
	 * the original value is kept.
	 */
	private byte[] originalDestinationId = destinationId;

	private static byte[] randomId()
	{
		byte[] id = new byte[LENGTH];
		random.nextBytes(id);
		return id;
	}

	public byte[] getSourceId()
	{
		return sourceId;
	}

	public byte[] getDestinationId()
	{
		return destinationId;
	}

	public void setDestinationId(byte[] id)
	{
		destinationId = id;
	}

	public byte[] getOriginalDestinationId()
	{
		return originalDestinationId;
	}

	// the client keeps the destination id it has, so the peer's spare ids are not kept
	public void addConnectionId(byte[] cid, long sequenceNumber)
	{
	}
}
