package ValroLia;

import java.util.Arrays;
import java.util.Vector;

/**
 * A QUIC packet (RFC 9000 section 17): long header packets (Initial, 0-RTT, Handshake, Retry,
 * Version Negotiation) and the short header 1-RTT packet. Packets are sent with 4-byte packet
 * numbers; received ones are decoded against the largest number received in their space.
 * Protection (RFC 9001 section 5) goes through the connection's TlsSession.
 */
public abstract class Packet
{
	/**
	 * The QUIC version 2 number; its long header types are rotated against v1.
	 */
	static final long VERSION_2 = 0x6b3343cfL;

	// long header packet types as numbered in QUIC v1
	static final int INITIAL = 0;
	static final int ZERO_RTT = 1;
	static final int HANDSHAKE = 2;
	static final int RETRY = 3;

	protected Vector frames = new Vector();
	protected long packetNumber = 0;
	protected long version = 1;
	protected byte[] destinationConnectionId = Platform.EMPTY_BYTES;
	protected byte[] sourceConnectionId = Platform.EMPTY_BYTES;
	private int size = 0;

	public abstract int getEncryptionLevel();

	public abstract Object getType();

	public Vector getFrames()
	{
		return frames;
	}

	public int getFrameCount()
	{
		return frames.size();
	}

	public void addFrame(Frame f)
	{
		frames.add(f);
	}

	public long getPacketNumber()
	{
		return packetNumber;
	}

	public void setPacketNumber(long pn)
	{
		packetNumber = pn;
	}

	public byte[] getSourceConnectionId()
	{
		return sourceConnectionId;
	}

	public void setSourceConnectionId(byte[] id)
	{
		sourceConnectionId = id;
	}

	public byte[] getDestinationConnectionId()
	{
		return destinationConnectionId;
	}

	public void setDestinationConnectionId(byte[] id)
	{
		destinationConnectionId = id;
	}

	/**
	 * Bytes written by the last encode(), 0 before.
	 */
	public int getSize()
	{
		return size;
	}

	public boolean isAckEliciting()
	{
		for (int i = 0; i < frames.size(); i++)
		{
			int t = ((Frame)frames.elementAt(i)).getType();
			// PADDING, ACK (2, 3) and CONNECTION_CLOSE (28, 29) do not elicit an ACK.
			if (t != 0 && t != 2 && t != 3 && t != 28 && t != 29)
				return true;
		}

		return false;
	}

	public boolean isInFlight()
	{
		if (isAckEliciting())
			return true;

		for (int i = 0; i < frames.size(); i++)
			if (((Frame)frames.elementAt(i)).getType() == 0)
				return true;

		return false;
	}

	public String toString()
	{
		return getType() + " pn=" + packetNumber + " " + frames;
	}

	/**
	 * The packet type of a v1 long header type in the given version (RFC 9369 section 3.2).
	 */
	static int wireType(int type, long version)
	{
		// Version 2 shifts types by one modulo 4: Initial 0 is sent as 1, and Retry 3 as 0.
		return version == VERSION_2 ? (type + 1) & 3 : type;
	}

	static int v1Type(int firstByte, long version)
	{
		int t = (firstByte >> 4) & 3;
		// The inverse of wireType: adding 3 modulo 4 undoes the +1.
		return version == VERSION_2 ? (t + 3) & 3 : t;
	}

	/**
	 * The first byte without its protected bits, as in QUIC v1, without moving the cursor: long
	 * header 0xC0 Initial, 0xD0 0-RTT, 0xE0 Handshake, 0xF0 Retry, 0x80 Version Negotiation;
	 * short header 0x40.
	 */
	public static int peekHeaderType(PacketBuffer b)
	{
		int pos = b.getPosition();
		int first = b.getBuffer()[pos] & 0xff;
		if ((first & 0x80) == 0)
			return first & 0xC0;

		// Too short to hold a version, so the type bits are returned as they stand.
		if (b.remaining() < 5)
			return first & 0xF0;

		b.readByte();
		long version = b.readLong(4);
		b.setPosition(pos);
		// Version 0 means Version Negotiation, whatever the type bits say.
		if (version == 0)
			return 0x80;

		return 0xC0 | (v1Type(first, version) << 4);
	}

