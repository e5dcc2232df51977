/*
 * Frames report their wire type and encode themselves; getLength measures a frame by encoding it
 * into a scratch buffer. parse reads the type as a variable-length integer and builds the matching
 * frame from the fields after it, leaving the cursor past the frame; unknown types throw
 * QuicException 1999.
 */
package ValroLia;

/**
 * A QUIC frame (RFC 9000 section 19): its wire type, exact encoded length and encoding; parse reads
 * one frame at the buffer's cursor.
 */
public abstract class Frame
{
	public abstract int getType();

	public abstract void encode(PacketBuffer b);

	public int getLength()
	{
		PacketBuffer b = new PacketBuffer(new byte[64]);
		// Needed because the constructor sets the length to 64; after reset, getLength counts only
		// what encode writes.
		b.reset();
		encode(b);
		return b.getLength();
	}

	public String toString()
	{
		return getClass().getSimpleName();
	}

	public static Frame parse(PacketBuffer b) throws Exception
	{
		long type = b.readVarInt();
		// Types 8 to 15 are all STREAM; the stream parser takes its flag bits from the type.
		if (type >= 8 && type <= 15)
			return StreamFrame.parse(b, (int)type);

		switch ((int)type)
		{
		case 0:
			// consecutive PADDING bytes become one frame
			int n = 1;
			// The type byte already read counts as one, and each further zero byte is peeked, then
			// consumed, so three zero bytes give PaddingFrame(3).
			while (b.remaining() > 0 && b.getBuffer()[b.getPosition()] == 0)
			{
				b.readByte();
				n++;
			}
			return new PaddingFrame(n);
		case 1:
			return new PingFrame();
		case 2:
		case 3:
			return AckFrame.parse(b, (int)type);
		case 4:
			return new ResetStreamFrame(b.readVarInt(), b.readVarInt(), b.readVarInt());
		case 5:
			return new StopSendingFrame(b.readVarInt(), b.readVarInt());
		case 6:
			return new CryptoFrame(b.readVarInt(), readData(b));
		case 7:
			return new NewTokenFrame(readData(b));
		case 16:
			return new MaxDataFrame(b.readVarInt());
		case 17:
			return new MaxStreamDataFrame(b.readVarInt(), b.readVarInt());
		case 18:
		case 19:
			return new MaxStreamsFrame(type == 18, b.readVarInt());
		case 20:
			return new DataBlockedFrame(b.readVarInt());
		case 21:
			return new StreamDataBlockedFrame(b.readVarInt(), b.readVarInt());
		case 22:
		case 23:
			return new StreamsBlockedFrame(type == 22, b.readVarInt());
		case 24:
			// Java evaluates arguments left to right, so these reads follow the wire order of the
			// fields.
			return new NewConnectionIdFrame(b.readVarInt(), b.readVarInt(), b.readBytes(b.readByte()), b.readBytes(16));
		case 25:
			return new RetireConnectionIdFrame(b.readVarInt());
		case 26:
			return new PathChallengeFrame(b.readBytes(8));
		case 27:
			return new PathResponseFrame(b.readBytes(8));
		case 28:
		case 29:
			return ConnectionCloseFrame.parse(b, (int)type);
		case 30:
			return new HandshakeDoneFrame();
		}

		throw new QuicException(1999, "Unknown frame type: " + type);
	}

	/**
	 * A variable-length integer length followed by that many bytes.
	 */
	static byte[] readData(PacketBuffer b)
	{
		long len = b.readVarInt();
		// The check runs while len is still a long, so a huge length cannot wrap the int cast
		// below.
		if (len > b.remaining())
			throw new QuicException(1999, "Truncated frame data");

		return b.readBytes((int)len);
	}

	static void writeData(PacketBuffer b, byte[] data)
	{
		b.writeVarInt(data.length);
		b.writeBytes(data);
	}
}
