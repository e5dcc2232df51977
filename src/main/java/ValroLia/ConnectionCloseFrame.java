/*
 * Carries a close's error code and reason bytes, and for type 28 only, the triggering frame type.
 * encode writes that field only for type 28, and parse reads it only for type 28.
 */
package ValroLia;

import java.nio.charset.StandardCharsets;

/**
 * CONNECTION_CLOSE: type 28 for a transport error (with the triggering frame type), 29 for an
 * application close.
 */
public class ConnectionCloseFrame extends Frame
{
	public int type;
	public long errorCode;
	public byte[] reason;
	public long triggeringFrameType;

	public ConnectionCloseFrame(int frameType, long errorCode, String reason, int triggeringFrameType)
	{
		this.type = frameType;
		this.errorCode = errorCode;
		// reason must not be null, which is why parse passes "" and fills in the real bytes
		// afterwards.
		this.reason = reason.getBytes(StandardCharsets.UTF_8);
		this.triggeringFrameType = triggeringFrameType;
	}

	public int getType()
	{
		return type;
	}

	public String getReasonPhrase()
	{
		return new String(reason, StandardCharsets.UTF_8);
	}

	public void encode(PacketBuffer b)
	{
		b.writeVarInt(type);
		b.writeVarInt(errorCode);
		if (type == 28)
			b.writeVarInt(triggeringFrameType);

		writeData(b, reason);
	}

	static ConnectionCloseFrame parse(PacketBuffer b, int type)
	{
		// For type 29, triggeringFrameType stays 0.
		ConnectionCloseFrame f = new ConnectionCloseFrame(type, b.readVarInt(), "", 0);
		if (type == 28)
			f.triggeringFrameType = b.readVarInt();

		f.reason = readData(b);
		return f;
	}

	public String toString()
	{
		return "CONNECTION_CLOSE type=" + type + " error=" + errorCode + " reason=" + getReasonPhrase();
	}
}