	/**
	 * RFC 9000 appendix A.3.
	 */
	static long decodePacketNumber(long largest, long truncated, int bits)
	{
		long expected = largest + 1;
		long win = 1L << bits;
		long hwin = win / 2;
		// With largest 0x2fe, 8 bits and truncated 0x01: expected 0x2ff, candidate 0x201, which is
		// at most 0x27f, so the result is 0x301.
		long candidate = (expected & ~(win - 1)) | truncated;
		// The 2^62 bound keeps the result inside the packet number range.
		if (candidate <= expected - hwin && candidate < (1L << 62) - win)
			return candidate + win;
		if (candidate > expected + hwin && candidate >= win)
			return candidate - win;

		return candidate;
	}

	/**
	 * Parses the packet at the cursor and moves the cursor past it (past the Length field's end for
	 * Initial, 0-RTT and Handshake packets, to the end of the datagram otherwise).
	 */
	public static Packet parse(PacketBuffer b, TlsSession tls) throws Exception
	{
		int start = b.getPosition();
		int first = b.readByte();
		Packet p;
		if ((first & 0x80) == 0)
		{
			p = new AppPacket();
			// A short header has no length byte, so the fixed ConnectionIds.LENGTH is read.
			p.destinationConnectionId = b.readBytes(ConnectionIds.LENGTH);
		}
		else
		{
			long version = b.readLong(4);
			byte[] dcid = b.readBytes(b.readByte());
			byte[] scid = b.readBytes(b.readByte());
			int type = v1Type(first, version);

			if (version == 0)
				p = new VersionNegotiationPacket(b.readBytes(b.remaining() & ~3));
			else if (type == RETRY)
			{
				if (b.remaining() < 16)
					throw new QuicException(1999, "Retry packet too short");

				// The last 16 bytes are the Retry integrity tag.
				RetryPacket rp = new RetryPacket(version, b.readBytes(b.remaining() - 16), b.readBytes(16));
				// The Retry packet from its first byte up to the tag.
				rp.pseudoPacket = Arrays.copyOfRange(b.getBuffer(), start, b.getPosition() - 16);
				p = rp;
			}
			else
			{
				if (type == INITIAL)
				{
					InitialPacket ip = new InitialPacket(version);
					ip.setToken(Frame.readData(b));
					p = ip;
				}
				else if (type == HANDSHAKE)
					p = new HandshakePacket(version);
				else
					p = new ZeroRttPacket(version);

				long length = b.readVarInt();
				if (length > b.remaining())
					throw new QuicException(1999, "Invalid packet length: " + length);

				p.destinationConnectionId = dcid;
				p.sourceConnectionId = scid;
				int pnOffset = b.getPosition();
				// Moves past Length bytes, where the next coalesced packet starts.
				b.setPosition(pnOffset + (int)length);
				p.unprotect(b.getBuffer(), start, pnOffset, b.getPosition(), tls);
				return p;
			}

			p.destinationConnectionId = dcid;
			p.sourceConnectionId = scid;
			// Retry and Version Negotiation take the rest of the datagram.
			b.setPosition(b.getPosition() + b.remaining());
			return p;
		}

		int pnOffset = b.getPosition();
		b.setPosition(pnOffset + b.remaining());
		p.unprotect(b.getBuffer(), start, pnOffset, b.getPosition(), tls);
		return p;
	}

