/*
 * Holds QUIC transport parameters and converts them to and from the extension body. encode writes
 * the fields as (id, length, value) entries, with numeric ones going through writeNumber and
 * connection IDs through writeBytes. writeBytes drops a null ID. decode starts from a fresh object
 * with the flow-control and stream-count limits zeroed. It then overwrites each field whose id it
 * recognises, so a field the peer omits keeps that starting value.
 */
package ValroLia;

/**
 * QUIC transport parameters (RFC 9000 section 18): the local defaults we advertise, or the values
 * the server sent in its quic_transport_parameters extension.
 */
public class TransportParams
{
	public int streamLimit = 100;
	public long idleTimeout = 0;
	public long maxAckDelay = AckManager.MAX_ACK_DELAY;
	public long ackDelayExponent = AckManager.ACK_DELAY_EXPONENT;
	public byte[] initialSourceConnectionId;
	public long initialMaxData = 512 * 1024;
	public long initialMaxStreamDataBidiLocal = 512 * 1024;
	public long initialMaxStreamDataBidiRemote = 512 * 1024;
	public long initialMaxStreamDataUni = 512 * 1024;
	public long initialMaxStreamsBidi = 100;
	public long initialMaxStreamsUni = 100;
	public long activeConnectionIdLimit = 2;
	public byte[] originalDestinationConnectionId;
	public byte[] retrySourceConnectionId;

	/**
	 * The extension body: a sequence of (id, length, value) with variable-length integers.
	 */
	byte[] encode()
	{
		// Every entry goes into this one 128-byte array.
		PacketBuffer b = new PacketBuffer(new byte[128]);
		b.reset();

		writeBytes(b, 0x00, originalDestinationConnectionId);
		// An idle timeout of 0 is left out rather than written as 0.
		if (idleTimeout > 0)
			writeNumber(b, 0x01, idleTimeout);
		writeNumber(b, 0x04, initialMaxData);
		writeNumber(b, 0x05, initialMaxStreamDataBidiLocal);
		writeNumber(b, 0x06, initialMaxStreamDataBidiRemote);
		writeNumber(b, 0x07, initialMaxStreamDataUni);
		writeNumber(b, 0x08, initialMaxStreamsBidi);
		writeNumber(b, 0x09, initialMaxStreamsUni);
		writeNumber(b, 0x0a, ackDelayExponent);
		writeNumber(b, 0x0b, maxAckDelay);
		writeNumber(b, 0x0e, activeConnectionIdLimit);
		writeBytes(b, 0x0f, initialSourceConnectionId);
		writeBytes(b, 0x10, retrySourceConnectionId);

		return b.toArray();
	}

	private static void writeNumber(PacketBuffer b, int id, long value)
	{
		b.writeVarInt(id);
		// The length field is varIntLength(value), the size of the value's own varint, so a value
		// takes only as many bytes as its encoding needs.
		b.writeVarInt(PacketBuffer.varIntLength(value));
		b.writeVarInt(value);
	}

	private static void writeBytes(PacketBuffer b, int id, byte[] value)
	{
		// A null ID is left out entirely, but a zero-length array is still written as an entry
		// with length 0.
		if (value == null)
			return;

		b.writeVarInt(id);
		b.writeVarInt(value.length);
		b.writeBytes(value);
	}

	/**
	 * The peer's parameters; an absent one takes the RFC default (0 for every limit).
	 */
	static TransportParams decode(byte[] data)
	{
		TransportParams p = new TransportParams();
		// The chained assignments zero only the limits; maxAckDelay, ackDelayExponent,
		// activeConnectionIdLimit and idleTimeout keep their field initialisers when absent.
		p.initialMaxData = p.initialMaxStreamDataBidiLocal = p.initialMaxStreamDataBidiRemote = p.initialMaxStreamDataUni = 0;
		p.initialMaxStreamsBidi = p.initialMaxStreamsUni = 0;

		PacketBuffer b = new PacketBuffer(data);
		while (b.remaining() > 0)
		{
			long id = b.readVarInt();
			// The value is read even for ids that are then skipped, so the buffer always sits at
			// the start of the next entry.
			byte[] value = b.readBytes((int)b.readVarInt());
			if (id > 0x10)
				continue; // unknown or reserved parameter

			// Every value is also parsed as a varint, including byte-string ones where n goes
			// unused; an empty value reads as 0.
			long n = value.length > 0 ? new PacketBuffer(value).readVarInt() : 0;
			switch ((int)id)
			{
			case 0x00: p.originalDestinationConnectionId = value; break;
			case 0x01: p.idleTimeout = n; break;
			case 0x04: p.initialMaxData = n; break;
			case 0x05: p.initialMaxStreamDataBidiLocal = n; break;
			case 0x06: p.initialMaxStreamDataBidiRemote = n; break;
			case 0x07: p.initialMaxStreamDataUni = n; break;
			case 0x08: p.initialMaxStreamsBidi = n; break;
			case 0x09: p.initialMaxStreamsUni = n; break;
			case 0x0a: p.ackDelayExponent = n; break;
			case 0x0b: p.maxAckDelay = n; break;
			case 0x0e: p.activeConnectionIdLimit = n; break;
			case 0x0f: p.initialSourceConnectionId = value; break;
			case 0x10: p.retrySourceConnectionId = value; break;
			// Ids 0x02, 0x03, 0x0c and 0x0d land here and are dropped.
			default: break;
			}
		}

		return p;
	}

	public String toString()
	{
		// Connection IDs and streamLimit are not included.
		return "idleTimeout=" + idleTimeout + ", maxAckDelay=" + maxAckDelay + ", ackDelayExponent=" + ackDelayExponent
				+ ", initialMaxData=" + initialMaxData + ", initialMaxStreamData(bidiLocal/bidiRemote/uni)="
				+ initialMaxStreamDataBidiLocal + "/" + initialMaxStreamDataBidiRemote + "/" + initialMaxStreamDataUni
				+ ", initialMaxStreams(bidi/uni)=" + initialMaxStreamsBidi + "/" + initialMaxStreamsUni
				+ ", activeConnectionIdLimit=" + activeConnectionIdLimit;
	}
}
