package ValroLia;

/**
 * A sent packet as loss detection tracks it (RFC 9002 appendix A.1.1). Lost Initial and Handshake
 * packets are sent again as the same Packet object under a new number, so the number, time and
 * size at this send are kept here.
 */
public class SentPacket
{
	Packet packet;
	long packetNumber;
	long timeSent;
	int size;
	int level;
	boolean ackEliciting;
	boolean inFlight;

	SentPacket(Packet packet, long timeSent)
	{
		this.packet = packet;
		this.packetNumber = packet.getPacketNumber();
		this.timeSent = timeSent;
		this.size = packet.getSize();
		this.level = packet.getEncryptionLevel();
		this.ackEliciting = packet.isAckEliciting();
		this.inFlight = packet.isInFlight();
	}

	public Packet getPacket()
	{
		return packet;
	}
}