	/**
	 * Removes header protection, decodes the packet number, decrypts and parses the frames of the
	 * packet in data[start, end). The datagram itself is left unchanged.
	 */
	private void unprotect(byte[] data, int start, int pnOffset, int end, TlsSession tls) throws Exception
	{
		// The header protection sample is 16 bytes starting 4 bytes after the packet number
		// offset, so 20 bytes are needed.
		if (pnOffset + 20 > end)
			throw new QuicException(1999, "Packet too short");

		int level = getEncryptionLevel();
		byte[] mask = tls.headerProtectionMask(level, Arrays.copyOfRange(data, pnOffset + 4, pnOffset + 20), false);
		// The header is unmasked in a copy, so the datagram keeps its received bytes.
		byte[] header = Arrays.copyOfRange(data, start, pnOffset + 4);
		// Long headers mask the low 4 bits, short headers the low 5.
		header[0] ^= mask[0] & ((header[0] & 0x80) != 0 ? 0x0f : 0x1f);

		int pnStart = pnOffset - start;
		// The packet number length can be read only after the first byte is unmasked.
		int pnLength = (header[0] & 3) + 1;
		long truncated = 0;
		for (int i = 0; i < pnLength; i++)
		{
			header[pnStart + i] ^= mask[1 + i];
			truncated = (truncated << 8) | (header[pnStart + i] & 0xff);
		}

		long[] largest = tls.largestReceived;
		packetNumber = decodePacketNumber(largest[level], truncated, 8 * pnLength);

		// The associated data is the unmasked header up to and including the packet number.
		byte[] payload = tls.decryptPayload(level, packetNumber, Arrays.copyOf(header, pnStart + pnLength),
				Arrays.copyOfRange(data, pnOffset + pnLength, end));
		PacketBuffer pb = new PacketBuffer(payload);
		while (pb.remaining() > 0)
			addFrame(Frame.parse(pb));

		// If decryption or frame parsing throws, the largest received number stays unchanged.
		if (packetNumber > largest[level])
			largest[level] = packetNumber;
	}

	/**
	 * Writes the protected packet: header, 4-byte packet number, AEAD payload, header protection.
	 */
	public void encode(PacketBuffer b, TlsSession tls) throws Exception
	{
		// a packet carries at least one frame
		if (frames.size() == 0)
			addFrame(new PaddingFrame(1));

		PacketBuffer payload = new PacketBuffer(new byte[1300]);
		payload.reset();
		for (int i = 0; i < frames.size(); i++)
			((Frame)frames.elementAt(i)).encode(payload);

		PacketBuffer h = new PacketBuffer(new byte[64]);
		h.reset();
		// Length covers the 4-byte packet number, the payload and the 16-byte AEAD tag: a 100-byte
		// payload gives 120.
		writeHeader(h, 4 + payload.getLength() + 16);
		int pnOffset = h.getLength();
		h.writeLong(packetNumber, 4);
		byte[] header = h.toArray();

		int level = getEncryptionLevel();
		byte[] sealed = tls.encryptPayload(level, packetNumber, header, payload.toArray());
		// With a 4-byte packet number, the sample 4 bytes after its offset is the first 16 bytes
		// of the ciphertext.
		byte[] mask = tls.headerProtectionMask(level, Arrays.copyOf(sealed, 16), true);
		header[0] ^= mask[0] & ((header[0] & 0x80) != 0 ? 0x0f : 0x1f);
		for (int i = 0; i < 4; i++)
			header[pnOffset + i] ^= mask[1 + i];

		int start = b.getPosition();
		b.writeBytes(header);
		b.writeBytes(sealed);
		size = b.getPosition() - start;
	}

	/**
	 * Writes the header up to the packet number; length is the value of a long header's Length
	 * field. Only packets a client sends have one.
	 */
	void writeHeader(PacketBuffer h, int length)
	{
		throw new QuicException(-1, getType() + " packets are not sent by a client");
	}

	void writeLongHeader(PacketBuffer h, int type, int length, byte[] token)
	{
		// 0xC0 sets the header form and fixed bits, and the type goes in bits 4 and 5.
		h.writeByte(0xC0 | (wireType(type, version) << 4) | 0x03);	// 4-byte packet number
		h.writeLong(version, 4);
		h.writeByte(destinationConnectionId.length);
		h.writeBytes(destinationConnectionId);
		h.writeByte(sourceConnectionId.length);
		h.writeBytes(sourceConnectionId);
		// Null writes no token field at all, while an empty token writes a zero length.
		if (token != null)
			Frame.writeData(h, token);

		h.writeVarInt(length);
	}
}
